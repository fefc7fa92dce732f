package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

import javax.swing.JOptionPane;

import org.apache.commons.math.linear.Array2DRowRealMatrix;

/**
 * Dense three-index array of doubles plus a parallel flag array that records which entries were
 * written. No method ever clears a flag once it is set.
 */
public class RealMatrix3D {
	private double [][][] Data;
	/**
	 * Has the same shape as Data. An entry becomes true once any setter writes that position, even
	 * when the value written is 0.
	 */
	private boolean [][][] DataSet;
	
	private int SizeA;
	private int SizeB;
	private int SizeC;

	//constructors
	/**
	 * Constructs an empty (i.e., all zero entries) real matrix of size NoC x NoC x NoC. 
	 * @param noC: Number of channels, determines size of the matrix
	 */
	public RealMatrix3D(int noC){
		//create an empty matrix of size noC x noC x noC
		Data = new double[noC][noC][noC];
		DataSet = new boolean[noC][noC][noC];
		for(int i = 0; i<noC; i++){
			for(int j = 0; j<noC; j++){
				for(int k = 0; k<noC; k++){
					DataSet[i][j][k] = false;
				}
			}
		}
		SizeA = noC;
		SizeB = noC;
		SizeC = noC;
	}
	/**
	 * Constructs an empty (i.e., all zero entries) real matrix of size dimA x dimB x dimC. 
	 * @param dimA
	 * @param dimB
	 * @param dimC
	 */
	public RealMatrix3D(int dimA, int dimB, int dimC){
		//create an empty matrix of size a x b x c
		Data = new double[dimA][dimB][dimC];
		DataSet = new boolean[dimA][dimB][dimC];
		for(int i = 0; i<dimA; i++){
			for(int j = 0; j<dimB; j++){
				for(int k = 0; k<dimC; k++){
					DataSet[i][j][k] = false;
				}
			}
		}
		SizeA = dimA;
		SizeB = dimB;
		SizeC = dimC;
	}
	
	// public methods
	/**
	 * Sets the value of the element at position (indA, indB, indC)
	 * @param indA
	 * @param indB
	 * @param indC
	 * @param value
	 * @throws IndexOutOfBoundsException
	 */
	public void setValue(int indA, int indB, int indC, double value){
		// Only upper bounds are tested here. A negative index fails at the array access instead,
		// with ArrayIndexOutOfBoundsException, a subclass of the same exception.
		if(indA >= SizeA || indB >= SizeB || indC >= SizeC){
			throw new IndexOutOfBoundsException();
		}
		else{
			Data[indA][indB][indC] = value;
			DataSet[indA][indB][indC] = true;
		};
	}
	/**
	 * Sets the values of a line along dimension A with given dimensions B and C 
	 * @param indB
	 * @param indC
	 * @param values
	 * @throws IndexOutOfBoundsException
	 */
	public void setDimAValues(int indB, int indC, double[] values){
		// The array must span dimension A exactly. A wrong length is rejected before anything is
		// written, so a failed call leaves the matrix and flags unchanged.
		if(values.length != SizeA || indB >= SizeB || indC >= SizeC){
			throw new IndexOutOfBoundsException();
		}
		else{
			for(int i = 0; i<SizeA; i++){
				Data [i][indB][indC] = values[i];
				DataSet[i][indB][indC] = true;
			}
		}
	}
	/**
	 * Sets the values of a line along dimension B with given dimensions A and C 
	 * @param indA
	 * @param indC
	 * @param values
	 * @throws IndexOutOfBoundsException
	 */
	public void setDimBValues(int indA, int indC, double[] values){
		if(indA >= SizeA || values.length != SizeB || indC >= SizeC){
			throw new IndexOutOfBoundsException();
		}
		else{
			for(int i = 0; i<SizeB; i++){
				Data[indA][i][indC] = values[i];
				DataSet[indA][i][indC] = true;
			}
		}
	}
	/**
	 * Sets the values of a line along dimension C with given dimensions A and B 
	 * @param indA
	 * @param indB
	 * @param values
	 * @throws IndexOutOfBoundsException
	 */
	public void setDimCValues(int indA, int indB, double[] values){
		if(indA >= SizeA || indB >= SizeB || values.length != SizeC){
			throw new IndexOutOfBoundsException();
		}
		else{
			for(int i = 0; i<SizeC; i++){
				Data[indA][indB][i] = values[i];
				DataSet[indA][indB][i] = true;
			}
		}
	}
	/**
	 * Gets the value of the element at position (indA, indB, indC)
	 * @param indA
	 * @param indB
	 * @param indC
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public double getValue(int indA, int indB, int indC){
		if(indA >= SizeA || indB >= SizeB || indC >= SizeC){
			throw new IndexOutOfBoundsException();
		}
		else{
			return Data[indA][indB][indC];
		}
	}
	/**
	 * Returns the complete data as a 3D array
	 * @return
	 */
	public double[][][] getData(){
		// Returns the internal array itself. Writes through it change this matrix but do not mark
		// entries as set.
		return Data;
	}

