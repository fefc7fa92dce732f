/*
 * Entry point of a plugin filter. setup keeps the argument and image and declares that any image
 * type is accepted and left unchanged; run returns early unless the Java and ImageJ checks pass,
 * then queues the creation of the unmixing window and returns without waiting for it.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import loci.plugins.util.LibraryChecker;

public class SpectralUnmixing implements PlugInFilter {

	// fiji stuff for setup & parameters..
  	public boolean canceled;

	// member variables
	private ImagePlus imp;
	private String arg;

	public SpectralUnmixing() {
	}
	
	public static String getAbout(){
	
		return "unmixes image data, taking into account cross excitation, cross emission "
				+ "and cross excitation-cross emission. But ignoring cross excitation-xeno"
				+ " emission (excitation for A excites B, and the emission is detected in Channel for C)\n"
				+ "Crosstalk parameters can be calculated for seperately acquired images.";
	}

	public void DoSpectralUnmixing(){
	}

	public int setup(String arg, ImagePlus imp) {

		// set member variables
		this.arg = arg;
		this.imp = imp;

		// DOES_ALL accepts every image type, and NO_CHANGES tells ImageJ that the image is not
		// modified, so no undo snapshot is taken.
		return DOES_ALL + NO_CHANGES;
	}

	public void run(ImageProcessor ip) {

		if( !LibraryChecker.checkJava() || !LibraryChecker.checkImageJ()) return;

		// Swing components have to be built on the event dispatch thread, so the window opens
		// after run has returned.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			createAndShowGUI();
			}
		});

		return;

	}

	private void createAndShowGUI(){
		SpectralUnmixing_frame frame = new SpectralUnmixing_frame("Spectral Unmixer");
		// DISPOSE_ON_CLOSE frees the window without ending the JVM that ImageJ runs in.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		//Display the window.
		frame.pack();
		frame.setVisible(true);
		
		}

}
