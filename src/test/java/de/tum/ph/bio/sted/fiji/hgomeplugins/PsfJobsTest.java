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
		ImagePlus imp = stack(title, 64, 64, 1, 1, 1, 0.05);
		spot(imp.getProcessor(), x, y, 3, 100);
		imp.show();
		return imp;
	}

	@Test
	public void comparePSFsGivesEachImagesBeadPosition() throws Exception {
		ImagePlus first = bead("000001_bead", 30, 32);
		bead("000002_bead", 34, 29);
		first.setRoi(new Roi(14, 14, 36, 36));
		run(first, "de.tum.ph.bio.sted.fiji.hgomeplugins.ComparePSFs", null);

		ResultsTable rt = Analyzer.getResultsTable();
		assertEquals(2, rt.size());
		assertEquals(1, rt.getValue("Image Title Number", 0), 0);
		assertEquals(2, rt.getValue("Image Title Number", 1), 0);
		assertEquals(1.5, rt.getValue("x position [\u00b5m]", 0), 1e-4);
		assertEquals(1.6, rt.getValue("y position [\u00b5m]", 0), 1e-4);
		assertEquals(1.7, rt.getValue("x position [\u00b5m]", 1), 1e-4);
		assertEquals(1.45, rt.getValue("y position [\u00b5m]", 1), 1e-4);
		assertEquals(0, rt.getValue("z position [pix]", 0), 1e-3);
	}

	/** STED and confocal image of two beads, pixels of 25 nm, with the ROIs in the ROI Manager. */
	private static ImagePlus[] beads(double stedSigma, String stedAnnotation, int rois) {
		ImagePlus sted = stack("STED", 120, 60, 1, 1, 1, 0.025);
		ImagePlus confo = stack("confocal", 120, 60, 1, 1, 1, 0.025);
		for (int x = 30; x < 120; x += 60) {
			spot(sted.getProcessor(), x, 30, stedSigma, 50);
			spot(confo.getProcessor(), x + 0.5, 30, 7, 100);
		}
		String planes = "<Plane TheZ=\"0\" TheC=\"0\" TheT=\"0\" ExposureTime=\"2\"/>";
		String[] names = {"bead"}, fluors = {"red"};
		withXml(sted, stedAnnotation == null ? omeXml(sted, names, fluors, "", planes)
				: omeXml(sted, names, fluors, "", planes, annotation("Annotation:0", stedAnnotation)));
		withXml(confo, omeXml(confo, names, fluors, "", planes, annotation("Annotation:0",
				"<ExcitationIntensity>5</ExcitationIntensity><IntensityUnit>mW</IntensityUnit>")));
		sted.show();
		confo.show();
		RoiManager rm = new RoiManager();
		for (int i = 0; i < rois; i++)
			rm.addRoi(new Roi(5 + 60 * i, 5, 50, 50));
		return new ImagePlus[] {sted, confo};
	}

	private static final String STED_ANNOTATION =
			"<ExcitationIntensity>2</ExcitationIntensity><IntensityUnit>mW</IntensityUnit><STEDIntensity>40</STEDIntensity>";

	private static double evaluate(double stedSigma) throws Exception {
		ImagePlus[] imps = beads(stedSigma, STED_ANNOTATION, 2);
		run(imps[0], "de.tum.ph.bio.sted.fiji.hgomeplugins.EvaluatePSF", "sted=STED confocal=confocal");
		ResultsTable rt = Analyzer.getResultsTable();
		assertEquals(40, rt.getValue("STED Intensity", rt.size() - 1), 0);
		assertEquals(0, rt.getValue("Width Standard Deviation", rt.size() - 1), 0.01);
		double width = rt.getValue("STED peak width [nm]", rt.size() - 1);
		closeAll();
		return width;
	}

	@Test
	public void evaluatePSFAddsTheSTEDIntensityAndAWidthThatGrowsWithTheSpot() throws Exception {
		// the width is the fitted sigma times 2*sqrt(2/ln 2), in nm
		double factor = 2 * Math.sqrt(2 / Math.log(2)) * 25;
		assertEquals(2 * factor, evaluate(2), 0.5);
		assertEquals(3 * factor, evaluate(3), 0.5);
	}

	@Test
	public void evaluatePSFShowsFitsDetailsAndHistogramWhenAsked() throws Exception {
		ImagePlus[] imps = beads(2, STED_ANNOTATION, 2);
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
	}

	@Test
	public void evaluatePSFNeedsTwoROIsAndTakesOneWithoutAnnotation() throws Exception {
		ImagePlus[] imps = beads(2, STED_ANNOTATION, 1);
		String printed = run(imps[0], "de.tum.ph.bio.sted.fiji.hgomeplugins.EvaluatePSF", "sted=STED confocal=confocal");
		assertTrue(printed, printed.contains("more than 1 ROI needed"));
		assertEquals(0, Analyzer.getResultsTable().size());
		closeAll();

		imps = beads(2, null, 2);
		run(imps[0], "de.tum.ph.bio.sted.fiji.hgomeplugins.EvaluatePSF", "sted=STED confocal=confocal");
		assertEquals(1, Analyzer.getResultsTable().getValue("STED Intensity", 0), 0);
	}

	@Test
	public void calcSaturationIntFitsACurveThroughTheWidths() throws Exception {
		ResultsTable rt = Analyzer.getResultsTable();
		double[] intensities = {200, 100, 50, 25};
		for (double i : intensities) {
			rt.incrementCounter();
			rt.addValue("STED Intensity", i);
			rt.addValue("STED peak width [nm]", 250 * Math.sqrt(10 / i));
			rt.addValue("Width Standard Deviation", 5);
		}
		ImagePlus any = stack("any", 8, 8, 1, 1, 1, 1);
		run(any, "de.tum.ph.bio.sted.fiji.hgomeplugins.SaturationInt.CalcSaturationInt", null);
		ImagePlus plot = WindowManager.getCurrentImage();
		assertTrue(plot.getTitle(), plot.getTitle().startsWith("Saturation Intensity = "));
		String[] values = plot.getTitle().replaceAll("[^0-9.;]", "").split(";");
		double saturation = Double.parseDouble(values[0]);
		double amplitude = Double.parseDouble(values[1]);
		for (double i : intensities)
			assertEquals(250 * Math.sqrt(10 / i), amplitude * Math.sqrt(saturation / i), 0.01);
		// the error bars belong to the data, not to the fitted line
		assertArrayEquals(new float[] {5, 5, 5, 5}, ((ij.gui.PlotWindow) plot.getWindow()).getPlot().getDataObjectArrays(0)[3], 0);
		assertEquals(null, ((ij.gui.PlotWindow) plot.getWindow()).getPlot().getDataObjectArrays(1)[3]);
	}
}
