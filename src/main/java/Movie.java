/*
 * Runs a window that shows the camera picture live and records it as a movie through the shared
 * VideoDevice, keeping one such window open at a time. The static openMovies list ties the windows
 * together: the constructor closes every listed window before registering itself, and close
 * removes it again. The live picture and the recording share the device's movie processor. For
 * that reason showMonitor prepares the processor again and swaps in its monitor component before
 * each recording and after each stop. The recording flag guards stopRecording, which the Stop
 * button, the sink's end or error events and closing can all reach.
 */
import ij.IJ;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.media.control.MonitorControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Movie acquisition window: shows the live picture of the current camera and records it into an
 * AVI file.
 */
public class Movie extends JFrame implements ActionListener, DataSinkListener {

   /**
    * Holds every window whose constructor finished, until its close runs; closeAll works through
    * it.
    */
   private static Vector openMovies = new Vector();

   private JButton bRecord, bStop, bFile, bClose;
   private JTextField tFile;
   private JFileChooser fileChooser;
   private Container monitorPanel;
   private Component monitorComponent;
   private VideoDevice videoDevice;
   /**
    * True from the Record click until stopRecording clears it. It is volatile so that a change is
    * seen by whichever thread runs dataSinkUpdate or the button handlers.
    */
   private volatile boolean recording;
   private ResourceBundle resBun;

   /**
    * Opens the window for the current camera, closing any other Movie window first.
    * @throws VideoDeviceException If the camera cannot be prepared for recording.
    */
   public Movie() throws VideoDeviceException {
      // Closing the others first stops their recordings or closes the device before this window
      // prepares it again.
      closeAll();
      resBun = Utils.getResourceBundle();
      setTitle(resBun.getString("MovieTitle"));
      // The device object is looked up once and kept for the window's lifetime.
      videoDevice = CameraSettings.getInstance().getVideoDevice();

      fileChooser = new JFileChooser();
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());

      // live picture
      monitorPanel = new JPanel();
      contentPane.add(monitorPanel, BorderLayout.CENTER);

      // file and buttons
      Container controlPanel = new JPanel();
      controlPanel.setLayout(new FlowLayout());
      controlPanel.add(new JLabel(resBun.getString("MovieFile")));
      tFile = new JTextField(20);
      // The default file is movie.avi in the chooser's starting directory; Record reads the text
      // field, not the chooser.
      tFile.setText(new File(fileChooser.getCurrentDirectory(), "movie.avi").getPath());
      controlPanel.add(tFile);
      bFile = new JButton(resBun.getString("ChooseFile"));
      bFile.addActionListener(this);
      controlPanel.add(bFile);
      bRecord = new JButton(resBun.getString("Record"));
      bRecord.addActionListener(this);
      controlPanel.add(bRecord);
      bStop = new JButton(resBun.getString("StopButton"));
      // Stop is enabled only from a Record click until stopRecording disables it again.
      bStop.setEnabled(false);
      bStop.addActionListener(this);
      controlPanel.add(bStop);
      bClose = new JButton(resBun.getString("CloseButton"));
      bClose.addActionListener(this);
      controlPanel.add(bClose);
      contentPane.add(controlPanel, BorderLayout.SOUTH);

