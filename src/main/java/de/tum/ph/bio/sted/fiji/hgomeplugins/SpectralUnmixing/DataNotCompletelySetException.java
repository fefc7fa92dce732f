package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

/**
 * An Exception thrown when the user wants to get information from the Unmixer.
 *
 * @see SpectralUnmixer
 */
class DataNotCompletelySetException extends Exception {
    /**
     * Constructs an instance of <code>DataNotCompletelySetException</code> with the specified detail message.
     *
     * @param msg the detail message.
     */
    DataNotCompletelySetException(String msg) {
        // Checked exception, because it extends Exception, so every caller of a throwing method
        // must catch or declare it.
        super(msg);
    }
}
