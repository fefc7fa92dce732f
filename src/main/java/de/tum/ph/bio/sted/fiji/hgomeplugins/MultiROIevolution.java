package de.tum.ph.bio.sted.fiji.hgomeplugins;

/**
 * Holds only the about text that AboutPlugins shows.
 */
public class MultiROIevolution {
	public static String getAbout(){
		return "follows the mean intensity in several ROIs over the planes of a stack";
	}
}
