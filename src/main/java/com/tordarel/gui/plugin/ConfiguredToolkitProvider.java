package com.tordarel.gui.plugin;

import com.tordarel.gui.propertytoolkit.UIPropertyToolkit;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Implementation of {@link UIPropertyToolkitProvider} which uses Eclipse ({@link IConfigurationElement} 
 * to create properly configured instance of {@link UIPropertyToolkit}
 *
 */
public class ConfiguredToolkitProvider implements UIPropertyToolkitProvider {

	private IConfigurationElement configurationElement;

	ConfiguredToolkitProvider(IConfigurationElement configurationElement) {
		this.configurationElement = configurationElement;
	}

	@Override
	public UIPropertyToolkit createPropertyToolkit() {
		try {
			// Creates a new toolkit on every call.
			return (UIPropertyToolkit) configurationElement.createExecutableExtension("class");
		} catch (CoreException e) {
			// Returns null on failure, so callers must handle a missing toolkit.
			e.printStackTrace();
			return null;
		}
	}	
}