      // Closing by the window frame goes through close, as the Close button does, so a running
      // recording is stopped and the window leaves openMovies.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent event) {
            close();
         }
      });

      // The monitor component is added before pack, so the window is sized around the live
      // picture.
      showMonitor();
      // The window is registered only after showMonitor succeeded; if showMonitor throws, the
      // constructor fails and the list never holds this window.
      openMovies.addElement(this);
      pack();
      setVisible(true);
   }

   /**
    * Listener to the gui-buttons.
    * @param event the ActionEvent object.
    */
   public void actionPerformed(ActionEvent event) {
      try {
         if (event.getSource() == bFile) {
            // The chooser opens on the path currently typed; a cancelled dialog leaves the field
            // unchanged.
            fileChooser.setSelectedFile(new File(tFile.getText()));
            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
               tFile.setText(fileChooser.getSelectedFile().getPath());
            }
         } else if (event.getSource() == bRecord) {
            // The processor is prepared again before each recording, so the picture shown is the
            // one about to be recorded.
            showMonitor();
            // The flag is set before the capture starts, so if startMovieCapture throws,
            // stopAfterError still calls stopMovieCapture and puts the buttons back.
            recording = true;
            bRecord.setEnabled(false);
            bStop.setEnabled(true);
            // This window is passed as the DataSinkListener, so dataSinkUpdate receives the file
            // sink's end and error events.
            videoDevice.startMovieCapture(tFile.getText(), this);
         } else if (event.getSource() == bStop) {
            stopRecording();
            // After a stop the processor is prepared anew, so the live picture continues.
            showMonitor();
         } else if (event.getSource() == bClose) {
            close();
         }
      } catch (VideoDeviceException e) {
         // A device failure from any of these buttons ends a recording in progress, resets the
         // buttons and shows the error.
         stopAfterError(e);
      }
   }

   /**
    * Ends the recording when the file's sink reports its end or an error.
    * @param event the DataSinkEvent object.
    */
   public void dataSinkUpdate(DataSinkEvent event) {
      if (event instanceof DataSinkErrorEvent) {
         // The event itself serves as the error text.
         stopAfterError(event);
      } else if (event instanceof EndOfStreamEvent) {
         try {
            // stopRecording checks the flag, so an end event after Stop was pressed does not call
            // stopMovieCapture a second time.
            stopRecording();
         } catch (VideoDeviceException e) {
            IJ.error(resBun.getString("Error") + ": " + e);
         }
      }
   }

   /**
    * Shows the live picture of the movie processor, so that the picture is the one recorded.
    */
   private void showMonitor() throws VideoDeviceException {
      videoDevice.initMovieProcessor(CameraSettings.getInstance());
      MonitorControl monitorControl = videoDevice.getMovieMonitorControl();
      if (monitorControl != null) {
         // Enabling the control lets frames reach its component; when there is no monitor control,
         // the panel stays as it was.
         monitorControl.setEnabled(true);
         Component component = monitorControl.getControlComponent();
         // The component is replaced only when the control hands back a different one, for example
         // after the processor was prepared anew.
         if (component != monitorComponent) {
            if (monitorComponent != null)
               monitorPanel.remove(monitorComponent);
            monitorComponent = component;
            if (component != null)
               monitorPanel.add(component);
            // validate lays the panel out again after a component was removed or added.
            monitorPanel.validate();
         }
      }
   }

   private void stopRecording() throws VideoDeviceException {
      // Clearing the flag before the call means a repeated stop, from the button and then the
      // sink's end event, skips stopMovieCapture.
      if (recording) {
         recording = false;
         videoDevice.stopMovieCapture();
      }
      // The buttons are reset even when no recording was running.
      bRecord.setEnabled(true);
      bStop.setEnabled(false);
   }

   private void stopAfterError(Object error) {
      try {
         // A second failure while stopping is dropped, so the first error is the one shown.
         stopRecording();
      } catch (VideoDeviceException e) {
      }
      IJ.error(resBun.getString("Error") + ": " + error);
   }

   /**
    * Stops a recording in progress, releases the camera and closes the window.
    */
   private void close() {
      // The window is removed first, so it leaves the list even if stopping or closing the device
      // fails.
      openMovies.removeElement(this);
      try {
         // During a recording only the capture is stopped; otherwise the device is closed.
         if (recording)
            stopRecording();
         else
            videoDevice.close();
      } catch (VideoDeviceException e) {
         IJ.error(resBun.getString("Error") + ": " + e);
      }
      // The window is disposed whether or not the device calls failed.
      dispose();
   }

   /**
    * Closes every open Movie window, stopping a recording in progress first.
    */
   public static void closeAll() {
      // The list is copied first because each close removes its window from openMovies while the
      // loop runs.
      Object[] movies = openMovies.toArray();
      for (int i = 0; i < movies.length; i++)
         ((Movie)movies[i]).close();
   }

}
