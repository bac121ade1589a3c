/*
 * Stand-in for the capture driver's own VideoSourceControl, which JMF 2.1.1e does not ship:
 * the driver's source dialog. The stand-in camera in stubs/webcamstub implements it.
 */
package javax.media.control;

import java.awt.Frame;

import javax.media.Control;

public interface VideoSourceControl extends Control {

	/** True while the source dialog is open. */
	boolean isSourceDialogShown();

	/** Opens the driver's source dialog over the given window. */
	void displaySourceDialog(Frame owner);
}
