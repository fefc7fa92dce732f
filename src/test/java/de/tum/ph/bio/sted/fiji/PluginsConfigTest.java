/*
 * Reads plugins.config from the test class path and checks each line that is neither blank nor a #
 * comment: its first comma-separated field must be the HGOMEplugins menu, and the class named in
 * its third field must load, be an ImageJ PlugIn or PlugInFilter, and build through a public
 * no-argument constructor.
 */
package de.tum.ph.bio.sted.fiji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.plugin.PlugIn;
import ij.plugin.filter.PlugInFilter;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class PluginsConfigTest {

	/** Every entry of plugins.config sits under Plugins>HGOMEplugins and names a class that ImageJ can run. */
	@Test
	public void everyEntryLoadsAsAnImageJPlugin() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				getClass().getClassLoader().getResourceAsStream("plugins.config"), "UTF-8"));
		int entries = 0;
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] parts = line.split(",");
			assertEquals(line, "Plugins>HGOMEplugins", parts[0].trim());
			Class<?> plugin = Class.forName(parts[2].trim());
			assertTrue(line, PlugIn.class.isAssignableFrom(plugin) || PlugInFilter.class.isAssignableFrom(plugin));
			plugin.getConstructor().newInstance();
			entries++;
		}
		// The count pins the number of entries, so adding or removing a menu entry means changing
		// this number as well.
		assertEquals(9, entries);
	}
}
