/*
 * Runs OME plug-ins end to end through TestImages: concatenating OME-TIFFs written to a temporary
 * folder, drawing one image's outline on another from stage labels and offset annotations, editing
 * an image's OME-XML, cropping a hyperstack and listing the about texts. Dialogs are answered by
 * macro options or by watcher threads started before the run, and results are read back from open
 * windows and image descriptions. tearDown closes every window after each test, so images looked
 * up by title come only from the current test.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins;

import static de.tum.ph.bio.sted.fiji.TestImages.all;
import static de.tum.ph.bio.sted.fiji.TestImages.annotation;
import static de.tum.ph.bio.sted.fiji.TestImages.choose;
import static de.tum.ph.bio.sted.fiji.TestImages.click;
import static de.tum.ph.bio.sted.fiji.TestImages.closeAll;
import static de.tum.ph.bio.sted.fiji.TestImages.find;
import static de.tum.ph.bio.sted.fiji.TestImages.inFrame;
import static de.tum.ph.bio.sted.fiji.TestImages.omeXml;
import static de.tum.ph.bio.sted.fiji.TestImages.run;
import static de.tum.ph.bio.sted.fiji.TestImages.stack;
import static de.tum.ph.bio.sted.fiji.TestImages.withXml;
import static de.tum.ph.bio.sted.fiji.TestImages.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.tum.ph.bio.sted.fiji.hgomeplugins.ConcatenateOMETIFFS.Panel_ChooseChannels;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;

import java.awt.Polygon;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import loci.formats.meta.IMetadata;
import loci.formats.services.OMEXMLServiceImpl;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OmeJobsTest {

	/**
	 * Gives each test a fresh directory for its OME-TIFF files, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	/** An OME-TIFF of c channels and 2 planes, plane (c, z) of file f holding the value 100*f + 10*c + z. */
	private File omeTiff(int f, int c, int width) throws Exception {
		// Two z planes and one frame, 16 pixels high with 0.1 micron pixels; each plane is then
		// overwritten with its own value.
		ImagePlus imp = stack("file" + f, width, 16, c, 2, 1, 0.1);
		String[] names = new String[c], fluors = new String[c], annotations = new String[c];
		for (int i = 0; i < c; i++) {
			names[i] = "S" + f + i;
			fluors[i] = "Dye" + f + i;
			annotations[i] = annotation("Annotation:" + i, "<ExcitationIntensity>" + i + "</ExcitationIntensity>");
			for (int z = 0; z < 2; z++)
				imp.getStack().getProcessor(imp.getStackIndex(i + 1, z + 1, 1)).set(100 * f + 10 * i + z);
		}
		// No stage label and no plane elements; each channel's annotation carries its index as the
		// excitation intensity.
		return write(imp, omeXml(imp, names, fluors, "", "", annotations), folder.newFile("file" + f + ".ome.tif"));
	}

	@Test
	public void concatenateMergesTheTickedChannelsAndTheirMetadata() throws Exception {
		File first = omeTiff(1, 2, 16), second = omeTiff(2, 3, 16);
		// The watcher must start before the run so that the file chooser the plug-in opens gets
		// both files selected and approved.
		choose(first, second);
		run(null, "de.tum.ph.bio.sted.fiji.hgomeplugins.ConcatenateOMETIFFS.ConcatenateOMETIFFs", null);
		// The plug-in runs on its own thread, so inFrame waits up to 10 s for the channel panel to
		// show.
		Panel_ChooseChannels panel = inFrame(Panel_ChooseChannels.class);
		List<JCheckBox> boxes = all(panel, JCheckBox.class);
		assertEquals(5, boxes.size());
		assertEquals("S11 - Dye11", boxes.get(1).getText());
		// The boxes run file by file and channel by channel: box 1 is file 1 channel 1, box 2 is
		// file 2 channel 0 and box 4 is file 2 channel 2, which is why the planes read 110, 111,
		// 200, 201, 220, 221.
		boxes.get(1).setSelected(true);
		boxes.get(2).setSelected(true);
		boxes.get(4).setSelected(true);
		// The first JButton found in the panel is taken as the one that starts the merge.
		click(find(panel, JButton.class));

		ImagePlus merge = WindowManager.getImage("Merge file1.ome.tif");
		ImageStack stack = merge.getStack();
		float[] planes = new float[stack.getSize()];
		for (int i = 0; i < planes.length; i++)
			planes[i] = stack.getProcessor(i + 1).getf(3, 3);
		assertArrayEquals(new float[] {110, 111, 200, 201, 220, 221}, planes, 0);
		// The merged image's description is parsed back as OME-XML; names and fluors must follow
		// the ticked channels in order.
		IMetadata meta = new OMEXMLServiceImpl().createOMEXMLMetadata(merge.getOriginalFileInfo().description);
		assertEquals(3, meta.getChannelCount(0));
		assertEquals("S11", meta.getChannelName(0, 0));
		assertEquals("S20", meta.getChannelName(0, 1));
		assertEquals("Dye22", meta.getChannelFluor(0, 2));
		assertFalse(panel.isShowing());
	}

	@Test
	public void concatenateRefusesImagesOfOtherSize() throws Exception {
		// Widths 16 and 20 differ, so the second file cannot be merged with the first.
		choose(omeTiff(1, 2, 16), omeTiff(2, 2, 20));
		String printed = run(null, "de.tum.ph.bio.sted.fiji.hgomeplugins.ConcatenateOMETIFFS.ConcatenateOMETIFFs", null);
		assertTrue(printed, printed.contains("An Exception has ocurred: size of image file2.ome.tif does not match to image file1.ome.tif"));
		// The panel must never show; inFrame gives null only after its full 10 s wait.
		assertNull(inFrame(Panel_ChooseChannels.class));
	}

	private static ImagePlus positioned(String title, int width, int height, double pixelSize, String angle,
			String xOffset, String yOffset) {
		// One plane, with a stage label at (2, 3, 0.5) and an offset annotation carrying the XY
		// angle and the X and Y offsets; shown so the plug-in can find it by title.
		ImagePlus imp = stack(title, width, height, 1, 1, 1, pixelSize);
		withXml(imp, omeXml(imp, new String[] {"a"}, new String[] {"b"},
				"<StageLabel Name=\"stage\" X=\"2.0\" Y=\"3.0\" Z=\"0.5\"/>", "",
				annotation("Annotation:0", "<ExcitationIntensity>1</ExcitationIntensity>"),
				annotation("Annotation:Offset:0", "<XY-Angle>" + angle + "</XY-Angle><X-Offset>" + xOffset
						+ "</X-Offset><Y-Offset>" + yOffset + "</Y-Offset><Z-Offset>0</Z-Offset>")));
		imp.show();
		return imp;
	}

	@Test
	public void drawImageOutlineMarksTheZoomedImageOnTheOverview() throws Exception {
		// 2D images, whose OME-XML need not give a physical Z size
		ImagePlus overview = withoutPhysicalSizeZ(positioned("overview", 512, 512, 0.1, "0", "0", "0"));
		withoutPhysicalSizeZ(positioned("zoomed", 100, 100, 0.05, "0", "5", "0"));
		run(overview, "de.tum.ph.bio.sted.fiji.hgomeplugins.DrawImageOutline", "overview=overview zoomed=zoomed");
		Polygon outline = overview.getRoi().getPolygon();
		assertEquals(Roi.POLYGON, overview.getRoi().getType());
		// The zoomed image is 100 * 0.05 = 5 microns, 50 overview pixels, wide; the outline is a
		// 50 pixel square centred at (306, 256), 50 pixels right of the overview centre, matching
		// the 5 micron X offset.
		assertArrayEquals(new int[] {281, 331, 331, 281}, outline.xpoints);
		assertArrayEquals(new int[] {231, 231, 281, 281}, outline.ypoints);
		closeAll();

		// an overview turned by 30 degrees turns the offset (6, 4) with it, and the zoomed image,
		// turned by 60, lies turned by 30 degrees against it, the same way round
		overview = positioned("overview", 400, 400, 0.2, "30", "0", "0");
		positioned("zoomed", 160, 40, 0.05, "60", "6", "4");
		run(overview, "de.tum.ph.bio.sted.fiji.hgomeplugins.DrawImageOutline", "overview=overview zoomed=zoomed");
		outline = overview.getRoi().getPolygon();
		// At 0.2 micron pixels the 8 by 2 micron zoomed image is a 40 by 10 pixel rectangle; its
		// first side runs (34, -20), about 40 pixels at about 30 degrees, and its centre lies near
		// (235.5, 197.5).
		assertArrayEquals(new int[] {216, 250, 255, 221}, outline.xpoints);
		assertArrayEquals(new int[] {203, 183, 192, 212}, outline.ypoints);
	}

	private static ImagePlus withoutPhysicalSizeZ(ImagePlus imp) {
		// Drops the PhysicalSizeZ attribute, with its leading space, from the description.
		return withXml(imp, imp.getOriginalFileInfo().description.replaceAll(" PhysicalSizeZ=\"[^\"]*\"", ""));
	}

	@Test
	public void drawImageOutlineNeedsTwoImagesWithOMEXML() throws Exception {
		ImagePlus overview = positioned("overview", 512, 512, 0.1, "0", "0", "0");
		// Only one image is open, so the plug-in prints the two-image message and the overview
		// keeps no ROI.
		String printed = run(overview, "de.tum.ph.bio.sted.fiji.hgomeplugins.DrawImageOutline", "overview=overview zoomed=overview");
		assertTrue(printed, printed.contains("Less than 2 images are open. 2 are needed."));
		assertNull(overview.getRoi());

		// an image whose description is no OME-XML is named, and there is no outline
		withXml(stack("plain", 100, 100, 1, 1, 1, 0.05), "ImageJ=1.54p").show();
		// The zoomed image's description is not OME-XML, so the message names it and no outline is
		// drawn.
		printed = run(overview, "de.tum.ph.bio.sted.fiji.hgomeplugins.DrawImageOutline", "overview=overview zoomed=plain");
		assertTrue(printed, printed.contains("No OME-XML in plain"));
		assertNull(overview.getRoi());
	}

	@Test
	public void editOMEXMLKeepsTheEditedText() throws Exception {
		ImagePlus imp = stack("edit me", 8, 8, 1, 1, 1, 0.1);
		String xml = omeXml(imp, new String[] {"a"}, new String[] {"b"}, "", "");
		withXml(imp, xml).show();
		run(imp, "de.tum.ph.bio.sted.fiji.hgomeplugins.EditOMEXML", null);
		JEditorPane text = inFrame(JEditorPane.class);
		// The editor's window is reached through the text pane; its title carries the image title.
		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(text);
		assertEquals("Metadata of edit me", frame.getTitle());
		assertEquals(xml, text.getText());
		String edited = xml.replace("Fluor=\"b\"", "Fluor=\"GFP\"");
		text.setText(edited);
		// The content pane's second component is taken as the button that stores the text back
		// into the original file info and closes the frame.
		click((JButton) frame.getContentPane().getComponent(1));
		assertEquals(edited, imp.getOriginalFileInfo().description);
		assertFalse(frame.isDisplayable());

		// an image made in memory starts with no OME-XML, and keeps what is written
		ImagePlus made = stack("made", 8, 8, 1, 1, 1, 0.1);
		made.show();
		run(made, "de.tum.ph.bio.sted.fiji.hgomeplugins.EditOMEXML", null);
		text = inFrame(JEditorPane.class);
		// An image made in memory has no description, so the editor starts empty.
		assertEquals("", text.getText());
		text.setText(xml);
		click((JButton) ((JFrame) SwingUtilities.getWindowAncestor(text)).getContentPane().getComponent(1));
		assertEquals(xml, made.getOriginalFileInfo().description);
	}

	@Test
	public void cropHyperstackKeepsTheChosenPlanesInOrder() throws Exception {
		ImagePlus imp = stack("hyper", 8, 8, 3, 4, 2, 0.1);
		// Each plane is filled with its own stack index 1 to 24, so a cropped plane's value tells
		// which source plane it came from.
		for (int i = 1; i <= 24; i++)
			imp.getStack().getProcessor(i).set(i);
		imp.show();
		// Each pair gives the first and last index kept: channels 2 to 3, slices 2 to 4, frame 2,
		// hence dimensions 2, 3 and 1.
		run(imp, "de.tum.ph.bio.sted.fiji.hgomeplugins.CropHyperstack", "c=2 c_0=3 z=2 z_0=4 t=2 t_0=2");
		ImagePlus crop = WindowManager.getImage("hyper cropped");
		assertTrue(crop.isComposite());
		assertArrayEquals(new int[] {8, 8, 2, 3, 1}, crop.getDimensions());
		assertEquals(0.1, crop.getCalibration().pixelWidth, 0);
		for (int c = 1; c <= 2; c++)
			for (int z = 1; z <= 3; z++)
				assertEquals(imp.getStackIndex(c + 1, z + 1, 2), crop.getStack().getProcessor(crop.getStackIndex(c, z, 1)).getf(0, 0), 0);
		// The plug-in closes the source image.
		assertNull(WindowManager.getImage("hyper"));
	}

	@Test
	public void aboutNamesEveryPlugin() throws Exception {
		String printed = run(null, "de.tum.ph.bio.sted.fiji.hgomeplugins.AboutPlugins", null);
		for (String name : new String[] {"ComparePSFs", "CropHyperstack", "DrawImageOutline", "EditOMEXML",
				"EvaluatePSF", "FitPSFs", "GetDonutMin", "GetRidOfHighPix", "GlidingSum", "MultiROIevolution",
				"jpegScaleSave", "ConcatenateOMETIFFs", "CalcSaturationInt", "SpectralUnmixing"})
			assertTrue(name, printed.contains(" -- " + name + ": -- \n"));
		assertTrue(printed.contains(de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing.SpectralUnmixing.getAbout()));
	}
}
