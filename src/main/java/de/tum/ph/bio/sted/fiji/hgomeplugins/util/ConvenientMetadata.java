package de.tum.ph.bio.sted.fiji.hgomeplugins.util;

import de.tum.ph.bio.sted.fiji.util.MiniXMLParser;

import ij.IJ;
import ij.ImagePlus;

import loci.common.services.ServiceException;
import loci.formats.FormatTools;
import loci.formats.meta.IMetadata;
import loci.formats.services.OMEXMLServiceImpl;

import ome.xml.model.primitives.PositiveInteger;

/**
 * Reads everything once in the constructor; if the OME-XML cannot be parsed it says so and returns
 * early, and all fields except imp stay null.
 */
public class ConvenientMetadata{
	/** Convenience class for accessing some often used pieces of metadata from the OME/XML described by a StackImp hyperstack.*/
    //The (unprocessed) ImagePlus with the stack to be processed
    private ImagePlus imp;                   
    //key numbers to interpret the stack ordering
    private int[] ZCTsizes;                         
    //physical pixel sizes (XYZ)
    private double PhysicalSizes[];     
    //Dimension Order
    private String DimensionOrder;            
    //Number of channels
    private int noC;                              
    //List with Dye names
    private String DyeList[];               
    private String ChannelNames[];
    //List with Emission wavelengths, ChannelCentres is UINT32
    private PositiveInteger [] EmWls;            
    //List with excitation wavelengths, ExChannelCentres is UINT32
    private PositiveInteger [] AbsWls;
    //EmFilterCutIn is UINT32
    private PositiveInteger [] EmFilterCutIn;          
    //EmFilterCutOut is UINT32
    private PositiveInteger EmFilterCutOut[];        
    //Excitation intensities for each channel, 
    //read from the XMLAnnotation of each channel
    private double ExInts[];          

    public ConvenientMetadata(ImagePlus Imp){
        
        imp = Imp;  
        
        // The OME-XML text is taken from the description of the image's original file info, not
        // from the ImagePlus itself; an image made in memory has none.
        String OmeXml= Imp.getOriginalFileInfo() == null ? null : Imp.getOriginalFileInfo().description;             
        //parse the OMEXML metadata
        IMetadata Meta;
        try{
        	Meta= (new OMEXMLServiceImpl()).createOMEXMLMetadata(OmeXml);
        }
        catch(ServiceException se) {
        	 IJ.error("Could not read the OME-XML of " + Imp.getTitle() + ":\n" + se.getMessage());
        	 return;
        }
        
        // Order is Z, C, T; getZCTcoords, getIndex and getNoPlanes read the entries in this order.
        ZCTsizes = new int[3];
        //no of z planes
        ZCTsizes[0]=Meta.getPixelsSizeZ(0).getValue();     
        //no of channels
        ZCTsizes[1]=Meta.getPixelsSizeC(0).getValue();     
         //no of t planes
        ZCTsizes[2]=Meta.getPixelsSizeT(0).getValue();   
        
        PhysicalSizes= new double[3];
        //PhysicalSize X
        PhysicalSizes[0]=Meta.getPixelsPhysicalSizeX(0).getValue();  
        //PhysicalSize Y
        PhysicalSizes[1]=Meta.getPixelsPhysicalSizeY(0).getValue();
        //PhysicalSize Z, which a 2D image may lack; it then stays 0
        if (Meta.getPixelsPhysicalSizeZ(0) != null) PhysicalSizes[2]=Meta.getPixelsPhysicalSizeZ(0).getValue();   
        
        //Dimension Order
        DimensionOrder= Meta.getPixelsDimensionOrder(0).getValue();
        //no of channels
        noC = Meta.getChannelCount(0);
        
        //initialize the various resolved metadata lists           
        DyeList = new String[noC];       
        ChannelNames = new String[noC];
        EmWls = new PositiveInteger[noC];
        AbsWls = new PositiveInteger[noC];            
        EmFilterCutIn = new PositiveInteger[noC];     
        EmFilterCutOut = new PositiveInteger[noC];
        ExInts = new double[noC];
        
        String FilterSetRef = "";
        String EmFilterRef = "";
        int FilterSetIndex = -1;
        int EmFilterIndex = -1;
        
        //the unsorted list of FilterSetIDs within this OME/XML
        String [] FilterSetIDs = new String[ Meta.getFilterSetCount(0) ];             
        // Position j in this array is the FilterSet index the other FilterSet getters expect, so
        // IDs are matched to indices here.
        for(int i = 0; i < Meta.getFilterSetCount(0); i++){
            FilterSetIDs[i] = Meta.getFilterSetID(0, i);
        }
        //the unsorted list of FilterIDs within this OME/XML 
        String [] FilterIDs = new String[ Meta.getFilterCount(0) ];             
        for(int i = 0; i < Meta.getFilterCount(0); i++){
            FilterIDs[i] = Meta.getFilterID(0, i);
        }
        
        // Each channel is mapped through two ID lookups: channel to FilterSet, then FilterSet's
        // first emission filter to Filter, whose transmittance range gives CutIn and CutOut.
        for (int i = 0 ; i < noC; i++){
            // each channel looks its own filter set and filter up
            FilterSetIndex = -1;
            EmFilterIndex = -1;
            //read out the Fluorophore information
            DyeList[i] = Meta.getChannelFluor(0,i);  
            //read out the Channel Names
            ChannelNames[i] = Meta.getChannelName(0,i);
            //read out the EmWavelengths
            EmWls[i] = Meta.getChannelEmissionWavelength(0,i);
            //read out the AbsWavelengths
            AbsWls[i] = Meta.getChannelExcitationWavelength(0,i);
            
            //Filter recognition routine
                      
            /*
            /OME/Instrument[1]/FilterSet[x]/FilterRef[1].ID <= 
            /OME/Image[1]/Pixels[1]/Channel[x].FilterSetRef(i) ==
            /OME/Instrument[1]/FilterSet[x].ID(i)
            /OME/Instrument[1]/FilterSet[i]/TransmittanceRange.CutIn (i)...CutOut
            */
                      //read out the ID (index) of the FilterSet for the current channel i:
            FilterSetRef = Meta.getChannelFilterSetRef(0,i);
            
            //find the FilterSetIndex and EmFilterIndex for the currently processed channel i        
            //first, retrieve the right FilterSet index from the unsorted IDs
            for (int j = 0; j < FilterSetIDs.length; j++){
                // There is no break, so if an ID occurs more than once the last match wins.
                if (FilterSetRef.equals(FilterSetIDs[j])){
                    FilterSetIndex = j;
                }
            }
            if (FilterSetIndex == -1) IJ.showMessage("FilterSetIndex not found for FilterSet "+FilterSetRef);
            //read out the ID (index) of the corresponding emission filter; without a filter set there is none
            EmFilterRef = FilterSetIndex == -1 ? "" : Meta.getFilterSetEmissionFilterRef(0,FilterSetIndex,0);
            
            //second, retrieve the right EmFilter index from the unsorted IDs
            for (int j = 0; j < FilterIDs.length; j++){
                if (EmFilterRef.equals(FilterIDs[j])){
                    EmFilterIndex = j;
                }
            }
            if (EmFilterIndex == -1 && FilterSetIndex != -1) IJ.error("FilterIndex not found for Filter "+EmFilterRef);
            
            //read out the EmFilter properties of the Filter indexed by the EmFilterindex; without a filter they stay null
            EmFilterCutIn[i]= EmFilterIndex == -1 ? null : Meta.getTransmittanceRangeCutIn(0,EmFilterIndex);
            // EmFilterIndex is passed as the filter index, so it must be a position in FilterIDs.
            EmFilterCutOut[i]= EmFilterIndex == -1 ? null : Meta.getTransmittanceRangeCutOut(0,EmFilterIndex);
            //read out the ExcitationIntensity
            String XMLAnnot = Meta.getXMLAnnotationValue(i);
            String ExIntString = new MiniXMLParser().GetValue(XMLAnnot, "ExcitationIntensity");
            // Double.parseDouble throws NumberFormatException on non-numeric text and
            // NullPointerException on null, which ends construction.
            ExInts[i] = Double.parseDouble(ExIntString);
        }
    }
    
