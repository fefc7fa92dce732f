// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.formats.meta;

import ome.xml.model.enums.DimensionOrder;
import ome.xml.model.primitives.PositiveFloat;
import ome.xml.model.primitives.PositiveInteger;

/**
 * The metadata getters that HGOMEplugins reads, in the older Bio-Formats form: physical sizes in
 * µm, wavelengths and transmittance cuts in nm, stage labels as written, exposure times in s.
 */
public interface IMetadata {
	Object getRoot();
	void setRoot(Object root);

	PositiveInteger getPixelsSizeX(int image);
	PositiveInteger getPixelsSizeY(int image);
	PositiveInteger getPixelsSizeZ(int image);
	PositiveInteger getPixelsSizeC(int image);
	PositiveInteger getPixelsSizeT(int image);
	PositiveFloat getPixelsPhysicalSizeX(int image);
	PositiveFloat getPixelsPhysicalSizeY(int image);
	PositiveFloat getPixelsPhysicalSizeZ(int image);
	DimensionOrder getPixelsDimensionOrder(int image);

	int getChannelCount(int image);
	String getChannelName(int image, int channel);
	String getChannelFluor(int image, int channel);
	String getChannelFilterSetRef(int image, int channel);
	PositiveInteger getChannelEmissionWavelength(int image, int channel);
	PositiveInteger getChannelExcitationWavelength(int image, int channel);

	int getFilterSetCount(int instrument);
	String getFilterSetID(int instrument, int filterSet);
	String getFilterSetEmissionFilterRef(int instrument, int filterSet, int ref);
	int getFilterCount(int instrument);
	String getFilterID(int instrument, int filter);
	PositiveInteger getTransmittanceRangeCutIn(int instrument, int filter);
	PositiveInteger getTransmittanceRangeCutOut(int instrument, int filter);

	int getXMLAnnotationCount();
	String getXMLAnnotationID(int annotation);
	String getXMLAnnotationValue(int annotation);

	Double getStageLabelX(int image);
	Double getStageLabelY(int image);
	Double getStageLabelZ(int image);

	int getPlaneCount(int image);
	Double getPlaneExposureTime(int image, int plane);
}
