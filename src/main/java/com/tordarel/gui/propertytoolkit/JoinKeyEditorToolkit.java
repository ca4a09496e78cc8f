/*
 * Configures a hash join key cell editor for a component from two optional attributes of the
 * property type. "size" gives the key sizes as integers, and "labels" gives up to seven captions
 * for the editor's title and columns. Both attributes are split with the component key field
 * delimiter.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.HashJoinKeyCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.data.Defaults;

public class JoinKeyEditorToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		ETLComponent component = (ETLComponent) getEditableValue();
		
		int keySize[] = null;
		BasicTypeDescriptor typeDescriptor = getPropertyDescriptor().getType();
		
		// Every part must be a whole number; Integer.parseInt throws NumberFormatException on any
		// other text.
		if (typeDescriptor.existAttribute("size")) {
			String key[] = typeDescriptor.getStringAttribute("size").split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX);
			// Each delimited part becomes one size, so three parts give an array of three sizes.
			keySize = new int[key.length];
			
			for (int i=0;i<key.length;i++) {
				keySize[i] = Integer.parseInt(key[i]);
			}
		}

		String title = null; 
		String slaveKeyLabel = null;
		String keyMappingLabel = null;
		String masterFieldNameLabel = null;
		String masterFieldTypeLabel = null;
		String slaveKeyFieldMappedLabel = null;
		String slaveFieldsLabel = null;
		
		if (typeDescriptor.existAttribute("labels")) {
			String tmp[] = typeDescriptor.getStringAttribute("labels").split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX);
			
			// The labels are positional, from the title first to the slave fields label seventh;
			// with only three parts, the last four setters receive null.
			if (tmp.length > 0) title = tmp[0];
			if (tmp.length > 1) slaveKeyLabel = tmp[1];
			if (tmp.length > 2) keyMappingLabel = tmp[2];
			if (tmp.length > 3) masterFieldNameLabel = tmp[3];
			if (tmp.length > 4) masterFieldTypeLabel = tmp[4];
			if (tmp.length > 5) slaveKeyFieldMappedLabel = tmp[5];
			if (tmp.length > 6) slaveFieldsLabel = tmp[6];
		}
		
		HashJoinKeyCellEditor editor = new HashJoinKeyCellEditor(parent, component);
		
		// Without a "size" attribute setKeySize is never called, and the editor keeps whatever
		// sizes it holds by itself.
		if (keySize != null)
			editor.setKeySize(keySize);
		
		editor.setTitle(title);
		editor.setSlaveKeyLabel(slaveKeyLabel);
		editor.setKeyMappingLabel(keyMappingLabel);
		editor.setMasterFieldNameLabel(masterFieldNameLabel);
		editor.setMasterFieldTypeLabel(masterFieldTypeLabel);
		editor.setSlaveKeyFieldMappedLabel(slaveKeyFieldMappedLabel);
		editor.setSlaveFieldsLabel(slaveFieldsLabel);
		
		return editor;
	}

}
