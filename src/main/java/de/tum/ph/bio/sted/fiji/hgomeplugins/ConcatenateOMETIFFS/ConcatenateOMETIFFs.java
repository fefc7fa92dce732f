/*
 * Lets the user pick several image files, opens each through Bio-Formats and hands them to a
 * channel-selection panel shown in its own window. run returns as soon as that window is visible.
 * The concatenation happens later, when the panel's OK button fires. If the opened images differ
 * in size, the panel constructor throws, and the message is shown instead of a window.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins.ConcatenateOMETIFFS;

import ij.IJ;
import ij.ImagePlus;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import loci.formats.FormatException;
import loci.plugins.BF;
import loci.plugins.util.LibraryChecker;

public class ConcatenateOMETIFFs implements PlugIn {

	 // Flag for cancellation of processing
	public boolean canceled=false;
	private String arg;
	
	// The current image
	private ImagePlus imp;
	
	/** Returns a short description of the plug-in. */
	public static String getAbout() {
		return ("lets you choose images and concatenates those planes that have their excitation beams on");
	}
	
	public void run(String arg) {
		if (!LibraryChecker.checkJava()) return;
		if (!LibraryChecker.checkImageJ()) return;

		String lastDir=OpenDialog.getLastDirectory();
		
        JFileChooser fc = new JFileChooser(lastDir);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(true);
        // Cancelling or closing the chooser ends the plug-in without opening anything.
        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
        File[] MyFiles=fc.getSelectedFiles();
        //Loading the selected files:
        ImagePlus[] imps=new ImagePlus[MyFiles.length];
        //loop to load series of selected files
        for (int i=0;i<imps.length;i++){
        	imps[i]=LoadImp(MyFiles[i]);
        }
        
        try { // generate panel for file and channel selection; user input follows in event listener in panel class

        	JFrame fr=new JFrame();
            Panel_ChooseChannels pnlChoose = new Panel_ChooseChannels(imps,fr);
            fr.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            fr.setContentPane(pnlChoose);            
            fr.pack();
            fr.setVisible(true);
        } catch (Exception e) {
            IJ.showMessage("An Exception has ocurred: " + e.getMessage());
        }
        
        return;
	}
	
	private ImagePlus LoadImp(File File2Load) {
        ImagePlus[] result=new ImagePlus[1];
		try {
            // Only the first series Bio-Formats returns is kept. If opening fails, result keeps
            // its single empty slot, so null is returned for that file.
            result = BF.openImagePlus(File2Load.getAbsolutePath());
        }
        catch (FormatException exc) { IJ.error("Sorry, an error occurred: " + exc.getMessage()); }
        catch (IOException exc) { IJ.error("Sorry, an error occurred: " + exc.getMessage()); }                
		return result[0];
	}
	
}
