// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.plugins.util;

import ij.IJ;

/**
 * Checks that Java and ImageJ are new enough for the plug-ins.
 */
public class LibraryChecker {
	/** The oldest ImageJ that the plug-ins are built against. */
	public static final String IMAGEJ_VERSION = "1.54";

	public static boolean checkJava(){
		if(!IJ.isJava18()){
			IJ.error("Java 1.8 or later is required.");
			return false;
		}
		return true;
	}

	public static boolean checkImageJ(){
		if(IJ.getVersion().compareTo(IMAGEJ_VERSION) < 0){
			IJ.error("ImageJ " + IMAGEJ_VERSION + " or later is required.");
			return false;
		}
		return true;
	}
}
