/*
 * Runs the webcam panel end to end: it opens the movie window from the panel, records about two
 * seconds into an AVI in a temporary folder, and checks the file's RIFF header for frame count and
 * frame size. It then starts a one-image capture from the panel, which must close the movie
 * window. assertLive samples the movie window's monitor component twice through picture, before
 * and after recording, to show it is drawn and changing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MovieTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordsAnAviFromThePanelAndImageCaptureClosesIt() throws Exception {
		WebcamPanel_ panel = new WebcamPanel_();
		panel.run("");
		Icon picture = ((JLabel) ((java.awt.Container) panel.getContentPane().getComponent(1)).getComponent(0)).getIcon();
		assertEquals(240, picture.getIconWidth());

		Gui.click(panel, "movieAcqButton");
		Movie movie = Gui.window(Movie.class);
		assertLive(movie);
		File avi = new File(folder.getRoot(), "movie.avi");
		Gui.type(movie, "tFile", avi.getPath());
		Gui.click(movie, "bRecord");
		Thread.sleep(2000);
		Gui.click(movie, "bStop");
		assertLive(movie);

		// The AVI's main header: frames, then width and height.
		ByteBuffer header = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		try (RandomAccessFile file = new RandomAccessFile(avi, "r")) {
			file.getChannel().read(header, 0);
		}
		String text = new String(header.array(), "ISO-8859-1");
		assertTrue(text.startsWith("RIFF") && text.startsWith("AVI ", 8));
		// Skipping the 4-byte chunk id and the 4-byte size lands on the main header's data, where
		// the total frame count sits at offset 16, the width at 32 and the height at 36.
		int avih = text.indexOf("avih") + 8;
		assertTrue(header.getInt(avih + 16) >= 10);
		// Every frame a whole I420 frame, timed from the start of the recording.
		assertTrue(avi.length() > header.getInt(avih + 16) * 320 * 240 * 3 / 2);
		assertEquals(320, header.getInt(avih + 32));
		assertEquals(240, header.getInt(avih + 36));

		Gui.click(panel, "imageAcqButton");
		ImageGrabb grabb = Gui.window(ImageGrabb.class);
		Gui.type(grabb, "tNumOfImg", "1");
		ImageCaptureTest.record(grabb);
		assertFalse(movie.isDisplayable());
	}

	/** The window's picture is drawn (not one plain colour) and moves with the camera. */
	private static void assertLive(Movie movie) throws Exception {
		Thread.sleep(500);
		int[] first = picture(movie);
		assertTrue(Arrays.stream(first).distinct().count() > 1);
		// At 15 frames per second the 300 ms gap spans about four frames, so a live picture must
		// differ between the two samples.
		Thread.sleep(300);
		assertFalse(Arrays.equals(first, picture(movie)));
	}

	private static int[] picture(Movie movie) throws Exception {
		Component view = (Component) Gui.field(movie, "monitorComponent");
		return Gui.onEdt(() -> {
			BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			view.paint(g);
			g.dispose();
			return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		});
	}
}
