package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

/**
 * Thrown by ImpMeanCalculator when the user cancels matching an unmatched dye.
 */
class DyeNotFoundException extends Exception {
    /**
     * Constructs an instance of <code>DyeNotFoundException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public DyeNotFoundException(String msg) {
        super(msg);
    }
}
