package com.tordarel.gui.plugin;

import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Factory to create instances of Extensions defined by the name of the property which holds the plugin class.
 *
 * @param <T> Type of the generated Extension
 */
public class ExtensionFactory<T> {
	private IConfigurationElement configurationElement;
	private String propertyName;
	
	public ExtensionFactory(IConfigurationElement configurationElement, String propertyName) {
		this.configurationElement = configurationElement;
		this.propertyName = propertyName;
	}
	
	/** Creates instance of pluginable object */
	@SuppressWarnings("unchecked")
	public T createInstance() {
		try {
			// propertyName names the attribute holding the class to instantiate.
			return (T) configurationElement.createExecutableExtension(propertyName);
		} catch (CoreException e) {
			// All element attributes are collected into the message so the faulty extension
			// declaration can be identified.
			Properties attributes = new Properties();
			for (String attributeName : configurationElement.getAttributeNames())
				attributes.setProperty(attributeName, configurationElement.getAttribute(attributeName));
			
			throw new RuntimeException("Pluginable class defined by attribute '" + propertyName + "' cannot be provided.\n"
					+ configurationElement.getName() + ": " + attributes.toString(), e);
		}
	}
}
