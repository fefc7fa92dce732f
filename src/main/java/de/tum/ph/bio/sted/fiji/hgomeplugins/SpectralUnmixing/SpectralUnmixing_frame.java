/*
 * A window whose content pane holds a single startup panel, laid out top to bottom with an
 * 11-pixel empty margin on each side.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

import ij.ImagePlus;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class SpectralUnmixing_frame extends JFrame{
	
	// fields
	public boolean canceled;

	//member variables
	private ImagePlus imp;
							
	private String arg;

	// constructor
	SpectralUnmixing_frame(String title){
		super(title);
		
		JPanel content = new JPanel();
		// PAGE_AXIS stacks any further panels vertically under the startup panel.
		content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
		
		content.setBorder( BorderFactory.createEmptyBorder( 11, 11, 11, 11));
		Panel_Startup loadingPanel = new Panel_Startup();
		content.add( loadingPanel);
		
		setContentPane( content);
		
	}	
	
}
