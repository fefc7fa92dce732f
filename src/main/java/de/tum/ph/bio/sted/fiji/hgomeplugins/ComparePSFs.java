package de.tum.ph.bio.sted.fiji.hgomeplugins;

import de.tum.ph.bio.sted.fiji.hgomeplugins.GaussianFit.GaussianFit;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.IOException;

import loci.formats.FormatException;
import loci.plugins.util.BFVirtualStack;
import loci.plugins.util.ImageProcessorReader;
import loci.plugins.util.LibraryChecker;
import loci.plugins.util.WindowTools;

/**
 *	The user first selects a region of interest in one of the images he wants to compare.
 *	Than the plugin fits a gaussian to the selected ROI, in all open images.
 *	It returns the x,y values of the gaussian centers, expressed in the image calibration units (generally µm).
*/

public class ComparePSFs implements PlugInFilter {
	private String arg;
	private ImagePlus imp;
    public boolean canceled;
    
    public static String getAbout(){
    	return "Fits a gaussian in the ROI, in all open images and returns the x,y values";  	
    }
	
    public double[] DoComparePSFs(ImagePlus imagep, Roi roi) {
    	Calibration cal = imagep.getCalibration();
    	double estSigma = 0;
    
		if ("µm".equals(cal.getUnit()) || "micron".equals(cal.getUnit())){
			// The starting sigma for the fit is 0.2 µm, 200 nm, or 10 units for any other unit,
			// converted to raw pixels. With zero origin and 0.02 µm pixels, 0.2 µm gives 10
			// pixels.
			estSigma = cal.getRawX(0.2);
		}else if ("nm".equals(cal.getUnit())){
			estSigma = cal.getRawX(200);
		}else{
			estSigma = cal.getRawX(10);
		}
		ImagePlus FitImp = new ImagePlus();
		
		double[] xyzresult = new double[3];

		GaussianFit GFitter = new GaussianFit(4, 2);
		
		imagep.setRoi(roi,false);
			
		// The crop of the current processor takes the ROI bounds, so the fit image and stack have
		// the ROI's width and height.
		FitImp.setProcessor(imagep.getProcessor().crop());
		ImageStack FitStack = new ImageStack(FitImp.getStack().getWidth(), FitImp.getStack().getHeight(), imagep.getNSlices() );
			
		for (int i = 0; i < imagep.getNSlices(); i++) {
			// Stack positions are 1-based, so loop index 0 selects slice 1.
			imagep.setSlice(i+1);
			FitStack.setPixels(imagep.getProcessor().crop().getPixels(), i+1);  
		}
		FitImp.setStack(FitStack);

		double FitParams[] = GFitter.doGaussianFit(FitImp.getProcessor(), 100, estSigma);

		//converts the result to the points on the original image
		Rectangle rctgl = roi.getBounds();
		//return points on the original image
		xyzresult[0] = cal.getX(FitParams[2]+rctgl.getX());
		xyzresult[1] = cal.getY(FitParams[3]+rctgl.getY());
		xyzresult[2] = FitParams[7];

    	return xyzresult;
		
	}
    
	
    /** Filter setup.
    * @param arg	Unused
    * @param imp		The image on which the roiRect is selected; this is to offer the method to be started by clicking inside a ROI
    * @return			Indicator of which kind of filter this is; here DOES_ALL|NO_CHANGES|ROI_REQUIRED
   */

    public int setup(String arg, ImagePlus imp) {
        this.arg = arg;
        this.imp = imp;
        return DOES_ALL|NO_CHANGES|ROI_REQUIRED;
    }

    /** Filter run method.
     * @param ip The image on which to apply the filter
    */

    public void run(ImageProcessor ip) {
    		if (!LibraryChecker.checkJava() || !LibraryChecker.checkImageJ()) return;
    		int[] wList= WindowManager.getIDList();
    		if (wList==null) {
    			IJ.error("No images are open.");
    			return;
    		}
    		// The ROI comes from the image the filter was started on, and the same bounds are
    		// applied to every open image.
    		Roi EvalRoi = imp.getRoi();
    		
    		
    		double xvals[] = new double[wList.length];
    		double yvals[] = new double[wList.length];
    		double zvals[] = new double[wList.length];
    		double[] xyzresult = new double[3];

    		// Importing ResultsTable
    		ResultsTable CommonRt = Analyzer.getResultsTable();
    	    // Reusing the shared results table appends rows to earlier results instead of
    	    // replacing them.
    	    if (CommonRt == null){
    	        CommonRt = new ResultsTable();
    	        Analyzer.setResultsTable(CommonRt);
    	    }
    	    			
    		// This loops over all open windows, including the image the ROI was drawn on.
    		for (int i=0; i<wList.length; i++) {
    			ImagePlus imp = WindowManager.getImage(wList[i]);
    			
    			xyzresult = DoComparePSFs(imp, EvalRoi);
    			
    			xvals[i] = xyzresult[0];
    			yvals[i] = xyzresult[1];
    			zvals[i] = xyzresult[2];
    			
    			// add Results
    			CommonRt.incrementCounter();
    		    String impTitle = imp.getTitle();
    		    // Titles must begin with six digits. A shorter title throws
    		    // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
    		    impTitle = impTitle.substring(0, 6);
    		    int impNumber = Integer.parseInt(impTitle);
    		    CommonRt.addValue("Image Title Number", impNumber);
    	    	CommonRt.addValue("x position [\u00b5m]", xvals[i]);
    	    	CommonRt.addValue("y position [\u00b5m]", yvals[i]);
    	    	CommonRt.addValue("z position [pix]", zvals[i]);
    		}
    		CommonRt.show("Results");
    		return;
    }
    
    private ImageStack makeStack(ImageStack stack) {
        if (!(stack instanceof BFVirtualStack)) {
          // ImageJ virtual stack
          return new ImageStack(stack.getWidth(), stack.getHeight());
        }

        // get path to backing file from virtual stack
        BFVirtualStack virtualStack = (BFVirtualStack) stack;
        String path = virtualStack.getPath();

        // get reader from virtual stack
        ImageProcessorReader reader = virtualStack.getReader();

        // initialize new virtual stack
        try {
          return new BFVirtualStack(path, reader, false, false, false);
        }
        catch (FormatException exc) { WindowTools.reportException(exc); }
        catch (IOException exc) { WindowTools.reportException(exc); }
        return null;
}

}
