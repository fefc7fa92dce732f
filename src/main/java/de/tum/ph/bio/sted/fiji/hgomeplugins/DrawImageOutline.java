package de.tum.ph.bio.sted.fiji.hgomeplugins;

import de.tum.ph.bio.sted.fiji.util.MiniXMLParser;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import loci.common.services.ServiceException;
import loci.formats.meta.IMetadata;
import loci.formats.services.OMEXMLServiceImpl;
import loci.plugins.util.LibraryChecker;

/**
 *
 * Implements ImageJ's {@link ij.plugin.filter.PlugInFilter} interface.
 * 
 * Draws outline of Zoomed image within Overview
 * 		Outline as ROI in "Overview" image
 * 
 * Reads the position, orientation and size information from the OME-XML
 * stored in the file description.
 * 
 *  Drawing a polygon, opposed to a rectangle, helps overcome the rotation alone. 
 *
 *  IMPORTANT NOTE:
 *  The code assumes that the second image is INSIDE the first.
 */
public class DrawImageOutline implements PlugInFilter
{
	ImagePlus imp;
	String arg;
	double[][] MS_Off;	//microscope stage offset [manual Initial position]
	double[] AngleXY;
	double[][] PiezoSH_Off;	//piezo stage shift [Offset from Scanner to center scan]
	double[][] PhysicalSizes;	//physical sizes in 1e-6m
	int[][] PixelSizes;
	int[] polygonXpix;
	int[] polygonYpix;
	
	public static String getAbout()
	{
		return "DrawImageOutline draws the outline of one image within the other\n" +
				"to do this, the position, orientation, and size information are read\n" +
				"from OME-XML and processed"; 
	}
	

	public int setup(String arg, ImagePlus imp)
	{
		this.arg = arg;
		this.imp = imp;
		// All per-image arrays are indexed [image][axis]: image 0 is the overview, 1 the zoomed
		// image, and axis 0 to 2 is X, Y, Z. They are reset to zero on each setup.
		MS_Off = new double[2][3];
		AngleXY = new double[2];
		PiezoSH_Off = new double[2][3];
		PhysicalSizes = new double[2][3];
		PixelSizes = new int[2][3];
		polygonXpix = new int[4]; //pixel positions of corners [A(0,0);B(1,0);C(1,1);D(0,1)]->[A(0);B(1);C(2);D(3)]
		polygonYpix = new int[4];		
		
		return DOES_ALL|NO_CHANGES;
	}
	
