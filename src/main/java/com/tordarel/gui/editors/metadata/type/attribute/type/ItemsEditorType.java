/*
 * Base for editors backed by a fixed list. Subclasses supply getItems, and the no-argument
 * getCellEditor wraps those items in a new StringComboCellEditor, separate from the
 * composite-taking version that ChoiceAttributeType builds.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import com.tordarel.gui.StringComboCellEditor;

import org.eclipse.jface.viewers.CellEditor;

public abstract class ItemsEditorType implements AttributeEditorType, CellEditorProvider {
	
	public CellEditor getCellEditor() {
		StringComboCellEditor editor = new StringComboCellEditor();
		editor.setItems(getItems());
		return editor;
	}

	protected abstract String[] getItems();
	
}
