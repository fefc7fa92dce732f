package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

/**
 * Checked base of NoExcitationException and NonCorrChannelExcitationException; a handler for it
 * also catches both.
 */
class ExcitationException extends Exception {
    /**
     * Constructs an instance of <code>ExcitationException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public ExcitationException(String msg) {
        super(msg);
    }
}
