package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageConverter;

import loci.formats.FormatTools;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.RealMatrix;

/**
 * Holds crosstalk parameters for noC channels and applies them to every pixel's vector of channel
 * values.
 */
public class SpectralUnmixer {

	// properties
	private int noC;
	/**
	 * Index order is (structure, excitation, detection), each running from 0 to noC-1, as used by
	 * setParameter.
	 */
	private RealMatrix3D CrosstalkParameters;
	
	// constructors
	/**
	 * Creates a new spectral unmixer for a dataset with a given number of channels. 
	 * @param size: Number of channels which will be unmixed, all parameters will be set to 0. 
	 */
	public SpectralUnmixer( int size){
		this.noC = size;
		CrosstalkParameters = new RealMatrix3D(noC);
	}

	// public methods
	/**
	 * Getter for the size of the unmixer, i.e., the number of channels of the dataset it is appropriate for.
	 */
	public int getSize(){
		return noC;
	}
	/**
	 * Sets the size of the unmixer, i.e. the number of channels of the dataset it is appropriate for.
	 * Also resets (clears) all unmixing parameters
	 * @param size
	 */
	public void resize(int size){
		// Replaces the matrix even when the size is unchanged, so all values and set flags are
		// lost.
		this.noC = size;
		CrosstalkParameters = new RealMatrix3D(noC);
	}
	/**
	 * Sets all parameters of a structure at once.
	 * @param indStructure
	 * @param values
	 * @throws IndexOutOfBoundsException
	 */
	public void setStructureParameters( int indStructure, double [][] values){
		// values[i] is the detection line for excitation i. Only row 0's length is checked here. A
		// later row with a wrong length makes setDimCValues throw after the earlier rows were
		// already stored.
		if( values.length != noC || values[0].length != noC || indStructure >= noC){
			throw new IndexOutOfBoundsException();
		}
		else{
			for( int i=0 ; i<noC ; i++){
				CrosstalkParameters.setDimCValues(indStructure, i, values[i]);
			}
		}
	}
	/**
	 * Sets all parameters of a given structure and excitation line at once
	 * @param indStructure
	 * @param indExcitation
	 * @param values holds the values in order s.t. the index of values corresponds to the detection channel to which corresponding value belongs
	 * @throws IndexOutOfBoundsException
	 */
	public void setStructureExcitationParameters( int indStructure, int indExcitation, double [] values){
		if( values.length != noC || indStructure >= noC || indExcitation >= noC){
			throw new IndexOutOfBoundsException();
		}
		else {
			CrosstalkParameters.setDimCValues(indStructure, indExcitation, values);
		}
	}
	/**
	 * Set the value of a single parameter specifying the crosstalk quantities for structure indStructure into detection channel indDetection upon excitation in channel indExcitation
	 * @param indStructure
	 * @param indExcitation
	 * @param indDetection
	 * @param value must be between 0 and 1 since crosstalk cannot go in the other direction
	 * @throws IndexOutOfBoundsException
	 */
	public void setParameter( int indStructure, int indExcitation, int indDetection, double value){
		if( indStructure >= noC || indExcitation >= noC || indDetection >= noC){
			throw new IndexOutOfBoundsException();
		}
		
		else {
			CrosstalkParameters.setValue(indStructure, indExcitation, indDetection, value);
		}
	}
	/**
	 * Get the crosstalk parameter for structure indStructure into detection channel indDetection upon excitation in channel indExcitation
	 * @param indStructure
	 * @param indExcitation
	 * @param indDetection
	 * @throws IndexOutOfBoundsException
	 */
	public double getParameter( int indStructure, int indExcitation, int indDetection){
		if( indStructure >= noC || indExcitation >= noC || indDetection >= noC){
			throw new IndexOutOfBoundsException();
		}
		
		else {
			return CrosstalkParameters.getValue(indStructure, indExcitation, indDetection);
		}
	}
	/**
	 * Returns all Data at once.
	 */
	public double[][][] getData(){
		return CrosstalkParameters.getData();
	}
	/**
	 * Performs spectral unmixing for the given image
	 * @param imp: image to run the calculation on. 
	 * @param ExInts: Relative excitation intensities for all Channels. Should be given in channel-order, i.e., ExInts[0] is for channel 0, etc.
	 * @return: Unmixed image
	 */
	public ImagePlus Unmix(ImagePlus imp, double[] ExInts){

		ImagePlus result;

		// Summing over excitation with ExInts as weights leaves a noC x noC matrix indexed
		// (structure, detection). ExInts must have noC entries, or collapseDimB throws
		// IndexOutOfBoundsException, which is not caught here.
		try{
			
			// create a 2D matrix from CrosstalkParameters collapsed along dimension B together with ExInts
			Array2DRowRealMatrix CrosstalkPars2D = CrosstalkParameters.collapseDimB(ExInts);

			// calculate its invers and do the unmixing
			RealMatrix CrosstalkParsInverted = CrosstalkPars2D.inverse(); //TODO these transposes look fishy..

			
			// operate inverse of CrosstalkPars2D along the detection dimension, in promille of the
			// calibration structure
			result = DoUnmix( imp, CrosstalkParsInverted.transpose(), 1000);
			
		}catch(DataNotCompletelySetException e){
			IJ.showMessage("Crosstalk Parameter Data has not been set completely. Returning empty image.");
			// On failure, callers receive an empty ImagePlus rather than null.
			result = new ImagePlus();
		}catch(InvalidMatrixException e){
			// inverse() throws this for a singular matrix, e.g. two structures with identical
			// detection rows.
			IJ.showMessage("Matrix is invalid. Non-invertible");
			result = new ImagePlus();
		}
		
		return result;
	}

