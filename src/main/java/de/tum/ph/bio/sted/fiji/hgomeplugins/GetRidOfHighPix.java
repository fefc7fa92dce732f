package de.tum.ph.bio.sted.fiji.hgomeplugins;

/**
 * Holds only the about text that AboutPlugins shows.
 */
public class GetRidOfHighPix {
	public static String getAbout(){
		return "removes single pixels of excessive intensity from an image";
	}
}
