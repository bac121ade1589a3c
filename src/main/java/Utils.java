import java.util.ResourceBundle;

/**
 * Small helpers shared by the plugin's windows.
 */
public class Utils {

	/**
	 * The WebcamPlugin bundle, loaded once by WebcamPluginProperties.
	 */
	public static ResourceBundle getResourceBundle() {
		return WebcamPluginProperties.getResourceBundle();
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().startsWith("linux");
	}
}
