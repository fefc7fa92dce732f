package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

/**
 * An Exception thrown when an Imp thought to be a calibration image showed no In.
 *
 */
class NoExcitationException extends ExcitationException {
    /**
     * Constructs an instance of <code>NoExcitationException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public NoExcitationException(String msg) {
        super(msg);
    }
}
