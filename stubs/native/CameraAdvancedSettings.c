/*
 * Stand-in for the native library CameraAdvancedSettings (parallel port and camera driver
 * dialogs); this machine has no parallel port and no driver. Each port write prints one line
 * on System.out with the port index and the values, so a run shows the sequence.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *text) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_CameraAdvancedSettings_displayCameraFormat(JNIEnv *env, jobject self) {
	say(env, "CameraAdvancedSettings: the driver's format dialog is not available here");
}

JNIEXPORT void JNICALL Java_CameraAdvancedSettings_displayCameraSource(JNIEnv *env, jobject self) {
	say(env, "CameraAdvancedSettings: the driver's source dialog is not available here");
}

JNIEXPORT void JNICALL Java_CameraAdvancedSettings_portOut(JNIEnv *env, jobject self, jint port, jint value) {
	char text[128];
	snprintf(text, sizeof text, "portOut port=%d value=%d", port, value);
	say(env, text);
}

JNIEXPORT void JNICALL Java_CameraAdvancedSettings_startLongExposure(JNIEnv *env, jobject self, jint port, jint value) {
	char text[128];
	snprintf(text, sizeof text, "startLongExposure port=%d value=%d", port, value);
	say(env, text);
}

JNIEXPORT void JNICALL Java_CameraAdvancedSettings_stopLongExposure(JNIEnv *env, jobject self, jint port, jint portValue, jint value, jint mask) {
	char text[128];
	snprintf(text, sizeof text, "stopLongExposure port=%d portValue=%d value=%d mask=%d", port, portValue, value, mask);
	say(env, text);
}
