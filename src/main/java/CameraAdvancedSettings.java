/**
 * Declares native methods backed by the CameraAdvancedSettings library, which the static
 * initializer loads when the class is first initialized; main creates an instance and calls only
 * displayCameraSource.
 */
class CameraAdvancedSettings {

    static {
	System.loadLibrary ("CameraAdvancedSettings");
    }

    public native void displayCameraFormat ();

    public native void displayCameraSource ();

    public static void main (String args[]) {
	new CameraAdvancedSettings ().displayCameraSource ();
    }

    public native void portOut (int port, int value);

    public native void startLongExposure (int port, int value);

    public native void stopLongExposure (int portIndex, int portValue, int value, int mask);

}
