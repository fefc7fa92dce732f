package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

import de.tum.ph.bio.sted.fiji.hgomeplugins.util.ConvenientMetadata;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import loci.formats.FormatTools;

/**
 * 
 * Panel to start the entire spectral unmixing process. Maintains the window list, and 
 * serves as a dispatcher to initialise the other panels that will lead the user
 * through the calibration process.
 *
 */
public class Panel_Startup extends JPanel implements ActionListener {

	// list of possible dyes. These usually are names like: green, Alexa488, GFP
	String[] Dyes;
	
	// titles of the open images
	String[] titles;
	
	// IDs of all open images
	int[] wList;
	
	// this one actually performs the unmixing. names of detection channels can be handled
	// individually
	SpectralUnmixer MyUnmixer;
	
	protected JPanel pnlSelImp;
	protected JComboBox cbxSelImp;
	
	protected JButton butUnmix;
	protected JButton butMix;
	
	protected Panel_LoadCalImps CalImpsLoader;
	protected Panel_ShowParameters ParameterShower;
	
	/**
	 * If no images are open, the constructor returns early with an empty panel. initDyes must run
	 * before CalImpsLoader and ParameterShower are used, because it creates them.
	 */
	Panel_Startup(){

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		wList = WindowManager.getIDList();
		if (wList==null) {
			IJ.error("No images are open.");
			return;
		}
		titles = new String[wList.length];
		for (int i=0; i<wList.length; i++) {
			ImagePlus imp = WindowManager.getImage(wList[i]);
			// An ID without an image gets an empty title, so titles stays parallel to wList.
			titles[i] = imp!=null?imp.getTitle():"";
		}
		pnlSelImp = new JPanel();
		pnlSelImp.setLayout(new BoxLayout(pnlSelImp, BoxLayout.X_AXIS));
		cbxSelImp = new JComboBox(titles);
		cbxSelImp.setActionCommand("cbxSelImp");
		cbxSelImp.addActionListener(this);
		pnlSelImp.add(cbxSelImp);
		initDyes();
		// Both sub-panels start disabled and are enabled once an image is chosen in cbxSelImp.
		CalImpsLoader.disable();
		ParameterShower.disable();
		add(pnlSelImp);
		add(CalImpsLoader);
		add(ParameterShower);
		butUnmix = new JButton("Unmix");
		butUnmix.setActionCommand("butUnmix");
		butUnmix.addActionListener(this);
		add(butUnmix);
		butMix = new JButton("Mix");
		butMix.setActionCommand("butMix");
		butMix.addActionListener(this);
		add(butMix);
		JButton butHelp = new JButton("Help");
		butHelp.setActionCommand("help");
		butHelp.addActionListener(this);
		add(butHelp);
	}
	
	public void actionPerformed(ActionEvent e) {
		if("cbxSelImp".equals(e.getActionCommand())){
			// Check if we address an image with a new dye-channel content. If so, init all 
			initDyes();
			CalImpsLoader.enable();
			ParameterShower.enable();
		}else if("butUnmix".equals(e.getActionCommand())){
			doUnmix();
		}else if("butMix".equals(e.getActionCommand())){
			doMix();
		}else if("help".equals(e.getActionCommand())){
			IJ.showMessage("Unmixes mixed channels based on images containing "+
				"only one dye and one excitation at a time.\n\n "+
				"The output is given in promille of the calibration structure.\n"+
				"That is, if the calibration image was recorded with 4\u00b5W and yields 60 counts,\n"+
				" and the image to be unmixed was recorded with 1\u00b5W and has 30 counts, "+
				"the result will have a pixel value of 2000.");
		}
	}

