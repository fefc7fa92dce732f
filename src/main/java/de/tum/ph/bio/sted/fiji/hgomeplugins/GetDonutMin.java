package de.tum.ph.bio.sted.fiji.hgomeplugins;

/**
 * Holds only the about text that AboutPlugins shows.
 */
public class GetDonutMin {
	public static String getAbout(){
		return "finds the intensity minimum in the centre of a donut-shaped STED PSF";
	}
}
