/*
 * A subtype of ExcitationException that passes its message up unchanged.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

@SuppressWarnings("serial")
class TooManyExcitationsException extends ExcitationException{

	public TooManyExcitationsException(String ex){
		super(ex);
	}
	
}
