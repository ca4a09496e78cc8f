package com.tordarel.gui.jface.viewers;

/**
 * Url selection configuration extended by the name of the namespace bindings
 * property.
 * 
 */
public class NamespaceConfiguration extends UrlSelectionConfiguration {

	private String namespaceBindingPropertyName;

	/**
	 * Bindings are updated unless a caller turns this off.
	 */
	private boolean updateNamespaceBindings = true;

	public NamespaceConfiguration() {
	}

	/**
	 * @return the name of the namespace bindings property
	 */
	public String getNamespaceBindingPropertyName() {
		return namespaceBindingPropertyName;
	}

	/**
	 * @param namespaceBindingPropertyName
	 *            the namespaceBindingPropertyName to set
	 */
	public void setNamespaceBindingPropertyName(String namespaceBindingPropertyName) {
		this.namespaceBindingPropertyName = namespaceBindingPropertyName;
	}

	public boolean isUpdateNamespaceBindings() {
		return updateNamespaceBindings;
	}

	public void setUpdateNamespaceBindings(boolean updateNamespaceBindings) {
		this.updateNamespaceBindings = updateNamespaceBindings;
	}

	/**
	 * Superclass state is copied first, then the two namespace fields. Any field added to this
	 * class must also be added to this copy.
	 */
	public void copyTo(NamespaceConfiguration configuration) {
		super.copyTo(configuration);
		configuration.setNamespaceBindingPropertyName(namespaceBindingPropertyName);
		configuration.setUpdateNamespaceBindings(updateNamespaceBindings);
	}
}
