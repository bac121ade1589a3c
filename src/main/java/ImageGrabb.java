import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageWindow;
import ij.io.FileSaver;
import ij.plugin.RB_FITS_Writer;
import ij.process.ImageConverter;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.Player;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Triggers a frame-grabber-instance in order to capture images from the video device.
 */
public class ImageGrabb extends JFrame implements ActionListener, ItemListener, Runnable {

   private static ImageGrabb instance = null;
   
   private JButton  bRecord, bStop, bFolder, bClose, bFitsHeader;
   private JTextField tExpTime, tInterval, tNumOfImg, tFrom, tTo, tNextImg, tRa, tDec, tXSize, tYSize, tLens, tDir, tFile, tStartDigitsFormat;
   private Checkbox   cNow, cFrom, cFromTo, cFits, cBmp, cJpeg;
   private JCheckBox  cPreview, cFixedCam, cSaveSeries;
   private JFileChooser fileChooser;

   private int fileNumber;
   private float fExpTime, fInterval, fRa, fDec, fXSize, fYSize, fLens;
   private int iNumOfImg, iNumOfDigits;
   private String sDuration, sFrom, sTo, sFileType, sDir, sFile, sStartDigitsFormat;
   private boolean bPreview, bSaveSeries;
   private Date dFrom, dTo;
   private Thread runningThread;
   private volatile boolean bStopThread;
   private ImagePlus imgPlus;
   private Image image;
   private ImagePlus imgPlusToGrey8;   
   private ResourceBundle resBun;

   
   /**
    * Constructor:
    * Initializes all gui-components belonging to this plugin-gui.
    */
   private ImageGrabb() {
      
      resBun = Utils.getResourceBundle();
      setTitle(resBun.getString("ImageGrabbTitle"));
      
      // Open File
      fileChooser = new JFileChooser();
      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      // initialization
      fileNumber = 1;
      imgPlus = null;
      image = null;
      imgPlusToGrey8 = null;

      // Content pane
      Container contentPane = getContentPane();
      contentPane.setLayout(new GridLayout(1, 2, 10, 10));
      
      // left part
      Container leftPanel = new JPanel();
      leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

      // right part
      Container rightPanel = new JPanel();
      rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
                  
      // exposure settings
      leftPanel.add(Box.createGlue());
      Container exposurePanel = new JPanel();
      exposurePanel.setLayout(new GridLayout(3, 2, 5, 5));
      exposurePanel.add(new JLabel(" " + resBun.getString("ExposureTime") + " [s]"));
      tExpTime = new JTextField(7);
      tExpTime.setText("1.0");
      exposurePanel.add(tExpTime);
      exposurePanel.add(new JLabel(" " + resBun.getString("Interval") + " [s]"));
      tInterval = new JTextField(7);
      tInterval.setText("0.0");
      exposurePanel.add(tInterval);
      exposurePanel.add(new JLabel(" " + resBun.getString("NumberOfImages")));
      tNumOfImg = new JTextField(7);
      tNumOfImg.setText("1");
      exposurePanel.add(tNumOfImg);
      leftPanel.add(exposurePanel);	     
      leftPanel.add(Box.createGlue());
            
      // duration settings
      Container durationPanel = new JPanel();
      durationPanel.setLayout(new FlowLayout());
      CheckboxGroup durationGroup = new CheckboxGroup();
      cNow    = new Checkbox(resBun.getString("Now"), durationGroup, true);
      cFrom   = new Checkbox(resBun.getString("From"), durationGroup, false);
      cFromTo = new Checkbox(resBun.getString("FromTo"), durationGroup, false);
      cNow.addItemListener(this);
      cFrom.addItemListener(this);
      cFromTo.addItemListener(this);
      durationPanel.add(cNow);
      durationPanel.add(cFrom);
      durationPanel.add(cFromTo);
      leftPanel.add(durationPanel);

      // from-to settings
      Container fromToPanel = new JPanel();
      fromToPanel.setLayout(new FlowLayout());
      fromToPanel.add(new JLabel(resBun.getString("From")));
      tFrom = new JTextField(7);
      tFrom.setText(DateIso.getNowUTIso8601());
      tFrom.setEnabled(false);
      fromToPanel.add(tFrom);
      fromToPanel.add(new JLabel(resBun.getString("To")));
      tTo = new JTextField(7);
      tTo.setText(DateIso.getNowUTIso8601());
      tTo.setEnabled(false);
      fromToPanel.add(tTo);
      fromToPanel.add(new JLabel("UT"));      
      leftPanel.add(fromToPanel);
      leftPanel.add(Box.createGlue());

      // control settings
      Container buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout());
      cPreview = new JCheckBox(resBun.getString("Preview"), false);
      cPreview.addItemListener(this);
      buttonPanel.add(cPreview);
      bRecord = new JButton(resBun.getString("Record"));
      bRecord.addActionListener(this);
      buttonPanel.add(bRecord);
      bStop   = new JButton(resBun.getString("StopButton"));
      bStop.setEnabled(false);
      bStop.addActionListener(this);
      buttonPanel.add(bStop);
      leftPanel.add(buttonPanel);
      leftPanel.add(Box.createGlue());
      
