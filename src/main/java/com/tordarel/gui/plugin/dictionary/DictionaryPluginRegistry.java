/*
 * Static list of dictionary plugins built from extension configuration elements: register
 * instantiates each element's editor factory, and getPlugin looks plugins up by type.
 */
package com.tordarel.gui.plugin.dictionary;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

public class DictionaryPluginRegistry{

	private static final String ID_ATTRIBUTE = "id";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String TYPE_ATTRIBUTE = "type";
	private static final String EDITOR_FACTORY_ATTRIBUTE = "editorFactory";
	
	private static List<DictionaryPlugin> plugins = new ArrayList<DictionaryPlugin>();
	
	public static void register(IConfigurationElement element) {
		DictionaryEditorFactory editorFactory = null;
		
		try {
			// If the factory cannot be created or cast, the stack trace is printed and the element
			// is skipped, so no plugin is added without a factory.
			editorFactory = (DictionaryEditorFactory)element.createExecutableExtension(EDITOR_FACTORY_ATTRIBUTE);
		}
		catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		
		plugins.add(new DictionaryPlugin(element.getAttribute(ID_ATTRIBUTE), element.getAttribute(NAME_ATTRIBUTE), element.getAttribute(TYPE_ATTRIBUTE), editorFactory));
	}
	
	public static DictionaryPlugin getPlugin(String type) {
		// Linear scan in registration order: the first plugin whose type equals the argument wins,
		// later ones of the same type are shadowed, and null means no match.
		for (DictionaryPlugin plugin: plugins) {
			if (plugin.getType().equals(type)) {
				return plugin;
			}
		}
		
		return null;
	}
	
	public static List<DictionaryPlugin> getPlugins() {
		// Returns the live internal list, not a copy.
		return plugins;
	}
	
}
