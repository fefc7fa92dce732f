package de.tum.ph.bio.sted.fiji.hgomeplugins;

/**
 * Holds only the about text that AboutPlugins shows.
 */
public class GlidingSum {
	public static String getAbout(){
		return "sums a gliding window of consecutive planes of a stack";
	}
}
