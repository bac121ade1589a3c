/*
 * Tests the timed start and stop of an image series set up by ImageCaptureTest.seriesInto. A From
 * time must hold back the first image until it passes, and a From-To window must keep recording
 * until its end time. A From text with a zone suffix must be refused with nothing written. ahead
 * and ut make the whole-second UTC times typed into the fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScheduleTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A whole second at least the given milliseconds ahead, as the From and To fields take it. */
	private static Date ahead(long millis) {
		// Truncating to the second and adding one always lands past now plus millis, by up to a
		// second: now + 2000 = 12,347,678 ms gives 12,348,000.
		return new Date((System.currentTimeMillis() + millis) / 1000 * 1000 + 1000);
	}

	private static String ut(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The pattern carries no zone, so UTC is set here to make the typed text the same on any
		// machine.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	@Test
	public void fromWaitsUntilTheStartTime() throws Exception {
		ImageGrabb grabb = ImageCaptureTest.seriesInto(folder.getRoot(), "cBmp");
		Date from = ahead(2000);
		Gui.check(grabb, "cFrom");
		Gui.type(grabb, "tFrom", ut(from));
		Gui.type(grabb, "tNumOfImg", "1");
		Gui.click(grabb, "bRecord");
		Thread.sleep(1000);
		// One second after Record, the start time made by ahead(2000) is still about a second or
		// more away, so no image may exist yet.
		assertFalse(new File(folder.getRoot(), "file0001.bmp").exists());

		JButton record = (JButton) Gui.field(grabb, "bRecord");
		Gui.waitFor("the recording's end", 30000, record::isEnabled);
		assertTrue(new File(folder.getRoot(), "file0001.bmp").lastModified() >= from.getTime());
	}

	@Test
	public void fromToRecordsUntilTheEndTime() throws Exception {
		ImageGrabb grabb = ImageCaptureTest.seriesInto(folder.getRoot(), "cBmp");
		Date to = ahead(1500);
		Gui.check(grabb, "cFromTo");
		Gui.type(grabb, "tFrom", ut(new Date()));
		Gui.type(grabb, "tTo", ut(to));
		Gui.type(grabb, "tNumOfImg", "1");
		Gui.type(grabb, "tInterval", "0.3");
		Gui.printed();
		ImageCaptureTest.record(grabb);

		assertTrue(System.currentTimeMillis() >= to.getTime());
		// With a 0.3 s interval over at least 1.5 s, more than two files must appear.
		assertTrue(folder.getRoot().list().length > 2);
		// With an interval the beep plays before each image; JMF says so when it cannot.
		Thread.sleep(500);
		assertFalse(Gui.printed().contains("Unable to prefetch"));
	}

	@Test
	public void aStartTimeThatIsNotIsoUtIsRefused() throws Exception {
		ImageGrabb grabb = ImageCaptureTest.seriesInto(folder.getRoot(), "cBmp");
		Gui.check(grabb, "cFrom");
		Gui.type(grabb, "tFrom", ut(new Date()) + "Z");
		Gui.printed();
		ImageCaptureTest.record(grabb);

		assertTrue(Gui.printed().contains("ParseException"));
		assertEquals(0, folder.getRoot().list().length);
	}
}
