// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.plugins.util;

import ij.ImagePlus;
import ij.gui.StackWindow;

/**
 * A stack window that keeps the OME-XML of the image it shows.
 */
public class DataBrowser extends StackWindow {
	private String xml;

	public DataBrowser(ImagePlus imp){
		super(imp);
	}

	public void setXML(String xml){
		this.xml = xml;
	}

	public String getXML(){
		return xml;
	}
}
