/*
 * Keeps one shared set of camera capture settings (device, YUV video format, frame rate and
 * parallel-port long-exposure values) and edits them through a modal dialog. The dialog changes
 * only the current* working fields, and the OK button copies them into the chosen* fields, writes
 * the port initialization value and closes. Cancel or window close discards the edits, and
 * createDialog reloads the working fields from the chosen ones on the next opening. Callers reach
 * the object through getInstance or showSettings, read the committed values through the getters
 * and use ifChanged together with settingsApplied to see whether OK was pressed since the settings
 * were last applied.
 */
import ij.IJ;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CameraSettings
  implements ActionListener, ItemListener
{

  // UI components
  private JComboBox devCombo, videoSizesCombo, portsCombo;
  private JButton okButton, cancelButton, advancedButton, formatButton, previewButton;
  private Checkbox cNormal, cLongExposure, 
		   cAmpOn, cAmpFlash, cAmpExposureOn;
  private JTextField tPortInit, tExpStart, tAmpOnMask, tExpStop;

  // video
  private Format[] formats;
  /**
   * Holds CaptureDeviceInfo entries from VideoDevice.getDevices; positions in this vector are the
   * same indices used by devCombo and setVideoDevice.
   */
  private Vector vectorVideoDevices;
  /**
   * Working values edited by the open dialog; they are committed to the chosen* fields only by the
   * OK button.
   */
  private VideoFormat currentVideoFormat;
  private CaptureDeviceInfo currentCaptureDeviceInfo;

  private VideoDevice videoDevice;
  /**
   * Set by the constructor itself, so getInstance can ignore the result of new.
   */
  private static CameraSettings instance = null;


  /**
   * Committed values returned by getVideoFormat and getCaptureDeviceInfo.
   */
  private VideoFormat chosenVideoFormat;
  private CaptureDeviceInfo chosenCaptureDeviceInfo;
  /**
   * answer is true after OK and false after Cancel; changed is set by OK and cleared by
   * settingsApplied.
   */
  private boolean answer, changed;

  // LPT port
  private boolean longExposure, currentLongExposure,
		  ampOn, ampFlash, ampExposureOn;
  /**
   * lptUsed becomes true after the first successful portOut, so later port initializations still
   * run after long exposure is switched off.
   */
  private boolean preview = false, lptUsed = false;
  /**
   * Defaults set in the constructor are 15, 0, 4 and 7; ampOnMask holds the bits that the getters
   * set or clear to switch the amplifier.
   */
  private int portInit, expStart, ampOnMask, expStop;
  private int portIndex, currentPortIndex;
  private CameraAdvancedSettings cameraAdvancedSettings;

  private JDialog dialog = null;
  private ResourceBundle resBun;

  // framerate
  private float chosenFramerate, currentFramerate;
  /**
   * Entries are parsed with Float.parseFloat, so each must be a plain number; index 2 is "15",
   * which matches the default frame rate.
   */
  private String[] framerateStrs = { "5", "10", "15", "20", "25", "30", "60", };
  private int chosenFramerateIndex, currentFramerateIndex;
  private JComboBox framerateCombo;

  private CameraSettings ()
    throws VideoDeviceException {
    // Utils
    resBun = Utils.getResourceBundle ();
    // advanced
    cameraAdvancedSettings = new CameraAdvancedSettings ();

    // initialize video stuff
    videoDevice = new VideoDevice ();
    vectorVideoDevices = videoDevice.getDevices ();
    // Device 0 and its first format are the defaults; with no devices, or a device with no
    // formats, these calls throw and construction fails.
    setVideoDevice (0); // default
    setVideoSize (0); // default

    // Chosen values start equal to the working ones, so getVideoFormat works before the dialog is
    // ever confirmed.
    chosenCaptureDeviceInfo = currentCaptureDeviceInfo;
    chosenVideoFormat = currentVideoFormat;

    // long exposure
    currentLongExposure = false;
    longExposure = currentLongExposure; portInit = 15; 
    expStart = 0; ampOnMask = 4; expStop = 7;
    portIndex = 0;
    currentPortIndex = 0;

    ampOn = true; ampFlash = false; ampExposureOn = false;

    changed = false; lptUsed = false;

    // framerate as float
    currentFramerate = chosenFramerate = 15;
    // Index and value must agree: index 2 of framerateStrs is "15".
    currentFramerateIndex = chosenFramerateIndex = 2;  // index in framerateStrs table

    instance = this; // don't forget
  }

  /**
   * Dispatches on the event source; any exception from the branches, including failed sleeps and
   * port writes, ends in the catch at the bottom and is shown with IJ.error.
   */
  public void actionPerformed (ActionEvent event) {
    try {
      if (event.getSource () instanceof JComboBox) {

	// video size combo
       	if (event.getSource () == videoSizesCombo) {

	  // getSelectedIndex returns -1 when nothing is selected, and the check keeps that from
	  // reaching setVideoSize.
	  if (videoSizesCombo.getSelectedIndex () >= 0) {
	    Movie.closeAll (); // close all open movies

	    setVideoSize (videoSizesCombo.getSelectedIndex ()); 

	    // The new size is applied to the device at once only while the preview runs and the
	    // device's source dialog is closed; otherwise it waits until close or a later preview.
	    if (preview && videoDevice.isSourceDialogShown () == false) { // when not in advanced mode
	      // try setting format when previewing
	      videoDevice.setFormat (getCurrentVideoFormat ());
	    }
	  } // if length

        // combo with video devices 
	} else if (event.getSource () == devCombo) {
	  // setVideoDevice replaces the formats array, so newVideoSizes must follow to refill the size
	  // combo and reset currentVideoFormat to a format of the new device.
	  setVideoDevice (devCombo.getSelectedIndex ()); 
	  // now update video size combo:
	  newVideoSizes (); // this is a must
        // combo with ports
	} else if (event.getSource () == portsCombo) {
	  // Only the working index changes here; portIndex is updated by OK.
	  currentPortIndex = portsCombo.getSelectedIndex ();
	} else if (event.getSource () == framerateCombo) {
	  
	  Movie.closeAll (); // first close all open movies
	  
	  currentFramerateIndex = framerateCombo.getSelectedIndex ();
	  // The selected string is read as a float, e.g. "25" becomes 25.0f, which
	  // getCurrentVideoFormat puts into the format.
	  currentFramerate = Float.parseFloat ((String) framerateCombo.getSelectedItem ()); // as float!
	  
	  if (preview && videoDevice.isSourceDialogShown () == false) { // when not in advanced mode

	      try {
	        // try setting format when previewing
	        videoDevice.setFormat (getCurrentVideoFormat ());
	        // try forcing image capture to eliminate problems with wrong settings
		if (Utils.isLinux () == false) {
	          // Grabs one frame after the format change, except on Linux.
	          videoDevice.getImage (0); 
		} // if Linux
	      } catch (Exception ex) {
		IJ.error (resBun.getString ("Error") + ": " + ex);
	      }
	  } // if preview
	} // framerateCombo

      // buttons
      } else if (event.getSource () instanceof JButton) {
	// While the device's source dialog is open, every button is ignored.
	if (videoDevice.isSourceDialogShown ()) { // disable all buttons when there's a dialog (quick)
	  return;
	}
        if (event.getSource () == okButton) { //  "OK" button
	  // update values
	  int newPortInit = 0, newExpStart = 0, newAmpOnMask = 0, newExpStop = 0;
	  try {
	    // A non-numeric field throws NumberFormatException and returns before any of the four
	    // values or the frame rate is changed.
	    newPortInit = Integer.parseInt (tPortInit.getText ());
	    newExpStart = Integer.parseInt (tExpStart.getText ());
	    newAmpOnMask = Integer.parseInt (tAmpOnMask.getText ());
	    newExpStop = Integer.parseInt (tExpStop.getText ());

	    // If any value is negative, none is stored, e.g. "-1" in any field leaves all four old
	    // values.
	    if (newPortInit < 0 || 
		newExpStart < 0 || 
		newAmpOnMask < 0 ||
		newExpStop < 0) {
	      IJ.error (resBun.getString ("ErrPortInitExpStartStop1"));
	      return;
	    }
	    
	    // Assigned only after all four fields passed both checks.
	    portInit = newPortInit;
	    expStart = newExpStart;
	    ampOnMask = newAmpOnMask;
	    expStop = newExpStop;

	  // update framerate int and as index in combo
	    currentFramerateIndex = framerateCombo.getSelectedIndex ();
	    currentFramerate = Float.parseFloat ((String) framerateCombo.getSelectedItem ()); // as float

	  } catch (NumberFormatException ex) {
	    IJ.error (resBun.getString ("ErrPortInitExpStartStop2"));
	    return;
	  }

	  ampOn = cAmpOn.getState ();
	  ampFlash = cAmpFlash.getState ();
	  ampExposureOn = cAmpExposureOn.getState ();

	  // Commits the working device, format, exposure mode and port to the fields the getters read.
	  chosenCaptureDeviceInfo = currentCaptureDeviceInfo;
	  chosenVideoFormat = currentVideoFormat; 

	  // long exposure
	  longExposure = currentLongExposure;
	  portIndex = currentPortIndex;

	  // Writes the port with the newly committed values; if it throws, the outer catch reports it
	  // and skips the frame rate commit, the answer and changed flags and close, so the dialog
	  // stays open with the earlier fields already committed.
	  controlPortInit ();
	  
	  // update framerate int and index as in combo
	  chosenFramerateIndex = currentFramerateIndex;
	  chosenFramerate = currentFramerate;

	  answer = true; 
	  changed = true;
	  close ();
        // cancel button
	} else if (event.getSource () == cancelButton) {
	  // Working values are not copied; close resets the device to the chosen format.
	  answer = false;
	  close ();
	} else if (event.getSource () == advancedButton) {
	  // show advanced
	  Movie.closeAll (); // first close all open movies

	  // don't start preview when long exposure
	  if (!currentLongExposure) {
	    // In normal mode a preview is started and given 500 ms before the source dialog opens; in
	    // long exposure no preview is started.
	    showPreview (true);
	    Thread.sleep (500); // let the preview start
	  }

	  videoDevice.showSource ();

	} else if (event.getSource () == previewButton) {
	  // show preview
	  Movie.closeAll (); // first close all open movies
	  // Toggles the preview using the preview flag.
	  showPreview (!preview);
	} else if (event.getSource () == formatButton) {
	  Movie.closeAll ();

	  // close videoDevice DataSource and Player
	  videoDevice.close ();
	  Thread.sleep (300); // give it time to close the stuff
	  cameraAdvancedSettings.displayCameraFormat ();
        } // formatButton
      } // JButton
    } catch (Exception e) {
      IJ.error ( resBun.getString ("Error") + ": " + e);
    }
  } // actionPerformed END

  // -------------------- END OF ACTION ---------------------- //

  private int clearBBitsInA (int a, int b) {
    // Clears in a the bits set in b, e.g. a = 15, b = 4 gives 15 & ~4 = 11.
    return (a & (~b));
  }

  // -------------------- CLOSE ---------------------- //

  final void close () {
    // While the device's source dialog is open, close returns at once and leaves the dialog open,
    // so OK, Cancel and window close have no effect then.
    try {
      // nothing
      if (videoDevice.isSourceDialogShown ()) {
	return;
      }

      // Hides the preview and, unless long exposure is committed, returns the device to the chosen
      // format and frame rate; a failing setFormat is ignored.
      videoDevice.showPreview (false);

      if (!longExposure) { // if long exposure, the format is not changed
        try {
          videoDevice.setFormat (getVideoFormat ());
        } catch (VideoDeviceException e) {
	  // ignore it
	}
      }
    } catch (Exception e) {
      IJ.error ( resBun.getString ("Error") + ": Close: " + e);
    }

    // The dialog is released and the preview flag reset even when the device calls above failed.
    if (dialog != null) {
      dialog.dispose ();
    }
    dialog = null;
    preview = false;
  } // close END

  // -------------------- CONTROL PORT INIT ---------------------- //

  public void controlPortInit () 
    throws VideoDeviceException {
    // control port init only if long exposure or if the LPT port was used before
    if (longExposure == false && lptUsed == false) { // not used the LPT port before
      // Without long exposure the port is written only if an earlier write succeeded, so the first
      // write happens only in long-exposure mode.
      return;
    }
     
    try {
      // Sends the value from getPortInit, e.g. portInit 15 and mask 4 give 11 in long exposure
      // with AMP off and 15 otherwise.
      cameraAdvancedSettings.portOut (portIndex, getPortInit ());
      lptUsed = true;
    } catch (Exception e) {
      // Any failure, including one from the native call, is rethrown as VideoDeviceException.
      throw new VideoDeviceException ("Unable to initialize LPT port: " + e);
    }
  } // controlPortInit END

  // -------------------- CREATE DIALOG ---------------------- //

  public void createDialog () 
    throws VideoDeviceException {

  // Reloads the working fields from the committed ones, so edits discarded by an earlier Cancel do
  // not reappear.
  currentLongExposure = longExposure;
  currentPortIndex = portIndex;
  currentFramerate = chosenFramerate;
  currentFramerateIndex = chosenFramerateIndex;
  // Rebuilds the formats array for the committed device before the size combo is filled.
  setVideoDevice (vectorVideoDevices.indexOf (chosenCaptureDeviceInfo));

  // Modal, so setVisible at the end blocks until close disposes the dialog.
  dialog = new JDialog (IJ.getInstance (), resBun.getString ("CameraSettingsTitle"), true);

  Container contentPane = dialog.getContentPane ();
  contentPane.setLayout (new BoxLayout (contentPane, BoxLayout.Y_AXIS));

  Container panel = new JPanel ();
  panel.setLayout (new BoxLayout (panel, BoxLayout.Y_AXIS));
  Container panel1 = new JPanel ();
  panel1.setLayout (new BoxLayout (panel1, BoxLayout.Y_AXIS));
  Container panel2 = new JPanel ();
  panel2.setLayout (new BoxLayout (panel2, BoxLayout.Y_AXIS));
  Container panel3 = new JPanel ();
  panel3.setLayout (new BoxLayout (panel3, BoxLayout.Y_AXIS));

  // Putting both exposure checkboxes in one group makes them radio buttons: exactly one of Normal
  // and Long exposure is checked.
  CheckboxGroup exposureCbx = new CheckboxGroup ();

  cNormal = new Checkbox (" " + resBun.getString ("NormalExposureCheckbox"), exposureCbx, !currentLongExposure);
  cNormal.addItemListener (this);
  Container c7 = new JPanel ();
  c7.setLayout (new FlowLayout ());
  c7.add (cNormal);
  panel.add (c7);
  panel.add (Box.createGlue ());

  Container c8 = new JPanel ();
  c8.setLayout (new FlowLayout ());
  c8.add (new JLabel (resBun.getString ("VideoDevice")));
  panel.add (c8);

  // Video devices
  int nDevices = vectorVideoDevices.size ();
  String[] devices = new String[nDevices];
  
  // The chosen device is found by identity; without a match the first entry is selected.
  int chosen = 0;
  for (int i = 0; i < nDevices; i++) {
    CaptureDeviceInfo capI = (CaptureDeviceInfo) vectorVideoDevices.elementAt (i);
    devices[i] = capI.getName ();
    if (capI == chosenCaptureDeviceInfo) {
      chosen = i;
    }
  } 

  devCombo = new JComboBox (devices);
  devCombo.setSelectedIndex (chosen);
  devCombo.addActionListener (this);

  Container c9 = new JPanel ();
  c9.setLayout (new FlowLayout ());
  c9.add (devCombo);
  panel.add (c9);
  panel.add (Box.createGlue ());

  // video size combo
  Container c10 = new JPanel ();
  c10.setLayout (new FlowLayout ());
  c10.add (new JLabel (resBun.getString ("VideoFormat")));
  panel.add (c10);

  // Left empty here; newVideoSizes fills it after the dialog is built.
  videoSizesCombo = new JComboBox ();
  videoSizesCombo.addActionListener (this);
  // filled later by newVideoSizes ()
  videoSizesCombo.setEnabled (true);
  Container c11 = new JPanel ();
  c11.setLayout (new FlowLayout ());
  c11.add (videoSizesCombo);
  panel.add (c11);
  panel.add (Box.createGlue ());

  // framerate
  Container c12 = new JPanel ();
  c12.setLayout (new FlowLayout ());
  c12.add (new JLabel (resBun.getString ("Framerate")));
  panel.add (c12);

  framerateCombo = new JComboBox (framerateStrs);
  framerateCombo.setSelectedIndex (chosenFramerateIndex);
  framerateCombo.addActionListener (this);
  framerateCombo.setEnabled (true);
  Container c13 = new JPanel ();
  c13.setLayout (new FlowLayout ());
  c13.add (framerateCombo);
  panel.add (c13);

  // LONG EXPOSURE (LPT)
  cLongExposure = new Checkbox (" " + resBun.getString ("LongExposureCheckbox"), exposureCbx, currentLongExposure);
  cLongExposure.addItemListener (this);
  Container c14 = new JPanel ();
  c14.setLayout (new FlowLayout ());
  c14.add (cLongExposure);
  panel1.add (c14);
  panel1.add (Box.createGlue ());

  Container c15 = new JPanel ();
  // Five rows of two columns take the ten label and control pairs added below: port,
  // initialization, exposure start, AMP mask and exposure stop.
  c15.setLayout (new GridLayout (5,2,10,10));

  // CONTROL PORT
  c15.add (new JLabel (" " + resBun.getString ("ControlPort")));

  // LPT port
  String[] videoPorts = new String[3];
  // The order of these entries gives the portIndex values 0, 1 and 2 passed to portOut.
  videoPorts [0] = "LPT1 {$0378}";
  videoPorts [1] = "LPT2 {$0278}";
  videoPorts [2] = "LPT3 {$03BC}";

  portsCombo = new JComboBox (videoPorts);
  portsCombo.setSelectedIndex (currentPortIndex);
  portsCombo.addActionListener (this);
  c15.add (portsCombo);

  // PORT INITIALIZATION
  c15.add (new JLabel (" " + resBun.getString ("PortInitialization")));
  tPortInit = new JTextField (3);
  tPortInit.setText (String.valueOf (portInit));
  c15.add (tPortInit);

  // PORT EXPOSURE BEGIN
  c15.add (new JLabel (" " + resBun.getString ("ExposureStart")));
  tExpStart = new JTextField (3);
  tExpStart.setText (String.valueOf (expStart));
  c15.add (tExpStart);

  // mask
  c15.add (new JLabel (" " + resBun.getString ("AmpONmask")));
  tAmpOnMask = new JTextField (3);
  tAmpOnMask.setText (String.valueOf (ampOnMask));
  c15.add (tAmpOnMask);

  // PORT EXPOSURE END
  c15.add (new JLabel (" " + resBun.getString ("ExposureStop")));
  tExpStop = new JTextField (3);
  tExpStop.setText (String.valueOf (expStop));
  c15.add (tExpStop);

  panel1.add (c15);
  panel1.add (Box.createGlue ());

  // AMP
  Container c16 = new JPanel ();
  c16.setLayout (new FlowLayout ());
  c16.add (new JLabel (resBun.getString ("AMP") + ": "));
  panel1.add (c16);
  // The three AMP checkboxes share a group, so one is selected; cAmpFlash joins the group and gets
  // a listener but is not added to c16.
  CheckboxGroup ampCbx = new CheckboxGroup ();
  cAmpOn = new Checkbox (" " + resBun.getString ("AmpON"), ampCbx, ampOn);
  cAmpOn.addItemListener (this);
  cAmpFlash = new Checkbox (" " + resBun.getString ("AmpFlash"), ampCbx, ampFlash); // Flash is not shown in the dialog
  cAmpFlash.addItemListener (this);
  cAmpExposureOn = new Checkbox (" " + resBun.getString ("AmpExposureON"), ampCbx, ampExposureOn);
  cAmpExposureOn.addItemListener (this);
  c16.add (cAmpOn);
  c16.add (cAmpExposureOn);

  // Button
  Container c17 = new JPanel ();
  c17.setLayout (new FlowLayout ());
  formatButton = new JButton (resBun.getString ("VideoFormat"));
  formatButton.addActionListener (this);
  // On Linux the format button is created but never added to the dialog.
  if (Utils.isLinux () == false) { // not for Linux
    panel1.add (Box.createGlue ());
    c17.add (formatButton);
    panel1.add (c17);
  }

  Container c18 = new JPanel ();
  c18.setLayout (new FlowLayout ());
  previewButton = new JButton (resBun.getString ("ShowPreview"));
  previewButton.addActionListener (this);
  c18.add (previewButton);

  advancedButton = new JButton (resBun.getString ("AdvancedSettings"));
  advancedButton.addActionListener (this);
  c18.add (advancedButton);

  panel2.add (c18);

  // Button
  Container c19 = new JPanel ();
  c19.setLayout (new FlowLayout ());
  okButton = new JButton (resBun.getString ("OkButton"));
  okButton.addActionListener (this);
  c19.add (okButton);
  c19.add (new JLabel ("  "));
  cancelButton = new JButton (resBun.getString ("CloseButton"));
  cancelButton.addActionListener (this);
  c19.add (cancelButton);
  panel3.add (c19);  

  // Main

  // up
  Container contentUp = new JPanel ();
  contentUp.setLayout (new GridLayout (1, 2, 20, 20));
  contentUp.add (panel);
  contentUp.add (panel1);

  // down
  Container contentDown = new JPanel ();
  contentDown.setLayout (new GridLayout (1, 2, 20, 20));
  contentDown.add (panel2);
  contentDown.add (panel3);

  // main
  contentPane.add (contentUp);
  contentPane.add (new JLabel (" "));
  contentPane.add (contentDown);

  // Must run after every component exists: it fills the size combo and selects the chosen format,
  // and setExposureEnabled then reads all the controls.
  newVideoSizes ();

  setExposureEnabled ();

  // Window closing is sent to close, which ignores it while the source dialog is open.
  dialog.setDefaultCloseOperation (JDialog.DO_NOTHING_ON_CLOSE);
  dialog.addWindowListener (new WindowAdapter () {
      public void windowClosing (WindowEvent event) {
        close ();
      }
    }
  );

  dialog.pack (); 
  dialog.setVisible (true);
  }

  // -------------------- GETTERS ---------------------- //

  public CameraAdvancedSettings getAdvancedSettings () {
    return cameraAdvancedSettings;
  }

  public CaptureDeviceInfo getCaptureDeviceInfo () {
    return chosenCaptureDeviceInfo;
  }

  public VideoFormat getCurrentVideoFormat () {
    // Builds the working format with the working frame rate, used for preview and live changes.
    return getVideoFormat (currentVideoFormat, currentFramerate);
  } 

  public int getExpStart () {
    // Sets the AMP mask bits when AMP is on or on during exposure and clears them otherwise, e.g.
    // expStart 0 and mask 4 give 4 or 0.
    if (ampOn || ampExposureOn) { // then should be 1 :: AMP should be on
      return setBBitsInA (expStart, ampOnMask);
    } else {
      return clearBBitsInA (expStart, ampOnMask); // set it 0 to turn off 
    }
  }  

  public int getExpStop () {
    return expStop;
  }

  public static CameraSettings getInstance ()
    throws VideoDeviceException {
    // Builds the instance on first use; if the constructor throws, instance stays null and the
    // next call tries again.
    if (instance == null) {
      new CameraSettings ();
    }
    return instance;
  } // getInstance

  public int getPortIndex () {
    return portIndex;
  }

  public int getPortInit () {
  
    // Clears the mask bits only in long exposure with AMP off and sets them in every other case,
    // e.g. 15 and 4 give 11 or 15.
    if (longExposure == true && ampOn == false) {
      return clearBBitsInA (portInit, ampOnMask);
    } else {
      return setBBitsInA (portInit, ampOnMask);
    }
  } // getPortInit END

  public int getPreExpStop () {
    // Always sets the mask bits, whatever the AMP setting, e.g. 0 | 4 = 4.
    return expStart | ampOnMask;
  }

  public VideoDevice getVideoDevice () {
    return videoDevice;
  }

  public VideoFormat getVideoFormat () {
    // Builds the committed format with the committed frame rate.
    return getVideoFormat (chosenVideoFormat, chosenFramerate);
  } // getVideoFormat END
  
  private VideoFormat getVideoFormat (VideoFormat videoFormat, float fps) {
    // The cast works because setVideoDevice stores only YUVFormat entries; every field is copied
    // and only the frame rate is replaced by fps.
    YUVFormat yuvFormat = (YUVFormat) videoFormat;
    return new YUVFormat (yuvFormat.getSize(), yuvFormat.getMaxDataLength(),
                            yuvFormat.getDataType(), fps,
                            yuvFormat.getYuvType(),
			    yuvFormat.getStrideY(), yuvFormat.getStrideUV(),
			    yuvFormat.getOffsetY(), yuvFormat.getOffsetU(),
			    yuvFormat.getOffsetV()
			   );
  } // getVideoFormat (with fps) END

  public boolean ifChanged () {
    return changed;
  }

  public boolean ifLongExposure () {
    return longExposure;
  } 

  // -------------------- ITEM STATE CHANGED ---------------------- //

  public void itemStateChanged (ItemEvent itev) {
    if (itev.getSource () instanceof Checkbox) {

      // revert checkboxes changes and return if in advanced mode
      if (videoDevice.isSourceDialogShown ()) { // when in advanced mode
	// While the source dialog is open the exposure radio buttons are put back to the working mode
	// and the click is ignored.
	cNormal.setState (!currentLongExposure); // restored
	cLongExposure.setState (currentLongExposure); // restored
	return;
      } 

      if (itev.getSource () == cNormal) {
	// Only the newly checked button acts; the one being unchecked also fires but fails the
	// getState test.
	if (cNormal.getState ()) {
          currentLongExposure = false;
	  setExposureEnabled ();
	}

      } else if (itev.getSource () == cLongExposure) {
        if (cLongExposure.getState ()) {
	  // The preview is closed before switching to long exposure, which disables the preview
	  // button.
	  showPreview (false); // close preview - if any
          currentLongExposure = true;
	  setExposureEnabled ();
	}
      }
    }
  } // itemStateChanged END

  // -------------------- NEW SIZES ---------------------- //

  private void newVideoSizes ()
    throws VideoDeviceException { 
    int chosen = 0;

    // videoSizesCombo may be created or not, check
    if (videoSizesCombo != null) {
      // The listener is removed while the combo is cleared and refilled, so those changes do not
      // reach actionPerformed, and it is added back afterwards.
      videoSizesCombo.removeActionListener (this);
      videoSizesCombo.removeAllItems ();

      for (int i = 0; i < formats.length; i++) {
        VideoFormat v = (VideoFormat) formats[i]; 

        int videoWidth = (int) v.getSize ().getWidth ();
        int videoHeight = (int) v.getSize ().getHeight ();
	
        videoSizesCombo.addItem (v.getEncoding () + " " + videoWidth + " x " + videoHeight);
        // Matches by equals against the committed format; with no match, e.g. after switching
        // device, the first size is selected.
        if (v.equals (chosenVideoFormat)) {
          chosen = i;
        } 
      } 
      
      videoSizesCombo.setSelectedIndex (chosen);
      videoSizesCombo.addActionListener (this);
    } // if videoSizesCombo != null

    // Runs even before the combo exists, so currentVideoFormat follows the chosen index in both
    // cases.
    setVideoSize (chosen);
  } // newVideoSizes END
  
  // -------------------- HELPER METHODS ---------------------- //

  private int setBBitsInA (int a, int b) {
    return a | b;
  }

  /**
   * Normal mode enables device, size, frame rate and preview controls; long exposure enables the
   * port fields, AMP choices and the format button instead; device and size combos are left
   * unchanged on Linux.
   */
  private void setExposureEnabled () {
    if (Utils.isLinux () == false) {
      devCombo.setEnabled (!currentLongExposure); // don't allow changes of device when long exposure
      videoSizesCombo.setEnabled (!currentLongExposure);
    }

    framerateCombo.setEnabled (!currentLongExposure);

    previewButton.setEnabled (!currentLongExposure);

    // now LPT
    portsCombo.setEnabled (currentLongExposure);

    tPortInit.setEnabled (currentLongExposure);
    tExpStart.setEnabled (currentLongExposure);
    tAmpOnMask.setEnabled (currentLongExposure);
    tExpStop.setEnabled (currentLongExposure);
    cAmpOn.setEnabled (currentLongExposure);
    cAmpFlash.setEnabled (currentLongExposure);
    cAmpExposureOn.setEnabled (currentLongExposure);

    formatButton.setEnabled (currentLongExposure);
  }

  private void setVideoDevice (int i)
    throws VideoDeviceException {
    // Fails when i is at or past the device count, e.g. i = 0 with no devices.
    if (i >= vectorVideoDevices.size ()) {
      throw new VideoDeviceException ("No such Video Device number");
    }

    currentCaptureDeviceInfo = (CaptureDeviceInfo) vectorVideoDevices.elementAt (i);

    // now set the list of formats
    Format[] devsFormats = currentCaptureDeviceInfo.getFormats ();
    // Formats are rebuilt for each device with the frame rate set to 15; a format that is not
    // YUVFormat stops the loop with an exception.
    formats = new Format[devsFormats.length];

    for (int j = 0; j < devsFormats.length; j++) {
      // convert them all to YUVFormat
      if ((devsFormats[j] instanceof YUVFormat) == false) {
        throw new VideoDeviceException ("No YUVFormat format");
      }
      YUVFormat v = (YUVFormat) devsFormats[j]; 
      formats[j] = new YUVFormat (v.getSize (), v.getMaxDataLength (),
                             v.getDataType (), 15.0f, // default fps is 15
			     v.getYuvType(), v.getStrideY (), v.getStrideUV (),
			     v.getOffsetY (), v.getOffsetU (), v.getOffsetV ()
			    );
    } // for j
  } // setVideoDevice END

  private void setVideoSize (int a)
    throws VideoDeviceException {
    // Fails when a is at or past the format count, e.g. a = 0 for a device with no formats.
    if (a >= formats.length) {
      throw new VideoDeviceException ("No such Video Format (size) number");
    }
    currentVideoFormat = (VideoFormat) formats[a]; 
  } // setVideoSize END


  public void settingsApplied () {
    // Clears the flag set by OK, so ifChanged returns false until OK is pressed again.
    this.changed = false;
  }

  // -------------------- SHOW PREVIEW ---------------------- //

  private void showPreview (boolean flag) {
    // Turning the preview on first gets the data source, sets the working format and, except on
    // Linux, grabs one frame; a failure is reported, but the flag and button label are still
    // updated.
    try {
      if (flag) {
        videoDevice.getDataSource ();
        // set format -- slight slowdown
        videoDevice.setFormat (getCurrentVideoFormat ());
	// try forcing image capture to eliminate problems with wrong settings
	if (Utils.isLinux () == false) { 
	  videoDevice.getImage (0); 
	}
      }
      videoDevice.showPreview (flag);
    } catch (Exception e) {
      IJ.error (resBun.getString ("Error") + ": Preview: " + e);
    }
    preview = flag;
    if (preview) {
      previewButton.setText (resBun.getString ("HidePreview"));
    } else {
      previewButton.setText (resBun.getString ("ShowPreview"));
    }
  } // showPreview END

  // -------------------- STATIC METHODS ---------------------- //

  // Factory
  public static CameraSettings showSettings () {
    // Returns the instance after the modal dialog closes, or null if construction or the dialog
    // setup threw VideoDeviceException.
    CameraSettings cameraSettings;

    try {
      cameraSettings = CameraSettings.getInstance ();
      cameraSettings.createDialog ();
      return cameraSettings;

    } catch (VideoDeviceException e) {
      System.out.println ("Show settings " + e);
      IJ.error ("Error: " + e);
    }
    return null;
  }

} // CLASS END
