package de.tum.ph.bio.sted.fiji.util;

/*This class reads single values out of small pieces of XML,
such as the XML annotations of an OME-XML, e.g.
<ExcitationIntensity>4</ExcitationIntensity>
*/
public class MiniXMLParser {

	/**
	 * Returns the text of the first element called Name in Xml, or null if there is none.
	 */
	public String GetValue(String Xml, String Name){
		if (Xml == null){
			return null;
		}
		String StartTag = "<" + Name + ">";
		int Start = Xml.indexOf(StartTag);
		if (Start < 0){
			return null;
		}
		Start += StartTag.length();
		int End = Xml.indexOf("</" + Name + ">", Start);
		if (End < 0){
			return null;
		}
		return Xml.substring(Start, End).trim();
	}
}
