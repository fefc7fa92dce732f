// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.formats;

/**
 * Thrown when a file cannot be read as an image.
 */
public class FormatException extends Exception {
	public FormatException(String msg){
		super(msg);
	}
}