      // next img display
      Container nextImgPanel = new JPanel();
      nextImgPanel.setLayout(new FlowLayout());
      nextImgPanel.add(new JLabel(resBun.getString("NextImage") + ": "));
      tNextImg = new JTextField(7);
      tNextImg.setText(String.valueOf(fileNumber));
      tNextImg.setEditable(false);
      nextImgPanel.add(tNextImg);
      leftPanel.add(nextImgPanel);
      leftPanel.add(Box.createGlue());
      
      // save settings
      rightPanel.add(Box.createGlue());
      cSaveSeries = new JCheckBox(resBun.getString("SaveSeriesTo"), false);
      cSaveSeries.addItemListener(this);
      rightPanel.add(cSaveSeries);
      Container fileTypePanel = new JPanel();
      fileTypePanel.setLayout(new FlowLayout());
      CheckboxGroup fileTypeGroup = new CheckboxGroup();
      cFits = new Checkbox("Fits", fileTypeGroup, true);
      cBmp  = new Checkbox("BMP", fileTypeGroup, false);
      cJpeg = new Checkbox("JPEG", fileTypeGroup, false);
      cFits.setEnabled(false);
      cBmp.setEnabled(false);
      cJpeg.setEnabled(false);
      cFits.addItemListener(this);
      cBmp.addItemListener(this);
      cJpeg.addItemListener(this);
      fileTypePanel.add(cFits);
      fileTypePanel.add(cBmp);
      fileTypePanel.add(cJpeg);
      rightPanel.add(fileTypePanel);
      rightPanel.add(Box.createGlue());

      // fits header
      Container fitsHeaderPanel = new JPanel();
      fitsHeaderPanel.setLayout(new FlowLayout());
      bFitsHeader = new JButton(resBun.getString("FitsHeader"));
      bFitsHeader.setEnabled(false);
      bFitsHeader.addActionListener(this);
      fitsHeaderPanel.add(bFitsHeader);
      rightPanel.add(fitsHeaderPanel);
      rightPanel.add(Box.createGlue());

      // folder and file name settings
      Container folderPanel = new JPanel();
      folderPanel.setLayout(new FlowLayout());
      tDir = new JTextField(7);
      tDir.setText(fileChooser.getCurrentDirectory().getPath());
      tDir.setEnabled(false);
      folderPanel.add(tDir);
      bFolder = new JButton(resBun.getString("Folder"));
      bFolder.setEnabled(false);
      bFolder.addActionListener(this);
      folderPanel.add(bFolder);
      tFile = new JTextField(7);
      tFile.setText("file");
      tFile.setEnabled(false);
      folderPanel.add(tFile);
      rightPanel.add(folderPanel);
      rightPanel.add(Box.createGlue());

      // start number settings
      Container startDigitsPanel = new JPanel();
      startDigitsPanel.setLayout(new FlowLayout());
      startDigitsPanel.add(new JLabel(" " + resBun.getString("StartDigitsFormat")));
      tStartDigitsFormat = new JTextField(7);
      tStartDigitsFormat.setText("0001");
      tStartDigitsFormat.setEnabled(false);
      startDigitsPanel.add(tStartDigitsFormat);
      rightPanel.add(startDigitsPanel);
      rightPanel.add(Box.createGlue());

      // close
      Container closePanel = new JPanel();
      closePanel.setLayout(new FlowLayout());
      bClose = new JButton(resBun.getString("CloseButton"));
      bClose.addActionListener(this);
      closePanel.add(bClose);
      rightPanel.add(closePanel);
      rightPanel.add(Box.createGlue());

      contentPane.add(leftPanel);
      contentPane.add(rightPanel);
	      
