/*
 * Fits a 2-D Gaussian to every ROI of the ROI Manager in one STED plane and one confocal plane of
 * two open images, and reports widths, amplitudes, backgrounds and the shift between the two fits.
 * run asks for the two images, their planes, display options and a bead size, checks that the
 * images match in stack size and dimensions, and passes them to DoEvaluatePSF. That method reads
 * the OME-XML of both images and fits each ROI crop with GaussianFit. It then averages the per-ROI
 * values, normalizes the mean peak heights by excitation intensity and exposure time from the
 * metadata, and writes result tables, optional fit images and an optional cumulative width plot.
 * The option fields are reset by setup, filled by run and read by DoEvaluatePSF.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins;

import de.tum.ph.bio.sted.fiji.hgomeplugins.GaussianFit.GaussianFit;
import de.tum.ph.bio.sted.fiji.hgomeplugins.GaussianFit.ParametricGaussianFunction;
import de.tum.ph.bio.sted.fiji.util.MiniXMLParser;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import loci.common.services.ServiceException;
import loci.formats.FormatException;
import loci.formats.meta.IMetadata;
import loci.formats.services.OMEXMLServiceImpl;
import loci.plugins.util.BFVirtualStack;
import loci.plugins.util.ImageProcessorReader;
import loci.plugins.util.LibraryChecker;
import loci.plugins.util.WindowTools;

import org.apache.commons.math3.analysis.function.Log;
import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

public class EvaluatePSF implements PlugInFilter {
	boolean showFits_;
	boolean showCumHisto_;
	boolean showDetailedResults_;
        double BeadSize_;
	public boolean canceled;
	private String arg;
	private ImagePlus imp;

	public static String getAbout() {
		return "fits a Gaussian to each ROI in the two images (confocal and STED) and compares values\n"
				+ "output: confocal peak height, STED peak reduction, STED width, x,y shifts.\n"
				+ "can display a cummulative histogram of STED widths.";
	}

	public EvaluatePSF() {

	}

	/**
         * This is the main function of EvaluatePSF
         * It is called with a two-element array of ImagePluses that has an index [0] for STED data and [1] for confocal data
         * Furthermore references to the frame of Z-stack (i.e. its channel number) is enclosed in a two-element array too, indizes are same as above
         */
	public void DoEvaluatePSF(ImagePlus[] imagep, int[] planeIndex){
            // getInstance gives null when no ROI Manager is open, which leads to the error in the
            // final else branch.
            RoiManager manager = RoiManager.getInstance();
            if (manager != null) {
                Hashtable<String,Roi> table = manager.getROIs();
                // At least two ROIs are required; with fewer the method stops after a message and
                // an error dialog.
                if (table.size() < 2)
                {
                    IJ.showMessage("more than 1 ROI needed");
                    IJ.error("more than 1 ROI needed");
                    return;
                }
                // Only the STED image's calibration is used, so pixel coordinates and sigmas of
                // both fits are converted with the STED pixel size.
                Calibration cal = imagep[0].getCalibration();        // um Pixel in Einheiten umzurechnen
                double estSigma_S = 0;
                double estSigma_c = 0;
                // getRawX turns a length in the image unit into pixels. For example, with 0.025 µm
                // pixels and zero origin, the STED start sigma is 0.05/0.025 = 2 pixels and the
                // confocal one 0.2/0.025 = 8 pixels.
                if ("\u00b5m".equals(cal.getUnit()) || "micron".equals(cal.getUnit()))     // U+00b5 is the micro sign
                {
                        estSigma_S = cal.getRawX( 0.05 );       // 0.05 micron ist basically die angenommene aufloesungsgrenze von Sted, das wird als defaultwert benutzt
                        estSigma_c = cal.getRawX( 0.2 ); 
                }else
                    {
                    if ("nm".equals(cal.getUnit()))
                    {
                            estSigma_S = cal.getRawX( 50 );       // 50 nm ist basically die angenommene aufloesungsgrenze von Sted, das wird als defaultwert benutzt
                            estSigma_c = cal.getRawX( 200 ); 
                    }
                    else
                    {
                           estSigma_S = cal.getRawX( 3 );       // default for other units
                           estSigma_c = cal.getRawX( 10 );  
                    }
                }
                
                // An image made in memory has no original file info, and so no OME-XML.
                String OmeXml = imagep[0].getOriginalFileInfo() == null ? null : imagep[0].getOriginalFileInfo().description;
                IMetadata stedMeta;
                // If either description cannot be parsed as OME-XML, the method returns with a
                // message.
                try {
                    stedMeta = new OMEXMLServiceImpl().createOMEXMLMetadata(OmeXml);
                } catch (ServiceException e) {
                    IJ.error("Evaluate PSF", "No OME-XML in " + imagep[0].getTitle() + ": " + e.getMessage());
                    return;
                }

                OmeXml = imagep[1].getOriginalFileInfo() == null ? null : imagep[1].getOriginalFileInfo().description;
                IMetadata confoMeta;
                try{
                    confoMeta = new OMEXMLServiceImpl().createOMEXMLMetadata(OmeXml);
                } catch (ServiceException e) {
                    IJ.error("Evaluate PSF", "No OME-XML in " + imagep[1].getTitle() + ": " + e.getMessage());
                    return;
                }

                // here comes the loop over all the rois:

                ImagePlus  FitImpS = new ImagePlus();        // holds the cropped roi of the STED data
                ImagePlus  FitImpC  = new ImagePlus();       // this works for the confocal data
            
                double[] STEDAmpl = new double[table.size()] ;             
                double[] STEDbackgr = new double[table.size()] ;            
                double[] Delta_x= new double[table.size()] ;
                double[] Delta_y= new double[table.size()] ;
                double[] StedFwhm = new double[table.size()] ;

                double[] confoAmpl = new double[table.size()] ;             
                double[] confobackgr = new double[table.size()] ;
                double[] confoFwhm = new double[table.size()] ;

                double[] FitParamsS = new double[5];
                double[] FitParamsC = new double[5];

                GaussianFit  GFitter = new  GaussianFit(1,2);

                int loopi = 0;
                // Hashtable key order is not the order in which ROIs were added, so loopi, and
                // with it the "ROI #" column and the fit window titles, follows the table's
                // iteration order rather than the ROI Manager list.
                for (String label:table.keySet()) {
                    manager.getSliceNumber(label);
                    Roi roi = table.get(label);

                    // Plane and ROI are set again for every ROI, because crop() works on the
                    // current slice's processor within the ROI bounds. planeIndex is zero-based,
                    // as for the annotations below, and slices are one-based.
                    imagep[0].setSlice(planeIndex[0]+1);
                    imagep[0].setRoi(roi,false);

                    // crop() returns a new processor holding only the bounding rectangle of the
                    // ROI on the current slice, so each fit sees just that region.
                    FitImpS.setProcessor(imagep[0].getProcessor().crop());

                    // As used below, the returned array holds amplitude, background, x centre, y
                    // centre and sigma at indices 0 to 4, in pixels of the crop.
                    FitParamsS = GFitter.doGaussianFit( FitImpS.getChannelProcessor(), 100, estSigma_S);                  

                    // evaluate the Gaussian fit
                    STEDAmpl[loopi]= FitParamsS[0] ;
                    STEDbackgr[loopi]= FitParamsS[1] ;
                    // For now Delta_x and Delta_y hold the STED centre in calibrated units; the
                    // confocal block below turns them into confocal minus STED.
                    Delta_x[loopi] = cal.getX(FitParamsS[2]);
                    Delta_y[loopi] = cal.getY(FitParamsS[3]);
                    // ln(e) is 1, so the factor is 2*sqrt(2 ln 2) ≈ 2.355, the FWHM of a Gaussian of
                    // that sigma. For example, a sigma of 0.05 µm yields about 0.118 µm.
                    StedFwhm[loopi] = cal.getX(FitParamsS[4])* 2 * (
                            (new Complex(2*((new Log()).value(2)) / ((new Log()).value((new Complex(1,0).exp()).getReal())), 0))
                            .sqrt()).getReal();



                    imagep[1].setSlice(planeIndex[1]+1);
                    imagep[1].setRoi(roi,false);
                    FitImpC.setProcessor(imagep[1].getProcessor().crop());

                    FitParamsC = GFitter.doGaussianFit( FitImpC.getChannelProcessor(), 100, estSigma_c);

                    // evaluate the Gaussian fit
                    confoAmpl[loopi]= FitParamsC[0] ;
                    confobackgr[loopi]= FitParamsC[1] ;
                    // The shift is confocal centre minus STED centre, in the crop's coordinates;
                    // for example, 1.2 µm minus 1.15 µm gives 0.05 µm.
                    Delta_x[loopi] = cal.getX(FitParamsC[2]) - Delta_x[loopi];
                    Delta_y[loopi] = cal.getY(FitParamsC[3]) - Delta_y[loopi];
                    // Uses the same 2*sqrt(2 ln 2) factor as the STED width, applied to the
                    // confocal sigma.
                    confoFwhm[loopi] = 2 * cal.getX(FitParamsC[4]) * (
                            (new Complex(2*((new Log()).value(2)) / ((new Log()).value((new Complex(1,0).exp()).getReal())), 0))
                            .sqrt()).getReal();

                    // showing the fit if selected
                    if (showFits_){
                        // The fit display is a 2x2 mosaic of twice the crop size: confocal data
                        // top left, STED data top right, and the matching fitted functions below
                        // them.
                        int FitWidth = FitImpS.getChannelProcessor().getWidth();
                        int FitHeight = FitImpS.getChannelProcessor().getHeight();
                        ParametricGaussianFunction GaussFunc = new ParametricGaussianFunction(1,FitWidth, FitHeight);
                        // following is a loop over all Pixels of the plane so maybe they can be stacked on top of each other.
                        float[][] ResultImg  = new float[2*FitWidth][2*FitHeight];
                        for (int i = 0; i < FitHeight; i++)
                        {
                            for (int j = 0; j < FitWidth; j++)
                            {
                                ResultImg[j][i] = FitImpC.getChannelProcessor().getPixelValue(j,i);              // originaldaten der confodaten oben links
                                ResultImg[j+FitWidth][i] = FitImpS.getChannelProcessor().getPixelValue(j,i);                 // originaldaten des Sted oben rechts
                                try{
                                    // The function is evaluated at the row-major pixel index
                                    // i*FitWidth+j. A failure is reported for each affected pixel
                                    // and leaves that pixel at zero.
                                    ResultImg[j][i+FitHeight] = (float) GaussFunc.value(i*FitWidth+j,FitParamsC);             // fitdaten der confodaten unten links
                                    ResultImg[j+FitWidth][i+FitHeight] = (float) GaussFunc.value(i*FitWidth+j,FitParamsS);                // fitdaten des Sted unten rechts
                                }catch (Exception e){
                          
                                    IJ.error("error displaying the gaussian function: " + e);}

                            }
                        }
                        ImageProcessor FitResultProc = new FloatProcessor(ResultImg);
                        ImagePlus ShowFitResult = new ImagePlus("FitResult of ROI "+ loopi, FitResultProc);
                        ShowFitResult.show();
                        ImageCanvas FitResultCanv = ShowFitResult.getCanvas();
                        // Each zoomIn call raises the magnification by one step, centred on the
                        // middle of the mosaic, so the small crop becomes readable.
                        FitResultCanv.zoomIn(FitWidth, FitHeight);
                        FitResultCanv.zoomIn(FitWidth,FitHeight);
                        FitResultCanv.zoomIn(FitWidth, FitHeight);
                    }
                    loopi++;
                }
                // evaluate the fit qualities
                double AvSTEDAmpl = (new Mean()).evaluate (STEDAmpl, 0,STEDAmpl.length);
                double AvconfoAmpl = (new Mean()).evaluate (confoAmpl, 0,confoAmpl.length);
                double AvSTEDbackgr = (new Mean()).evaluate (STEDbackgr, 0,STEDbackgr.length);
                double Avconfobackgr = (new Mean()).evaluate (confobackgr, 0,confobackgr.length);
                double AvStedFwhm = (new Mean()).evaluate (StedFwhm, 0,StedFwhm.length);
                double AvConfoFwhm = (new Mean()).evaluate (confoFwhm, 0,confoFwhm.length);
                double AvDeltaX = (new Mean()).evaluate (Delta_x, 0,Delta_x.length);
                double AvDeltaY = (new Mean()).evaluate (Delta_y, 0,Delta_y.length);
                
                double StdAmp_S = (new StandardDeviation()).evaluate (STEDAmpl, AvSTEDAmpl);
                double StdAmp_c = (new StandardDeviation()).evaluate (confoAmpl, AvconfoAmpl);
                double StdBkg_S = (new StandardDeviation()).evaluate (STEDbackgr, AvSTEDbackgr);
                double StdBkg_c = (new StandardDeviation()).evaluate (confobackgr, Avconfobackgr);
                double StdFwhm_S = (new StandardDeviation()).evaluate (StedFwhm, AvStedFwhm);
                double StdFwhm_c = (new StandardDeviation()).evaluate (confoFwhm, AvConfoFwhm);
                double StDeltaX = (new StandardDeviation()).evaluate (Delta_x,AvDeltaX);
                double StDeltaY = (new StandardDeviation()).evaluate (Delta_y,AvDeltaY);
            

                // read excitation and STED intensities from the metadata annotations

               double StedExInt = 0;
               double StedInt = 0;
               double confoExInt = 0;
               double NormalizedStedCts = 0;
               double NormalizedConfoCts = 0;
               // The unit strings grow from the right. With unit "mW" and both exposure times set,
               // "]" becomes "/mW]" and then "/ms/mW]", so the column reads "normalized STED pInt
               // [cts/ms/mW]".
               String NormalizationStedAddition = "]";  //in case the normalization is successfull, these will be modified
               String NormalizationConfoAddition = "]";

               // The annotation is picked by the zero-based plane index. It must contain a numeric
               // ExcitationIntensity, since parseDouble is not guarded here.
               if (stedMeta.getXMLAnnotationCount() > planeIndex[0]){
                    String stedAnnot = stedMeta.getXMLAnnotationValue(planeIndex[0]); // zero-based instead of one-based
                    String IntString = (new MiniXMLParser()).GetValue(stedAnnot,"ExcitationIntensity");
                    String IntUnitString = (new MiniXMLParser()).GetValue(stedAnnot,"IntensityUnit");
                    StedExInt = Double.parseDouble(IntString);
                    NormalizedStedCts = AvSTEDAmpl / StedExInt ;
                    NormalizationStedAddition = "/" + IntUnitString + NormalizationStedAddition;
               }
               if (stedMeta.getXMLAnnotationCount() > planeIndex[0]){
                    String stedAnnot = stedMeta.getXMLAnnotationValue(planeIndex[0]);
                    String IntString = (new MiniXMLParser()).GetValue(stedAnnot,"STEDIntensity");
                    StedInt = Double.parseDouble(IntString);
               }
               // A missing or zero STED intensity is reported as 1.
               if (StedInt == 0 )
               {
                   StedInt = 1;
               }
               if (confoMeta.getXMLAnnotationCount() > planeIndex[1]){
                    String confoAnnot = confoMeta.getXMLAnnotationValue(planeIndex[1]);
                    String IntString = (new MiniXMLParser()).GetValue(confoAnnot,"ExcitationIntensity");
                    String IntUnitString = (new MiniXMLParser()).GetValue(confoAnnot,"IntensityUnit");
                    confoExInt = Double.parseDouble(IntString);
                    NormalizedConfoCts = AvconfoAmpl / confoExInt ;
                    NormalizationConfoAddition = "/" + IntUnitString +NormalizationConfoAddition;
               }
               double StedExpTime = 1;
               double ConfoExpTime = 1;
               // Exposure times come from the first plane of the first image, whatever plane was
               // chosen, and default to 1 when no plane is listed.
               if (stedMeta.getPlaneCount(0) > 0){
                   StedExpTime = stedMeta.getPlaneExposureTime(0,0);
               }
               if (confoMeta.getPlaneCount(0) > 0)
               {
                   ConfoExpTime = confoMeta.getPlaneExposureTime(0,0);
               }

               // Both peak values are divided only when both times are non-zero, so the two
               // normalized values always share the same units.
               if(StedExpTime != 0 && ConfoExpTime != 0)     // normalize by exposure time
               {
                   NormalizedStedCts /= StedExpTime;
                   NormalizationStedAddition = "/ms" + NormalizationStedAddition;
                   NormalizedConfoCts /= ConfoExpTime;
                   NormalizationConfoAddition = "/ms" + NormalizationConfoAddition;
               }
               
               // Only the mean and spread of the STED width are scaled. The per-ROI StedFwhm
               // values and the histogram stay in the calibration unit.
               if ("\u00b5m".equals(cal.getUnit()) || "micron".equals(cal.getUnit()))     // micron to nm
               {
                   AvStedFwhm *= 1000;
                   StdFwhm_S *= 1000;
               }

               // creating the histogram of beadsizes and showing it
               if (showCumHisto_){
                   // makeCumHisto sorts a copy, so the per-ROI table keeps the ROI order
                   double[][] CumHistValues = makeCumHisto(StedFwhm.clone());
                   Plot STEDsigmaCumHistoPlot = new Plot("STED width cummulative histogram","width [" + cal.getUnit() + "]", "relative cummulative frequency",CumHistValues[0],CumHistValues[1] );
                   STEDsigmaCumHistoPlot.draw();
                   STEDsigmaCumHistoPlot.show();
               } 
               if (showDetailedResults_){
                   ResultsTable rt = new ResultsTable();
                   rt.incrementCounter();

                   rt.addValue("STED peak width [nm]", AvStedFwhm);
                   // BeadSize_ is in nm, so it is subtracted from the width after the conversion
                   // above.
                   rt.addValue("STED peak width corr for bead size [nm]", AvStedFwhm-BeadSize_);

                   rt.addValue("confo peak width [" + cal.getUnit() +"]", AvConfoFwhm );
                   rt.addValue("DeltaX [" + cal.getXUnit() + "]", AvDeltaX);
                   rt.addValue("DeltaY [" + cal.getYUnit() + "]", AvDeltaY);

                   rt.incrementCounter();
                   rt.addValue("STED peak width [nm]", StdFwhm_S);
                   rt.addValue("confo peak width [" + cal.getUnit()+ "]",StdFwhm_c);
                   rt.addValue("DeltaX [" + cal.getXUnit() + "]", StDeltaX);
                   rt.addValue("DeltaY [" + cal.getYUnit() + "]", StDeltaY);


                   rt.show("EvaluatePSF spatial results");

                   ResultsTable rtInt = new ResultsTable();
                   rtInt.incrementCounter();

                   rtInt.addValue("Excitation Intensity confo", confoExInt);
                   rtInt.addValue("Excitation Intensity STED", StedExInt);
                   rtInt.addValue("STED Intensity", StedInt);
                   rtInt.addValue("Average confo peak Int", AvconfoAmpl);
                   // Ratio of mean peak heights as a percent; for example, 30 STED counts against
                   // 120 confocal counts gives 25.
                   rtInt.addValue("STED peak Int [% of confo pI]", (AvSTEDAmpl / AvconfoAmpl) * 100);
                   // the column names carry the units used for the normalization
                   if(confoExInt != 0)
                   {
                       rtInt.addValue("normalized confo pInt [cts" + NormalizationConfoAddition, NormalizedConfoCts);
                   }
                   if(StedExInt != 0)
                   {
                       rtInt.addValue("normalized STED pInt [cts" +NormalizationStedAddition, NormalizedStedCts);
                   }

                   rtInt.addValue("background confo", Avconfobackgr);
                   rtInt.addValue("background STED", AvSTEDbackgr);

                   // The second row of each detailed table holds the standard deviations under the
                   // same column names as the means above.
                   rtInt.incrementCounter();
                   rtInt.addValue("Average confo peak Int", StdAmp_c);
                   rtInt.addValue("STED peak Int [% of confo pI]",((StdAmp_S + StdAmp_c) / AvconfoAmpl) * 100);

                   rtInt.addValue("background confo", StdBkg_c);
                   rtInt.addValue("background STED", StdBkg_S);

                   rtInt.show("EvaluatePSF intensity results");

                   ResultsTable rtSgl = new ResultsTable();
                   for (int i = 0; i < StedFwhm.length; i++){
                        rtSgl.incrementCounter();
                        rtSgl.addValue("ROI #",i);
                        rtSgl.addValue("STED FWHM ["+ cal.getUnit()+ "]", StedFwhm[i]);
                        rtSgl.addValue("confocal FWHM ["+ cal.getUnit() + "]", confoFwhm[i]);
                        rtSgl.addValue("STED Amplitude", STEDAmpl[i]);
                        rtSgl.addValue("confocal Amplitude", confoAmpl[i]);

                    }
                    rtSgl.show("EvaluatePSF single fit parameters");

                }

                // the shared results table gets the width corrected for the bead size
                AvStedFwhm=AvStedFwhm-BeadSize_;
                //shifting the table to the main results table
                ResultsTable CommonRt = Analyzer.getResultsTable();
                // Analyzer's shared results table is created and registered when absent, so each
                // run appends one row to the same "Results" window.
                if (CommonRt ==null)
                {
                 CommonRt= new ResultsTable();
                  Analyzer.setResultsTable(CommonRt);
                }
                CommonRt.incrementCounter();
                CommonRt.addValue("STED Intensity", StedInt);
                CommonRt.addValue("STED peak width [nm]", AvStedFwhm);
                CommonRt.addValue("Width Standard Deviation",StdFwhm_S);

                CommonRt.show("Results");

            }else{
            	IJ.error("No ROIs selected.");
            }

	}

	/**
	 * The options are reset on every invocation, so a run without the dialog would use no fit
	 * display, no histogram and no bead size.
	 */
	public int setup(String arg, ImagePlus imp) {
		this.arg = arg;
		this.imp = imp;
		showFits_ = false;
		showCumHisto_ = false;
		showDetailedResults_ = false;
                BeadSize_ = 0;
		return DOES_8G+DOES_8C+DOES_16+DOES_32+DOES_RGB+NO_CHANGES;
	}

	public void run(ImageProcessor ip) {
		if(!LibraryChecker.checkJava() || !LibraryChecker.checkImageJ())
		{
			return;
		}
                
                // getIDList gives null when no image window is open.
                int[] wList = WindowManager.getIDList();
		if (wList == null) {
			IJ.error("No images are open.");
			return;
		}

		String[] titles = new String[wList.length];
		for (int i = 0; i < wList.length; i++) {
			ImagePlus imp = WindowManager.getImage(wList[i]);
			// A window id whose image cannot be fetched gets an empty title, so titles keeps the
			// same indices as wList.
			titles[i] = imp!=null?imp.getTitle():"";
		}
                GenericDialog gd = new GenericDialog("Evaluate PSF options");
                gd.addChoice("STED image:", titles, titles[0]);
                gd.addNumericField("Index of STED plane to analyze", 0, 0);
		// With a single open image both choices default to it; otherwise the second image is
		// offered as the confocal one.
		if (titles.length<2){
                    gd.addChoice("confocal image:", titles, titles[0]);
                }else{
                    gd.addChoice("confocal image:", titles, titles[1]);
                }
                gd.addNumericField("Index of confocal plane to analyze", 0, 0);
		gd.addCheckbox("Show all fits?",false);
		gd.addCheckbox("Show detailed results?",false);
		gd.addCheckbox("Show cummulative Histogram of bead size fits?",false);
                gd.addNumericField("Subtract bead size [nm]", 0, 0);
		gd.showDialog();
		if (gd.wasCanceled()) return;
		int[] index = new int[2];
		int[] planeIndex = new int[2];
                // GenericDialog hands values back in the order the fields were added, so these
                // calls must follow the same order of choice, number, choice, number, three
                // checkboxes and number.
                index[0] = gd.getNextChoiceIndex();
		// The plane indices are zero-based and truncated to int. DoEvaluatePSF adds 1 for setSlice
		// and uses them unchanged for the annotation index.
		planeIndex[0] = (int) gd.getNextNumber();
                index[1] = gd.getNextChoiceIndex();
		planeIndex[1] = (int) gd.getNextNumber();
		showFits_ = gd.getNextBoolean();
		showDetailedResults_ = gd.getNextBoolean();
		showCumHisto_ = gd.getNextBoolean();
                BeadSize_ = gd.getNextNumber();

		ImagePlus[] image = new ImagePlus[2];
		int stackSize = 0;
		int width=0, height=0;
		for (int i=0 ;i<2; i++) {
			// width, height and stackSize come from the last image read, which the loop below
			// compares against both images.
			if (index[i]<wList.length) {
				image[i] = WindowManager.getImage(wList[index[i]]);
                                width = image[i].getWidth();
				height = image[i].getHeight();
				stackSize = image[i].getStackSize();
			}
		}
		if (width==0) {
			IJ.error("There must be at least one source image or stack.");
			return;
		}
                
		for (int i=0 ;i<2; i++) {
			ImagePlus img = image[i];
			if (img!=null) {
				if (img.getStackSize()!=stackSize) {
					IJ.error("The source stacks must all have the same number of slices.");
					return;
				} else if (img.getWidth()!=width || image[i].getHeight()!=height) {
					IJ.error("The source images or stacks must have the same width and height.");
					return;
				}
			}
		}

		DoEvaluatePSF(image, planeIndex);

	}

	/**
	 * Gives an empty stack of the same size for ordinary stacks. For a Bio-Formats virtual stack
	 * it builds a new one that shares the path and reader, reports a format or I/O failure and
	 * then returns null.
	 */
	private ImageStack makeStack(ImageStack stack) {
		if (!(stack instanceof BFVirtualStack))
			return new ImageStack(stack.getWidth(), stack.getHeight());
		BFVirtualStack virtualStack = (BFVirtualStack) stack;
    // plugging in the virtual stack by reference, not by cloning
    // (calling virtualStack.duplicate() would not clone the reader anyway)
		String path = virtualStack.getPath();
		ImageProcessorReader reader = virtualStack.getReader();
		try {
			return new BFVirtualStack(path, reader, false, false, false);
		}
		catch (FormatException exc) { WindowTools.reportException(exc); }
		catch (IOException exc) { WindowTools.reportException(exc); }
		return null;
  	}

        
       
        /**
         * Sorts the given array in place, keeps each distinct value once in xvals, and gives it in
         * yvals the highest sorted index at which that value occurs.
         */
        private double[][] makeCumHisto(double[] Ocurrences){     // presumes the occurrences to be in double


            double [] yvals = new double [Ocurrences.length];
            double [] xvals = new double [Ocurrences.length];
            Arrays.sort(Ocurrences);
            int j=-1;
            for (int i=0; i < Ocurrences.length; i++){
                j++;
                // A repeat of the previous value steps j back, so the same slot is overwritten
                // with the later index.
                if (i>0 && Ocurrences[i] ==  Ocurrences[i-1])
                        {
                          j--;
                        }
                     xvals[j] = Ocurrences[i];
                     yvals[j] = i;
            }
            // j+1 is the number of distinct values. For [1,2,2,3] the distinct values are x=1,2,3
            // with y=0,2,3 and j=2.
            double[][] ResultVals = new double[2][j+1];

            try
            {
                // Only the first j entries are copied. For [1,2,2,3] this leaves x=[1,2], y=[0,2].
                System.arraycopy(xvals,0,ResultVals[0],0,j);
                System.arraycopy(yvals,0,ResultVals[1],0,j);
                
                if (j > 1)
                {
                    // The last x is extrapolated linearly from the two before it; in the example
                    // 2*2-1 gives 3, and the last y repeats 2.
                    ResultVals[0][j] = 2*ResultVals[0][j -1] - ResultVals[0][j -2];
                }
                else
                {
                    // With two distinct values the last x is twice the first. With fewer than two,
                    // j-1 is negative, and the catch reports the exception and returns the
                    // zero-filled arrays.
                    ResultVals[0][j] = 2 * ResultVals[0][j -1];
                }

                ResultVals[1][j] = ResultVals[1][j-1];
            }
            catch (Exception e)
            {
                 IJ.error("error: " + e + "Ocurrences.length: " + Ocurrences.length);
            }

       return ResultVals;
        }
        
}
