// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.plugins.util;

import ij.IJ;

public class WindowTools {
	/** Shows the exception to the user. */
	public static void reportException(Throwable t){
		IJ.handleException(t);
	}
}
