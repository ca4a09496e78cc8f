/*
 * Edits a property through a URL selection dialog bound to the edited element. The dialog is set
 * up from optional attributes of the property's type descriptor. Any attribute that is absent
 * leaves that setting at the configuration's default. buildEditorConfiguration is protected, so
 * subclasses can change how the configuration is built.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.dialog.url.resource.browser.SelectionModeEnum;
import com.tordarel.gui.dialog.url.resource.data.ResourceDirection;
import com.tordarel.gui.dialog.url.resource.data.ResourceDirectionType;
import com.tordarel.gui.jface.viewers.URLDialogCellEditor;
import com.tordarel.gui.jface.viewers.UrlSelectionConfiguration;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class FileChooserPropertyToolkit extends AbstractUIPropertyToolkit {

    /**
     * Each attribute is read only if present. "fields" maps through ResourceDirectionType.fromId,
     * "dictionary" through ResourceDirection.fromId, and "selectionMode" through
     * SelectionModeEnum.fromString. "single_url" and "mandatory_existing_file" go through
     * Boolean.parseBoolean, so any text other than a case-insensitive "true" gives false.
     */
    protected UrlSelectionConfiguration buildEditorConfiguration() {
        final BasicTypeDescriptor typeDescriptor = getPropertyDescriptor().getType();
        final UrlSelectionConfiguration configuration = new UrlSelectionConfiguration();

        if (typeDescriptor.existAttribute("fields")) {
            configuration.setFieldEnum(ResourceDirectionType.fromId(typeDescriptor.getStringAttribute("fields")));
        }
        if (typeDescriptor.existAttribute("dictionary")) {
            configuration.setDictionaryEnum(ResourceDirection.fromId(typeDescriptor.getStringAttribute("dictionary")));
        }
        if (typeDescriptor.existAttribute("single_url")) {
            configuration.setSingleURL(Boolean.parseBoolean(typeDescriptor.getStringAttribute("single_url")));
        }
        if (typeDescriptor.existAttribute("mandatory_existing_file")) {
            configuration.setMandatoryFile(Boolean.parseBoolean(typeDescriptor.
                    getStringAttribute("mandatory_existing_file")));
        }
        if (typeDescriptor.existAttribute("selectionMode")) {
            configuration.setSelectionMode(SelectionModeEnum.fromString(typeDescriptor.getStringAttribute("selectionMode")));
        }

        return configuration;
    }

    @Override
    public CellEditor getEditor(Composite composite) {
        final ElementBase modelElement = (ElementBase)getEditableValue();
        final URLDialogCellEditor fileCellEditor = new URLDialogCellEditor(composite, modelElement, buildEditorConfiguration());
        // The property source is handed over only after the editor is built, so the editor's
        // constructor cannot use it.
        fileCellEditor.setPropertySource(getPropertySource());
        return fileCellEditor;
    }

}
