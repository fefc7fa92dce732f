package de.tum.ph.bio.sted.fiji.hgomeplugins;

/**
 * Holds only the about text that AboutPlugins shows.
 */
public class FitPSFs {
	public static String getAbout(){
		return "fits a Gaussian to every spot of an image and lists the fitted positions and widths";
	}
}
