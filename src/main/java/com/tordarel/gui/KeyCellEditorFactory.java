/*
 * Supplies key cell editors bound to one record's metadata. Each request builds a fresh
 * KeyCellEditor on the given parent, with an empty string as the third argument.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.type.attribute.type.CellEditorProvider;
import com.tordarel.gui.jface.viewers.KeyCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataRecordMetadata;

public class KeyCellEditorFactory implements CellEditorProvider {

	private DataRecordMetadata metadata;
	
	public KeyCellEditorFactory(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}
	
	@Override
	public CellEditor getCellEditor(Composite parent) {
		return new KeyCellEditor(parent, metadata, "");
	}

}
