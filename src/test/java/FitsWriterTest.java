/*
 * Saves a small image as FITS with ImageJ, adds keywords with RB_FITS_Writer, and checks the
 * header cards and the file size. It also checks that ImageJ still reads the same pixels and the
 * added keys. A file whose header has no END card must be refused with an IOException.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.plugin.RB_FITS_Writer;
import ij.process.ByteProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FitsWriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void addedKeywordsStandInTheHeaderThatImageJReads() throws Exception {
		ByteProcessor ip = new ByteProcessor(30, 20);
		// The values i % 251 give the 600 pixels a pattern that would show if the data were
		// shifted.
		for (int i = 0; i < 600; i++)
			ip.set(i, i % 251);
		String path = new File(folder.getRoot(), "image.fit").getPath();
		new FileSaver(new ImagePlus("image", ip)).saveAsFits(path);
		long before = new File(path).length();

		// 40 cards do not fit in the first block beside ImageJ's own.
		for (int i = 10; i < 50; i++)
			RB_FITS_Writer.addKeyword("KEY" + i, i % 2 == 0 ? "O'Brien " + i : i + ".5", path);
		// This makes 41 added cards, 3280 bytes in all, and the file is expected to grow by
		// exactly one 2880-byte block.
		RB_FITS_Writer.addKeyword("IMAGETYPE", "object", path);

		byte[] bytes = Files.readAllBytes(new File(path).toPath());
		assertEquals(before + 2880, bytes.length);
		String header = new String(bytes, 0, 5760, "US-ASCII");
		// An apostrophe in a value is doubled inside the quotes, and a numeric value stands
		// right-justified in 20 characters after "= ".
		assertTrue(header.contains(String.format("%-80s", "KEY10   = 'O''Brien 10'")));
		assertTrue(header.contains(String.format("%-80s", "KEY11   = " + String.format("%20s", "11.5"))));

		ImagePlus opened = IJ.openImage(path);
		// The data moved behind the larger header must read back as the original pixels.
		assertArrayEquals((byte[]) ip.getPixels(), (byte[]) opened.getProcessor().convertToByte(false).getPixels());
		String info = opened.getInfoProperty();
		for (int i = 10; i < 50; i++)
			assertTrue("KEY" + i, info.contains("KEY" + i));
		assertTrue(info.contains("IMAGETYPE= 'object  '"));
	}

	@Test(expected = IOException.class)
	public void aFileWithoutHeaderEndIsRefused() throws Exception {
		File file = folder.newFile("broken.fit");
		// The file is a single block holding only a SIMPLE card and spaces, with no END card.
		Files.write(file.toPath(), String.format("%-2880s", "SIMPLE  =                    T").getBytes("US-ASCII"));
		RB_FITS_Writer.addKeyword("OBJECT", "M42", file.getPath());
	}
}
