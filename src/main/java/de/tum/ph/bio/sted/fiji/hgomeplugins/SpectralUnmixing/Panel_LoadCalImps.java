/*
 * Loads crosstalk calibration into a shared SpectralUnmixer, with radio buttons switching between
 * three ways of doing it. "Load all @ once" shows one image selector for each pair of structure
 * dye and excitation dye; doCalibrate turns each chosen open image into values through
 * ImpMeanCalculator. "Autoload" opens every file below a chosen folder with Bio-Formats, and "From
 * File" reads a serialized double[][][] back parameter by parameter. Every mode change stores
 * LoadMode and calls redraw, which rebuilds the controls from scratch. The constructor needs its
 * order: the titles and IDs, then the dyes (which resize the unmixer), and only then redraw, which
 * reads both.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

import de.tum.ph.bio.sted.fiji.util.HGRadioButtonGroup;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import loci.plugins.BF;

public class Panel_LoadCalImps extends JPanel implements ActionListener {

	SpectralUnmixer MyUnmixer;
	String[] Dyes;
	
	String[] ImpTitles;
	/**
	 * Window IDs matching ImpTitles index by index, so a combo box index can be turned back into
	 * an open image.
	 */
	int[] wList;
	
	int LoadMode = LOAD_ALLATONCE;
	int LoadStructureIndex = 0;
	private final static int LOAD_STRUCTUREWISE = 0;
	private final static int LOAD_ALLATONCE = 1;
	private final static int LOAD_AUTO = 2;
	private final static int LOAD_FROMFILE = 3;
	
	HGRadioButtonGroup rbShowMode;
	/**
	 * Indexed [structure dye][excitation dye]; each box lists the image titles plus a final
	 * "*none*" entry.
	 */
	JComboBox[][] cboSelImps;
	JCheckBox cbxDoFit;
	
	JButton butCalibrate;
	
	JButton butAutoLoad;
	
	JComboBox cboSelStructure;
	
	Panel_LoadCalImps(String[] titles,int[] wList, String[] Dyes, SpectralUnmixer Unmixer)
	{
		MyUnmixer = Unmixer;
		reloadTitles(titles, wList);
		newDyes(Dyes);
		redraw();
	}
	
	public void actionPerformed(ActionEvent e) {
		if("butCalibrate".equals(e.getActionCommand())){
			doCalibrate();
		}else if("butAutoLoad".equals(e.getActionCommand())){
			doAutoLoad();
		}else if("Load structure-wise".equals(e.getActionCommand())){
			LoadMode = LOAD_STRUCTUREWISE;
			redraw();
		}else if("Load all @ once".equals(e.getActionCommand())){
			LoadMode = LOAD_ALLATONCE;
			redraw();
		}else if("Autoload".equals(e.getActionCommand())){
			LoadMode = LOAD_AUTO;
			redraw();
		}else if("From File".equals(e.getActionCommand())){
			LoadMode = LOAD_FROMFILE;
			redraw();
			// read file containing the complete information
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setMultiSelectionEnabled(false);
			if(fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
			File UnmixFile = fc.getSelectedFile();
			ObjectInputStream in = null;
			double[][][] loadedData = null;
		    try {
		    	in = new ObjectInputStream(new FileInputStream(UnmixFile)) {
		    		@Override
		    		protected Class<?> resolveClass(ObjectStreamClass desc)
		    				throws IOException, ClassNotFoundException {
		    			String name = desc.getName();
		    			// Only double arrays of one, two or three dimensions may be resolved, so
		    			// any other class named in the stream fails with InvalidClassException,
		    			// which the IOException handler reports.
		    			if(!"[[[D".equals(name) && !"[[D".equals(name) && !"[D".equals(name)){
		    				throw new InvalidClassException(name, "unexpected class in parameter file");
		    			}
		    			return super.resolveClass(desc);
		    		}
		    	};
		    	// If reading fails, loadedData stays null and the unmixer keeps its current
		    	// parameters.
		    	loadedData = (double[][][])in.readObject();
		    }catch (FileNotFoundException fnfe){
		    	IJ.showMessage("File not found!\n"+fnfe.getStackTrace().toString());
		    }catch (IOException ioe){
		    	IJ.showMessage("IO Error!\n"+ioe.getStackTrace().toString());
		    }catch (ClassNotFoundException cnfe){
		    	IJ.showMessage("class not found:\n"+cnfe.getStackTrace().toString());
		    }finally{
		    	try{
		    		if(in != null){
		    			in.close();
		    		}
		    	}catch (IOException ioe){
		    		IJ.showMessage("IO error closing file!\n" + ioe.getStackTrace().toString());
		    	}
		    }
		    if(loadedData != null){
		    	// The bounds come from the first sub-array at each level, so the stored array is
		    	// taken to be rectangular; the indices are passed as structure, excitation and
		    	// detection.
		    	for(int i = 0; i<loadedData.length; i++){
		    		for(int j = 0; j<loadedData[0].length ; j++){
		    			for(int k = 0; k<loadedData[0][0].length; k++){
		    				MyUnmixer.setParameter(i, j, k, loadedData[i][j][k]);
		    			}
		    		}
		    	}
		    }
		}// If LoadMode = LOAD_FROMFILE
	}// actionPerformed
	
	public void reloadTitles(String[] titles, int[] wList){
		ImpTitles = titles;
		this.wList = wList;
	}
	
	public void newDyes(String[] Dyes){
		this.Dyes = Dyes;
		// The unmixer's size must follow the dye count, because doCalibrate and the file loader
		// address it by dye indices.
		MyUnmixer.resize(Dyes.length);
	}
	
	public void redraw(){
		// Clearing first lets each redraw replace the controls of the previous mode instead of
		// piling up new ones.
		removeAll();
		String[] rbStrings = {"Load all @ once", "Autoload", "From File"};
		// The group offers only modes 1 to 3, so subtracting one turns LoadMode into the radio
		// index, for example LOAD_FROMFILE 3 into the third button, index 2.
		rbShowMode = new HGRadioButtonGroup(this, rbStrings, LoadMode - 1, BoxLayout.X_AXIS);
		add(rbShowMode);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(Box.createRigidArea(new Dimension(0,25)));
		if(LoadMode == LOAD_STRUCTUREWISE){
			cboSelStructure = new JComboBox(ImpTitles);
			cboSelStructure.setActionCommand("cboSelStructure");
		}else if(LoadMode == LOAD_ALLATONCE){
			JLabel ImpDesc[][] = new JLabel[Dyes.length][Dyes.length];
			JLabel RowDesc[] = new JLabel[Dyes.length];
			JPanel DetCboConnectors[] = new JPanel[Dyes.length];
			cboSelImps = new JComboBox[Dyes.length][Dyes.length];
			// "*none*" sits at index ImpTitles.length and is preselected; with 3 open images it is
			// index 3, and doCalibrate skips any box still on it.
			String[] TitlesInclNone = new String[ImpTitles.length +1];
			for(int i = 0; i < ImpTitles.length ; i++){
				TitlesInclNone[i] = ImpTitles[i];
			}
			TitlesInclNone[ImpTitles.length] = "*none*";
			for(int i=0; i <Dyes.length ; i++){
				DetCboConnectors[i] = new JPanel();
				DetCboConnectors[i].setLayout(new BoxLayout(DetCboConnectors[i],BoxLayout.Y_AXIS));
				RowDesc[i] = new JLabel("Structure contains " + Dyes[i]);
				DetCboConnectors[i].add(RowDesc[i]);
				for(int j=0;j<Dyes.length ; j++){
					JPanel LabelConnector = new JPanel();
					LabelConnector.setLayout(new BoxLayout(LabelConnector,BoxLayout.X_AXIS));
					ImpDesc[i][j] = new JLabel("Crosstalk with Exc for " + Dyes[j]);
					LabelConnector.add(ImpDesc[i][j]);
					cboSelImps[i][j] = new JComboBox(TitlesInclNone);
					cboSelImps[i][j].setSelectedIndex(ImpTitles.length);
					LabelConnector.add(cboSelImps[i][j]);
					DetCboConnectors[i].add(LabelConnector);
					add(DetCboConnectors[i]);
				}
			}
			// Read by doCalibrate and passed to ImpMeanCalculator as its fit flag.
			cbxDoFit = new JCheckBox("Use a Gaussian Fit");
			add(cbxDoFit);
			butCalibrate = new JButton("Calibrate Using Imps");
			butCalibrate.setActionCommand("butCalibrate");
			butCalibrate.addActionListener(this);
			add(butCalibrate);
		}else if(LoadMode == LOAD_AUTO){
			butAutoLoad = new JButton("Load Calibration Images and calibrate");
			butAutoLoad.setActionCommand("butAutoLoad");
			butAutoLoad.addActionListener(this);
			add(butAutoLoad);
		}else if(LoadMode == LOAD_FROMFILE){
			// The file is selected and read into MyUnmixer in actionPerformed.
		}
		add(Box.createRigidArea(new Dimension(0,25)));
		revalidate();
	}
	
	public double getParameter(int StructureInd, int ExcitationInd,int DetectionInd)
		throws IndexOutOfBoundsException
	{
		return MyUnmixer.getParameter(StructureInd, ExcitationInd, DetectionInd);
	}
	
	/**
	 * Each calibration failure is reported for its own pair, and the loop goes on with the
	 * remaining pairs.
	 */
	private void doCalibrate(){
		boolean DoFit = cbxDoFit.isSelected();
		for(int i = 0; i < Dyes.length; i++){			 // Structure has Dye
			for(int j =0; j < Dyes.length; j++){		 // for all Excitations
				int CurrListInd = cboSelImps[i][j].getSelectedIndex();
				// Any index below ImpTitles.length is a real image; the "*none*" entry fails this
				// test.
				if(CurrListInd < ImpTitles.length){
					// The title list and wList share indices, so the selected position yields the
					// window ID.
					ImagePlus CurrImp = WindowManager.getImage(wList[CurrListInd]);
					String vals = "";
					int strind = 0, exind = 0;
					try{
						// i and j are the structure and excitation the user meant; the values are
						// then stored at the indices the calculator reports, which need not equal
						// i and j.
						ImpMeanCalculator ParamCalculator = new ImpMeanCalculator(CurrImp, Dyes, DoFit, i, j);
						strind = ParamCalculator.getStructureIndex();
						exind = ParamCalculator.getExcitationIndex();
						MyUnmixer.setStructureExcitationParameters(
								ParamCalculator.getStructureIndex(), 
								ParamCalculator.getExcitationIndex(), 
								ParamCalculator.getValues());
					}catch(ExcitationException e){
						IJ.showMessage("There is something wrong with the excitations: \n" + e.getMessage());
					}catch(DyeNotFoundException e){
						IJ.showMessage("Did not find all of the dyes that need to be present. \n" + e.getMessage());
					}catch(StructureNotFoundException e){
						IJ.showMessage("Did not find the right structure. " +"\n" + e.getMessage());
					}catch(IndexOutOfBoundsException e){
						IJ.showMessage("Index is out of bounds setting the Structure(" + Dyes[i] + ")Excitation(" + Dyes[j] +
								") Parameters for " + ImpTitles[CurrListInd] +
								"\nException Message: " + e.getMessage());
						IJ.showMessage("\nImpMeanStructureIndex: " + strind +
								"\nImpMeanExcitationIndex: " + exind + 
								"\nValues: " + vals);
						
					}
				}// if an image is selected
			} // end for Excitation index
		}// end for Structure index
	}// do Calibrate
	
	private void doAutoLoad(){
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);
		if(fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File[] MyFolder = new File[] {fc.getSelectedFile()};
		// The chosen folder is searched recursively, so files in every subfolder are included.
		File[] MyFiles = (File[])getAllSubFolderFiles(MyFolder[0]).toArray(new File[0]);
		
		// Structure and excitation of each file come from its metadata (supposed indices -1); the
		// channel means are used, as without a Gaussian fit in "Load all @ once".
		for(int i=0; i<MyFiles.length; i++){
			try{
				// Only the first image that Bio-Formats returns for each file is used.
				ImagePlus CurrImp = BF.openImagePlus(MyFiles[i].getAbsolutePath())[0];
				// Passing -1 for both indices leaves structure and excitation to the calculator
				// instead of a user choice.
				ImpMeanCalculator ParamCalculator = new ImpMeanCalculator(CurrImp, Dyes, false, -1, -1);
				MyUnmixer.setStructureExcitationParameters(ParamCalculator.getStructureIndex(),
						ParamCalculator.getExcitationIndex(), ParamCalculator.getValues());
			}catch(Exception e){
				IJ.showMessage("Could not calibrate with " + MyFiles[i].getName() + ":\n" + e.getMessage());
			}
		}
		
	}
	
	/**
	 * Plain files are collected directly, and every other entry is treated as a folder and
	 * searched the same way, depth first, in the order listFiles returns.
	 */
	private ArrayList getAllSubFolderFiles(File StartFolder){
		File[] FileList = StartFolder.listFiles();
		ArrayList result = new ArrayList();
		for(int i = 0; i < FileList.length; i++){
			if(FileList[i].isFile()){
				result.add(FileList[i]);
			}else{
				result.addAll(getAllSubFolderFiles(FileList[i]));
			}
		}
		return result;
	}// getAllSubFolderFiles
	
}// LoadCalImps
