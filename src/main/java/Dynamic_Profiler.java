import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/** This plugin shows a profile plot of the current selection and updates it
* through the "MouseListener", "MouseMotionListener" and "KeyListener" interfaces.
*/
public class Dynamic_Profiler implements PlugInFilter, MouseListener, MouseMotionListener, KeyListener {
	ImagePlus img;
	ImageCanvas canvas;
	ImagePlus plotImage;

	public int setup(String arg, ImagePlus imp) {
		if (IJ.versionLessThan("1.31i"))
			return DONE;
		else {
			this.img = imp;
			IJ.register(Dynamic_Profiler.class);
			// DOES_ALL accepts every image type, and NO_CHANGES tells ImageJ this filter leaves
			// the pixels unmodified.
			if (isSelection()) return DOES_ALL+NO_CHANGES;
			IJ.showMessage("Dynamic Profiler", "Image with line or rectangular selection required.");
			return DONE;
		}
	}

	public void run(ImageProcessor ip) {
		canvas = img.getWindow().getCanvas();

		//Register as a mouse and key listener
		canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);
		canvas.addKeyListener(this);

		updateProfile();
		positionPlotWindow();
	}

	//Places the plot window to the right of the image window and brings the image window to the front
	void positionPlotWindow() {
		// Gives the newly shown plot window time to appear; a window not yet laid out reports
		// width 0, which makes the check below return without moving anything.
		IJ.wait(500);
		if (plotImage==null || img==null) return;
		ImageWindow plotWin = plotImage.getWindow();
		ImageWindow imageWin = img.getWindow();
		if (plotWin==null || imageWin==null) return;
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension plotSize = plotWin.getSize();
		Dimension imageSize = imageWin.getSize();
		if (plotSize.width==0||imageSize.width==0) return;
		Point imageLoc = imageWin.getLocation();
		// Puts the plot 10 px right of the image and pulls it back so its right edge stays on
		// screen, e.g. screen 1920, image at x 800 and 700 wide, plot 600 wide: 1510 becomes 1320.
		int xloc = imageLoc.x+imageSize.width+10;
		if ((xloc+plotSize.width)>screen.width)
			xloc = screen.width-plotSize.width;
		plotWin.setLocation(xloc, imageLoc.y);
		imageWin.toFront();
	}

	//Methods that belong to the MouseListener interface
	public void mousePressed(MouseEvent e) {updateProfile();}
	public void mouseReleased(MouseEvent e) {}
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
    public void mouseMoved(MouseEvent e) {}
    public void mouseDragged(MouseEvent e) {updateProfile();}
    
    //Methods that belong to the KeyListener interface
	public void keyPressed(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}
	/**
	 * Any key release redraws, because the selection may have been changed from the keyboard.
	 */
	public void keyReleased(KeyEvent e) {updateProfile();}

	//Update profile plot
	void updateProfile() {
		//Do nothing if the current selection isn't suitable
		if (!isSelection()) return;
		//First, check if our plot window is still there
		checkPlotWindow();
		//Calculate the profile
		ProfilePlot pp = new ProfilePlot(img);
		//The profile itself
		double[] profile = pp.getProfile();
		// An empty profile would give a plot with no points, so nothing is drawn.
		if (profile==null || profile.length==0) return;
		
		//The profile length
		int n = profile.length;
		//Get the min and the max value
		double min = ProfilePlot.getFixedMin();
        double max = ProfilePlot.getFixedMax();
        
        //xValues is just a linearly spaced array
		double[] xValues = new double[n];
		for (int i=0; i<n; i++) xValues[i] = i;
		//Create the plot
		Plot plot = new Plot("profile", "Distance", "Value", xValues, profile);
		//Set the range
		if (min!=0.0 || max!=0.0) {
			if (min<max)
				plot.setLimits(0.0, n-1, min, max);
			else
				plot.setLimits(0.0, n-1, max, min);
		}
		ImageProcessor ip = plot.getProcessor();
		// The plot image is created once; later updates swap its processor so the same window is
		// reused.
		if (plotImage==null) {
			plotImage = new ImagePlus("Profiles of "+img.getTitle(), ip);
			plotImage.show();
		}
		plotImage.setProcessor(null, ip);
	}

	//Check if the image has a suitable roi
	boolean isSelection() {
		if (img==null) return false;
		Roi r = img.getRoi();
		if (r==null) return false;
		int t = r.getType();
		// Only line-type and rectangular selections are profiled; any other type stops both setup
		// and updates.
		if (t==Roi.LINE || t==Roi.FREELINE || t==Roi.POLYLINE || t==Roi.RECTANGLE) return true;
		else return false;
	}

	//Check whether the plot window is still there
	void checkPlotWindow() {
		if (plotImage == null) return;
		ImageWindow win = plotImage.getWindow();
		// A closed plot window (the plot image then has none) or a hidden one detaches the
		// listeners from the image canvas.
		if (win==null || !win.isVisible()) {
			ImageWindow imgWin = img.getWindow();
			if (imgWin==null) return;
			canvas = imgWin.getCanvas();
			//Remove itself from the listener lists
			canvas.removeMouseListener(this);
			canvas.removeMouseMotionListener(this);
			canvas.removeKeyListener(this);
		}
	}
}
