/*
 * Shows a SpectralUnmixer's crosstalk parameters for one structure at a time and saves all of them
 * to a file. Choosing a dye in the structure combo box copies the unmixer's values for that
 * structure into a dyes-by-dyes table, with rows for excitation and columns for detection channel.
 * Saving serializes the object returned by Unmixer.getData() with ObjectOutputStream, the format
 * that the "From File" mode of Panel_LoadCalImps reads back.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

import ij.IJ;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class Panel_ShowParameters extends JPanel implements ActionListener {
	
	SpectralUnmixer Unmixer;
	
	String[] Dyes;
	
	JComboBox cboStructureSelector;
	JTable tblParameters;
	
	
	Panel_ShowParameters(SpectralUnmixer Unmixer, String[] Dyes){
		this.Unmixer = Unmixer;
		redraw(Dyes);
	}
	
	public void actionPerformed(ActionEvent e) {
		if("cboStructureSelector".equals(e.getActionCommand())){
			FillNewParameters();
		}else if("tblParameters".equals(e.getActionCommand())){
			int IndStructure = cboStructureSelector.getSelectedIndex();
			// editing of the table is not supported yet, so indices and value are fixed
			int IndExcitation = 0;
			int IndDetection = 0;
			double value = 0;
			IJ.showMessage("Panel_ShowParameters actionPerformed: get indices and changed value of JTable");
			Unmixer.setParameter(IndStructure, IndExcitation, IndDetection, value);
		}else if("butSave".equals(e.getActionCommand())){
			saveData();
		}
	}
		
	public void redraw(String[] Dyes){
		this.Dyes = Dyes;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(new JLabel("Crosstalk Parameters"));
		cboStructureSelector = new JComboBox(Dyes);
		cboStructureSelector.setActionCommand("cboStructureSelector");
		cboStructureSelector.addActionListener(this);
		add(cboStructureSelector);
		// Until a structure is chosen, the table shows an identity matrix (1.0 on the diagonal,
		// 0.0 elsewhere), not values taken from the unmixer.
		Object[][] TableData = new Object[Dyes.length][Dyes.length];
		for(int i = 0; i < Dyes.length; i++){
			for(int j = 0; j < Dyes.length; j++){
				if(i!=j){
					TableData[i][j] = 0.0;
				}else{
					TableData[i][j] = 1.0;
				}
			}
		}
		String[] ColumnTitles = new String[Dyes.length];
		for(int i = 0; i < Dyes.length; i++){
			ColumnTitles[i] = "Det Channel " + Dyes[i];
		}
		
		// The table is built from the dyes passed in here, so FillNewParameters only addresses
		// cells that exist while Dyes is unchanged.
		tblParameters = new JTable(TableData, ColumnTitles);
		JScrollPane scpShowCrtPars = new JScrollPane(tblParameters);
		tblParameters.setFillsViewportHeight(true);
		add(scpShowCrtPars);
		add(Box.createRigidArea(new Dimension(0,25)));
		JButton butSave = new JButton("Save Parameters");
		butSave.setActionCommand("butSave");
		butSave.addActionListener(this);
		add(butSave);
	}
	
	private void FillNewParameters(){
		int StructureIndex = cboStructureSelector.getSelectedIndex();
		for(int i = 0; i < Dyes.length; i++ ){
			for(int j = 0; j < Dyes.length; j++){
				// Row i is the excitation index and column j the detection index of the chosen
				// structure.
				tblParameters.setValueAt(Unmixer.getParameter(StructureIndex, i, j), i, j);
			}
		}
	}
	
	private void saveData(){
		// A file chooser lets the user select a file, into which the
		// parameters (doubles) of the Unmixer are written.
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		// An open dialog is used for picking the target; FileOutputStream replaces any existing
		// content of the chosen file.
		if(fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File UnmixFile = fc.getSelectedFile();
		ObjectOutputStream out = null;
	    try {
	    	out = new ObjectOutputStream(new FileOutputStream(UnmixFile));
	    	// Reading the file back through Panel_LoadCalImps succeeds only if getData returns a
	    	// double array of at most three dimensions.
	    	out.writeObject(Unmixer.getData());
	    	out.flush();
	    }catch (FileNotFoundException fnfe){
	    	IJ.showMessage("File not found!\n"+fnfe.getStackTrace().toString());
	    }catch (IOException ioe){
	    	IJ.showMessage("IO Error!\n"+ioe.getStackTrace().toString());
	    }finally{
	    	try{
	    		if(out != null){
	    			out.close();
	    		}
	    	}catch (IOException ioe){
	    		IJ.showMessage("IO error closing file!\n" + ioe.getStackTrace().toString());
	    	}
	    }
	}// saveData

}// Panel_ShowParameter
