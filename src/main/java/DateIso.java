import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates in UT as ISO 8601 text to the second, e.g. 2026-12-18T13:05:00.
 */
public class DateIso {

	private static SimpleDateFormat getFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}

	public static String getNowUTIso8601() {
		return getFormat().format(getNowDate());
	}

	/**
	 * Parses the whole text as UT; anything else, trailing characters included, throws.
	 */
	public static Date iso8601ToDate(String text) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Date date = getFormat().parse(text, pos);
		if (date == null || pos.getIndex() != text.length()) {
			throw new ParseException("Not an ISO 8601 UT date: " + text, pos.getErrorIndex() < 0 ? pos.getIndex() : pos.getErrorIndex());
		}
		return date;
	}

	public static Date getNowDate() {
		return new Date();
	}
}
