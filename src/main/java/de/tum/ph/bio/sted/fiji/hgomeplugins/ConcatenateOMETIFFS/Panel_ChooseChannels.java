/*
 * Shows one row of checkboxes per opened image, one box per channel, and on OK builds a new image
 * from the ticked channels plus merged OME-XML. The constructor checks sizes and reads the channel
 * labels. actionPerformed starts from the first image's metadata with its channels removed. Then,
 * for each ticked box in image-then-channel order, CopyChannel appends that channel's planes to
 * one stack and its channel entry to the shared OME tree. The result opens in a DataBrowser and
 * the selection window is disposed.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins.ConcatenateOMETIFFS;

import de.tum.ph.bio.sted.fiji.hgomeplugins.util.ConvenientMetadata;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.process.ImageProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import loci.common.services.ServiceException;
import loci.formats.FormatTools;
import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;
import loci.formats.ome.OMEXMLMetadata;
import loci.formats.services.OMEXMLServiceImpl;
import loci.plugins.util.DataBrowser;

import ome.xml.model.Channel;
import ome.xml.model.OME;
import ome.xml.model.Pixels;

public class Panel_ChooseChannels extends JPanel implements ActionListener {
	int [] ChannelSizes; //number of channels for read files
	ImagePlus [] imps;
	int [] dimensions;
	/**
	 * Rows are indexed by image and columns by channel. A row whose image has fewer than maxChan
	 * channels keeps null entries past ChannelSizes[i], so every reader stops there.
	 */
	JCheckBox[][] cbxChosenChannels;  
	JFrame ParentFrame;



	public Panel_ChooseChannels(ImagePlus [] imps,JFrame ParentFrame) throws ImageSizeNotMatchingException //constructor
	{
		this.imps=imps;		
		this.ParentFrame=ParentFrame;

		//check whether dimensions match:
		dimensions=imps[0].getDimensions();
		for (int i=1;i<imps.length;i++){ //loop through imps
			int [] currdim = imps[i].getDimensions();
			// getDimensions gives width, height, channels, slices and frames. The channel count at
			// index 2 is not compared, so images may hold different numbers of channels while
			// width, height, z and t must agree.
			if ((dimensions[0]!=currdim[0])||
					(dimensions[1]!=currdim[1])||
					(dimensions[3]!=currdim[3])||
					(dimensions[4]!=currdim[4])){
				throw new ImageSizeNotMatchingException("size of image "
						+imps[i].getTitle()+" does not match to image "
						+imps[0].getTitle());
			}
		}

		
		ConvenientMetadata[] meta=new ConvenientMetadata[imps.length];
		ChannelSizes=new int[imps.length];
		int maxChan=0;
		for (int i=0;i<imps.length;i++){ //loop through imps
			meta[i]= new ConvenientMetadata(imps[i]);
			ChannelSizes[i]=meta[i].getDyes().length;
			// Example: images with 2 and 3 dyes give ChannelSizes {2, 3} and maxChan 3, which is
			// the width of the checkbox grid.
			if (ChannelSizes[i]>maxChan) maxChan=ChannelSizes[i];
		}
		
		

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));           
		add (new JLabel("Select Channels to concatenate:"));

		
		JLabel[] impDesc = new JLabel[imps.length];
		JPanel [] impPan = new JPanel[imps.length];
		cbxChosenChannels=new JCheckBox[imps.length][maxChan];
		for (int i=0;i<imps.length;i++){
			impPan[i]= new JPanel();
			impPan[i].setLayout(new BoxLayout(impPan[i], BoxLayout.X_AXIS));
			impDesc[i] = new JLabel(imps[i].getTitle()+"    ");
			impPan[i].add(impDesc[i]);
			for (int j=0;j<ChannelSizes[i];j++){
				cbxChosenChannels[i][j] = new JCheckBox(meta[i].getChannelNames()[j]+" - "+meta[i].getDyes()[j]);
				impPan[i].add(cbxChosenChannels[i][j]);
			}
			add(impPan[i]); //add each imp panel to the "big panel"
		}              		

		//add button "OK"
		JButton butOK=new JButton("OK");
		// actionPerformed matches on this command string, so the two must stay equal.
		butOK.setActionCommand("butOK");
		butOK.addActionListener(this);
		add(butOK);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if ("butOK".equals(e.getActionCommand())){
			//concatenate the files
			
			//create the image stack to concatenate into 
			ImageStack resultStack = new ImageStack(dimensions[0],dimensions[1]);
			// The merged metadata starts from the first image's OME-XML, read from the description
			// of its original file info. Without parseable XML, nothing is built.
			String OmeXml=imps[0].getOriginalFileInfo().description; 
			OMEXMLMetadata SrcMeta; 
			try {
				SrcMeta = new OMEXMLServiceImpl().createOMEXMLMetadata(OmeXml);
			} catch (ServiceException se) {IJ.error("No OME-XML in " + imps[0].getTitle() + ": " + se.getMessage()); return;} 
			OME AllMeta = (OME) SrcMeta.getRoot();
			// Clearing the channels first means the final tree lists only the ticked channels,
			// appended in the same order as their planes.
			AllMeta = RemoveMetadataChannels(AllMeta);
			
			for (int i=0; i<ChannelSizes.length;i++){
				for (int j=0; j<ChannelSizes[i];j++){
					if (cbxChosenChannels[i][j].isSelected()){
						CopyChannel(resultStack, imps[i], j,AllMeta);
					}
				}
			}
			ImagePlus result = new ImagePlus("Merge "+imps[0].getTitle(),resultStack);
			result.copyScale(imps[0]);
			IMetadata convertMetadata = MetadataTools.createOMEXMLMetadata();
			convertMetadata.setRoot(AllMeta);
			String omexmlstr="";
			try {
				omexmlstr=(new OMEXMLServiceImpl()).getOMEXML(convertMetadata); 
			} catch (Exception exc) {
				IJ.showMessage("Panel_Choosehannels: could not get OMEXML");
			}
			
			//attach the merged metadata to the result
			FileInfo fi = imps[0].getOriginalFileInfo();
			// The description of the first image's original file info is overwritten with the
			// merged XML, or with an empty string if serialization failed, before it is attached
			// to the result.
			fi.description = omexmlstr;
			result.setFileInfo(fi);
			
			//display the result as a data viewer
			DataBrowser db = new DataBrowser(result);
			db.setXML(omexmlstr);
			db.pack();
			db.show();
			ParentFrame.dispose();
		}
	}
	
	// Builds a single-channel stack from the image; the returned image only carries the source processor
	private ImagePlus getChannel(ImagePlus imp, int ChInd) {
		// -- Constants --
		final String stackOrder = "XYCZT";

		int zNumImages = imp.getNSlices();
		int cNumImages = imp.getNChannels();
		int tNumImages = imp.getNFrames();

		final ImageStack stack = new ImageStack(zNumImages, 1, tNumImages);
		ImageStack oldStack = imp.getImageStack();
		for (int zNdx = 0; zNdx < zNumImages; zNdx++) 
			for (int cNdx = 0; cNdx < cNumImages; cNdx++) 
				for (int tNdx = 0; tNdx < tNumImages; tNdx++) {
					for (int xNdx = 0; xNdx < stack.getWidth(); xNdx++) {
						for (int yNdx = 0; yNdx < stack.getHeight(); yNdx++) {
							final int oldSliceNdx = FormatTools.getIndex(stackOrder, zNumImages,
									cNumImages, tNumImages, zNumImages * cNumImages * tNumImages,
									zNdx, cNdx, tNdx);
							
							final int newSliceNdx = FormatTools.getIndex(stackOrder, zNumImages,
									1, tNumImages, zNumImages * cNumImages * tNumImages,
									zNdx, cNdx, tNdx);
							final double res = oldStack.getVoxel(xNdx, yNdx, oldSliceNdx);
							stack.setVoxel(xNdx, yNdx, newSliceNdx, res);
						}
					}
				}
		ImagePlus result=new ImagePlus();
		result.setProcessor(imp.getProcessor());
		IJ.showMessage("how to set an imageStack to an imp?");
		return result;
	}
	
	
	/** Copies a channel from source image to the target stack, selects the channel and copies single metadata entries to the complete OME-meta */
	private void CopyChannel(ImageStack DestStack, ImagePlus SrcImp,int SrcC, OME AllMeta){
		//file specific variables:
		String OmeXml=SrcImp.getOriginalFileInfo().description; 
		
		OMEXMLMetadata SrcMeta; 
		// When the source XML can't be parsed, the method returns before touching either the stack
		// or the metadata, so planes and channel entries stay in step.
		try {
			SrcMeta = new OMEXMLServiceImpl().createOMEXMLMetadata(OmeXml);
		} catch (ServiceException se) {IJ.error("No OME-XML in " + SrcImp.getTitle() + ", channel " + (SrcC+1) + " is left out: " + se.getMessage()); return;} 
		OME SrcRoot = (OME) SrcMeta.getRoot();
		// CopyMetadataOneChannel changes AllMeta in place and returns the same object, so the
		// caller's tree gains the channel even though only the local variable is reassigned.
		AllMeta=CopyMetadataOneChannel(AllMeta,SrcRoot,SrcC); 
	
		// Planes are appended with z outer and t inner. With 2 slices and 3 frames, each ticked
		// channel adds 6 planes, and the channels follow one another in the stack.
		for (int z=0;z<dimensions[3];z++){
			for (int t=0;t<dimensions[4];t++){
				// Positions are 1-based in channel, slice, frame order, hence the +1 on each
				// zero-based index.
				SrcImp.setPositionWithoutUpdate(SrcC+1,z+1,t+1); //set the slice to the desired position
				ImageProcessor dummyIpr = SrcImp.getProcessor(); //read out the ImageProcessor at the current slice
				DestStack.addSlice(dummyIpr); //add the slice to the stack

			}
		}
		
	}
	
	/** copies one channel of the xml-metadata to the allmeta*/
	private OME CopyMetadataOneChannel(OME AllMeta,OME ChanMeta, int ChannelIdx){
		// Image i of the source tree is paired with image i of the merged tree, so the source must
		// hold at least as many images, each with a channel at ChannelIdx.
		for (int i=0;i<AllMeta.sizeOfImageList();i++){
			Pixels allpxl=(AllMeta.getImage(i).getPixels());
			Pixels chanpxl=(ChanMeta.getImage(i).getPixels());		
			List <Channel> chnls=chanpxl.copyChannelList(); //get list of channels for that image
			Channel mychnl=chnls.get(ChannelIdx); //get the requested channel
			allpxl.addChannel(mychnl); // add it to the complete list
		}
		return AllMeta;
	}
	
	private OME RemoveMetadataChannels(OME Meta){
		for (int i=0;i<Meta.sizeOfImageList();i++){
			Pixels pxl=(Meta.getImage(i).getPixels());
			List <Channel> chnls=pxl.copyChannelList();
			// Each image's channel list is emptied by removing every entry copyChannelList
			// reported. The tree is changed in place and the same object is returned.
			for (int j=0;j<chnls.size();j++){
				pxl.removeChannel(chnls.get(j));
			}
		}
		return Meta;
	}
	
}
