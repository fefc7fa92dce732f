// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.formats.services;

import loci.common.services.ServiceException;
import loci.common.xml.XMLTools;
import loci.formats.meta.IMetadata;
import loci.formats.ome.OMEXMLMetadata;

import ome.xml.meta.OMEXMLMetadataRoot;
import ome.xml.model.OMEModelImpl;

import org.w3c.dom.Element;

/**
 * Reads OME-XML text into metadata and writes metadata back to text.
 */
public class OMEXMLServiceImpl {

	/** Parses OME-XML text; anything that is not OME-XML throws ServiceException. */
	public OMEXMLMetadata createOMEXMLMetadata(String xml) throws ServiceException {
		if(xml == null){
			throw new ServiceException("No OME-XML");
		}
		try{
			Element root = XMLTools.parseDOM(xml).getDocumentElement();
			String name = root.getLocalName() != null ? root.getLocalName() : root.getTagName();
			if(!"OME".equals(name) && !name.endsWith(":OME")){
				throw new ServiceException("Not OME-XML: root element " + name);
			}
			OMEModelImpl model = new OMEModelImpl();
			OMEXMLMetadataRoot omeRoot = new OMEXMLMetadataRoot(root, model);
			model.resolveReferences();
			OMEXMLMetadata meta = new OMEXMLMetadata();
			meta.setRoot(omeRoot);
			return meta;
		}catch(ServiceException e){
			throw e;
		}catch(Exception e){
			throw new ServiceException(e);
		}
	}

	/** Returns the OME-XML text of the metadata. */
	public String getOMEXML(IMetadata meta) throws ServiceException {
		if(!(meta instanceof OMEXMLMetadata)){
			throw new ServiceException("Not OME-XML metadata");
		}
		return ((OMEXMLMetadata) meta).dumpXML();
	}
}
