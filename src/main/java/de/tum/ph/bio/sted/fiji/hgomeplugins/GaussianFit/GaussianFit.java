package de.tum.ph.bio.sted.fiji.hgomeplugins.GaussianFit;

import ij.IJ;
import ij.process.ImageProcessor;

import org.apache.commons.math.optimization.fitting.CurveFitter;
import org.apache.commons.math.optimization.general.LevenbergMarquardtOptimizer;

/**
 * Fits a 2D Gaussian to all pixels of an image processor.
 */
public class GaussianFit {
	/** 1: round Gaussian; 4: separate x and y widths */
	private int shape;
	/** @param fitMode 2, least squares with Levenberg-Marquardt: the only mode the plug-ins ask for, and the one always done */
	public GaussianFit(int shape, int fitMode){
		this.shape = shape;
	}

	/**
	 * Starts from the brightest pixel as centre, its height above the lowest value as amplitude,
	 * the lowest value as background and estSigma as width (pixels).
	 * @return shape 1: {amplitude, background, x centre, y centre, width};
	 *         shape 4: {amplitude, background, x centre, y centre, mean width, x width, y width, z},
	 *         z being the x width less the y width, 0 in focus for an astigmatic spot.
	 *         Positions and widths in pixels; NaN where the fit fails.
	 */
	public double[] doGaussianFit(ImageProcessor ip, int maxIterations, double estSigma){
		int width = ip.getWidth();
		int height = ip.getHeight();
		LevenbergMarquardtOptimizer lMO = new LevenbergMarquardtOptimizer();
		lMO.setMaxIterations(maxIterations);
		CurveFitter cF = new CurveFitter(lMO);
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		int maxInd = 0;
		for (int i = 0; i < width * height; i++){
			double value = ip.getPixelValue(i % width, i / width);
			cF.addObservedPoint(i, value);
			if (value > max){
				max = value;
				maxInd = i;
			}
			min = Math.min(min, value);
		}
		double[] params0 = (shape == 1)
				? new double[] {max - min, min, maxInd % width, maxInd / width, estSigma}
				: new double[] {max - min, min, maxInd % width, maxInd / width, estSigma, estSigma};
		double[] params = new double[params0.length];
		try{
			params = cF.fit(new ParametricGaussianFunction(shape, width, height), params0);
		}catch(Exception ex){
			IJ.log("GaussianFit: the fit failed: " + ex);
			java.util.Arrays.fill(params, Double.NaN);
		}
		if (shape == 1){
			params[4] = Math.abs(params[4]);
			return params;
		}
		double sx = Math.abs(params[4]);
		double sy = Math.abs(params[5]);
		return new double[] {params[0], params[1], params[2], params[3], (sx + sy) / 2, sx, sy, sx - sy};
	}
}
