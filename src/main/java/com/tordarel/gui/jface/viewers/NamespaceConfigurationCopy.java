/*
 * Adds no state; copyTo only delegates to NamespaceConfiguration's copy of inherited settings.
 */
package com.tordarel.gui.jface.viewers;

public class NamespaceConfigurationCopy extends NamespaceConfiguration {

	public NamespaceConfigurationCopy() {
	}

	public void copyTo(NamespaceConfigurationCopy configuration) {
		super.copyTo(configuration);
	}
}
