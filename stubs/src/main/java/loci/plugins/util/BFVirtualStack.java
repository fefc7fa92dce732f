// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.plugins.util;

import ij.VirtualStack;

import java.io.IOException;

import loci.formats.FormatException;

/**
 * Stand-in only: a virtual stack read through a reader. BF here opens no virtual stacks, so the
 * plug-ins' branches for it are not taken; it keeps the path and reader that they ask for.
 */
public class BFVirtualStack extends VirtualStack {
	private final String path;
	private final ImageProcessorReader reader;

	public BFVirtualStack(String path, ImageProcessorReader reader, boolean colorize,
			boolean eight, boolean record) throws FormatException, IOException {
		this.path = path;
		this.reader = reader;
	}

	public String getPath(){
		return path;
	}

	public ImageProcessorReader getReader(){
		return reader;
	}
}
