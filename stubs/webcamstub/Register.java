/*
 * Registers the stand-ins with JMF, as JMF's registry tool does for a real camera: the
 * stand-in camera as a capture device, its protocol prefix, and the YUV->RGB codec. The build
 * runs it with an empty jmf.properties on the classpath, into which JMF writes its registry.
 */
package webcamstub;

import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.MediaLocator;
import javax.media.PackageManager;
import javax.media.PlugInManager;

import webcamstub.media.protocol.stubcam.DataSource;

public class Register {

	public static void main(String[] args) throws Exception {
		CaptureDeviceManager.addDevice(new CaptureDeviceInfo(DataSource.NAME,
				new MediaLocator(DataSource.LOCATOR), DataSource.getFormats()));
		CaptureDeviceManager.commit();

		Vector prefixes = PackageManager.getProtocolPrefixList();
		if (!prefixes.contains("webcamstub")) {
			prefixes.addElement("webcamstub");
		}
		PackageManager.setProtocolPrefixList(prefixes);
		PackageManager.commitProtocolPrefixList();

		PlugInManager.addPlugIn(YUVToRGB.class.getName(), YUVToRGB.inputFormats(),
				YUVToRGB.outputFormats(null, -1f), PlugInManager.CODEC);
		PlugInManager.commit();
		System.out.println("Registered with JMF: " + CaptureDeviceManager.getDeviceList(null));
		System.exit(0);
	}
}
