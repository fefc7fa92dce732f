package de.tum.ph.bio.sted.fiji.hgomeplugins.SaturationInt;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Plot;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import loci.plugins.util.LibraryChecker;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.OptimizationException;
import org.apache.commons.math.optimization.fitting.CurveFitter;
import org.apache.commons.math.optimization.general.LevenbergMarquardtOptimizer;
import org.apache.commons.math.stat.descriptive.rank.Max;
import org.apache.commons.math.util.MathUtils;

/**
 * Reads STED intensity, peak width and width spread from the results table, fits width =
 * A*sqrt(I_S/I) and plots the data with the fitted curve.
 */
public class CalcSaturationInt implements PlugInFilter {
	
	double [] params0_;		//start parameters for the fit
	
	// Flag for cancellation of processing
	public boolean canceled=false;
	private String arg;
	
	// The current image, set by the plug-in framework.
	private ImagePlus imp;
	
	/** Returns a short description of the plug-in. */
	public static String getAbout() {
		return ("Uses a series of STED images with spots with different STED intensities and determines the saturation intensity of the dye.");
	}
	
	public void DoCalcSaturationInt(double[] StedInt,double[] StedWidth,
                                    double[] StedWidthStd) {
		//estimate start parameters
		estimateParams(StedInt,StedWidth); // sets params0_
		
	    LevenbergMarquardtOptimizer lMO=new LevenbergMarquardtOptimizer();
		double [] paramsOut={0.d,0.d};
	    int maxIterations=500;
		lMO.setMaxIterations(maxIterations);
		CurveFitter cF=new CurveFitter(lMO);
		for (int i=0;i<StedWidth.length;i++){
			// Weight is 1/std, so points with a smaller spread pull the fit harder. A zero
			// standard deviation gives an infinite weight.
			cF.addObservedPoint(1.d/StedWidthStd[i],StedInt[i],StedWidth[i]);
		}
		try{
			//fit the data to the function and get the parameters for the fit
            
			paramsOut=cF.fit(new SaturationFunction(),params0_);
			
			double[] fitXValues=new double[100];
			double[] fitYValues=new double[100];
			SaturationFunction fitFunc= new SaturationFunction() ;
			double xMin=1;
			// The curve runs from 1 to the rounded largest intensity, in whatever order the rows
			// hold them. For a largest intensity of 250: 100 points with step 2.49, from 1 to
			// 247.51.
			double xMax=MathUtils.round(new Max().evaluate(StedInt),0);
			for (int i=0;i<fitXValues.length;i++){
				fitXValues[i]= xMin+(xMax-xMin)/fitXValues.length*i;
				fitYValues[i]= fitFunc.value(fitXValues[i],paramsOut);
			}			

			
			//display the values in a graph:
			
			Plot StedWidthScaling= new Plot("Saturation Intensity = "+paramsOut[1]+"; confocal FWHM[nm] = "+paramsOut[0], "STED Intensity", "width [nm]", StedInt, StedWidth);
			// Axis limits come from the fitted curve only, with 5 % headroom. Measured points
			// beyond that range fall outside the plot.
			StedWidthScaling.setLimits(0,(new Max().evaluate(fitXValues))*1.05,0,(new Max().evaluate(fitYValues))*1.05);
			// error bars go with the data last added, so they are added before the fitted line
			StedWidthScaling.addErrorBars(StedWidthStd);
			StedWidthScaling.addPoints(fitXValues, fitYValues, 2);//Line
			StedWidthScaling.draw();//adds the current points and draws to the screen
			StedWidthScaling.show();
		}
		catch(FunctionEvaluationException ex)
		{
			IJ.showMessage("FunctionEvaluationException: "+ex);	
			
		}
		catch(OptimizationException ex)
		{
            IJ.showMessage("OptimizationException: "+ex);	
			
		}
		catch(IllegalArgumentException ex)
		{
            
            IJ.showMessage("IllegalArgumentException: "+ex);	
			
		}
		catch(Exception ex)
		{
            IJ.showMessage("Exception: "+ex);	
			
		}


	}	
		
	//this function yields an estimate for the non-linear fit of the saturation model
	private void estimateParams(double[] StedInt,double[] StedWidth){
		params0_=new double[2];
		// Start values: A is the first width and I_S is half the first intensity. For a first row
		// of 250 and 200 nm this gives (200, 125).
		params0_[0]=StedWidth[0]; //the confocal width
		params0_[1]=StedInt[0]/2;
	}
	
	public int setup(String arg, ImagePlus imp) {
		this.arg = arg;
		this.imp = imp;
		// NO_CHANGES: the image is left untouched, since the input comes from the results table,
		// not the pixels.
		return DOES_ALL + NO_CHANGES;
	}

	public void run(ImageProcessor ip) {
		if (!LibraryChecker.checkJava()) return;
		if (!LibraryChecker.checkImageJ()) return;

		ResultsTable rt=Analyzer.getResultsTable();
		// an empty table, or one without any of EvaluatePSF's three columns, has no results to fit
		if (rt==null || rt.getColumnIndex("STED Intensity")==ResultsTable.COLUMN_NOT_FOUND
				|| rt.getColumnIndex("STED peak width [nm]")==ResultsTable.COLUMN_NOT_FOUND
				|| rt.getColumnIndex("Width Standard Deviation")==ResultsTable.COLUMN_NOT_FOUND){
			IJ.error("No results table open -> please execute EvaluatePSF first");
			return;
		}
		// These headings must match the results table column names exactly.
		int StedIntColInd=rt.getColumnIndex("STED Intensity");
		
		int StedWidthColInd=rt.getColumnIndex("STED peak width [nm]");
		
		int StedWidthStdColInd=rt.getColumnIndex("Width Standard Deviation");
		
		//get double arrays of the results of interest:
		double[] StedIntVals=rt.getColumnAsDoubles(StedIntColInd);
		double[] StedWidthVals=rt.getColumnAsDoubles(StedWidthColInd);
		double[] StedWidthStdVals=rt.getColumnAsDoubles(StedWidthStdColInd);
		
		DoCalcSaturationInt(StedIntVals,StedWidthVals,StedWidthStdVals);
		
	}		
}
