/*
 * Runs the PSF plug-ins on synthetic Gaussian beads: ComparePSFs on single bead images with a
 * selection, EvaluatePSF on STED and confocal stacks whose ROIs sit in the ROI Manager and whose
 * OME-XML annotations carry intensities, and CalcSaturationInt on a Results table filled by hand.
 * Results are read from the shared Results table, which tearDown empties together with every
 * window. Helpers that build images show them, so the plug-ins find them by title, and evaluate
 * closes everything itself so it can be called several times in one test.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins;

import static de.tum.ph.bio.sted.fiji.TestImages.annotation;
import static de.tum.ph.bio.sted.fiji.TestImages.closeAll;
import static de.tum.ph.bio.sted.fiji.TestImages.omeXml;
import static de.tum.ph.bio.sted.fiji.TestImages.run;
import static de.tum.ph.bio.sted.fiji.TestImages.spot;
import static de.tum.ph.bio.sted.fiji.TestImages.stack;
import static de.tum.ph.bio.sted.fiji.TestImages.withXml;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.frame.RoiManager;

import org.junit.After;
import org.junit.Test;

public class PsfJobsTest {

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	private static ImagePlus bead(String title, double x, double y) {
		// One 64 by 64 plane of 0.05 micron pixels; the spot has sigma 3 and amplitude 100 over
		// the background 10.
		ImagePlus imp = stack(title, 64, 64, 1, 1, 1, 0.05);
		spot(imp.getProcessor(), x, y, 3, 100);
		imp.show();
		return imp;
	}

	@Test
	public void comparePSFsGivesEachImagesBeadPosition() throws Exception {
		ImagePlus first = bead("000001_bead", 30, 32);
		bead("000002_bead", 34, 29);
		// The 36 pixel square from 14 to 50 covers both beads' centres.
		first.setRoi(new Roi(14, 14, 36, 36));
		run(first, "de.tum.ph.bio.sted.fiji.hgomeplugins.ComparePSFs", null);

		ResultsTable rt = Analyzer.getResultsTable();
		assertEquals(2, rt.size());
		// The titles' number prefixes 000001 and 000002 read as 1 and 2.
		assertEquals(1, rt.getValue("Image Title Number", 0), 0);
		assertEquals(2, rt.getValue("Image Title Number", 1), 0);
		// Positions are the spot centres times 0.05 microns: 30 gives 1.5 and 32 gives 1.6; the
		// second bead's 34 and 29 give 1.7 and 1.45.
		assertEquals(1.5, rt.getValue("x position [\u00b5m]", 0), 1e-4);
		assertEquals(1.6, rt.getValue("y position [\u00b5m]", 0), 1e-4);
		assertEquals(1.7, rt.getValue("x position [\u00b5m]", 1), 1e-4);
		assertEquals(1.45, rt.getValue("y position [\u00b5m]", 1), 1e-4);
		// The round spot has equal widths, so its z, the width difference, is near 0.
		assertEquals(0, rt.getValue("z position [pix]", 0), 1e-3);

		// without a selection there is nothing to fit
		first.deleteRoi();
		String printed = run(first, "de.tum.ph.bio.sted.fiji.hgomeplugins.ComparePSFs", null);
		assertTrue(printed, printed.contains("requires a selection"));
		// The failed run adds no rows.
		assertEquals(2, rt.size());
	}

	/**
	 * STED and confocal stacks of two beads, pixels of 25 nm, with the ROIs in the ROI Manager.
	 * STED plane p holds beads of widths stedSigmas[p] and stedSigmas[p] + wider, of amplitudes 50
	 * and 80, and annotation p.
	 */
	private static ImagePlus[] beads(double[] stedSigmas, double wider, int rois, String... stedAnnotations) {
		// Both stacks are 120 by 60 with one z plane per STED width, beads centred at x 30 and 90,
		// y 30.
		ImagePlus sted = stack("STED", 120, 60, 1, stedSigmas.length, 1, 0.025);
		ImagePlus confo = stack("confocal", 120, 60, 1, stedSigmas.length, 1, 0.025);
		for (int p = 0; p < stedSigmas.length; p++)
			for (int b = 0; b < 2; b++) {
				spot(sted.getStack().getProcessor(p + 1), 30 + 60 * b, 30, stedSigmas[p] + wider * b, 50 + 30 * b);
				// Confocal beads always have sigma 7 and amplitude 100, half a pixel to the right
				// of the STED beads.
				spot(confo.getStack().getProcessor(p + 1), 30.5 + 60 * b, 30, 7, 100);
			}
		String planes = "<Plane TheZ=\"0\" TheC=\"0\" TheT=\"0\" ExposureTime=\"2\"/>";
		String[] names = {"bead"}, fluors = {"red"};
		String[] annotations = new String[stedAnnotations.length];
		for (int p = 0; p < annotations.length; p++)
			annotations[p] = annotation("Annotation:" + p, stedAnnotations[p]);
		// STED annotation p is numbered by plane; the confocal image gets a single excitation
		// intensity of 5 mW.
		withXml(sted, omeXml(sted, names, fluors, "", planes, annotations));
		withXml(confo, omeXml(confo, names, fluors, "", planes, annotation("Annotation:0",
				"<ExcitationIntensity>5</ExcitationIntensity><IntensityUnit>mW</IntensityUnit>")));
		sted.show();
		confo.show();
		RoiManager rm = new RoiManager();
		for (int i = 0; i < rois; i++)
			rm.addRoi(new Roi(5 + 60 * i, 5, 50, 50));
		return new ImagePlus[] {sted, confo};
	}

	private static String stedAnnotation(int stedIntensity) {
		return "<ExcitationIntensity>2</ExcitationIntensity><IntensityUnit>mW</IntensityUnit><STEDIntensity>"
				+ stedIntensity + "</STEDIntensity>";
	}

	// the width is the FWHM, the fitted sigma times 2*sqrt(2 ln 2), in nm
	private static final double FACTOR = 2 * Math.sqrt(2 * Math.log(2)) * 25;

	/**
	 * One plane, two equal beads and a STED intensity of 40; returns the width from the last row
	 * of the Results table.
	 */
	private static double evaluate(double stedSigma, String options) throws Exception {
		ImagePlus[] imps = beads(new double[] {stedSigma}, 0, 2, stedAnnotation(40));
		run(imps[0], "de.tum.ph.bio.sted.fiji.hgomeplugins.EvaluatePSF", "sted=STED confocal=confocal " + options);
		ResultsTable rt = Analyzer.getResultsTable();
		assertEquals(40, rt.getValue("STED Intensity", rt.size() - 1), 0);
		// Both beads have the same width, so their standard deviation is near 0.
		assertEquals(0, rt.getValue("Width Standard Deviation", rt.size() - 1), 0.01);
		double width = rt.getValue("STED peak width [nm]", rt.size() - 1);
		// Closing here empties the Results table and frees the titles STED and confocal for the
		// next call.
		closeAll();
		return width;
	}

	@Test
	public void evaluatePSFAddsTheSTEDIntensityAndAWidthThatGrowsWithTheSpot() throws Exception {
		// Sigma 2 pixels gives 2 * 2.3548 * 25, about 117.7 nm; sigma 3 gives about 176.6 nm.
		assertEquals(2 * FACTOR, evaluate(2, ""), 0.5);
		assertEquals(3 * FACTOR, evaluate(3, ""), 0.5);
		// a bead size is subtracted without detailed results, too
		assertEquals(3 * FACTOR - 20, evaluate(3, "subtract=20"), 0.5);
	}

	@Test
	public void evaluatePSFTakesThePlaneAndItsAnnotationAtTheIndex() throws Exception {
		// Three planes of widths 2, 3 and 4 with STED intensities 200, 100 and 50; index 1 picks
		// the second, hence 100 and 3 * FACTOR.
		ImagePlus[] imps = beads(new double[] {2, 3, 4}, 0, 2, stedAnnotation(200), stedAnnotation(100), stedAnnotation(50));
		// the index counts from 0, as the dialog's default does
		run(imps[0], "de.tum.ph.bio.sted.fiji.hgomeplugins.EvaluatePSF", "sted=STED index=1 confocal=confocal index_0=1");
		ResultsTable rt = Analyzer.getResultsTable();
		assertEquals(100, rt.getValue("STED Intensity", 0), 0);
		assertEquals(3 * FACTOR, rt.getValue("STED peak width [nm]", 0), 0.5);
	}

	@Test
	public void evaluatePSFShowsFitsDetailsAndHistogramWhenAsked() throws Exception {
		// wider = -1 makes bead 0 sigma 3 with amplitude 50 and bead 1 sigma 2 with amplitude 80.
		ImagePlus[] imps = beads(new double[] {3}, -1, 2, stedAnnotation(40));
		run(imps[0], "de.tum.ph.bio.sted.fiji.hgomeplugins.EvaluatePSF",
				"sted=STED confocal=confocal show show_0 show_1");
		for (int i = 0; i < 2; i++) {
			ImagePlus fit = WindowManager.getImage("FitResult of ROI " + i);
			assertNotNull(fit);
			// data above, the fitted Gaussian below: the peaks agree
			assertEquals(fit.getProcessor().getPixelValue(25, 25), fit.getProcessor().getPixelValue(25, 75), 1);
		}
		assertNotNull(WindowManager.getWindow("EvaluatePSF spatial results"));
		assertNotNull(WindowManager.getWindow("EvaluatePSF intensity results"));
		assertNotNull(WindowManager.getWindow("EvaluatePSF single fit parameters"));
		assertNotNull(WindowManager.getImage("STED width cummulative histogram"));
		// with the histogram, each row still holds one bead's width with its amplitude
		ResultsTable single = ((ij.text.TextWindow) WindowManager.getWindow("EvaluatePSF single fit parameters")).getResultsTable();
		for (int i = 0; i < 2; i++) {
			// Amplitude above 65 marks the 80 bead of sigma 2, otherwise the 50 bead of sigma 3;
			// FACTOR / 1000 turns nm into microns.
			double sigma = single.getValue("STED Amplitude", i) > 65 ? 2 : 3;
			assertEquals(sigma * FACTOR / 1000, single.getValue("STED FWHM [micron]", i), 0.001);
		}
	}

	@Test
	public void evaluatePSFNeedsTwoROIsAndTakesOneWithoutAnnotation() throws Exception {
		ImagePlus[] imps = beads(new double[] {2}, 0, 1, stedAnnotation(40));
		String printed = run(imps[0], "de.tum.ph.bio.sted.fiji.hgomeplugins.EvaluatePSF", "sted=STED confocal=confocal");
		// A single ROI stops the plug-in with a message and no rows.
		assertTrue(printed, printed.contains("more than 1 ROI needed"));
		assertEquals(0, Analyzer.getResultsTable().size());
		closeAll();

		imps = beads(new double[] {2}, 0, 2);
		run(imps[0], "de.tum.ph.bio.sted.fiji.hgomeplugins.EvaluatePSF", "sted=STED confocal=confocal");
		// With no STED annotation the row is still written, with STED Intensity 1.
		assertEquals(1, Analyzer.getResultsTable().getValue("STED Intensity", 0), 0);
		closeAll();

		// a STED image whose description is no OME-XML is named
		imps = beads(new double[] {2}, 0, 2);
		// Replacing the description with non-OME text makes the plug-in name the STED image and
		// write no rows.
		withXml(imps[0], "ImageJ=1.54p");
		printed = run(imps[0], "de.tum.ph.bio.sted.fiji.hgomeplugins.EvaluatePSF", "sted=STED confocal=confocal");
		assertTrue(printed, printed.contains("No OME-XML in STED"));
		assertEquals(0, Analyzer.getResultsTable().size());
	}

	@Test
	public void calcSaturationIntFitsACurveThroughTheWidths() throws Exception {
		ResultsTable rt = Analyzer.getResultsTable();
		double[] intensities = {200, 100, 50, 25};
		for (double i : intensities) {
			rt.incrementCounter();
			rt.addValue("STED Intensity", i);
			// Widths follow 250 * sqrt(10 / I): 100 mW gives about 79.1 nm and 25 mW about 158.1
			// nm.
			rt.addValue("STED peak width [nm]", 250 * Math.sqrt(10 / i));
			rt.addValue("Width Standard Deviation", 5);
		}
		ImagePlus any = stack("any", 8, 8, 1, 1, 1, 1);
		run(any, "de.tum.ph.bio.sted.fiji.hgomeplugins.SaturationInt.CalcSaturationInt", null);
		ImagePlus plot = WindowManager.getCurrentImage();
		assertTrue(plot.getTitle(), plot.getTitle().startsWith("Saturation Intensity = "));
		// The title is stripped to digits, dots and semicolons and split at ';', first the
		// saturation intensity, then the amplitude.
		String[] values = plot.getTitle().replaceAll("[^0-9.;]", "").split(";");
		double saturation = Double.parseDouble(values[0]);
		double amplitude = Double.parseDouble(values[1]);
		for (double i : intensities)
			assertEquals(250 * Math.sqrt(10 / i), amplitude * Math.sqrt(saturation / i), 0.01);
		// the error bars belong to the data, not to the fitted line
		assertArrayEquals(new float[] {5, 5, 5, 5}, ((ij.gui.PlotWindow) plot.getWindow()).getPlot().getDataObjectArrays(0)[3], 0);
		assertEquals(null, ((ij.gui.PlotWindow) plot.getWindow()).getPlot().getDataObjectArrays(1)[3]);
	}

	@Test
	public void calcSaturationIntAsksForEvaluatePSFResultsFirst() throws Exception {
		String printed = run(stack("any", 8, 8, 1, 1, 1, 1), "de.tum.ph.bio.sted.fiji.hgomeplugins.SaturationInt.CalcSaturationInt", null);
		// An empty Results table gives the message.
		assertTrue(printed, printed.contains("No results table open -> please execute EvaluatePSF first"));

		// a table without the width deviations is not EvaluatePSF's either
		ResultsTable rt = Analyzer.getResultsTable();
		rt.incrementCounter();
		rt.addValue("STED Intensity", 100);
		rt.addValue("STED peak width [nm]", 200);
		printed = run(stack("any", 8, 8, 1, 1, 1, 1), "de.tum.ph.bio.sted.fiji.hgomeplugins.SaturationInt.CalcSaturationInt", null);
		// Without the Width Standard Deviation column the table counts as not coming from
		// EvaluatePSF, so the same message is printed.
		assertTrue(printed, printed.contains("No results table open -> please execute EvaluatePSF first"));
	}
}
