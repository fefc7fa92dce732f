/*
 * Checks that GetValue returns the text of the first element with the tag (4, not the later 7) and
 * reads other tags in the same string. It returns null when no element has that exact tag,
 * including when only the shorter Excitation element is present.
 */
package de.tum.ph.bio.sted.fiji.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MiniXMLParserTest {

	@Test
	public void readsTheFirstElementsTextAndNullWhereThereIsNone() {
		String xml = "<ExcitationIntensity>4</ExcitationIntensity><IntensityUnit>mW</IntensityUnit>"
				+ "<ExcitationIntensity>7</ExcitationIntensity>";
		MiniXMLParser parser = new MiniXMLParser();
		assertEquals("4", parser.GetValue(xml, "ExcitationIntensity"));
		assertEquals("mW", parser.GetValue(xml, "IntensityUnit"));
		assertNull(parser.GetValue(xml, "STEDIntensity"));
		assertNull(parser.GetValue("<Excitation>4</Excitation>", "ExcitationIntensity"));
	}
}