	/**
	 * Reads the dyes from the selected image's metadata. On the first call, or when the set counts
	 * as different, it creates a fresh unmixer and panels, so all earlier parameters are
	 * discarded.
	 */
	private void initDyes(){
		String[] oldDyes = Dyes;
		boolean sameDyes;
		// Start: Set the Dyes for the channels in the selected image.
		int selImpID = wList[cbxSelImp.getSelectedIndex()];
		ImagePlus selImp = WindowManager.getImage(selImpID);
		Dyes = new ConvenientMetadata(selImp).getDyes();
		// an image without dye metadata keeps the dyes before it, or, at the start, none
		if(Dyes == null && oldDyes == null){Dyes = new String[0];}
		if(oldDyes != null){
			/* Check if lists are identical */
			if(Dyes == null){IJ.showMessage("Dyes is null. returning"); Dyes = oldDyes; return;}
			if(Dyes.length == oldDyes.length){
				sameDyes = true;
				for(int i = 0; i < Dyes.length ; i++){
					if(!Objects.equals(Dyes[i], oldDyes[i])){
						sameDyes = false;
					}
				}
			}else{
				sameDyes = false;
			}
			if(sameDyes){
				return;
			}
		}
		IJ.showMessage("Different Dye set! Resetting Parameters");
		if(oldDyes != null){
			// the new panels take the places of the old ones, below the image selection
			remove(CalImpsLoader);
			remove(ParameterShower);
		}
		MyUnmixer = new SpectralUnmixer(Dyes.length);
		CalImpsLoader = new Panel_LoadCalImps(titles, wList, Dyes, MyUnmixer);
		ParameterShower = new Panel_ShowParameters(MyUnmixer, Dyes);
		if(oldDyes != null){
			add(CalImpsLoader, 1);
			add(ParameterShower, 2);
		}
		validate();
		repaint();
	}// initDyes
	
	private void doUnmix(){
		ImagePlus SelImp = WindowManager.getImage(wList[cbxSelImp.getSelectedIndex()]);
		double ExInts [] = (new ConvenientMetadata(SelImp)).getExInts();
		// ExInts carries the excitation intensities used for scaling. The help text's example:
		// calibration 60 counts at 4 µW is 15 per µW, the sample 30 counts at 1 µW is 30 per µW,
		// and 30 / 15 * 1000 gives 2000.
		ImagePlus ResImp = MyUnmixer.Unmix(SelImp, ExInts);
		ResImp.show();
	}// doUnmix
	
	/**
	 * Builds a duplicate in which channel MixInd is 1 and every other channel is 0 at each voxel,
	 * then passes it through the unmixer.
	 */
	private void doMix(){
		
		ImagePlus SelImp = WindowManager.getImage(wList[cbxSelImp.getSelectedIndex()]);

		ImagePlus newImp = SelImp.duplicate();
		Object MixDye = JOptionPane.showInputDialog(this, "Dye of the supposed structure:", "Mix",
				JOptionPane.QUESTION_MESSAGE, null, Dyes, Dyes[0]);
		if(MixDye == null){
			return;
		}
		int MixInd = Arrays.asList(Dyes).indexOf(MixDye);
		newImp.setTitle("Mixed with supposed structure at "+ Dyes[MixInd]);	
		
		/* Modify the duplicate */
		/* 1. Get a Stackwalker & Co */
		ImageStack newStack = newImp.getImageStack();
		String stackOrder = "XYCZT";
		int sizeZ = newImp.getNSlices();
		int sizeC = newImp.getNChannels();
		int sizeT = newImp.getNFrames();
		int[] sliceNdxes = new int[sizeC];
		
		for (int z = 0; z < sizeZ; z++) {
			for (int t = 0; t < sizeT; t++) {
				for (int x = 0; x < newStack.getWidth(); x++) {
					for (int y = 0; y < newStack.getHeight(); y++) {
						for (int ch = 0; ch < sizeC; ch++) {
							double value;
							if(ch==MixInd){
								value = 1.0;
							}else{
								value = 0.0;
							}
							// With the order XYCZT the channel varies fastest: plane = c + sizeC*z
							// + sizeC*sizeZ*t. Example: sizeC = 2, z = 1, c = 0, t = 0 gives plane
							// 2.
							sliceNdxes[ch] = FormatTools.getIndex(stackOrder, sizeZ, sizeC, sizeT, sizeZ * sizeC * sizeT, z, ch, t);
							newStack.setVoxel(x, y, sliceNdxes[ch], value);
						}
					}
				}
			}
		}
	    
		newImp.show();
		double ExInts [] = (new ConvenientMetadata(SelImp)).getExInts();
		ImagePlus mixedImp = MyUnmixer.Mix(newImp, ExInts);
		mixedImp.show();
	}
	
}// Panel_Startup