      pack();
      instance = this;
   }

   /**
    * Listener to the gui-buttons.<br>
    * Follows the wish of the user - finally.
    * @param event the ActionEvent object.
    */
   public void actionPerformed(ActionEvent event) {
      if (event.getSource() instanceof JButton) {
         // Record
         if (event.getSource() == bRecord) {
            bStopThread = false;
            bRecord.setEnabled(false);
            bStop.setEnabled(true);
            record();
         // Stop
         } else if (event.getSource() == bStop) {
            bStopThread = true;
            if (runningThread != null) {
               try {
                  runningThread.interrupt();
               } catch (SecurityException e) {
                  IJ.error(resBun.getString("Error") + ": " + e);
               }
            }
         // Folder
         } else if (event.getSource() == bFolder) {
            File dir = null;
            int ret = fileChooser.showOpenDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION) {
               dir = fileChooser.getSelectedFile();
               tDir.setText(dir.getPath());
            }
         // Close
         } else if (event.getSource() == bClose) {
            instance.setVisible(false);
         // FITS header
         } else if (event.getSource() == bFitsHeader) {
            FitsHeader.show();
         }
      }	   
   }
   
   /**
    * Beeps if an image is captured.
    */
   private void beep() {
      try {
         final Player player = Manager.createPlayer(new URL("file:plugins/Webcam/start.wav"));
         if (player != null) {
            // The player is closed when the sound ends, which releases it.
            player.addControllerListener(new ControllerListener() {
               public void controllerUpdate(ControllerEvent event) {
                  if (event instanceof EndOfMediaEvent)
                     player.close();
               }
            });
            player.start();
         }
      } catch (Exception e) {
         System.out.println("Error [beeep]: " + e);
      }   
   }

   /**
    * Captures an image and stores it in the reused ImagePlus.
    * @return Returns the ImagePlus holding the captured image.
    * @throws VideoDeviceException If an image is failed to capture.
    * @throws InterruptedException If the thread have been interrupted.
    */
   private ImagePlus getImage() throws VideoDeviceException, InterruptedException {
      image = CameraSettings.getInstance().getVideoDevice().getImage(fExpTime);
      if (bSaveSeries && sFileType.equals("Fits")) {
         try {
            if (imgPlusToGrey8 == null)
               imgPlusToGrey8 = new ImagePlus("FITS", image);
            else
               imgPlusToGrey8.setImage(image);
            new ImageConverter(imgPlusToGrey8).convertToGray8();
            image = imgPlusToGrey8.getBufferedImage();
         } catch (Exception e) {
            throw new VideoDeviceException("Error: " + e);
         }
      }
      if (imgPlus == null)
         imgPlus = new ImagePlus(resBun.getString("CCDCameraImageTitle"), image);
      else
         imgPlus.setImage(image);
      return imgPlus;      
   }

   /**
    * Loads the content of the gui-fields in the internal variables for further use.
    * @return Returns true if all values is set. Returns  false if any error occur, what the user will be informed on the screen.
    */
   private boolean getProperties() {
      fileNumber = 1;
      try         
      {
         fExpTime = Float.parseFloat(tExpTime.getText());
         if (fExpTime <= 0) {
            IJ.error(resBun.getString("ErrorExpTime"));
            return false;
         }
         fInterval = Float.parseFloat(tInterval.getText());
         if (fInterval < 0) {
            IJ.error(resBun.getString("ErrorInterval"));
            return false;
         }
         iNumOfImg = Integer.parseInt(tNumOfImg.getText());
         if (iNumOfImg <= 0) {
            IJ.error(resBun.getString("ErrorNumberOfImages"));
            return false;
         }
         if (cNow.getState())
            sDuration = "Now";
         else if (cFrom.getState())
            sDuration = "From";
         else
            sDuration = "FromTo";
         sFrom = tFrom.getText();
         sTo   = tTo.getText();
         dFrom = DateIso.iso8601ToDate(sFrom);
         dTo   = DateIso.iso8601ToDate(sTo);
         bPreview = cPreview.isSelected();
         bSaveSeries = cSaveSeries.isSelected();
         if (cFits.getState())
            sFileType = "Fits";
         else if (cBmp.getState())
            sFileType = "Bmp";
         else
            sFileType = "Jpeg";
         sDir = tDir.getText();
         sFile = tFile.getText();
         if (bSaveSeries) {
            // test fileNumber and file length
            sStartDigitsFormat = tStartDigitsFormat.getText();
            if (!sStartDigitsFormat.matches("\\d+")) {
               IJ.error(resBun.getString("ErrorStartDigitsFormat1"));
               return false;
            }
            fileNumber = Integer.parseInt(sStartDigitsFormat);
            iNumOfDigits = sStartDigitsFormat.length();
            // test overrun
            // calculate aproximately the last number of the image range and test this number
            int zahl = iNumOfImg + fileNumber; 
            if (sDuration.equals("FromTo")) {
               double duration = fExpTime + fInterval;
               long realDate = dFrom.getTime();
               if (DateIso.getNowDate().getTime() > realDate)
                  realDate = DateIso.getNowDate().getTime();
               double exposureTime = (dTo.getTime() - realDate)/1000.0;
               double images = exposureTime/duration;
               zahl = (int)images + fileNumber + 1;
               if (images < 0) 
                  zahl = 0;
            }
            String zahlStr = Integer.toString(zahl);
            if (zahlStr.length() > iNumOfDigits) {
               if (!IJ.showMessageWithCancel(resBun.getString("Warning"), 
                                  resBun.getString("ErrorStartDigitsFormat2") + "\n"
                                  + resBun.getString("NeedsMinimum") + ": " + zahlStr.length() + " " + resBun.getString("Digits") + ".\n\n"
                                  + resBun.getString("DoContinue") ))
                  return false;
            }
         }
         updateNextImgNumber();
      }
      catch (NumberFormatException e) {
         IJ.error(resBun.getString("Error") + ": " + e);
         return false;
      }
      catch (ParseException e) {
         IJ.error(resBun.getString("Error") + ": " + e);
         return false;
      }
      return true;
   }

   /**
    * Converts and int value to a String.<br>
    * Keeps the length of all numbers the same by adding leanding zeroes.
    * @param number The int value that have to be converted.
    * @param length The length to display the number. 
    * @return The number as String just with the right length.
    * @throws NumberFormatException If the number is to long or if the length is not sufficient. 
    */
   private String getStringNumber(int number, int length) throws NumberFormatException {
      String returnValue = "";
      String numberString = Integer.toString(number);
      if (numberString.length() > length)
         throw new NumberFormatException(resBun.getString("FileNumberToLong"));
      int zeros = length - numberString.length();
      for (int i=0; i<zeros; i++) 
         returnValue += "0";
      returnValue += numberString;
      return returnValue;
   }

   /**
    * Listener to the gui-checkboxes and checkbox-groups.<br>
    * Enable or disable gui-fields depending on the user actions.
    * @param event the ItemEvent object.
    */
   public void itemStateChanged(ItemEvent event) {
      if (event.getSource() instanceof JCheckBox) {
         // save settings
         if (event.getSource() == cSaveSeries) {
            if (cSaveSeries.isSelected()) {
               cFits.setEnabled(true);
               cBmp.setEnabled(true);
               cJpeg.setEnabled(true);
               bFitsHeader.setEnabled(true);
               tDir.setEnabled(true);
               bFolder.setEnabled(true);
               tFile.setEnabled(true);
               tStartDigitsFormat.setEnabled(true);
            } else {
               cFits.setEnabled(false);
               cBmp.setEnabled(false);
               cJpeg.setEnabled(false);
               bFitsHeader.setEnabled(false);
               tDir.setEnabled(false);
               bFolder.setEnabled(false);
               tFile.setEnabled(false);
               tStartDigitsFormat.setEnabled(false);
            }
         }
      } else if (event.getSource() instanceof Checkbox) {
         // duration
         if (event.getSource() == cNow) {
            if (cNow.getState()) {
               tFrom.setText(DateIso.getNowUTIso8601());
               tFrom.setEnabled(false);
               tTo.setEnabled(false); 
               tNumOfImg.setEnabled(true);
            }	    	   
         } else if (event.getSource() == cFrom) { 
            if (cFrom.getState()) {
               tFrom.setEnabled(true);
               tTo.setEnabled(false);
               tNumOfImg.setEnabled(true);
            }
         } else if (event.getSource() == cFromTo) { 
            if (cFromTo.getState()) {
               tFrom.setEnabled(true);
               tTo.setEnabled(true); 
               tNumOfImg.setEnabled(false);
            }
         }
      }
   }

   /**
    * Displays the image in an ImageJ window, in case the user wishes the preview.
    */
   private void previewImage() {
      // Show the image on screen
      if (imgPlus != null) {
         if (bPreview) {
            // reopen the window if the user closed it
            if (imgPlus.getWindow() != null)
               if (imgPlus.getWindow().isClosed())
                  imgPlus.setWindow(new ImageWindow(imgPlus));
            imgPlus.show();
         } else {
            imgPlus.hide();
         }
      }
   }
   
   /**
    * Initializes the recording.<br>
    * Loads first the properties from the gui into the internal instance-variables.<br>
    * If this is done corectly the thread for this recording-task will be started.
    */
   private void record() {
      if (getProperties()) {
         runningThread = new Thread(this);
         runningThread.start();
      } else {
         bRecord.setEnabled(true);
         bStop.setEnabled(false);
      }
   }
    
   /**
    * The main-method of the thread that capture the images.<br>
    * This thread runs while not explicitly stoped by the stop-button or if the given end-date have been reached. 
    */
   public void run() {
      int interval = (int)(fInterval*1000);
      int counter = 0;
      try {
         if (sDuration.equals("From") || sDuration.equals("FromTo")) {
            if (DateIso.getNowDate().before(dFrom)) {
               long pause = dFrom.getTime() - DateIso.getNowDate().getTime();
               if (pause > 0) {
                  System.out.println("Sleep " + pause/1000 + " s...");
                  Thread.sleep(pause);
               }
            }
         }
         while (true) { 
            if (bStopThread == true)
               break;
            if (interval > 0)
               beep();
            getImage();
            previewImage();
            saveImage();
            fileNumber++;
            counter++;         
            updateNextImgNumber();
            if (sDuration.equals("FromTo")) {
               if (DateIso.getNowDate().after(dTo))
                  break;
            } else {
               if (counter >= iNumOfImg)
                  break;
            }
            if (interval > 0)
               Thread.sleep(interval);
         }
      } catch (InterruptedException e) {
      } catch (VideoDeviceException e) {
         IJ.error(resBun.getString("Error")  + ": " + e);
      } catch (Exception e) {
         IJ.error(resBun.getString("Error")  + ": " + e);
      } finally {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               bRecord.setEnabled(true);
               bStop.setEnabled(false);
            }
         });
     }
   }

   /**
    * Saves the captured image, if the user wishes so.<br>
    * It saves them in his format in the desired folder with the given filename and increased number at the end.<br>
    * In order to keep the numbering continuous there will be leanding zeroes.
    * @throws NumberFormatException If the number could not be converted to a String because it is to long.
    * @throws IOException If any problems occured while the file is written.
    */
   private void saveImage() throws NumberFormatException, IOException {
      if ((imgPlus != null) && bSaveSeries) {
         String filename = sDir + File.separator + sFile + getStringNumber(fileNumber, iNumOfDigits);

        if (sFileType.equals("Fits")) {
            filename += ".fit";
            (new FileSaver(imgPlus)).saveAsFits(filename);
            // Add fits keywords
            RB_FITS_Writer.addKeyword("DATE-OBS", DateIso.getNowUTIso8601(), filename);  // Add the current UT time
            RB_FITS_Writer.addKeyword("EXPOSURE", Float.toString(fExpTime), filename);
            // add user keywords to the fits header		
            Enumeration keys = FitsHeader.getKeys();
            while (keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               String value = FitsHeader.getValue(key);
               RB_FITS_Writer.addKeyword(key, value, filename);
            }
            // Add fixed web-cam keywords
            RB_FITS_Writer.addKeyword("RELEASE", "Webcam plugin v 0.311", filename);
        } else if (sFileType.equals("Bmp")) {
           filename += ".bmp";
           (new FileSaver(imgPlus)).saveAsBmp(filename);
        } else {
           filename += ".jpg";
           (new FileSaver(imgPlus)).saveAsJpeg(filename);
        }
      }
   }

   /**
    * Updates the gui-field where the user could see the current values for the next image that will be written.
    * @throws NumberFormatException If the number could not be converted to a String because it is to long.
    */
   private void updateNextImgNumber() throws NumberFormatException {
      String returnValue = Integer.toString(fileNumber);
      if (bSaveSeries)
         returnValue = getStringNumber(fileNumber, iNumOfDigits);
      final String text = returnValue;
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            tNextImg.setText(text);
         }
      });
   }

   /**
    * Displays the user-interface (frame) on the screen. <br>
    * Creates the frame for the first time, otherwise bring the already existing to the front.
    */
   public static void view() {
	   if (instance == null)
	      new ImageGrabb();
	   instance.setVisible(true);
   }

}
