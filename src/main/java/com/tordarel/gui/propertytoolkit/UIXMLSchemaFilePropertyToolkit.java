/*
 * Creates a schema cell editor for a file property. It extends the file chooser's URL selection
 * settings with namespace-binding options from the property's type descriptor and gives the editor
 * the element's property source.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.NamespaceConfigurationCopy;
import com.tordarel.gui.jface.viewers.SchemaCellEditor;
import com.tordarel.gui.jface.viewers.UrlSelectionConfiguration;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class UIXMLSchemaFilePropertyToolkit extends FileChooserPropertyToolkit {
	
	@Override
	protected NamespaceConfigurationCopy buildEditorConfiguration() {
		NamespaceConfigurationCopy configuration = new NamespaceConfigurationCopy();
		// The inherited configuration is built first and copied into the namespace-aware one, so
		// its URL settings carry over.
		UrlSelectionConfiguration superConfiguration = super.buildEditorConfiguration();
		superConfiguration.copyTo(configuration);
		BasicTypeDescriptor typeDescriptor = getPropertyDescriptor().getType();
		// Each option is applied only when its attribute exists, otherwise the copied defaults
		// stay; updateNamespaceBinding becomes true only for the text "true", in any letter case.
		if (typeDescriptor.existAttribute("namespaceBindingProperty")) {
			configuration.setNamespaceBindingPropertyName(String.valueOf(
					typeDescriptor.getStringAttribute("namespaceBindingProperty")));
		}
		if (typeDescriptor.existAttribute("updateNamespaceBinding")) {
			configuration.setUpdateNamespaceBindings(Boolean.valueOf(
					typeDescriptor.getStringAttribute("updateNamespaceBinding")));
		}
		return configuration;
	}

	@Override
	public CellEditor getEditor(Composite parent) {
		ElementBase modelElement = (ElementBase) getEditableValue();
		SchemaCellEditor fileCellEditor = new SchemaCellEditor(parent, modelElement, buildEditorConfiguration());
		fileCellEditor.setPropertySource(getPropertySource());
		return fileCellEditor;
	}
}
