package de.tum.ph.bio.sted.fiji.hgomeplugins;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import loci.formats.FormatTools;
import loci.plugins.util.LibraryChecker;

/**
 * Implements ImageJ's {@link ij.plugin.filter.PlugInFilter} interface.
 * 
 * Crops ranges of slices C, Z, or T from imported image
 * 		to open cropped stacks in new ImageJ windows
 */
public class CropHyperstack implements PlugInFilter
{
	private String arg;
	private ImagePlus imp;
	public boolean canceled;

	
	public static String getAbout()
	{
		return "for cropping channels, frames, or z planes of a hyperstack ";
	}
	

	public int setup(String arg, ImagePlus imp)
	{
		this.arg = arg;
		this.imp = imp;
		return DOES_ALL|NO_CHANGES;  
	}
	
	
	public void run(ImageProcessor ip)
	{
		if (!LibraryChecker.checkJava() || !LibraryChecker.checkImageJ()) return;
	
		int[] wList= WindowManager.getIDList();
		if (wList==null) {
		  IJ.error("No images are open.");
			return;
		}
	

		/** 1. Ask user for ranges to crop */		
		// getDimensions returns width, height, channels, slices, frames in that order, and the
		// dialog defaults are taken from it.
		int[] Dimensions = imp.getDimensions(); 
		//Dimensions: x, y, sizeC, sizeZ, sizeT
		
		
		GenericDialog gd = new GenericDialog("Crop Hyperstack");
		// Ranges are 1-based and inclusive. The defaults cover every channel, plane and frame.
		gd.addNumericField("C from: \t", 1, 0);
		gd.addNumericField("C to: \t", Dimensions[2], 0);
		gd.addNumericField("Z from: \t", 1, 0);
		gd.addNumericField("Z to: \t", Dimensions[3], 0);
		gd.addNumericField("T from: \t", 1, 0);
		gd.addNumericField("T to: \t", Dimensions[4], 0);
		gd.addCheckbox("Keep original", false);
		gd.showDialog();
		if (gd.wasCanceled()) {
			return;
		}
		
		/** 2. read out parameters */
		int[] Cbounds = new int[2];
		int[] Zbounds = new int[2];
		int[] Tbounds = new int[2];
		// Numbers are cast to int, so decimals are truncated. Bounds are not checked; they must
		// satisfy 1 ≤ from ≤ to ≤ the original size.
		Cbounds[0] = (int) gd.getNextNumber();
		Cbounds[1] = (int) gd.getNextNumber();
		Zbounds[0] = (int) gd.getNextNumber();
		Zbounds[1] = (int) gd.getNextNumber();
		Tbounds[0] = (int) gd.getNextNumber();
		Tbounds[1] = (int) gd.getNextNumber();
		boolean keepOriginal = gd.getNextBoolean();	/* whether the original hyperstack (which is open in an ImageJ window)
													is preserved, i.e. the cropped stack(s) added in new window(s), or closed */

		/** 3. crop desired ranges of channels, z-planes, time points */
		ImagePlus cropImp = crop(Dimensions, Cbounds, Zbounds, Tbounds);
		
		// The cropped image is always wrapped as a composite before being shown.
		CompositeImage newComp = new CompositeImage(cropImp);
		/* a composite original gives its kept channels' colours and its mode to the cropped stack,
		 * otherwise show the cropped stack in composite mode */
		if (imp.isComposite()){
			CompositeImage existingComp = (CompositeImage) imp;
			for (int c = 1; c <= newComp.getNChannels(); c++)
				newComp.setChannelLut(existingComp.getChannelLut(c + Cbounds[0] - 1), c);
			newComp.setMode(existingComp.getMode());
		}else{
			newComp.setMode(CompositeImage.COMPOSITE);
		}
		newComp.show();

		
		/* If the original stack is to be discarded, close the original, otherwise keep */
		if (!keepOriginal){
			// The original is closed only after the cropped image is shown, so its stack is still
			// available while crop runs.
			imp.close();
		}
		return;
	}
	
/**	@param Dimensions	original dimensions: X, Y, SizeC, SizeZ, SizeT
 *	@param Cbounds		[begin index, end index]
 *	@param Zbounds		[begin index, end index]
 *	@param Tbounds		[begin index, end index]
 *	@return				Image cropped to the respective ranges
*/
	private ImagePlus crop(int[] Dimensions, int[] Cbounds, int[] Zbounds, int[] Tbounds){
		String stackOrder = "XYCZT";
		int CZTSizes[] = new int[3];
		int newStackSize = 0;
		int oldStackSize = 0;
		
		// Bounds are inclusive, so C from 2 to 4 keeps 3 channels.
		CZTSizes[0] = Cbounds[1]-Cbounds[0]+1;
		CZTSizes[1] = Zbounds[1]-Zbounds[0]+1;
		CZTSizes[2] = Tbounds[1]-Tbounds[0]+1;
		newStackSize = CZTSizes[0]*CZTSizes[1]*CZTSizes[2];
		oldStackSize = Dimensions[2]*Dimensions[3]*Dimensions[4];
		
		ImageStack newStack = new ImageStack(Dimensions[0], Dimensions[1]);
		ImageStack oldStack = imp.getStack();
		
		// coordinates of current plane, in new stack
		int[] currentNewZCT = new int[3];
		int currentOldIndex = 0;
		
		/* cropped storing order: C from lowest to highest, 
		 * then Z, last T
		 */
		for(int i = 0; i<newStackSize; i++){
			// getZCTCoords takes sizes in Z, C, T order and returns coordinates as [z, c, t].
			// XYCZT order means C varies fastest.
			currentNewZCT = FormatTools.getZCTCoords(stackOrder, CZTSizes[1], CZTSizes[0], CZTSizes[2], newStackSize, i);
			
			// Adding the 1-based lower bound minus one maps a new coordinate to the old one. New z
			// 0 with Z from 3 becomes old z 2.
			currentOldIndex = FormatTools.getIndex(stackOrder, Dimensions[3], Dimensions[2], Dimensions[4], oldStackSize,
					(currentNewZCT[0]+Zbounds[0]-1) , (currentNewZCT[1]+Cbounds[0]-1), (currentNewZCT[2]+Tbounds[0]-1) );
			
			// ImageStack indices are 1-based, while FormatTools indices are 0-based.
			newStack.addSlice(oldStack.getSliceLabel(currentOldIndex+1),
					 oldStack.getProcessor(currentOldIndex+1));
		}
		
		ImagePlus cropImp = new ImagePlus(imp.getTitle()+" cropped", newStack);
		// Dimensions are set in C, Z, T order to match the XYCZT storage order used while filling
		// the stack.
		cropImp.setDimensions(CZTSizes[0], CZTSizes[1], CZTSizes[2]);
		// Copying the calibration keeps pixel sizes and units on the cropped image.
		cropImp.setCalibration(imp.getCalibration());
		cropImp.setFileInfo(imp.getOriginalFileInfo());
				
		return cropImp;
	}

}
