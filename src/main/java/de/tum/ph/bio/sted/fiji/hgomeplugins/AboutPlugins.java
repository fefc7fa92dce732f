/*
 * Builds one help text from each plugin's static getAbout summary, each under a heading with the
 * plugin's name, and shows it in a single ImageJ message dialog. The class implements PlugIn, so
 * ImageJ calls run and never needs setup; run ignores its argument and only reads the plugins'
 * static summaries.
 */
package de.tum.ph.bio.sted.fiji.hgomeplugins;

import de.tum.ph.bio.sted.fiji.hgomeplugins.ConcatenateOMETIFFS.ConcatenateOMETIFFs;
import de.tum.ph.bio.sted.fiji.hgomeplugins.SaturationInt.CalcSaturationInt;
import de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing.SpectralUnmixing;

import ij.IJ;
import ij.plugin.PlugIn;
import ij.plugin.filter.PlugInFilter;

public class AboutPlugins implements PlugIn{
	
	String arg;
	
	/**
	 * Not part of the PlugIn interface; it only stores the argument and returns filter flags for
	 * any image type with no pixel changes.
	 */
	public int setup(String arg){
		this.arg = arg;
		return PlugInFilter.DOES_ALL | PlugInFilter.NO_CHANGES;
	}
	
	public void run(String arg){
		// Each entry is a heading line, then the summary, then a blank line that separates it from
		// the next entry.
		String text =" -- ComparePSFs: -- \n";
		text += ComparePSFs.getAbout();
		text += "\n\n";
		
		text += " -- CropHyperstack: -- \n";
		text += CropHyperstack.getAbout();
		text += "\n\n";
		
		text += " -- DrawImageOutline: -- \n";
		text += DrawImageOutline.getAbout();
		text += "\n\n";
		
		text += " -- EditOMEXML: -- \n";
		text += EditOMEXML.getAbout();
		text += "\n\n";
		
		text += " -- EvaluatePSF: -- \n";
		text += EvaluatePSF.getAbout();
		text += "\n\n";
		
		text += " -- FitPSFs: -- \n";
		text += FitPSFs.getAbout();
		text += "\n\n";
		
		text += " -- GetDonutMin: -- \n";
		text += GetDonutMin.getAbout();
		text += "\n\n";
		
		text += " -- GetRidOfHighPix: -- \n";
		text += GetRidOfHighPix.getAbout();
		text += "\n\n";
		
		text += " -- GlidingSum: -- \n";
		text += GlidingSum.getAbout();
		text += "\n\n";
		
		text += " -- LociMassImporter: -- \n";
		// This entry's summary is written out here instead of being read from a getAbout method.
		text += "Import several bio-formats files at the same time.\n Problem: even after selecting them, every time one is opened it opens a file dialog.";
		text += "\n\n";
		
		text += " -- MultiROIevolution: -- \n";
		text += MultiROIevolution.getAbout();
		text += "\n\n";
		
		text += " -- jpegScaleSave: -- \n";
		text += jpegScaleSave.getAbout();
		text += "\n\n";
		
		text += " -- ConcatenateOMETIFFs: -- \n";
		text += ConcatenateOMETIFFs.getAbout();
		text += "\n\n";
		
		text += " -- CalcSaturationInt: -- \n";
		text += CalcSaturationInt.getAbout();
		text += "\n\n";
		
		text += " -- SpectralUnmixing: -- \n";
		text += SpectralUnmixing.getAbout();
		text += "\n  \n"; 
		
		// The whole text, with its line breaks, goes into one dialog.
		IJ.showMessage(text);
	}
}
