package de.tum.ph.bio.sted.fiji.hgomeplugins.GaussianFit;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;

//implements a 2D Gaussian on a width x height image:
//f(x,y) = A * exp(-(x-x0)^2/(2*sx^2) - (y-y0)^2/(2*sy^2)) + B
//the x-value of an observed point is the row-major pixel index y*width+x

public class ParametricGaussianFunction implements ParametricRealFunction {
	/** 1: round, params {A, B, x0, y0, s}; 4: elliptic, params {A, B, x0, y0, sx, sy} */
	private int shape;
	private int width;

	/** The pixel index and the width give both coordinates, so height is not needed. */
	public ParametricGaussianFunction(int shape, int width, int height){
		if (shape != 1 && shape != 4){
			throw new IllegalArgumentException("Gaussian shape " + shape + " is not known");
		}
		this.shape = shape;
		this.width = width;
	}

	/** return the value of the function for the pixel index x, and parameters = params.
	 * @param x the row-major pixel index of the observed point
	 * @param params the parameter vector
	 * @return f(x)
	 */
	public double value(double x, double[] params)
	throws FunctionEvaluationException
	{
		return params[0] * exp(x, params) + params[1];
	}

	/** return the gradient of the function for the pixel index x, for each parameter.
	 * @param x the row-major pixel index of the observed point
	 * @param params the parameter vector
	 * @return the value of the gradient at x
	 */
	public double[] gradient(double x, double[] params)
	throws FunctionEvaluationException {
		double dx = (int) x % width - params[2];
		double dy = (int) x / width - params[3];
		double sx = params[4];
		double sy = (shape == 1) ? params[4] : params[5];
		double e = exp(x, params);
		double[] value = new double[params.length];
		value[0] = e;
		value[1] = 1;
		value[2] = params[0] * e * dx / (sx * sx);
		value[3] = params[0] * e * dy / (sy * sy);
		if (shape == 1){
			value[4] = params[0] * e * (dx * dx + dy * dy) / (sx * sx * sx);
		}else{
			value[4] = params[0] * e * dx * dx / (sx * sx * sx);
			value[5] = params[0] * e * dy * dy / (sy * sy * sy);
		}
		return value;
	}

	// the Gaussian without amplitude and background
	private double exp(double x, double[] params){
		double dx = (int) x % width - params[2];
		double dy = (int) x / width - params[3];
		double sx = params[4];
		double sy = (shape == 1) ? params[4] : params[5];
		return Math.exp(-dx * dx / (2 * sx * sx) - dy * dy / (2 * sy * sy));
	}
}
