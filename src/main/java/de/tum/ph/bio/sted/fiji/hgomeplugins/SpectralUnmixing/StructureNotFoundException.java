/*
 * A checked exception that carries only the given message.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

@SuppressWarnings("serial")
class StructureNotFoundException extends Exception{

	public StructureNotFoundException(String ex){
		super(ex);
	}
	
}
