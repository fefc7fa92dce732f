// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.plugins.util;

import ij.ImagePlus;
import ij.gui.StackWindow;

/**
 * A stack window for the image it shows.
 */
public class DataBrowser extends StackWindow {

	public DataBrowser(ImagePlus imp){
		super(imp);
	}

	/** Nothing to keep: the image shown already carries the OME-XML in its file info. */
	public void setXML(String xml){
	}
}
