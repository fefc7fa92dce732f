/*
 * Checks GaussianFit on synthetic spots drawn pixel by pixel, comparing each fitted parameter with
 * the value used to draw it, for the round shape 1 and the elliptic shape 4.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins.GaussianFit;

import static de.tum.ph.bio.sted.fiji.TestImages.spot;
import static org.junit.Assert.assertEquals;

import ij.process.FloatProcessor;

import org.junit.Test;

public class GaussianFitTest {

	@Test
	public void roundGaussianGivesCentreWidthAmplitudeAndBackground() {
		FloatProcessor fp = new FloatProcessor(30, 24);
		fp.add(20);
		spot(fp, 12.3, 9.6, 2.5, 100);
		// The start width 4 differs from the drawn 2.5, so the fit has to move it; amplitude 100
		// and background 20 come back as p[0] and p[1].
		double[] p = new GaussianFit(1, 2).doGaussianFit(fp, 100, 4);
		assertEquals(5, p.length);
		assertEquals(100, p[0], 0.01);
		assertEquals(20, p[1], 0.01);
		assertEquals(12.3, p[2], 0.001);
		assertEquals(9.6, p[3], 0.001);
		assertEquals(2.5, p[4], 0.001);
	}

	@Test
	public void ellipticGaussianGivesBothWidthsAndTheirDifferenceAsZ() {
		FloatProcessor fp = new FloatProcessor(32, 32);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				fp.setf(x, y, (float) (5 + 80 * Math.exp(-(x - 15.5) * (x - 15.5) / 18.0 - (y - 17.2) * (y - 17.2) / 8.0)));
		double[] p = new GaussianFit(4, 2).doGaussianFit(fp, 100, 4);
		assertEquals(8, p.length);
		assertEquals(15.5, p[2], 0.001);
		assertEquals(17.2, p[3], 0.001);
		assertEquals(3, p[5], 0.001);
		assertEquals(2, p[6], 0.001);
		assertEquals(2.5, p[4], 0.001);
		assertEquals(1, p[7], 0.001);
	}
}
