/**
 * Checked exception that carries a message describing a capture-device failure.
 */
public class VideoDeviceException extends Exception {

	public VideoDeviceException(String s) {
		super(s);
	}
}
