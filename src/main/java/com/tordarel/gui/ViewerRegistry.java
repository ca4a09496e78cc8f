/*
 * Static registry that maps a property attribute type to the viewer factory declared by a plugin
 * configuration element, and uses it to create expression editors. create falls back to a plain
 * source text editor when no element is registered for the type or its holder yields no factory.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.ETLComponent;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Store propertyEditors configured in plugin.xml file for property expansion.
 * 
 */
public class ViewerRegistry {
	public static final String propertyAttribute = "property";
	public static final String viewerFactoryAttribute = "viewerFactory";

	/**
	 * Shared by all callers; registering the same property again replaces the earlier entry.
	 */
	private static Map<String, ViewerFactoryHolder> plugins = new HashMap<String, ViewerFactoryHolder>();

	public static void register(IConfigurationElement element) {
		final String attributeType = element.getAttribute(propertyAttribute);
		plugins.put(attributeType, new ViewerFactoryHolder(element));
	}

	/**
	 * Create new propertyEditors based on implementation defined in plugin.xml
	 * file.
	 * 
	 * @return new propertyEditor
	 */
	public static ExpressionEditor create(String attributeType, ETLComponent component) {
		ViewerFactoryHolder plugin = plugins.get(attributeType);

		if (plugin != null) {
			ViewerFactory factory = plugin.getViewerFactory();
			if (factory != null) {
				return factory.create(component, attributeType);
			}
		}

		return createDefault();
	}

	private static ExpressionEditor createDefault() {
		return new SourceTextEditor();
	}
}
