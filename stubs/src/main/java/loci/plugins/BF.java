// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.plugins;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.io.Opener;
import ij.measure.Calibration;

import java.io.IOException;

import loci.common.services.ServiceException;
import loci.formats.FormatException;
import loci.formats.FormatTools;
import loci.formats.meta.IMetadata;
import loci.formats.services.OMEXMLServiceImpl;

/**
 * Opens OME-TIFF files with ImageJ's own TIFF reader, which keeps the OME-XML as the original file
 * info's description, and lays the planes out as an ImageJ hyperstack.
 */
public class BF {

	/** Returns one image: the file as a C, Z, T hyperstack, calibrated in micron. */
	public static ImagePlus[] openImagePlus(String path) throws FormatException, IOException {
		ImagePlus imp = new Opener().openImage(path);
		if(imp == null){
			throw new FormatException("Cannot open " + path);
		}
		FileInfo fi = imp.getOriginalFileInfo();
		IMetadata meta;
		try{
			meta = new OMEXMLServiceImpl().createOMEXMLMetadata(fi == null ? null : fi.description);
		}catch(ServiceException e){
			// not an OME-TIFF: the image as ImageJ opened it
			return new ImagePlus[] {imp};
		}
		int sizeZ = meta.getPixelsSizeZ(0).getValue();
		int sizeC = meta.getPixelsSizeC(0).getValue();
		int sizeT = meta.getPixelsSizeT(0).getValue();
		int num = sizeZ * sizeC * sizeT;
		ImageStack stack = imp.getStack();
		if(num == stack.getSize()){
			// ImageJ keeps the planes of a hyperstack in the order XYCZT
			String order = meta.getPixelsDimensionOrder(0).getValue();
			ImageStack hyperStack = new ImageStack(stack.getWidth(), stack.getHeight());
			for(int i = 0; i < num; i++){
				int[] zct = FormatTools.getZCTCoords("XYCZT", sizeZ, sizeC, sizeT, num, i);
				int plane = FormatTools.getIndex(order, sizeZ, sizeC, sizeT, num, zct[0], zct[1], zct[2]) + 1;
				hyperStack.addSlice(stack.getSliceLabel(plane), stack.getPixels(plane));
			}
			imp.setStack(hyperStack, sizeC, sizeZ, sizeT);
			imp.setOpenAsHyperStack(num > 1);
		}
		Calibration cal = imp.getCalibration();
		if(meta.getPixelsPhysicalSizeX(0) != null){
			cal.pixelWidth = meta.getPixelsPhysicalSizeX(0).getValue();
			cal.setUnit("micron");
		}
		if(meta.getPixelsPhysicalSizeY(0) != null){
			cal.pixelHeight = meta.getPixelsPhysicalSizeY(0).getValue();
		}
		if(meta.getPixelsPhysicalSizeZ(0) != null){
			cal.pixelDepth = meta.getPixelsPhysicalSizeZ(0).getValue();
		}
		return new ImagePlus[] {imp};
	}
}
