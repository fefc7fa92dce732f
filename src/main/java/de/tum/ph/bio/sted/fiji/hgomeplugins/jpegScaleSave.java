package de.tum.ph.bio.sted.fiji.hgomeplugins;

/**
 * Holds only the about text that AboutPlugins shows.
 */
public class jpegScaleSave {
	public static String getAbout(){
		return "scales an image and saves it as JPEG";
	}
}
