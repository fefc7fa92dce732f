/*
 * Drives the spectral unmixing plugin through its Swing window and checks its results. The test
 * images are synthetic 8×8 OME images whose pixel values follow the crosstalk table P. The checks
 * cover the stored parameters, the unmixed and mixed images and the text the window prints. Each
 * test builds images with image, calibration or mixture and shows them so WindowManager can find
 * them by title. It then opens the window with window, sets combo boxes on the event dispatch
 * thread and clicks buttons. Dialog answers and file choices (answer, choose, cancelChooser) are
 * set before the click that raises them.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

import static de.tum.ph.bio.sted.fiji.TestImages.all;
import static de.tum.ph.bio.sted.fiji.TestImages.annotation;
import static de.tum.ph.bio.sted.fiji.TestImages.answer;
import static de.tum.ph.bio.sted.fiji.TestImages.cancelChooser;
import static de.tum.ph.bio.sted.fiji.TestImages.choose;
import static de.tum.ph.bio.sted.fiji.TestImages.click;
import static de.tum.ph.bio.sted.fiji.TestImages.closeAll;
import static de.tum.ph.bio.sted.fiji.TestImages.inFrame;
import static de.tum.ph.bio.sted.fiji.TestImages.omeXml;
import static de.tum.ph.bio.sted.fiji.TestImages.onEdt;
import static de.tum.ph.bio.sted.fiji.TestImages.run;
import static de.tum.ph.bio.sted.fiji.TestImages.stack;
import static de.tum.ph.bio.sted.fiji.TestImages.withXml;
import static de.tum.ph.bio.sted.fiji.TestImages.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two dyes. Structure s excited by beam e gives P[s][e][d] counts per unit of intensity in
 * detection channel d.
 */
public class SpectralUnmixingTest {
	/**
	 * Crosstalk per unit of excitation intensity, indexed [structure][beam][detection channel].
	 * The calibration images hold four times these values, so dividing back by 4 gives P exactly
	 * and the tests can compare with deepEquals instead of a tolerance.
	 */
	static final double[][][] P = {{{15, 3}, {1, 0.5}}, {{2, 4}, {0.5, 12}}};
	/**
	 * Channel i of the two-channel test images carries DYES[i].
	 */
	static final String[] DYES = {"A488", "A594"};
	/**
	 * A dye list whose count differs from the mixture's two.
	 */
	static final String[] THREE = {"A488", "A594", "Cy5"};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs after every test, because the tests look images up by title through WindowManager.
	 */
	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	/**
	 * Builds an 8×8 image with one channel per excitation intensity. Its OME-XML gives channel i
	 * the name names[i] and the dye dyes[i]. Annotation i holds exInts[i] as ExcitationIntensity,
	 * so beam i's intensity sits in the annotation with the same index. The pixels are left for
	 * the caller to fill.
	 */
	private static ImagePlus image(String title, String[] names, String[] dyes, double[] exInts) {
		ImagePlus imp = stack(title, 8, 8, exInts.length, 1, 1, 0.1);
		String[] annotations = new String[exInts.length];
		for (int i = 0; i < exInts.length; i++)
			annotations[i] = annotation("Annotation:" + i, "<ExcitationIntensity>" + exInts[i] + "</ExcitationIntensity>");
		return withXml(imp, omeXml(imp, names, dyes, "", "", annotations));
	}

	/** Structure s in the channel of its dye, only beam e on, at 4 units. */
	private static ImagePlus calibration(int s, int e) {
		String[] names = {"none", "none"};
		// The name Structure marks the channel whose dye is the calibrated structure; the other
		// channel is none.
		names[s] = "Structure";
		double[] exInts = {0, 0};
		// Only beam e is lit, at 4 units, so the stored crosstalk is the pixel value divided by 4.
		exInts[e] = 4;
		ImagePlus imp = image("cal" + s + e, names, DYES, exInts);
		for (int d = 0; d < 2; d++)
			imp.getStack().getProcessor(d + 1).set(P[s][e][d] * 4);
		return imp;
	}

