// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.plugins.util;

/**
 * Stand-in only: the reader behind a BFVirtualStack. BF here opens no virtual stacks, so no
 * reader is ever made; the plug-ins name the type only.
 */
public class ImageProcessorReader {
}
