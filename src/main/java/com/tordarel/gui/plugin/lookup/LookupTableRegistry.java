/*
 * Maps lookup table type strings to plugin instances created from extension elements, and creates
 * tables through the plugin found for a type. Types without a plugin fall back to the one
 * registered as UNKNOWN, so that plugin must be registered for unmatched types to yield a table.
 * createSharedLookupTable likewise needs a plugin registered as sharedLookup.
 */
package com.tordarel.gui.plugin.lookup;

import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.wizard.lookupTable.EditLookupTablePage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class LookupTableRegistry {

	public static final String SHARED_LOOKUP_TYPE = "sharedLookup";
	public static final String UNKNOWN_TYPE = "UNKNOWN";
	
	private static final Map<String, LookupTablePlugin> plugins = new HashMap<String, LookupTablePlugin>();

	public static void registerPlugin(IConfigurationElement element) throws CoreException, ClassNotFoundException {
		String type = element.getAttribute("type");
		// The plugin learns its type only here, after construction, and registering the same type
		// again replaces the earlier plugin.
		LookupTablePlugin plugin = (LookupTablePlugin) element.createExecutableExtension("class");
		plugin.setType(type);
		plugins.put(type, plugin);
	}

	public static LookupTablePlugin getPlugin(String type) {
		// A null or unregistered type returns the UNKNOWN plugin, or null if that is absent too.
		if (plugins.containsKey(type)) {
			return plugins.get(type);
		} else {
			return plugins.get(UNKNOWN_TYPE);
		}
	}

	/**
	 * Creates a lookup table without an id.
	 */
	public static LookupTable createLookupTable(Properties properties) {
		return createLookupTable(null, properties);
	}
	
	public static LookupTable createLookupTable(String id, Properties properties) {
		String type = properties.getProperty(AbstractLookupTable.TYPE_PROPERTY);
		LookupTablePlugin plugin = getPlugin(type);		
		return plugin.createLookupTable(id, properties);
	}

	public static Collection<EditLookupTablePage> getEditPages(ETLGraph graph) {
		// Pages are keyed by priority and returned in ascending priority order. Of two pages with
		// equal priority, only the later one in the iteration is kept; null pages are skipped.
		TreeMap<Integer, EditLookupTablePage> ret = new TreeMap<Integer, EditLookupTablePage>();
		for (LookupTablePlugin plugin : plugins.values()) {
			EditLookupTablePage page = plugin.createEditLookupTablePage(graph);
			if (page != null) {
				ret.put(page.getPriority(), page);
			}
		}
		return ret.values();
	}
	
	public static LookupTable createSharedLookupTable(String id, String sPathAbsInh) {
		LookupTablePlugin plugin = getPlugin(SHARED_LOOKUP_TYPE);
		Properties properties = new Properties();
		// The given path becomes the only property of the new table.
		properties.setProperty(ExternalLookupTable.PATH_PROPERTY, sPathAbsInh);
		return plugin.createLookupTable(id, properties);
	}
	
	public static LookupTable createUnknownLookupTable(String id, Properties properties) {
		LookupTablePlugin plugin = getPlugin(UNKNOWN_TYPE);
		return plugin.createLookupTable(id, properties);
	}
}
