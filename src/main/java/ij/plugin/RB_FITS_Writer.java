package ij.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Adds keywords to the header of a FITS file that ImageJ has written.
 */
public class RB_FITS_Writer {

	private static final int BLOCK = 2880, CARD = 80;

	/**
	 * Inserts one card before END. The header stays in whole 2880-byte blocks: when the last
	 * block is full, a block is added and the data is moved behind it unchanged.
	 */
	public static void addKeyword(String key, String value, String path) throws IOException {
		Path file = Paths.get(path);
		byte[] bytes = Files.readAllBytes(file);
		int end = -1;
		for (int pos = 0; pos + CARD <= bytes.length && end < 0; pos += CARD) {
			String card = new String(bytes, pos, CARD, StandardCharsets.US_ASCII);
			if (card.startsWith("END") && card.substring(3).trim().isEmpty()) {
				end = pos;
			}
		}
		if (end < 0) {
			throw new IOException("No FITS header END in " + path);
		}
		int headerLength = (end / BLOCK + 1) * BLOCK;
		int newHeaderLength = ((end + 2 * CARD - 1) / BLOCK + 1) * BLOCK;

		ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + BLOCK);
		out.write(bytes, 0, end);
		out.write(card(key, value));
		out.write(card("END", null));
		while (out.size() < newHeaderLength) {
			out.write(' ');
		}
		out.write(bytes, headerLength, bytes.length - headerLength);
		Files.write(file, out.toByteArray());
	}

	/**
	 * A numeric value is written right-justified to column 30, any other value as a quoted
	 * string; the card is cut or padded to 80 characters.
	 */
	private static byte[] card(String key, String value) {
		StringBuilder card = new StringBuilder(key);
		while (card.length() < 8) {
			card.append(' ');
		}
		if (value != null) {
			card.append("= ");
			if (value.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([EeDd][+-]?\\d+)?")) {
				card.append(String.format("%20s", value.trim()));
			} else {
				StringBuilder text = new StringBuilder(value.replace("'", "''"));
				while (text.length() < 8) {
					text.append(' ');
				}
				card.append('\'').append(text).append('\'');
			}
		}
		while (card.length() < CARD) {
			card.append(' ');
		}
		return card.substring(0, CARD).getBytes(StandardCharsets.US_ASCII);
	}
}
