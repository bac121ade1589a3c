/*
 * Records image series through the image window into a temporary folder and checks file names,
 * formats, sizes and FITS header keys. seriesInto prepares the window. record presses Record and
 * waits until the button is enabled again, so each check runs after the series is written.
 * FitsHeaderTest and CameraSettingsTest use both helpers too.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageCaptureTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The image window with a series of the given type to be saved into the temporary folder. */
	static ImageGrabb seriesInto(File folder, String type) throws Exception {
		ImageGrabb.view();
		ImageGrabb grabb = Gui.window(ImageGrabb.class);
		// cSaveSeries is clicked only when unchecked, because a click toggles it.
		if (!((javax.swing.JCheckBox) Gui.field(grabb, "cSaveSeries")).isSelected())
			Gui.click(grabb, "cSaveSeries");
		Gui.check(grabb, type);
		Gui.type(grabb, "tDir", folder.getPath());
		Gui.type(grabb, "tFile", "file");
		// The start digits 0001 give the four-digit numbering of the file names, beginning at
		// file0001.
		Gui.type(grabb, "tStartDigitsFormat", "0001");
		Gui.type(grabb, "tExpTime", "0.1");
		Gui.type(grabb, "tInterval", "0.0");
		return grabb;
	}

	static void record(ImageGrabb grabb) throws Exception {
		JButton record = (JButton) Gui.field(grabb, "bRecord");
		Gui.click(grabb, "bRecord");
		// The end of a series is taken from Record being enabled again, with up to 30 s allowed.
		Gui.waitFor("the recording's end", 30000, record::isEnabled);
	}

	private String[] files() {
		String[] names = folder.getRoot().list();
		// File.list returns names in no fixed order, so they are sorted before comparing.
		Arrays.sort(names);
		return names;
	}

	@Test
	public void recordsANumberedSeriesAsFitsBmpAndJpeg() throws Exception {
		ImageGrabb grabb = seriesInto(folder.getRoot(), "cFits");
		Gui.check(grabb, "cNow");
		Gui.type(grabb, "tNumOfImg", "3");
		record(grabb);

		assertArrayEquals(new String[] { "file0001.fit", "file0002.fit", "file0003.fit" }, files());
		Object previous = null;
		for (String name : files()) {
			ImagePlus image = IJ.openImage(new File(folder.getRoot(), name).getPath());
			// The stand-in camera's picture moves with every frame: each file holds its own frame.
			assertFalse(name, Arrays.equals((byte[]) image.getProcessor().getPixels(), (byte[]) previous));
			previous = image.getProcessor().getPixels();
			assertEquals(8, image.getBitDepth());
			assertEquals(320, image.getWidth());
			assertEquals(240, image.getHeight());
			String header = image.getInfoProperty();
			// Each key must begin a header line and be followed by spaces and "="; (?s) lets .*
			// span lines.
			for (String key : new String[] { "DATE-OBS", "EXPOSURE", "RELEASE", "OBSERVER", "SITE", "TELESCOP", "OBS-LOC", "FOCLEN", "RA" })
				assertTrue(key, header.matches("(?s).*\\n" + key + " *=.*"));
		}

		// FITS again after a JPEG series in the same window: still saved, 8-bit.
		for (String type : new String[] { "cBmp", "cJpeg", "cFits" }) {
			// The folder is emptied before each type, so the listing holds only that series, whose
			// numbering starts again at 0001.
			for (File file : folder.getRoot().listFiles())
				file.delete();
			Gui.check(grabb, type);
			record(grabb);
			String ending = type.equals("cBmp") ? ".bmp" : type.equals("cJpeg") ? ".jpg" : ".fit";
			assertArrayEquals(new String[] { "file0001" + ending, "file0002" + ending, "file0003" + ending }, files());
			ImagePlus last = IJ.openImage(new File(folder.getRoot(), "file0003" + ending).getPath());
			assertEquals(320, last.getWidth());
			if (type.equals("cFits"))
				assertEquals(8, last.getBitDepth());
		}
	}

	@Test
	public void anExposureOfZeroIsRefusedAndRecordsNothing() throws Exception {
		ImageGrabb grabb = seriesInto(folder.getRoot(), "cFits");
		Gui.type(grabb, "tExpTime", "0");
		Gui.printed();
		record(grabb);

		// An exposure of 0 is rejected with a message, and no file is written.
		assertTrue(Gui.printed().contains("The exposure time must be greater than 0."));
		assertEquals(0, files().length);
	}
}
