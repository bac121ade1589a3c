/*
 * Drives the Translation_ plugin through ImageJ's WindowManager. An 8-bit image must be shifted by
 * the offsets typed into the plugin's dialog and shown as a new image named Gaston. A 16-bit image
 * must be refused without opening a window. With no image open, the plugin must report that.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.process.ByteProcessor;
import ij.process.ShortProcessor;

import java.awt.Button;
import java.awt.TextField;
import java.awt.event.ActionEvent;

import org.junit.Test;

public class TranslationTest {

	@Test
	public void shiftsAn8BitImageByTheValuesEntered() throws Exception {
		byte[] pixels = new byte[20];
		for (int i = 0; i < 20; i++)
			pixels[i] = (byte) (i + 1);
		new ImagePlus("source", new ByteProcessor(5, 4, pixels)).show();
		Gui.waitFor("source image", 5000, () -> WindowManager.getCurrentImage() != null);

		// Runs on its own thread because the plugin's GenericDialog is modal, so calling run here
		// would block until the dialog closed.
		new Thread(() -> new Translation_().run("")).start();
		GenericDialog dialog = Gui.window(GenericDialog.class);
		Gui.onEdt(() -> {
			((TextField) dialog.getNumericFields().get(0)).setText("2");
			((TextField) dialog.getNumericFields().get(1)).setText("-1");
			Button ok = dialog.getButtons()[0];
			ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
			return null;
		});
		Gui.waitFor("shifted image", 5000, () -> WindowManager.getImage("Gaston") != null);

		// The typed 2 and -1 move each pixel two columns right and one row up: output (2,0) takes
		// input (0,1), which holds 6. The two left columns and the bottom row are left empty and
		// become 0.
		byte[] expected = {
			0, 0, 6, 7, 8,
			0, 0, 11, 12, 13,
			0, 0, 16, 17, 18,
			0, 0, 0, 0, 0 };
		assertArrayEquals(expected, (byte[]) WindowManager.getImage("Gaston").getProcessor().getPixels());
	}

	@Test
	public void refusesA16BitImage() throws Exception {
		new ImagePlus("deep", new ShortProcessor(5, 4)).show();
		Gui.waitFor("16-bit image", 5000, () -> WindowManager.getImage("deep") != null);
		WindowManager.setTempCurrentImage(WindowManager.getImage("deep"));
		int images = WindowManager.getImageCount();
		Gui.printed();

		new Translation_().run("");

		assertTrue(Gui.printed().contains("8 bits"));
		assertEquals(images, WindowManager.getImageCount());
	}

	@Test
	public void withoutAnImageSaysSo() throws Exception {
		int[] ids = WindowManager.getIDList();
		for (int i = 0; ids != null && i < ids.length; i++)
			WindowManager.getImage(ids[i]).close();
		// With every image closed and no temporary current image, the plugin finds no image to
		// work on.
		WindowManager.setTempCurrentImage(null);
		Gui.printed();

		new Translation_().run("");

		assertTrue(Gui.printed().contains("There are no images open"));
	}
}
