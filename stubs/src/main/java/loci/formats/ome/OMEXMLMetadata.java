// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.formats.ome;

import loci.formats.meta.IMetadata;

import ome.units.UNITS;
import ome.units.quantity.Length;
import ome.units.quantity.Time;
import ome.xml.meta.MetadataRoot;
import ome.xml.meta.OMEXMLMetadataImpl;
import ome.xml.meta.OMEXMLMetadataRoot;
import ome.xml.model.OME;
import ome.xml.model.enums.DimensionOrder;
import ome.xml.model.primitives.PositiveFloat;
import ome.xml.model.primitives.PositiveInteger;

/**
 * OME-XML metadata: reads ome-xml's model and converts its quantities to the units of the
 * older getters.
 */
public class OMEXMLMetadata implements IMetadata {
	/**
	 * Unlike Bio-Formats, where loci.formats.ome.OMEXMLMetadata is an interface, this stub is a
	 * class. It forwards each getter to ome-xml's OMEXMLMetadataImpl and turns Length and Time
	 * values into plain numbers in µm, nm and s.
	 */
	private final OMEXMLMetadataImpl meta = new OMEXMLMetadataImpl();

	public Object getRoot(){ return meta.getRoot(); }
	public void setRoot(Object root){
		meta.setRoot(root instanceof MetadataRoot ? (MetadataRoot) root : new OMEXMLMetadataRoot((OME) root));
	}
	/** The OME-XML text of the root. */
	public String dumpXML(){ return meta.dumpXML(); }

	public PositiveInteger getPixelsSizeX(int image){ return meta.getPixelsSizeX(image); }
	public PositiveInteger getPixelsSizeY(int image){ return meta.getPixelsSizeY(image); }
	public PositiveInteger getPixelsSizeZ(int image){ return meta.getPixelsSizeZ(image); }
	public PositiveInteger getPixelsSizeC(int image){ return meta.getPixelsSizeC(image); }
	public PositiveInteger getPixelsSizeT(int image){ return meta.getPixelsSizeT(image); }
	public PositiveFloat getPixelsPhysicalSizeX(int image){ return micron(meta.getPixelsPhysicalSizeX(image)); }
	public PositiveFloat getPixelsPhysicalSizeY(int image){ return micron(meta.getPixelsPhysicalSizeY(image)); }
	public PositiveFloat getPixelsPhysicalSizeZ(int image){ return micron(meta.getPixelsPhysicalSizeZ(image)); }
	public DimensionOrder getPixelsDimensionOrder(int image){ return meta.getPixelsDimensionOrder(image); }

	public int getChannelCount(int image){ return meta.getChannelCount(image); }
	public String getChannelName(int image, int channel){ return meta.getChannelName(image, channel); }
	public String getChannelFluor(int image, int channel){ return meta.getChannelFluor(image, channel); }
	public String getChannelFilterSetRef(int image, int channel){ return meta.getChannelFilterSetRef(image, channel); }
	public PositiveInteger getChannelEmissionWavelength(int image, int channel){
		return nm(meta.getChannelEmissionWavelength(image, channel));
	}
	public PositiveInteger getChannelExcitationWavelength(int image, int channel){
		return nm(meta.getChannelExcitationWavelength(image, channel));
	}

	public int getFilterSetCount(int instrument){ return meta.getFilterSetCount(instrument); }
	public String getFilterSetID(int instrument, int filterSet){ return meta.getFilterSetID(instrument, filterSet); }
	public String getFilterSetEmissionFilterRef(int instrument, int filterSet, int ref){
		return meta.getFilterSetEmissionFilterRef(instrument, filterSet, ref);
	}
	public int getFilterCount(int instrument){ return meta.getFilterCount(instrument); }
	public String getFilterID(int instrument, int filter){ return meta.getFilterID(instrument, filter); }
	public PositiveInteger getTransmittanceRangeCutIn(int instrument, int filter){
		return nm(meta.getTransmittanceRangeCutIn(instrument, filter));
	}
	public PositiveInteger getTransmittanceRangeCutOut(int instrument, int filter){
		return nm(meta.getTransmittanceRangeCutOut(instrument, filter));
	}

	public int getXMLAnnotationCount(){ return meta.getXMLAnnotationCount(); }
	public String getXMLAnnotationID(int annotation){ return meta.getXMLAnnotationID(annotation); }
	public String getXMLAnnotationValue(int annotation){ return meta.getXMLAnnotationValue(annotation); }

	public Double getStageLabelX(int image){ return number(meta.getStageLabelX(image)); }
	public Double getStageLabelY(int image){ return number(meta.getStageLabelY(image)); }
	public Double getStageLabelZ(int image){ return number(meta.getStageLabelZ(image)); }

	public int getPlaneCount(int image){ return meta.getPlaneCount(image); }
	public Double getPlaneExposureTime(int image, int plane){
		Time time = meta.getPlaneExposureTime(image, plane);
		return time == null ? null : time.value(UNITS.SECOND).doubleValue();
	}

	private static PositiveFloat micron(Length length){
		return length == null ? null : new PositiveFloat(length.value(UNITS.MICROMETER).doubleValue());
	}
	private static PositiveInteger nm(Length length){
		return length == null ? null : new PositiveInteger((int) Math.round(length.value(UNITS.NANOMETER).doubleValue()));
	}
	/** The number as written, in the length's own unit. */
	private static Double number(Length length){
		return length == null ? null : length.value().doubleValue();
	}
}