	public void run(ImageProcessor ip)
	{
		if (!LibraryChecker.checkJava() || !LibraryChecker.checkImageJ()) return;
	
		int[] wList= WindowManager.getIDList();
		if (wList==null) {
		  IJ.error("No images are open.");
			return;
		}
		if (wList.length<2){
			IJ.error("Less than 2 images are open. 2 are needed.");
			return;			
		}

		String [] titles = new String[wList.length];
		for (int i=0; i<wList.length; i++) {
			ImagePlus imp = WindowManager.getImage(wList[i]);
			titles[i] = imp != null?imp.getTitle():"";
		}
		
		GenericDialog gd = new GenericDialog("Draw Image Outline options");
		// Both choices default to the first title. The user has to pick the zoomed image
		// explicitly.
		gd.addChoice("Overview image: ", titles, titles[0]);
		gd.addChoice("Zoomed image: ", titles, titles[0]);
		gd.showDialog();
		if (gd.wasCanceled()) {
			return;
		}
		
		/** 1. read out choice parameters */
		int[] ImIndex = new int[2];
		// The titles array was filled in wList order, so a choice index selects the matching
		// window ID.
		ImIndex[0] = gd.getNextChoiceIndex();
		ImIndex[1] = gd.getNextChoiceIndex();
		
		/** 2. call calcOutline to do all calculations */
		ImagePlus Ovw_imp = WindowManager.getImage(wList[ImIndex[0]]);
		ImagePlus zo_imp = WindowManager.getImage(wList[ImIndex[1]]);

		calcOutline(Ovw_imp, zo_imp);
		// an image without OME-XML has no sizes, and so there is no outline
		if (PhysicalSizes[0][0] == 0 || PhysicalSizes[1][0] == 0) return;
		/** 3. Select ROI on image */
		
		PolygonRoi zoomroi = new PolygonRoi(polygonXpix, polygonYpix, 4, Roi.POLYGON); // final argument: type of ROI
		
		// The outline is set as the overview's ROI; the overview's pixels are not changed.
		Ovw_imp.setRoi(zoomroi, true);
		return;
	}
	
/**	@param Ovw_imp	The image in which we want to draw the outline
 *	@param zo_imp	The image of which we get the outline
*/
	void calcOutline(ImagePlus Ovw_imp, ImagePlus zo_imp){		
		/** retrieve OME-XML data */
		getOMEXML_Offsets(Ovw_imp, 0);
		getOMEXML_Offsets(zo_imp, 1);
		
		// calculate relative offset in piezo stage [in µm]
		double[] relZoomOffset = new double[3];
		// Stage label differences are multiplied by 1000 before adding piezo offset differences. A
		// stage difference of 0.05 plus a piezo difference of 2 gives 52 µm.
		relZoomOffset[0] = 1000*(MS_Off[1][0]-MS_Off[0][0]) + (PiezoSH_Off[1][0]-PiezoSH_Off[0][0]); // [X]	
		relZoomOffset[1] = 1000*(MS_Off[1][1]-MS_Off[0][1]) + (PiezoSH_Off[1][1]-PiezoSH_Off[0][1]); // [Y]
		relZoomOffset[2] = 1000*(MS_Off[1][2]-MS_Off[0][2]) + (PiezoSH_Off[1][2]-PiezoSH_Off[0][2]); // [Z]
		// calculate relative angle between the images [in rads]; pixel Y points down, so the
		// corners turn by the overview angle less the zoomed one, in the same sense as the centre
		double relZoomAngle = AngleXY[0] - AngleXY[1];
		// since now, everything in µm, unit represents the center of image in the pixel(!) coordinate system 
		double[] zoomInOvv = new double[3];
		// PixelSizes are ints, so halving uses integer division: 513 becomes 256. The offset is
		// rotated by the overview angle and divided by the overview pixel size. At 512 px, 0.1 µm
		// and angle 0, an X offset of 5 µm gives 256 + 50 = 306.
		zoomInOvv[0] = PixelSizes[0][0]/2+(relZoomOffset[0]*Math.cos(AngleXY[0]) + relZoomOffset[1]*Math.sin(AngleXY[0]))
							/PhysicalSizes[0][0];
		// At angle 0 this reduces to centre minus Y offset over pixel size, so a positive Y offset
		// moves the point up.
		zoomInOvv[1] = PixelSizes[0][1]/2+(relZoomOffset[0]*Math.sin(AngleXY[0]) - relZoomOffset[1]*Math.cos(AngleXY[0]))
							/PhysicalSizes[0][1];
		zoomInOvv[2] = PixelSizes[0][2]/2+(relZoomOffset[2])/PhysicalSizes[0][2];
		
		/* calculate the corners of the ZOOMED image in pixel coordinates in the Overview image 
		 * coordinate axes are "from upper left" wise, so the same direction as pixel coordinates	*/
		double[] cornerA = new double[3];
		// Each corner is the zoom centre minus half the zoomed image's physical extent, rotated by
		// the relative angle and scaled to overview pixels. With 100 px at 0.05 µm on a 0.1 µm
		// overview, angle 0 gives A at 25 px left of and above the centre. B, C and D follow
		// clockwise.
		cornerA[0] = zoomInOvv[0] - 1/PhysicalSizes[0][0]*
							(PhysicalSizes[1][0]*PixelSizes[1][0]/2*Math.cos(relZoomAngle) -
								PhysicalSizes[1][1]*PixelSizes[1][1]/2*Math.sin(relZoomAngle));
		cornerA[1] = zoomInOvv[1] - 1/PhysicalSizes[0][1]*
							(PhysicalSizes[1][0]*PixelSizes[1][0]/2*Math.sin(relZoomAngle) +
								PhysicalSizes[1][1]*PixelSizes[1][1]/2*Math.cos(relZoomAngle));
		cornerA[2] = zoomInOvv[2];
		
		double[] cornerB = new double[3];
		cornerB[0] = zoomInOvv[0] - 1/PhysicalSizes[0][0]*
							(-PhysicalSizes[1][0]*PixelSizes[1][0]/2*Math.cos(relZoomAngle) -
								PhysicalSizes[1][1]*PixelSizes[1][1]/2*Math.sin(relZoomAngle));
		cornerB[1] = zoomInOvv[1] - 1/PhysicalSizes[0][1]*
							(-PhysicalSizes[1][0]*PixelSizes[1][0]/2*Math.sin(relZoomAngle) +
								PhysicalSizes[1][1]*PixelSizes[1][1]/2*Math.cos(relZoomAngle));
		cornerB[2] = zoomInOvv[2];
		
		double[] cornerC = new double[3];
		cornerC[0] = zoomInOvv[0] - 1/PhysicalSizes[0][0]*
							(-PhysicalSizes[1][0]*PixelSizes[1][0]/2*Math.cos(relZoomAngle) +
								PhysicalSizes[1][1]*PixelSizes[1][1]/2*Math.sin(relZoomAngle));
		cornerC[1] = zoomInOvv[1] - 1/PhysicalSizes[0][1]*
							(-PhysicalSizes[1][0]*PixelSizes[1][0]/2*Math.sin(relZoomAngle) -
								PhysicalSizes[1][1]*PixelSizes[1][1]/2*Math.cos(relZoomAngle));
		cornerC[2] = zoomInOvv[2];
		
		double[] cornerD = new double[3];
		cornerD[0] = zoomInOvv[0] - 1/PhysicalSizes[0][0]*
							(PhysicalSizes[1][0]*PixelSizes[1][0]/2*Math.cos(relZoomAngle) +
								PhysicalSizes[1][1]*PixelSizes[1][1]/2*Math.sin(relZoomAngle));
		cornerD[1] = zoomInOvv[1] - 1/PhysicalSizes[0][1]*
							(PhysicalSizes[1][0]*PixelSizes[1][0]/2*Math.sin(relZoomAngle) -
								PhysicalSizes[1][1]*PixelSizes[1][1]/2*Math.cos(relZoomAngle));
		cornerD[2] = zoomInOvv[2];
		
		/* Now we have the corner points; to cope with rotations
		 * we use a Polygon ROI built from them.
		 */
		polygonXpix[0] = (int)cornerA[0];
		polygonXpix[1] = (int)cornerB[0];
		polygonXpix[2] = (int)cornerC[0];
		polygonXpix[3] = (int)cornerD[0];

		polygonYpix[0] = (int)cornerA[1];
		polygonYpix[1] = (int)cornerB[1];
		polygonYpix[2] = (int)cornerC[1];
		polygonYpix[3] = (int)cornerD[1];
		return;
	}
	
/**	@param imp			The image of which to read OME-XML
 *	@param ImageIndex	0 for Overview, 1 for Zoomed image
*/		
	void getOMEXML_Offsets(ImagePlus imp, int ImageIndex){
		// The file description must hold OME-XML carrying stage labels, physical sizes and an
		// offset annotation; an image made in memory has no file description.
		String OmeXML = imp.getOriginalFileInfo() == null ? null : imp.getOriginalFileInfo().description;

		/** retrieve Metadata */	
		try {
			IMetadata impMeta = new OMEXMLServiceImpl().createOMEXMLMetadata(OmeXML);

			MS_Off[ImageIndex][0] = impMeta.getStageLabelX(0); // [X]	
			MS_Off[ImageIndex][1] = impMeta.getStageLabelY(0); // [Y]	
			MS_Off[ImageIndex][2] = impMeta.getStageLabelZ(0); // [Z]

			PhysicalSizes[ImageIndex][0] = impMeta.getPixelsPhysicalSizeX(0).getValue(); // [X]	
			PhysicalSizes[ImageIndex][1] = impMeta.getPixelsPhysicalSizeY(0).getValue(); // [Y]	
			if (impMeta.getPixelsPhysicalSizeZ(0) != null) PhysicalSizes[ImageIndex][2] = impMeta.getPixelsPhysicalSizeZ(0).getValue(); // [Z], none in a 2D image

			PixelSizes[ImageIndex][0] = impMeta.getPixelsSizeX(0).getValue(); // [X]	
			PixelSizes[ImageIndex][1] = impMeta.getPixelsSizeY(0).getValue(); // [Y]	
			PixelSizes[ImageIndex][2] = impMeta.getPixelsSizeZ(0).getValue(); // [Z]
			
			/* Angle and piezo stage shift */
			int offsetAnnotationIndex = 0;
			// Only the annotation with ID "Annotation:Offset:0" is used. If none matches,
			// annotation 0 is read instead.
			for (int i=0; i<impMeta.getXMLAnnotationCount(); i++){
				if ("Annotation:Offset:0".equals(impMeta.getXMLAnnotationID(i))){
					offsetAnnotationIndex = i;
					break;
				}
			}
			String offsetXMLAnnot = impMeta.getXMLAnnotationValue(offsetAnnotationIndex);
			// Angle and piezo offsets come from text values in the annotation. A missing or
			// non-numeric value makes parseDouble throw.
			String AngleXYs = new MiniXMLParser().GetValue(offsetXMLAnnot, "XY-Angle");
			AngleXY[ImageIndex] = Double.parseDouble(AngleXYs)*Math.PI/180; // convert degrees to radians
				
			String OffsetS = new MiniXMLParser().GetValue(offsetXMLAnnot, "X-Offset");
			PiezoSH_Off[ImageIndex][0] = Double.parseDouble(OffsetS);
			OffsetS = new MiniXMLParser().GetValue(offsetXMLAnnot, "Y-Offset");
			PiezoSH_Off[ImageIndex][1] = Double.parseDouble(OffsetS);
			OffsetS = new MiniXMLParser().GetValue(offsetXMLAnnot, "Z-Offset");
			PiezoSH_Off[ImageIndex][2] = Double.parseDouble(OffsetS);
		} catch (ServiceException e) {
			IJ.error("Draw Image Outline", "No OME-XML in " + imp.getTitle() + ": " + e.getMessage());
			return;
		}
	}

}
