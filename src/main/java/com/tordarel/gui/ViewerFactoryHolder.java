package com.tordarel.gui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Holder of yet not instantiated {@link ViewerFactory}.
 */
public class ViewerFactoryHolder {

	private final IConfigurationElement configurationElement;
	private ViewerFactory viewerFactory;
	
	/**
	 * Constructor. The {@link ViewerFactory} instance is not instantiated automatically.
	 * @see #getViewerFactory()
	 * @param configurationElement xml configuration
	 */
	public ViewerFactoryHolder(IConfigurationElement configurationElement) {
		this.configurationElement = configurationElement;
	}
	
	/**
	 * Returns instance of {@link ViewerFactory}, if it was not instantiated yet, it is created during the first call
	 * </p>Attribute with name "viewerFactory" defines class name of {@link ViewerFactory}.
	 * 
	 * @return cached instance of {@link ViewerFactory}
	 */
	public ViewerFactory getViewerFactory() {
		// Created on first call only; a failure leaves null, gets logged, and is retried on the
		// next call.
		if (viewerFactory == null) {
			try {
				// The "viewerFactory" attribute names the class that the extension registry
				// instantiates.
				viewerFactory = (ViewerFactory) configurationElement.createExecutableExtension("viewerFactory");
			} catch (CoreException e) { // log error
				GuiPlugin.logErrorMessage("XmlSourceViewerFactory for property '" + getProperty() + "' cannot be instantiated.", e);
			}
		}
		return viewerFactory;
	}
	
	private String getProperty() {
		return configurationElement.getAttribute("property");
	}
}