	/**
	 * Mixes the channels according to the parameters and the given excitation relative intensities.
	 * Does the opposite of Unmix.
	 * @param imp: image to run the calculation on. 
	 * @param ExInts: Relative excitation intensities for all Channels. Should be given in channel-order, i.e., ExInts[0] is for channel 0, etc.
	 * @return: Mixed image
	 */
	public ImagePlus Mix(ImagePlus imp, double[] ExInts){

		ImagePlus result;

		try{
			
			// create a 2D matrix from CrosstalkParameters collapsed along dimension B together with ExInts
			Array2DRowRealMatrix CrosstalkPars2D = CrosstalkParameters.collapseDimB(ExInts);

			// its transpose maps the structures, in promille as Unmix gives them, onto the
			// detection channels
			result = DoUnmix( imp, CrosstalkPars2D.transpose(), 0.001 );
			
		}catch(DataNotCompletelySetException e){
			IJ.showMessage("Crosstalk Parameter Data has not been set completely. Returning empty image.");
			result = new ImagePlus();
		}
		
		return result;
	}
	
	
	// private methods
	private ImagePlus DoUnmix(ImagePlus imp, RealMatrix CrtPars, double Scale){

		// loop through all pixels in all channels
		// get-value
		// operate
		// set value
		
		ImageStack stack = imp.getImageStack();

		// Works on a 32-bit duplicate, so the input image keeps its pixels and no result is cut
		// off at the range of an integer type. Each pixel's channel values are all read before any
		// is written back, so updating newStack in place gives the same result as a separate output.
		ImagePlus newImp = imp.duplicate();
		new ImageConverter(newImp).convertToGray32();
		ImageStack newStack = newImp.getImageStack();

		// In this order the channel varies fastest, then Z, then T. Example: sizeC=3, sizeZ=2,
		// z=1, c=2, t=0 gives plane 2 + 3*1 = 5, used as a zero-based slice index.
		String stackOrder = "XYCZT"; // according to the FormatTools constants provided by the bfLibrary
		int sizeZ = imp.getNSlices();
		int sizeC = imp.getNChannels();
		int sizeT = imp.getNFrames();
		
		// Its length sizeC must match the matrix width (noC), or operate throws.
		double[] measChannelPx = new double[sizeC];
		double[] CrosstalkChannelPx = new double[sizeC];
		int sliceNdxes[] = new int[sizeC];
		
		
		
		for( int zNdx = 0; zNdx<sizeZ; zNdx++){
			for( int tNdx = 0; tNdx<sizeT; tNdx++){
				for( int xNdx = 0; xNdx<stack.getWidth(); xNdx++){
					for( int yNdx = 0; yNdx<stack.getHeight(); yNdx++){
						for( int cNdx=0; cNdx < sizeC; cNdx++){
							sliceNdxes[cNdx] = FormatTools.getIndex(stackOrder, sizeZ, sizeC, sizeT, sizeZ*sizeC*sizeT, zNdx, cNdx, tNdx );
							measChannelPx[cNdx] = newStack.getVoxel( xNdx, yNdx, sliceNdxes[ cNdx]);
						}
						
						
						
						CrosstalkChannelPx = CrtPars.operate(measChannelPx);
						
						for( int cNdx=0; cNdx < sizeC; cNdx++){
							// The stored value is Scale times the matrix product.
							newStack.setVoxel(xNdx, yNdx, sliceNdxes[ cNdx] , Scale * CrosstalkChannelPx[cNdx] );
						}
					}
				}
			}
		}
		newImp.setTitle( imp.getTitle() + " - unmixed ");
		
		newImp.setDimensions(sizeC, sizeZ, sizeT);
		
		// Largest value of an integer pixel type. Example: 2 bytes per pixel gives 2^16 - 1 =
		// 65535, and 1 byte gives 255.
		double maxValue = java.lang.Math.pow( 2.0, (imp.getBytesPerPixel()*8)) - 1;
		double max = imp.getDisplayRangeMax();
		double min = imp.getDisplayRangeMin();
		// If the input's display range is narrower than the full pixel range, the new range is
		// recomputed from the data. Otherwise the input's min and max are copied.
		if( (min > 0) || (max < maxValue) ){
			// restrict range to channel range
			newImp.resetDisplayRange();

		}
		else{
			// taking over range from old image
			newImp.setDisplayRange(min,max);
		}
		
		
		// Wraps the result as a grayscale composite, then each channel's display range is reset
		// from its own data.
		CompositeImage myNewImp = new CompositeImage(newImp, CompositeImage.GRAYSCALE);
		myNewImp.resetDisplayRanges();
		
		return myNewImp;
	}
	
}
