/*
 * Runs the Dynamic_Profiler plug-in on generated images and checks three things: the plot it
 * draws, its refusal without a selection, and that it lets go of the image's canvas when its plot
 * closes. Error messages reach the record that Gui collects instead of a dialog.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.Plot;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import org.junit.Test;

public class DynamicProfilerTest {

	private static ImagePlus gradient(String title) {
		// The image is 50 by 20 and its value in column x is 3x, so any horizontal profile rises
		// by 3 per pixel.
		ByteProcessor ip = new ByteProcessor(50, 20);
		for (int x = 0; x < 50; x++)
			for (int y = 0; y < 20; y++)
				ip.set(x, y, 3 * x);
		ImagePlus imp = new ImagePlus(title, ip);
		imp.show();
		return imp;
	}

	/** A gradient with a line selection, profiled as the plug-in's menu command does. */
	private static ImagePlus profiled(String title) throws Exception {
		ImagePlus imp = gradient(title);
		// show may return before the window exists, so the test polls for it for up to 5 s.
		Gui.waitFor("image window", 5000, () -> imp.getWindow() != null);
		// The horizontal line from x=10 to x=20 at y=5 covers 11 pixels.
		imp.setRoi(new Line(10, 5, 20, 5));
		IJ.runPlugIn(imp, "Dynamic_Profiler", "");
		return imp;
	}

	@Test
	public void plotsTheProfileOfALineSelection() throws Exception {
		profiled("gradient");

		ImagePlus plot = WindowManager.getImage("Profiles of gradient");
		assertTrue(plot != null && plot.getWindow() != null);
		double[] x = new double[11], values = new double[11];
		for (int i = 0; i <= 10; i++) {
			x[i] = i;
			// Point i of the profile lies at x=10+i, so the values run from 30 to 60.
			values[i] = 3 * (10 + i);
		}
		// The expected plot is drawn with the same labels and data, so comparing pixels checks the
		// plotted curve exactly.
		Object expected = new Plot("profile", "Distance", "Value", x, values).getProcessor().getPixels();
		assertArrayEquals((byte[]) expected, (byte[]) plot.getProcessor().getPixels());
	}

	@Test
	public void withoutSelectionShowsTheMessageAndIsDone() throws Exception {
		ImagePlus imp = gradient("plain");
		Gui.printed();

		// setup is called directly with no selection; returning DONE means ImageJ runs no filter
		// step.
		int flags = new Dynamic_Profiler().setup("", imp);

		assertEquals(PlugInFilter.DONE, flags);
		assertTrue(Gui.printed().contains("line or rectangular selection required"));
	}

	@Test
	public void closingThePlotDetachesTheProfilerFromTheImage() throws Exception {
		ImageCanvas canvas = profiled("closed").getCanvas();

		Gui.onEdt(() -> WindowManager.getImage("Profiles of closed").getWindow().close());
		// A key release reaches the canvas after the plot has closed; afterwards neither the key
		// nor the mouse listeners of the canvas may include the profiler.
		Gui.onEdt(() -> {
			canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_LEFT,
					KeyEvent.CHAR_UNDEFINED));
			return null;
		});

		for (KeyListener listener : canvas.getKeyListeners())
			assertFalse(listener instanceof Dynamic_Profiler);
		for (MouseListener listener : canvas.getMouseListeners())
			assertFalse(listener instanceof Dynamic_Profiler);
	}
}
