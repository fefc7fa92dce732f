/*
 * Shows the image's OME-XML description in an editable Swing window and, when OK is pressed,
 * stores the edited text as the description of the image's file info. ImageJ calls setup first,
 * which keeps the image. It then calls run, which checks the Java and ImageJ versions through the
 * Bio-Formats library checker and builds the window. The OK button has this object as its
 * listener, so actionPerformed later reads the text pane and frame fields that prepareFrame set.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins;

import ij.ImagePlus;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import loci.plugins.util.LibraryChecker;

public class EditOMEXML implements PlugInFilter,ActionListener {
	private String arg;
	private ImagePlus imp;
	JEditorPane txtMeta;
	JFrame frmMain;
	public static String getAbout() {
		return "for editing OME-metadata in an OME-TIFF image (change wrongly set values)";
	}

	public EditOMEXML() {

	}

	public int setup(String arg, ImagePlus imp) {
		this.arg = arg;
		this.imp = imp;
		// The flags accept 8-bit gray and color, 16-bit, 32-bit and RGB images, and NO_CHANGES
		// marks the filter as one that does not alter pixel data.
		return DOES_8G+DOES_8C+DOES_16+DOES_32+DOES_RGB+NO_CHANGES;
	}

	public void run(ImageProcessor ip) {
		if(!LibraryChecker.checkJava() || !LibraryChecker.checkImageJ())
		{
			return;
		}		
        
        prepareFrame();
	}

        
        public void actionPerformed(ActionEvent e){
            if("OK".equals(e.getActionCommand())){ //Execute when button is pressed
                FileInfo impFI = imp.getOriginalFileInfo(); 
                // Falls back to the current file info when there is no original one, so an image
                // made in memory can also receive the text.
                if (impFI == null) impFI = imp.getFileInfo();
                impFI.description=txtMeta.getText();
                imp.setFileInfo(impFI);
                // The window closes only after the text is stored; closing it any other way
                // disposes it without storing anything.
                frmMain.dispose();
            }
        }
	private void prepareFrame()
	{

            // An image made in memory has no original file info, and its OME-XML starts empty.
            FileInfo impFI = imp.getOriginalFileInfo();
            String OmeXml = impFI == null ? "" : impFI.description;
            
            txtMeta = new JEditorPane();
            txtMeta.setText(OmeXml);    
            JButton butOK = new JButton("OK");
            butOK.setActionCommand("OK");
            butOK.addActionListener(this);

            JPanel pnlMain = new JPanel();
            pnlMain.setLayout(new BoxLayout(pnlMain,BoxLayout.Y_AXIS));
            pnlMain.setPreferredSize(new Dimension(1000,600));
            
            pnlMain.add(new JScrollPane(txtMeta));
            pnlMain.add(butOK);
            frmMain = new JFrame("Metadata of " + imp.getTitle());
            frmMain.setContentPane(pnlMain);

            frmMain.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);        
            frmMain.pack();
            frmMain.setVisible(true);
	}

}