    /**
     * These getters return the internal arrays, so changes by the caller are seen by this object.
     */
    public String[] getDyes(){
		return DyeList;
	}
    public String[] getChannelNames(){
		return ChannelNames;
	}
    public double[] getExInts(){
		return ExInts;
	}
    
    //returns the ZCT coordinates for the running HyperStack index i 
    public int[] getZCTcoords(int i){
        // With order XYZCT and sizes Z=3, C=2, T=4 (24 planes), index 7 gives {1, 0, 1}: z = 7 %
        // 3, c = (7 / 3) % 2, t = 7 / 6.
        return FormatTools.getZCTCoords(DimensionOrder, ZCTsizes[0], ZCTsizes[1], ZCTsizes[2],
                ZCTsizes[0]*ZCTsizes[1]*ZCTsizes[2], i);
    }
    
    //returns the index (HyperStack coordinate) for an array of ZCT coordinates
    public int getIndex(int[] ZCTcoords){
        // Inverse of getZCTcoords: {1, 0, 1} with sizes 3, 2, 4 gives 1 + 0*3 + 1*6 = 7.
        return FormatTools.getIndex(DimensionOrder, ZCTsizes[0], ZCTsizes[1], ZCTsizes[2],
                ZCTsizes[0]*ZCTsizes[1]*ZCTsizes[2],ZCTcoords[0],ZCTcoords[1],ZCTcoords[2]);
    }
    
    //returns the ZCT sizes of the hyperstack
    public int[] getZCTsizes(){
        return ZCTsizes;
    }
    
    //returns the physical sizes of XYZ
    public double[] getPhysicalSizes(){
        return PhysicalSizes;
    }
    
    //no of planes in the stack, computed from ZCTsizes
    public int getNoPlanes(){
        // For sizes 3, 2, 4 this is 24.
        return (ZCTsizes[0]*ZCTsizes[1]*ZCTsizes[2]);
    }
    
}