	/** A mixture of 2 units of structure 0 (left half) and 1.5 units of structure 1 (right half), beams at 1 and 2. */
	private static ImagePlus mixture() {
		ImagePlus imp = image("mix", new String[] {"none", "none"}, DYES, new double[] {1, 2});
		for (int d = 0; d < 2; d++)
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 8; x++)
					imp.getStack().getProcessor(d + 1).setf(x, y, (float) (x < 4
							? 2 * (P[0][0][d] * 1 + P[0][1][d] * 2) : 1.5 * (P[1][0][d] * 1 + P[1][1][d] * 2)));
		return imp;
	}

	/** Opens the unmixer window as the menu command does, with the image chosen. */
	private static Panel_Startup window(ImagePlus imp) throws Exception {
		run(imp, "de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing.SpectralUnmixing", null);
		Panel_Startup startup = inFrame(Panel_Startup.class);
		select(startup, imp.getTitle());
		return startup;
	}

	/** Chooses the image in the window's image list; returns what that printed. */
	private static String select(final Panel_Startup startup, final String title) throws Exception {
		// The combo box is changed on the event dispatch thread, where Swing components must be
		// touched, so its selection listener runs there too.
		return onEdt(new Runnable() {
			public void run() { startup.cbxSelImp.setSelectedItem(title); }
		});
	}

	/**
	 * Returns the first button in the panel whose text matches exactly, or fails the test with the
	 * missing text.
	 */
	private static AbstractButton button(java.awt.Container panel, String text) {
		for (AbstractButton b : all(panel, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** "Load all @ once" with calibration image s,e in each chosen cell, then "Calibrate Using Imps". */
	private static Panel_Startup calibrated(int[][] cells) throws Exception {
		// All five images are shown before the window opens, so WindowManager holds them by title.
		mixture().show();
		for (int s = 0; s < 2; s++)
			for (int e = 0; e < 2; e++)
				calibration(s, e).show();
		final Panel_Startup startup = window(WindowManager.getImage("mix"));
		final Panel_LoadCalImps loader = startup.CalImpsLoader;
		// Cell {s, e} gets cal<s><e>. A cell left out of the list gets no image, which is how
		// unmixReportsMissingParametersAndASingularMatrix leaves structure 1 unset.
		for (final int[] cell : cells)
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					loader.cboSelImps[cell[0]][cell[1]].setSelectedItem("cal" + cell[0] + cell[1]);
				}
			});
		click(loader.butCalibrate);
		return startup;
	}

	/**
	 * Every structure with every beam, so each entry of P is calibrated.
	 */
	private static final int[][] ALL_CELLS = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};

	@Test
	public void loadAllAtOnceStoresCrosstalkPerUnitOfIntensityAndShowsIt() throws Exception {
		Panel_Startup startup = calibrated(ALL_CELLS);
		// Each entry is the pixel value over 4, e.g. 60/4 = 15, which is exact in double.
		assertTrue(Arrays.deepEquals(P, startup.MyUnmixer.getData()));

		final Panel_ShowParameters shower = startup.ParameterShower;
		// Choosing structure 1 shows its crosstalk in the table, with beams as rows and detection
		// channels as columns.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { shower.cboStructureSelector.setSelectedIndex(1); }
		});
		for (int e = 0; e < 2; e++)
			for (int d = 0; d < 2; d++)
				assertEquals(P[1][e][d], (Double) shower.tblParameters.getValueAt(e, d), 1e-9);
	}

	@Test
	public void unmixGivesEachStructureInPromilleOfTheCalibration() throws Exception {
		// the mixture as 8-bit pixels too, of which the left half is exact
		ImagePlus mix = mixture();
		// The copy is made without scaling. The left half's 34 and 8 are whole numbers and
		// survive; the right half's 4.5 does not, so only the left half is checked for mix8.
		ImageStack bytes = new ImageStack(8, 8);
		for (int d = 1; d <= 2; d++)
			bytes.addSlice(mix.getStack().getProcessor(d).convertToByteProcessor(false));
		// Reuses the mixture's OME-XML, so the window reads the same dyes and beam intensities.
		ImagePlus mix8 = withXml(new ImagePlus("mix8", bytes), mix.getOriginalFileInfo().description);
		// Two channels, one slice and one frame, so the two byte slices count as channels.
		mix8.setDimensions(2, 1, 1);
		mix8.show();
		// mix8 is shown before calibrated opens the window, so the later select can find it.
		Panel_Startup startup = calibrated(ALL_CELLS);
		click(startup.butUnmix);
		// The title is the source title plus " - unmixed ", trailing space included.
		ImagePlus unmixed = WindowManager.getImage("mix - unmixed ");
		// The left half holds 2 units of structure 0, read as 2×1000 = 2000 promille. The right
		// half's 1.5 units of structure 1 read as 1500.
		assertEquals(2000, unmixed.getStack().getProcessor(1).getf(1, 1), 1e-2);
		assertEquals(0, unmixed.getStack().getProcessor(2).getf(1, 1), 1e-2);
		assertEquals(0, unmixed.getStack().getProcessor(1).getf(6, 1), 1e-2);
		assertEquals(1500, unmixed.getStack().getProcessor(2).getf(6, 1), 1e-2);
		// mixing undoes unmixing
		ImagePlus again = startup.MyUnmixer.Mix(unmixed, new double[] {1, 2});
		for (int d = 1; d <= 2; d++)
			assertEquals(mix.getStack().getProcessor(d).getf(6, 1), again.getStack().getProcessor(d).getf(6, 1), 1e-3);

		// promille beyond the range of 8-bit pixels
		select(startup, "mix8");
		click(startup.butUnmix);
		unmixed = WindowManager.getImage("mix8 - unmixed ");
		// The 8-bit left half gives the same 2000 and 0 as the float mixture.
		assertEquals(2000, unmixed.getStack().getProcessor(1).getf(1, 1), 1e-2);
		assertEquals(0, unmixed.getStack().getProcessor(2).getf(1, 1), 1e-2);

		String help = click(button(startup, "Help"));
		assertTrue(help, help.contains("the result will have a pixel value of 2000."));
	}

	@Test
	public void mixShowsHowAPureStructureOfTheChosenDyeShowsInEachChannel() throws Exception {
		Panel_Startup startup = calibrated(ALL_CELLS);
		// The dye that the Mix question asks for is answered before the click.
		answer("A594");
		click(button(startup, "Mix"));
		// The title is built as for an unmixed image. One promille of A594's structure gives (2×1
		// + 0.5×2)/1000 = 0.003 in channel 1 and (4×1 + 12×2)/1000 = 0.028 in channel 2.
		ImagePlus mixed = WindowManager.getImage("Mixed with supposed structure at A594 - unmixed ");
		// beams at 1 and 2 units, for 1 promille of the calibration structure
		for (int d = 0; d < 2; d++)
			assertEquals((P[1][0][d] * 1 + P[1][1][d] * 2) / 1000, mixed.getStack().getProcessor(d + 1).getf(3, 3), 1e-6);
	}

	@Test
	public void savedParametersLoadFromFile() throws Exception {
		Panel_Startup first = calibrated(ALL_CELLS);
		// The file lives in the JUnit temporary folder, which is removed after the test.
		File saved = new File(folder.getRoot(), "crosstalk.par");
		choose(saved);
		click(button(first.ParameterShower, "Save Parameters"));
		// A second window starts with zero parameters, so only the load from file can bring P
		// back.
		SwingUtilities.getWindowAncestor(first).dispose();

		Panel_Startup second = window(WindowManager.getImage("mix"));
		assertEquals(0, second.MyUnmixer.getParameter(1, 1, 1), 0);
		choose(saved);
		click(button(second.CalImpsLoader, "From File"));
		assertTrue(Arrays.deepEquals(P, second.MyUnmixer.getData()));
	}

	@Test
	public void cancelledFileChoosersLeaveTheParametersAsTheyAre() throws Exception {
		Panel_Startup startup = calibrated(ALL_CELLS);
		// Each cancelChooser is set just before the click whose chooser it answers. Autoload is
		// clicked without one, as in autoloadCalibratesFromEveryFileInTheFolder.
		cancelChooser();
		click(button(startup.ParameterShower, "Save Parameters"));
		cancelChooser();
		click(button(startup.CalImpsLoader, "From File"));
		click(button(startup.CalImpsLoader, "Autoload"));
		cancelChooser();
		click(button(startup.CalImpsLoader, "Load Calibration Images and calibrate"));
		// Nothing was saved, loaded or calibrated, so the parameters are still those from
		// calibrated.
		assertTrue(Arrays.deepEquals(P, startup.MyUnmixer.getData()));
	}

	@Test
	public void autoloadCalibratesFromEveryFileInTheFolder() throws Exception {
		// Four calibration files, cal00 to cal11.ome.tif, are written with their OME-XML; unlike
		// in calibrated, none of them is shown.
		File calibrations = folder.newFolder("calibrations");
		for (int s = 0; s < 2; s++)
			for (int e = 0; e < 2; e++) {
				ImagePlus cal = calibration(s, e);
				write(cal, cal.getOriginalFileInfo().description, new File(calibrations, "cal" + s + e + ".ome.tif"));
			}
		mixture().show();
		Panel_Startup startup = window(WindowManager.getImage("mix"));
		// The folder is chosen after Autoload and before the load, and its four files fill every
		// entry of P.
		click(button(startup.CalImpsLoader, "Autoload"));
		choose(calibrations);
		String printed = click(button(startup.CalImpsLoader, "Load Calibration Images and calibrate"));
		assertTrue(printed, Arrays.deepEquals(P, startup.MyUnmixer.getData()));
	}

	@Test
	public void anotherDyeCountPutsNewPanelsInTheWindow() throws Exception {
		mixture().show();
		image("three", new String[] {"a", "b", "c"}, THREE, new double[] {1, 1, 1}).show();
		Panel_Startup startup = window(WindowManager.getImage("mix"));
		Panel_LoadCalImps oldLoader = startup.CalImpsLoader;
		select(startup, "three");
		// The loader panel is replaced, and the loader and parameter panels sit at child positions
		// 1 and 2. Both the combo box grid and the unmixer are sized to 3 dyes.
		assertNotSame(oldLoader, startup.CalImpsLoader);
		assertSame(startup.CalImpsLoader, startup.getComponent(1));
		assertSame(startup.ParameterShower, startup.getComponent(2));
		assertEquals(3, startup.CalImpsLoader.cboSelImps.length);
		assertEquals(3, startup.MyUnmixer.getSize());
	}

	@Test
	public void unmixReportsMissingParametersAndASingularMatrix() throws Exception {
		// Only structure 0 is calibrated, so every entry for structure 1 stays 0.
		Panel_Startup startup = calibrated(new int[][] {{0, 0}, {0, 1}});
		// Answering No to the incomplete-parameters question stops the unmixing without a result
		// image.
		answer(JOptionPane.NO_OPTION);
		String printed = click(startup.butUnmix);
		assertTrue(printed, printed.contains("Crosstalk Parameter Data has not been set completely."));
		assertNull(WindowManager.getImage("mix - unmixed "));

		// going on with structure 1 unset leaves a row of zeros
		answer(JOptionPane.YES_OPTION);
		// Going on reaches the inversion, which reports the matrix and again makes no image.
		printed = click(startup.butUnmix);
		assertTrue(printed, printed.contains("Matrix is invalid. Non-invertible"));
		assertNull(WindowManager.getImage("mix - unmixed "));
	}

	/** Picks the image for the cell, answers the next question with Cancel and calibrates; returns what that printed. */
	private static String calibrateCancelling(final Panel_LoadCalImps loader, final int s, final int e, final String title)
			throws Exception {
		// Every cell is cleared to *none* first, so picks from an earlier call don't carry over.
		onEdt(new Runnable() {
			public void run() {
				for (javax.swing.JComboBox[] row : loader.cboSelImps)
					for (javax.swing.JComboBox cell : row)
						cell.setSelectedItem("*none*");
				loader.cboSelImps[s][e].setSelectedItem(title);
			}
		});
		answer(JOptionPane.CANCEL_OPTION);
		return click(loader.butCalibrate);
	}

	@Test
	public void aCancelledCalibrationQuestionLeavesTheImageOut() throws Exception {
		mixture().show();
		calibration(0, 0).show();
		// Each image is wrong in one way: otherdye lacks A594, nobeam has no beam lit, and
		// twobeams has both beams lit at 4.
		image("otherdye", new String[] {"Structure", "none"}, new String[] {"A488", "Cy5"}, new double[] {4, 0}).show();
		image("nobeam", new String[] {"Structure", "none"}, DYES, new double[] {0, 0}).show();
		image("twobeams", new String[] {"Structure", "none"}, DYES, new double[] {4, 4}).show();
		Panel_LoadCalImps loader = window(WindowManager.getImage("mix")).CalImpsLoader;
		// cal00 holds structure 0, not 1
		String printed = calibrateCancelling(loader, 1, 0, "cal00");
		// A structure in the wrong cell gets the same excitation message as a wrong beam count.
		assertTrue(printed, printed.contains("There is something wrong with the excitations"));
		printed = calibrateCancelling(loader, 0, 0, "otherdye");
		assertTrue(printed, printed.contains("Did not find all of the dyes that need to be present."));
		printed = calibrateCancelling(loader, 0, 0, "nobeam");
		assertTrue(printed, printed.contains("There is something wrong with the excitations"));
		printed = calibrateCancelling(loader, 0, 0, "twobeams");
		assertTrue(printed, printed.contains("There is something wrong with the excitations"));
		// After four cancelled questions every entry is still 0, so none of the images was used.
		assertTrue(Arrays.deepEquals(new double[2][2][2], loader.MyUnmixer.getData()));
	}

	@Test
	public void imagesWithoutDyeMetadataKeepTheWindowAndItsDyes() throws Exception {
		ImagePlus plain = stack("plain", 8, 8, 1, 1, 1, 0.1);
		plain.show();
		mixture().show();
		run(plain, "de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing.SpectralUnmixing", null);
		Panel_Startup startup = inFrame(Panel_Startup.class);
		// The window opens even when the plugin starts on an image without OME-XML.
		assertNotNull(startup);
		select(startup, "mix");
		SpectralUnmixer unmixer = startup.MyUnmixer;
		assertEquals(2, unmixer.getSize());
		String printed = select(startup, "plain");
		assertTrue(printed, printed.contains("Could not read the OME-XML of plain"));
		select(startup, "mix");
		// After the failed read, returning to mix keeps the same unmixer and loader panel.
		assertSame(unmixer, startup.MyUnmixer);
		assertSame(startup.CalImpsLoader, startup.getComponent(1));
	}

	@Test
	public void anotherDyeSetOfTheSameSizeResetsTheParameters() throws Exception {
		// Two dyes like mix, but Cy5 where mix has A594.
		image("other", new String[] {"a", "b"}, new String[] {"A488", "Cy5"}, new double[] {1, 1}).show();
		mixture().show();
		Panel_Startup startup = window(WindowManager.getImage("mix"));
		SpectralUnmixer unmixer = startup.MyUnmixer;
		assertEquals("A594", startup.ParameterShower.cboStructureSelector.getItemAt(1));
		select(startup, "mix");
		// Reselecting the same dye set keeps the unmixer and its parameters.
		assertSame(unmixer, startup.MyUnmixer);

		String printed = select(startup, "other");
		assertTrue(printed, printed.contains("Different Dye set! Resetting Parameters"));
		// Same size but other dyes: the unmixer is replaced, and the structure list follows the
		// new dyes.
		assertNotSame(unmixer, startup.MyUnmixer);
		assertEquals("Cy5", startup.ParameterShower.cboStructureSelector.getItemAt(1));
	}

	@Test
	public void aCalibrationWithItsChannelsInAnotherOrderFillsTheRowOfItsStructure() throws Exception {
		File calibrations = folder.newFolder("calibrations");
		// stored A594, Cy5, A488; the structure and the lit beam are A488's, at 3 units
		ImagePlus cal = image("cal", new String[] {"none", "none", "Structure"}, new String[] {"A594", "Cy5", "A488"},
				new double[] {0, 0, 3});
		// Channel values 6, 30 and 90 in the stored order A594, Cy5, A488.
		for (int c = 0; c < 3; c++)
			cal.getStack().getProcessor(c + 1).set(new double[] {6, 30, 90}[c]);
		write(cal, cal.getOriginalFileInfo().description, new File(calibrations, "cal.ome.tif"));
		image("three", new String[] {"a", "b", "c"}, THREE, new double[] {1, 1, 1}).show();
		Panel_Startup startup = window(WindowManager.getImage("three"));
		click(button(startup.CalImpsLoader, "Autoload"));
		choose(calibrations);
		// Reordered and divided by the 3 units: 90/3 = 30, 6/3 = 2 and 30/3 = 10 for structure 0
		// with beam 0.
		String printed = click(button(startup.CalImpsLoader, "Load Calibration Images and calibrate"));
		// in the window's order A488, A594, Cy5, per unit of intensity
		assertTrue(printed, Arrays.equals(new double[] {30, 2, 10}, startup.MyUnmixer.getData()[0][0]));
		// Cy5's structure had no calibration image, so its row for beam 0 stays zero.
		assertTrue(Arrays.equals(new double[3], startup.MyUnmixer.getData()[2][0]));
	}
}
