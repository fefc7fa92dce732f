/*
 * Checked exception whose message names two images whose sizes disagree.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins.ConcatenateOMETIFFS;

class ImageSizeNotMatchingException extends Exception{
	ImageSizeNotMatchingException(String e){
		super(e);
	}
}
