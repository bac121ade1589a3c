/*
 * Checks that FITS header keys entered in their dialog are stored in FitsHeader.properties, read
 * back after the in-memory instance is dropped, and written into saved FITS images. The @After
 * method deletes the store and drops the instance, so every test starts from the defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;

import java.io.File;
import java.io.FileWriter;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FitsHeaderTest {

	private static final File STORE = new File("plugins/Webcam/FitsHeader.properties");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Forgets the keys in memory, as a new run of ImageJ does. */
	private static void newRun() throws Exception {
		// Clearing the static instance field makes the next FitsHeader call build a new one from
		// the store file.
		java.lang.reflect.Field instance = FitsHeader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void forgetStore() throws Exception {
		STORE.delete();
		newRun();
	}

	@Test
	public void keysEnteredAreReadByANewRunAndWrittenIntoFits() throws Exception {
		// The dialog is modal, so it is opened on a separate thread while the test waits for it.
		new Thread(FitsHeader::show).start();
		Gui.window(JDialog.class);
		FitsHeader header = FitsHeader.getInstance();
		Gui.type(header, "tObserver", "Ada");
		Gui.type(header, "tObject", "M42");
		Gui.type(header, "tRa", "5h35m17.3s");
		Gui.click(header, "okButton");

		newRun();
		assertEquals("Ada", FitsHeader.getValue("OBSERVER"));
		assertEquals("M42", FitsHeader.getValue("OBJECT"));
		assertEquals("5h35m17.3s", FitsHeader.getValue("RA"));

		ImageGrabb grabb = ImageCaptureTest.seriesInto(folder.getRoot(), "cFits");
		Gui.type(grabb, "tNumOfImg", "1");
		ImageCaptureTest.record(grabb);
		String fits = IJ.openImage(new File(folder.getRoot(), "file0001.fit").getPath()).getInfoProperty();
		// Text values shorter than 8 characters appear padded with spaces inside the quotes; the
		// RA value is longer than 8 and stays unpadded.
		assertTrue(fits.contains("OBSERVER= 'Ada     '"));
		assertTrue(fits.contains("OBJECT  = 'M42     '"));
		assertTrue(fits.contains("RA      = '5h35m17.3s'"));
	}

	@Test
	public void aPartialStoreIsCompletedWithTheDefaults() throws Exception {
		try (FileWriter writer = new FileWriter(STORE)) {
			writer.write("OBJECT=M31\n");
		}
		// With only OBJECT stored, the other keys fall back to their defaults, EPOCH among them,
		// for 13 keys in all.
		assertEquals("M31", FitsHeader.getValue("OBJECT"));
		assertEquals("2000.0", FitsHeader.getValue("EPOCH"));
		assertEquals(13, java.util.Collections.list(FitsHeader.getKeys()).size());
	}
}
