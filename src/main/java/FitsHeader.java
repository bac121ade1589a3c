/*
 * Keeps one shared table of FITS header keywords in memory, filled from built-in defaults and then
 * from a properties file, and lets the user edit it in a modal Swing dialog. getInstance builds
 * the single instance lazily, and its constructor loads the keys; the static getValue and getKeys
 * read the table through it. show builds the dialog, which blocks until closed. OK validates the
 * fields in getProperties, replaces the table and writes it back to the file, while Close or the
 * window's close box only dispose the dialog. Values are stored as strings, with focal length kept
 * in metres but shown in millimetres.
 */
import ij.IJ;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class FitsHeader implements ActionListener {
	
	/**
	 * Set by the constructor itself rather than by getInstance, and null until the first
	 * getInstance call.
	 */
	private static FitsHeader instance = null;

	//Default location
	private final String OBS_LOC_DEF = "GPS 21.0 E 51.0 0.0";

	// Stored beside the plug-in, whose picture and sound are read by the same relative path.
	private final String KEYS_FILE = "plugins/Webcam/FitsHeader.properties";
			
	/**
	 * Maps keyword names to string values; after loading, every default key is present, because
	 * stored entries only overwrite or add.
	 */
	private Hashtable hKeys; /* Keywords */

	private JDialog dialog = null;

	private JTextField tObserver, tObservatory, tTelescope, tEpoch, 
		tAltitude, tLongitude, tLatitude, tRa, tDec, tXSize, tYSize, tLens, 
		tObject, tComment;
	private JComboBox cLongitude, cLatitude, cImageType;
	private JButton okButton, cancelButton;
			
	private ResourceBundle resBun = Utils.getResourceBundle();
	
	private FitsHeader(){
		hKeys = new Hashtable();
		
		loadKeys();
		
		// getInstance discards the result of new FitsHeader() and returns this field, so the
		// assignment must stay here.
		instance = this;
	}
	
	public void actionPerformed(ActionEvent e){
		// On OK the dialog stays open when getProperties rejects the input, so the user can
		// correct the field named in the error message.
		if (!(e.getSource() instanceof JButton)) return;
		if (e.getSource() == cancelButton) close();
		else if (e.getSource() == okButton){
			if (getProperties()) {
				saveKeys();
				close();	
			}
		}
	}
	
	/**
	 * Disposing and then nulling makes a repeated call harmless; both buttons and the close box
	 * end up here.
	 */
	final void close() {
		if (dialog != null) dialog.dispose();
		dialog = null;
	}
	
	public void createDialog() {
	    // Owned by the ImageJ main frame and modal, so the setVisible call at the end blocks the
	    // caller until the dialog is closed.
	    dialog = new JDialog(IJ.getInstance(), resBun.getString("FitsHeaderTitle"), true); //modal

		Container pane = dialog.getContentPane();
		pane.setLayout(new GridLayout(1,2,10,10));
		
		Container mainPanel = new JPanel(), imPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		imPanel.setLayout(new BoxLayout(imPanel, BoxLayout.Y_AXIS));
		
		mainPanel.add(Box.createGlue());
		
		// 1. Observatory panel
		Container obsPanel = new JPanel();
		obsPanel.setLayout(new GridLayout(5,2,5,5));
		obsPanel.add(new JLabel(" " + resBun.getString("Observer")));
		tObserver = new JTextField(7);
		tObserver.setText((String)hKeys.get("OBSERVER"));
		obsPanel.add(tObserver);
		obsPanel.add(new JLabel(" " + resBun.getString("Observatory")));
		tObservatory = new JTextField(7);
		tObservatory.setText((String)hKeys.get("SITE"));
		obsPanel.add(tObservatory);
		obsPanel.add(new JLabel(" " + resBun.getString("Telescope")));
		tTelescope = new JTextField(7);
		tTelescope.setText((String)hKeys.get("TELESCOP"));
		obsPanel.add(tTelescope);
		obsPanel.add(new JLabel(" " + resBun.getString("Epoch")));
		tEpoch = new JTextField(7);
		tEpoch.setText((String)hKeys.get("EPOCH"));
		obsPanel.add(tEpoch);
		
		// OBS-LOC holds five space-separated tokens: marker, longitude, E or W, signed latitude
		// and altitude. For example the default "GPS 21.0 E 51.0 0.0" gives longitude 21.0 E,
		// latitude 51.0 and altitude 0.0. A different token count falls back to the default and
		// reports an error.
		String obs_loc = (String)hKeys.get("OBS-LOC");
		
		String[] parts = obs_loc.split(" ");
		if (parts.length != 5) {
			parts = OBS_LOC_DEF.split(" ");
			IJ.error(resBun.getString("Error")+": "+"OBS-LOC - bad format");
		}
		String fLong = parts[1];
		String fLongQuart = parts[2];
		// The sign of the latitude selects N or S, and the field shows its magnitude, so -33.5
		// appears as S and 33.5; getProperties restores the sign.
		float  fLat = Float.parseFloat(parts[3]);
		String fAlt = parts[4];
		
		obsPanel.add(new JLabel(" "+resBun.getString("Altitude")+" "+"[m]"));
		tAltitude = new JTextField(7);
		tAltitude.setText(fAlt);
		obsPanel.add(tAltitude);
		mainPanel.add(obsPanel);
		
		mainPanel.add(Box.createGlue());
		
		Container obsLocPanel = new JPanel();
		obsLocPanel.setLayout(new GridLayout(2,3,5,5));
		obsLocPanel.add(new JLabel(" "+resBun.getString("Longitude")+
			" ["+resBun.getString("Deg")+"]"));
		String longTypes[] = {"E","W"};
		cLongitude = new JComboBox(longTypes);
		// Any quarter other than "W" leaves the first entry, E, selected.
		if (fLongQuart.equals("W")) cLongitude.setSelectedIndex(1);
		obsLocPanel.add(cLongitude);
		tLongitude = new JTextField(7);
		tLongitude.setText(fLong);
		obsLocPanel.add(tLongitude);
		obsLocPanel.add(new JLabel(" "+resBun.getString("Latitude")+
			" ["+resBun.getString("Deg")+"]"));
		String latTypes[] = {"N","S"};
		cLatitude = new JComboBox(latTypes);
		if (fLat < 0) cLatitude.setSelectedIndex(1);
		obsLocPanel.add(cLatitude);
		tLatitude = new JTextField(7);
		tLatitude.setText(Float.toString(Math.abs(fLat)));
		obsLocPanel.add(tLatitude);
		mainPanel.add(obsLocPanel);
		
		mainPanel.add(Box.createGlue());

		Container buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		okButton = new JButton(resBun.getString("OkButton"));
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		buttonPanel.add(new JLabel("  "));
		cancelButton = new JButton(resBun.getString("CloseButton"));
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		mainPanel.add(buttonPanel);
		
		imPanel.add(Box.createGlue());
		
		// 2. Image description panel
		Container imageFields = new JPanel();
		imageFields.setLayout(new GridLayout(8,2,5,5));
		imageFields.add(new JLabel(" "+resBun.getString("CenterOfImage")+" "+resBun.getString("Ra")));
		tRa = new JTextField(11);
		tRa.setText((String)hKeys.get("RA"));
		imageFields.add(tRa);
		imageFields.add(new JLabel(" "+resBun.getString("CenterOfImage")+" "+resBun.getString("Dec")));
		tDec = new JTextField(11);
		tDec.setText((String)hKeys.get("DEC"));
		imageFields.add(tDec);
		imageFields.add(new JLabel(" "+resBun.getString("PixelSize")+" X [um]"));
		tXSize = new JTextField(11);
		tXSize.setText((String)hKeys.get("PIXSIZE1"));
		imageFields.add(tXSize);
		imageFields.add(new JLabel(" "+resBun.getString("PixelSize")+" Y [um]"));
		tYSize = new JTextField(11);
		tYSize.setText((String)hKeys.get("PIXSIZE2"));
		imageFields.add(tYSize);
		imageFields.add(new JLabel(" "+resBun.getString("FocalLength") + " [mm]"));
		tLens = new JTextField(11);
		// FOCLEN is kept in metres and shown in millimetres, so the default 0.058 appears as
		// roughly 58.
		float fLength = (Float.parseFloat((String)hKeys.get("FOCLEN")))*1000;
		tLens.setText(Float.toString(fLength));
		imageFields.add(tLens);
		imageFields.add(new JLabel(" "+resBun.getString("Object")));
		tObject = new JTextField(11);
		tObject.setText((String)hKeys.get("OBJECT"));
		imageFields.add(tObject);
		imageFields.add(new JLabel(" "+resBun.getString("ImageType")));
		String imTypes[] = {"object", "dark", "flat"};
		cImageType = new JComboBox(imTypes);
		String imType = (String)hKeys.get("IMAGETYPE");
		// Any image type other than dark or flat leaves "object" selected.
		if (imType.equals("dark")) cImageType.setSelectedIndex(1);
		else if (imType.equals("flat")) cImageType.setSelectedIndex(2);
		imageFields.add(cImageType);
		imageFields.add(new JLabel(" "+resBun.getString("Comment")));
		tComment = new JTextField(11);
		tComment.setText((String)hKeys.get("COMMENT"));
		imageFields.add(tComment);
		imPanel.add(imageFields);
		
		imPanel.add(Box.createGlue());

		pane.add(imPanel);
		pane.add(mainPanel);

		
		// Routing the close box through the listener gives it the same path as the Close button,
		// so nothing is saved.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		
		dialog.pack();

        dialog.setVisible(true); //blocks because modal  
	}
	
	public static FitsHeader getInstance(){
		if (instance == null) new FitsHeader();
		
		return instance;
		
	}
	
	/**
	 * The first call triggers loading of the table through getInstance.
	 */
	public static Enumeration getKeys(){
		return getInstance().hKeys.keys();
	}
	
	private boolean getProperties() {
		String sRa, sDec, sLongQ, sLatQ, sImType, sObserver, sObservatory,
		sTelescope, sObject, sComment;
		float fxSize, fySize, fLength, fEpoch, fAlt, fLong, fLat;
		
		sRa = tRa.getText();
		sDec = tDec.getText();
		sLongQ = (String)cLongitude.getSelectedItem();
		sLatQ = (String)cLatitude.getSelectedItem();
		sImType = (String)cImageType.getSelectedItem();
		sObserver = tObserver.getText();
		sObservatory = tObservatory.getText();
		sTelescope = tTelescope.getText();
		sObject = tObject.getText();
		sComment = tComment.getText();
		
		// Checks the shape only, for example "12h5m30.5s": one or two digits each for hours and
		// minutes, and seconds as an integer or a decimal.
		if (!sRa.matches("^\\d{1,2}h\\d{1,2}m(\\d{1,2}|\\d{1,2}\\.\\d+)s$")) {
			IJ.error(resBun.getString("Ra")+": "+
				resBun.getString("RaBadFormat"));
			return false;
		}
		// Same shape with d for degrees and an optional leading minus, for example "-5d30m0s".
		if (!sDec.matches("^-?\\d{1,2}d\\d{1,2}m(\\d{1,2}|\\d{1,2}\\.\\d+)s$")) {
			IJ.error(resBun.getString("Dec")+": "+
				resBun.getString("DecBadFormat"));
			return false;
		}
		
		// Any unparsable number returns before the table is touched, so the earlier values remain.
		try {
			fxSize = Float.parseFloat(tXSize.getText());
			fySize = Float.parseFloat(tYSize.getText());
			fLength = Float.parseFloat(tLens.getText());
			fLength /= 1000; /* --- mm ==> m ---*/
			fEpoch = Float.parseFloat(tEpoch.getText());
			fAlt = Float.parseFloat(tAltitude.getText());
			fLong = Float.parseFloat(tLongitude.getText());
			fLat = Float.parseFloat(tLatitude.getText());
			
		} catch (NumberFormatException e) {
			IJ.error(resBun.getString("Error")+": "+e);
			return false;
		}
		
		// The latitude field holds a magnitude; S negates it, so 33.5 with S is stored as -33.5.
		if (sLatQ.equals("S")) fLat *= -1;

		// The table is refilled with exactly these thirteen keys, so extra keys loaded from the
		// file are dropped here.
		hKeys.clear();
		hKeys.put("RA", sRa);
		hKeys.put("DEC", sDec);
		hKeys.put("PIXSIZE1", Float.toString(fxSize));
		hKeys.put("PIXSIZE2", Float.toString(fySize));
		hKeys.put("FOCLEN", Float.toString(fLength));
		hKeys.put("OBJECT", sObject);
		hKeys.put("IMAGETYPE", sImType);
		hKeys.put("COMMENT", sComment);
		hKeys.put("OBSERVER", sObserver);
		hKeys.put("SITE", sObservatory);
		hKeys.put("TELESCOP", sTelescope);
		hKeys.put("EPOCH", Float.toString(fEpoch));
		// Rebuilds the same five-token form that createDialog splits, for example "GPS 21.0 E
		// -33.5 0.0".
		String obs_loc = "GPS "+fLong+" "+sLongQ+" "+fLat+" "+fAlt;
		hKeys.put("OBS-LOC", obs_loc); 
		
		return true;
	}
	
	/**
	 * Returns null for a key that is not in the table.
	 */
	public static String getValue(Object key) {
		return (String)getInstance().hKeys.get(key);
	}

	/**
	 * The text entries come from the resource bundle, so the placeholders follow its locale.
	 */
	private void loadDefaultKeys(){
		hKeys.clear();
		hKeys.put("RA", "0h0m0.0s");
		hKeys.put("DEC", "0d0m0.0s");
		hKeys.put("PIXSIZE1", "5.6");
		hKeys.put("PIXSIZE2", "5.6");
		hKeys.put("FOCLEN", "0.058");
		hKeys.put("OBJECT", resBun.getString("Object"));
		hKeys.put("IMAGETYPE", "object");
		hKeys.put("COMMENT", resBun.getString("Comment"));
		hKeys.put("OBSERVER", resBun.getString("Observer"));
		hKeys.put("SITE", resBun.getString("Observatory"));
		hKeys.put("TELESCOP", resBun.getString("Telescope"));
		hKeys.put("EPOCH", "2000.0");
		hKeys.put("OBS-LOC", OBS_LOC_DEF);
	}
	
	/**
	 * The defaults first, then the stored keys over them, so a missing or partial store still
	 * gives a full table.
	 */
	private void loadKeys(){
		loadDefaultKeys();
		Properties stored = new Properties();
		// The path is resolved against the working directory; a missing or unreadable file leaves
		// the defaults in place.
		try (FileInputStream in = new FileInputStream(KEYS_FILE)) {
			stored.load(in);
		} catch (IOException e) {
			// nothing stored yet
		}
		// Stored entries replace defaults with the same key.
		hKeys.putAll(stored);
	}
	
	private void saveKeys() {
		Properties stored = new Properties();
		// If writing fails the error is shown, but the in-memory table already holds the new
		// values.
		stored.putAll(hKeys);
		try (FileOutputStream out = new FileOutputStream(KEYS_FILE)) {
			stored.store(out, "FITS header keys");
		} catch (IOException e) {
			IJ.error(resBun.getString("Error")+": "+e);
		}
	}

	public static FitsHeader show(){
		// Returns only after the modal dialog closes, so the instance then holds either the edited
		// or the unchanged table.
		getInstance().createDialog();
		return getInstance();
	}
}
