/*
 * Drives the camera settings dialog as a user would and checks the effect by capturing images
 * through the image window. openDialog and capture share the CameraSettings and ImageGrabb
 * singletons with every test, so a test starts from whatever settings the one before left. For
 * that reason the device test restores the device list and the first device at its end. Messages
 * are checked through Gui.printed, which each test first calls to empty the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.CaptureDeviceInfo;
import javax.media.ControllerClosedEvent;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.Test;

public class CameraSettingsTest {

	/** Opens the modal settings dialog as the panel's button does. */
	private static CameraSettings openDialog() throws Exception {
		// showSettings runs on its own thread because the dialog is modal and would block the test
		// until it closed; Gui.window waits for it to show.
		new Thread(CameraSettings::showSettings).start();
		Gui.window(JDialog.class);
		return CameraSettings.getInstance();
	}

	/** Captures one image through the image window, as a user does. */
	private static Dimension capture() throws Exception {
		ImageGrabb.view();
		ImageGrabb grabb = Gui.window(ImageGrabb.class);
		// One image of 0.2 s keeps the capture short; the size of imgPlus afterwards is the size
		// the camera delivered.
		Gui.type(grabb, "tExpTime", "0.2");
		Gui.type(grabb, "tNumOfImg", "1");
		ImageCaptureTest.record(grabb);
		ij.ImagePlus image = (ij.ImagePlus) Gui.field(grabb, "imgPlus");
		return new Dimension(image.getWidth(), image.getHeight());
	}

	@Test
	public void listsTheCameraAndItsSizesAndTheChosenSizeIsCaptured() throws Exception {
		// Before any size is chosen the capture is 320 by 240; choosing the second size entry then
		// gives 640 by 480.
		assertEquals(new Dimension(320, 240), capture());
		CameraSettings settings = openDialog();
		JComboBox devices = (JComboBox) Gui.field(settings, "devCombo");
		JComboBox sizes = (JComboBox) Gui.field(settings, "videoSizesCombo");
		assertEquals(1, devices.getItemCount());
		assertEquals("Stand-in webcam", devices.getItemAt(0));
		assertEquals(2, sizes.getItemCount());
		assertEquals("yuv 640 x 480", sizes.getItemAt(1));

		Gui.select(settings, "videoSizesCombo", 1);
		Gui.click(settings, "okButton");
		assertEquals(new Dimension(640, 480), capture());
	}

	@Test
	public void portValuesMustBeWholeNumbersNotNegative() throws Exception {
		CameraSettings settings = openDialog();
		// This first call only empties the record, so the later checks see just this dialog's
		// messages.
		Gui.printed();
		Gui.type(settings, "tPortInit", "-1");
		Gui.click(settings, "okButton");
		// A negative value and a non-numeric value each keep the dialog open with their own
		// message; Cancel closes it afterwards.
		assertTrue(Gui.printed().contains("The port values must not be negative."));
		Gui.type(settings, "tPortInit", "x");
		Gui.click(settings, "okButton");
		assertTrue(Gui.printed().contains("The port values must be whole numbers."));
		Gui.click(settings, "cancelButton");
	}

	@Test
	public void longExposureDrivesThePortAroundTheCapture() throws Exception {
		CameraSettings settings = openDialog();
		Gui.check(settings, "cLongExposure");
		Gui.type(settings, "tPortInit", "8");
		Gui.type(settings, "tExpStart", "1");
		Gui.type(settings, "tAmpOnMask", "4");
		Gui.type(settings, "tExpStop", "7");
		Gui.printed();
		Gui.click(settings, "okButton");
		// The expected values follow from the entries: 12 is 8 with the mask bit 4 set, and 5 is
		// the start value 1 with that bit set.
		assertTrue(Gui.printed().contains("portOut port=0 value=12"));

		Dimension size = capture();
		String port = Gui.printed();
		assertTrue(port.contains("startLongExposure port=0 value=5"));
		assertTrue(port.contains("stopLongExposure port=0 portValue=5 value=7 mask=12"));
		// The captured image has the size of the format chosen in the settings.
		assertEquals(settings.getVideoFormat().getSize(), size);
	}

	@Test
	public void aCancelledDeviceIsDroppedAndAChosenOneIsCapturedFrom() throws Exception {
		CameraSettings settings = openDialog();
		Gui.select(settings, "videoSizesCombo", 1);
		Gui.click(settings, "okButton");
		capture();
		VideoDevice device = settings.getVideoDevice();
		CaptureDeviceInfo standIn = settings.getCaptureDeviceInfo();
		// The second device offers only the first device's first format, so a capture from it
		// comes out at that format's size.
		CaptureDeviceInfo second = new CaptureDeviceInfo("Second webcam", new MediaLocator("stubcam://1"),
				new Format[] { standIn.getFormats()[0] });
		device.getDevices().addElement(second);
		try {
			openDialog();
			// Choosing the second device and then cancelling must leave the first device and its
			// 640 by 480 size in force.
			Gui.select(settings, "devCombo", 1);
			Gui.click(settings, "cancelButton");
			openDialog();
			Gui.click(settings, "okButton");
			assertSame(standIn, settings.getCaptureDeviceInfo());
			assertEquals(new Dimension(640, 480), settings.getVideoFormat().getSize());

			// The flag is set once a ControllerClosedEvent arrives, and compareAndSet keeps it
			// true through later events. The final check therefore shows that the old image
			// processor was closed when the device changed.
			AtomicBoolean closed = new AtomicBoolean();
			((Processor) Gui.field(device, "imageProcessor")).addControllerListener(
					e -> closed.compareAndSet(false, e instanceof ControllerClosedEvent));
			openDialog();
			Gui.select(settings, "devCombo", 1);
			Gui.click(settings, "okButton");
			assertEquals(new Dimension(320, 240), capture());
			assertEquals("stubcam://1", device.getDataSource().getLocator().toString());
			assertTrue(closed.get());
		} finally {
			// The first device is chosen again and the added one removed, so other tests still see
			// a single device.
			openDialog();
			Gui.select(settings, "devCombo", 0);
			Gui.click(settings, "okButton");
			device.getDevices().removeElement(second);
		}
	}
}
