/*
 * Shows a Swing window with a header label, a picture and four buttons, started either as an
 * ImageJ plugin or from main. The buttons grab an image, record a movie, open the camera settings
 * and close the window. All labels come from the resource bundle, and actionPerformed sends each
 * click to the matching action.
 */
import ij.IJ;
import ij.plugin.PlugIn;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;


public class WebcamPanel_ extends JFrame implements  ActionListener, PlugIn {

  // buttons
  private JButton imageAcqButton;
  private JButton movieAcqButton;
  private JButton cameraSettingsButton;
  private JButton closeButton;
  
  /**
   * The bundle is set when the field is initialized, before the constructor body runs, so the
   * title and labels below can use it.
   */
  private ResourceBundle resBun = Utils.getResourceBundle();

  public  WebcamPanel_() {  
    super("Webcam Panel");                     // Create a simple JFrame
    
    setTitle(resBun.getString("WebcamPanelTitle"));
        
// Panels creation 
   Container panel1 = getContentPane();
   panel1.setLayout(new BorderLayout());

//  One banner with the name of plugin and version
    Container panel2 = new JPanel();
   // The version text is appended to the localized header string.
   panel2.add(new JLabel(resBun.getString("PanelHeader") + "v 0.311"));

//  Another banner with a picture

   Container panel3 = new JPanel();
   // The relative path is resolved against the working directory, and if the file is missing the
   // label shows no picture.
   panel3.add(new JLabel( new ImageIcon ("plugins/Webcam/webcam.jpg")));

// One more banner with the buttons
   Container panel4 = new JPanel();
   panel4.setLayout(new FlowLayout());
    // Image acquisition button
   imageAcqButton = new JButton(resBun.getString("ImageAcqButton"));
   imageAcqButton.addActionListener(this);
   panel4.add(imageAcqButton);
    
 	// Movie acquisition button
    movieAcqButton = new JButton(resBun.getString("MovieAcqButton"));
    movieAcqButton.addActionListener(this);
    panel4.add(movieAcqButton);
    
 	// Camera settings button
    cameraSettingsButton = new JButton(resBun.getString("CameraSettingsButton"));
    cameraSettingsButton.addActionListener(this);
    panel4.add(cameraSettingsButton);
    
 	// Close button
    closeButton = new JButton(resBun.getString("CloseButton"));
    closeButton.addActionListener(this);
    panel4.add(closeButton);
 
    panel1.add(panel2,BorderLayout.NORTH); 
    panel1.add(panel3,BorderLayout.CENTER);
    panel1.add(panel4,BorderLayout.SOUTH);
   
   // pack() sizes the frame to fit its panels; the frame only becomes visible when run() is
   // called.
   pack();
   
    
  }

  public void actionPerformed (ActionEvent ae) {
    // Events are matched by identity against the stored buttons.
    if (ae.getSource() instanceof JButton) {
      if (ae.getSource() == imageAcqButton) {
        ImageGrabb.view();
      } else if (ae.getSource() == movieAcqButton ) {
      	 try {
      		// The Movie object is not kept, and a VideoDeviceException from its construction is
      		// reported in an ImageJ error dialog.
      		new Movie();
      	} catch (VideoDeviceException e) {
	    	 IJ.error(resBun.getString("Error") + ": " +e);
	    }
      } else if (ae.getSource() == cameraSettingsButton) {
      	CameraSettings.showSettings();
      } else if (ae.getSource() == closeButton) {
         // dispose() releases only this window.
         dispose();
      }
    }

  }

  /**
   * This entry point runs the panel outside the plugin menu; run ignores its argument.
   */
  public static void main(String args[]) {
    WebcamPanel_ instance = new WebcamPanel_();
    instance.run(null);
  }

  public void run(String arg) {
     showPanel();
   }

  public void showPanel () {
    this.setVisible(true);
  }
  
}
