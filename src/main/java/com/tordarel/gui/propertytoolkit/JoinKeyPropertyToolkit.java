/*
 * Creates a join-key cell editor for the edited component and configures it from the property's
 * type descriptor. It uses an optional key size and an optional delimited labels string whose
 * positions map, in order, to the title, the master key, the slave key, the fields, the key
 * mapping, the master key field and the slave key field labels.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.JoinKeyCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.data.Defaults;

/**
 * Rich editor for join keys.
 */
public class JoinKeyPropertyToolkit extends AbstractUIPropertyToolkit {

	public CellEditor getEditor(Composite parent) {
		ETLComponent component = (ETLComponent) getEditableValue();
		BasicTypeDescriptor typeDescriptor = getPropertyDescriptor().getType();
        JoinKeyCellEditor cellEditor = new JoinKeyCellEditor(parent, component, false);
        
        // The key size is applied only when the size attribute exists; otherwise setKeySize is
        // never called.
        if (typeDescriptor.existAttribute("size")) {
            cellEditor.setKeySize(typeDescriptor.getIntAttribute("size"));
        }
        if (typeDescriptor.existAttribute("labels")) {
            // The split uses the component key-field delimiter pattern, and each resulting
            // position feeds one setter.
            String[] label = typeDescriptor.getStringAttribute("labels").split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX);
            // Each setter runs only if the split produced that many entries. A string with three
            // parts sets the title, master and slave labels and leaves the other four setters
            // uncalled.
            if (label.length > 0) {
                cellEditor.setTitle(label[0]);
            }
            if (label.length > 1) {
                cellEditor.setMasterKeyLabel(label[1]);
            }
            if (label.length > 2) {
                cellEditor.setSlaveKeyLabel(label[2]);
            }
            if (label.length > 3) {
                cellEditor.setFieldsLabel(label[3]);
            }
            if (label.length > 4) {
                cellEditor.setKeyMappingLabel(label[4]);
            }
            if (label.length > 5) {
                cellEditor.setMasterKeyFieldLabel(label[5]);
            }
            if (label.length > 6) {
                cellEditor.setSlaveKeyFieldLabel(label[6]);
            }
        }
        return cellEditor;
	}
}