	/**
	 * Collapses along dimension A by summing the entries along dimension A weighted by weight
	 * @param weight
	 * @return collapsed SizeB x SizeC Matrix
	 * @throws DataNotCompletelySetException 
	 */
	public Array2DRowRealMatrix collapseDimA(double[] weight) throws DataNotCompletelySetException{
		
		// One weight is needed per index along A. A mismatch is rejected before any summing.
		if(weight.length != SizeA){throw new IndexOutOfBoundsException();}

		if(! this.checkAllSet()){
			int Answer = JOptionPane.showConfirmDialog(null, "RealMatrix3D: not all Data is completely set. Go on?",
					"RealMatrix3D", JOptionPane.YES_NO_OPTION);
			if(Answer==JOptionPane.NO_OPTION){
				throw new DataNotCompletelySetException("RealMatrix3D: not all data has been set before collapsing the matrix.");
			}
		}
		
		Array2DRowRealMatrix result = new Array2DRowRealMatrix(SizeB,SizeC);
		double Entry = 0;
		
		// result(i,j) = sum over k of Data[k][i][j]*weight[k]. Example: SizeA=2, weight {0.5, 2},
		// Data[0][i][j]=4, Data[1][i][j]=1 gives 4*0.5 + 1*2 = 4.
		for(int i = 0; i<SizeB; i++){
			for(int j = 0; j<SizeC; j++){
				for(int k = 0; k<SizeA; k++){
					Entry = Entry + Data[k][i][j]*weight[k];
				}
				result.setEntry(i,j,Entry);
				// Resetting after each cell makes the next cell's sum start from zero. Without it,
				// sums would carry over between cells.
				Entry=0;
			}
		}
		return result;
	}

	/**
	 * Collapses along dimension B by summing the entries along dimension B weighted by weight
	 * @param weight
	 * @return collapsed SizeA x SizeC Matrix
	 * @throws DataNotCompletelySetException 
	 */
	public Array2DRowRealMatrix collapseDimB(double[] weight) throws DataNotCompletelySetException{
		
		if(weight.length != SizeB){throw new IndexOutOfBoundsException();}

		if(! this.checkAllSet()){
			int Answer = JOptionPane.showConfirmDialog(null, "RealMatrix3D: not all Data is completely set. Go on?",
					"RealMatrix3D", JOptionPane.YES_NO_OPTION);
			if(Answer==JOptionPane.NO_OPTION){
				throw new DataNotCompletelySetException("RealMatrix3D: not all data has been set before collapsing the matrix.");
			}
		}

		Array2DRowRealMatrix result = new Array2DRowRealMatrix(SizeA,SizeC);
		double Entry = 0;
		
		for(int i = 0; i<SizeA; i++){
			for(int j = 0; j<SizeC; j++){
				for(int k = 0; k<SizeB; k++){
					// result(i,j) = sum over k of Data[i][k][j]*weight[k], so the middle index is
					// summed away.
					Entry = Entry + Data[i][k][j]*weight[k];
				}
				result.setEntry(i,j,Entry);
				Entry=0;
			}
		}
		return result;
	}

	/**
	 * Collapses along dimension C by summing the entries along dimension C weighted by weight
	 * @param weight
	 * @return collapsed SizeA x SizeB Matrix
	 * @throws DataNotCompletelySetException 
	 */
	public Array2DRowRealMatrix collapseDimC(double[] weight) throws DataNotCompletelySetException{
		
		if(weight.length != SizeC){throw new IndexOutOfBoundsException();}
		
		if(! this.checkAllSet()){
			int Answer = JOptionPane.showConfirmDialog(null, "RealMatrix3D: not all Data is completely set. Go on?",
					"RealMatrix3D", JOptionPane.YES_NO_OPTION);
			if(Answer==JOptionPane.NO_OPTION){
				throw new DataNotCompletelySetException("RealMatrix3D: not all data has been set before collapsing the matrix.");
			}
		}
		
		Array2DRowRealMatrix result = new Array2DRowRealMatrix(SizeA,SizeB);
		double Entry = 0;
		
		for(int i = 0; i<SizeA; i++){
			for(int j = 0; j<SizeB; j++){
				for(int k = 0; k<SizeC; k++){
					// result(i,j) = sum over k of Data[i][j][k]*weight[k], so the last index is
					// summed away.
					Entry = Entry + Data[i][j][k]*weight[k];
				}
				result.setEntry(i,j,Entry);
				Entry=0;
			}
		}
		return result;
	}
	
	
	/**
	 * Checks whether all data has been set.
	 * @return
	 */
	public boolean checkAllSet(){
		boolean result = true;
		for(int i=0; i<SizeA; i++){
			for(int j=0; j<SizeB; j++){
				for(int k=0; k<SizeC; k++){
					// A single unset entry makes the result false. A matrix with any size of 0 has
					// no entries and yields true.
					result = (result && DataSet[i][j][k]);
				}
			}
		}
		return result;
	}
	
}
