/*
 * Lazily creates one shared instance that loads the WebcamPlugin resource bundle for the default
 * locale, falling back to English when no default is set. getResourceBundle returns that bundle.
 */
import java.util.Locale;
import java.util.ResourceBundle;

public class WebcamPluginProperties  {

	private static final String PROPS_NAME = "WebcamPlugin";
	private static WebcamPluginProperties instance = null;
	private ResourceBundle resBun = null;
    private Locale lang  = null;
	
	private WebcamPluginProperties() {
		loadResource();
	}
	
	public static WebcamPluginProperties getInstance() {
		if(instance == null) {
			instance = new WebcamPluginProperties();
		} 
		return instance;
	}
	
	public static ResourceBundle getResourceBundle() {
		return getInstance().resBun;
	}
	
	private void loadResource() {
		lang = Locale.getDefault();
	    if (lang == null) {
	      lang = Locale.ENGLISH; 
	    }
	    
		resBun = ResourceBundle.getBundle(PROPS_NAME, lang);
	}
	
}
