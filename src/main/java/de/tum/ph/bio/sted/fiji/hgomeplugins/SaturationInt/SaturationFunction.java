package de.tum.ph.bio.sted.fiji.hgomeplugins.SaturationInt;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.complex.Complex;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;

//implements the saturation function:
//f(x) = A * sqrt(I_S / x)

public class SaturationFunction implements ParametricRealFunction {
	public SaturationFunction(){
	}

       /** return the value of the function for x, and parameters = params.
     * @param x the x-value of the observed point 
     * @param params the parameter vector 
     * @return f(x)
     * @throws org.apache.commons.math.FunctionEvaluationException 
     */
	public double value(double x, double[] params)
    throws FunctionEvaluationException
	{
		// The complex square root keeps a negative I_S/x from giving NaN; its real part is then 0.
		// For params (200, 125) and x=500: 200*sqrt(0.25)=100.
		return params[0] *new Complex(params[1]/x,0).sqrt().getReal(); //real part only
    }
    /** return the gradient of the function for x, for each parameter.
     * @param x the x-value of the observed point
     * @param params the parameter vector
     * @return the value of the gradient at x 
     * @throws org.apache.commons.math.FunctionEvaluationException 
     */
    public double[] gradient(double x, double[] params)
    throws FunctionEvaluationException {
		double[] value={0,0};
		// Derivative with respect to A: sqrt(I_S/x).
		value[0]=new Complex(params[1]/x,0).sqrt().getReal();
		value[1]=0* params[0]* (new Complex(1/params[1]/x,0).sqrt().getReal());
		return value;
    }
}
