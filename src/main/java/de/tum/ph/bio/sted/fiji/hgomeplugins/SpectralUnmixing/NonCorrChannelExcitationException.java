package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

/**
 * An Exception thrown when a calibration image has a second channel lit,
 * apart from those that are to be considered or very close to that.
 *
 */
class NonCorrChannelExcitationException extends ExcitationException {
    /**
     * Constructs an instance of <code>NonCorrChannelExcitationException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public NonCorrChannelExcitationException(String msg) {
        super(msg);
    }
}
