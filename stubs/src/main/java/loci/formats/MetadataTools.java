// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.formats;

import loci.formats.meta.IMetadata;
import loci.formats.ome.OMEXMLMetadata;

public class MetadataTools {

	/** Returns empty OME-XML metadata. */
	public static IMetadata createOMEXMLMetadata(){
		return new OMEXMLMetadata();
	}
}
