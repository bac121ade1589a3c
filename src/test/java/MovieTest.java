import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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
		File avi = new File(folder.getRoot(), "movie.avi");
		Gui.type(movie, "tFile", avi.getPath());
		Gui.click(movie, "bRecord");
		Thread.sleep(2000);
		Gui.click(movie, "bStop");

		// The AVI's main header: frames, then width and height.
		ByteBuffer header = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		try (RandomAccessFile file = new RandomAccessFile(avi, "r")) {
			file.getChannel().read(header, 0);
		}
		String text = new String(header.array(), "ISO-8859-1");
		assertTrue(text.startsWith("RIFF") && text.startsWith("AVI ", 8));
		int avih = text.indexOf("avih") + 8;
		assertTrue(header.getInt(avih + 16) >= 10);
		assertEquals(320, header.getInt(avih + 32));
		assertEquals(240, header.getInt(avih + 36));

		Gui.click(panel, "imageAcqButton");
		ImageGrabb grabb = Gui.window(ImageGrabb.class);
		Gui.type(grabb, "tNumOfImg", "1");
		ImageCaptureTest.record(grabb);
		assertFalse(movie.isDisplayable());
	}
}
