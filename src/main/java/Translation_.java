/*
 * Shifts the current 8-bit ImageJ image by a whole-pixel offset in X and Y, chosen in a dialog,
 * and shows the result as a new image. It copies the whole image, fills a same-sized buffer with
 * zeros, copies each source pixel to its shifted place, and leaves uncovered pixels at 0.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;

/** Performs a translation in X and Y axis. */

public class Translation_ implements PlugIn {

        public void run(String arg) {
                ImagePlus imp = WindowManager.getCurrentImage();
                if (imp == null) {
                        IJ.noImage();
                        return;
                    }
                // Only 8-bit images pass, since the pixels are read below as a byte array.
                if (imp.getBitDepth() != 8) {
                        IJ.error("L'image doit être du type 8 bits,\nconvertissez la avant");
                        return;
                    }
                int height = imp.getHeight();
                int width = imp.getWidth();
                ByteProcessor ipTrans = null;
                if (imp!= null) { 
                    ImageProcessor ip = imp.getProcessor();
                    // Clearing the ROI makes crop() copy the whole image, so larg and haut equal
                    // width and height.
                    ip.resetRoi();
            	    ImageProcessor ipCrop = ip.crop();
                    byte[] source = (byte[])ipCrop.getPixels();    
                    ipTrans = new ByteProcessor(width, height);
                    int larg = ipCrop.getWidth();
                    int haut = ipCrop.getHeight();
                    int wh = larg*haut;
                                
                    byte[] destin = new byte[wh];
                    for (int i = 0; i<wh; i++) 
                                destin[i] = 0;
                    int posX = 10, posY = 10;
    	            GenericDialog gd = new GenericDialog("Translations");
    	            gd.addNumericField("en x:", posX, 0);
    	            gd.addNumericField("en y:", posY, 0);
    	            gd.showDialog();
    	            if (gd.wasCanceled()) {
    	                IJ.error("PlugIn canceled!");
    	                return;
    	            }
    	            // The dialog values are cast to int, so a fractional offset such as 2.7
    	            // becomes 2.
    	            posX = (int)gd.getNextNumber();
    	            posY = (int)gd.getNextNumber();
                    // The range keeps i-posX and j-posY inside the source: with larg 100 and posX
                    // 10, i runs 10..99 reading source columns 0..89; with posX -5, i runs 0..94
                    // reading columns 5..99. An offset at least as large as the image gives an
                    // empty range and an all-black result.
                    int s, t, x1 = Math.max(0, posX), y1 = Math.max(0, posY), x2 = Math.min(larg, larg+posX), y2 = Math.min(haut, haut+posY);                      
                    for (int j=y1; j < y2; j++) {
                                t = j*larg; s = (j-posY)*larg;
                                for (int i = x1; i < x2; i++) 
                                        destin[t+i] = source[s+i-posX];
                                ipTrans.setPixels(destin);
                    	    }
                }
                else {
                	ImageProcessor ip = new ByteProcessor(width, height);
                	ip.setColor(Color.red);
                	ip.fill();
                	}
            	ImagePlus resultImage = new ImagePlus("Gaston", ipTrans);
            	resultImage.show();
        }
}
