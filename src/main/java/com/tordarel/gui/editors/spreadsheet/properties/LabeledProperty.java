package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Composite;

public abstract class LabeledProperty {
	private String label;
	
	/**
	 * Base for a labeled property with get/set value, an optional cell editor and drag-and-drop
	 * hooks.
	 */
	public abstract Object getValue();
	public abstract void setValue(Object value);
	
	public LabeledProperty(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * Null means the property has no editor.
	 */
	public CellEditor createEditor(Composite parent) {
		return null;
	}
	
	/**
	 * Tells whether a drop of the given type is accepted
	 * 
	 * @param operation
	 * @param transferType
	 * @return true if the drop is allowed, false otherwise
	 */
	public boolean isDropAllowed(int operation, TransferData transferType) {
		return false;
	}
	
	/**
	 * Handles dropped data
	 * 
	 * @param data
	 * @return true if the dropped data is handled, false otherwise
	 */
	public boolean performDrop(Object data) {
		return false;
	}

	/**
	 * Builds a combo editor over the given items; with SWT.READ_ONLY in the style, typing is
	 * disabled so only listed items can be chosen.
	 */
	public static ObjectComboCellEditor createViewer(Composite composite, Object[] os, int i) {
		ObjectComboCellEditor v = new ObjectComboCellEditor(composite, null, os, String.class, i);
		if ((i & SWT.READ_ONLY) != 0) v.setEditable(false);
		return v;
	}
 
	public boolean isEnabled() {
		return true;
	}

	/**
	 * Combo item that only displays a message.
	 */
	static class MessageItem {
		private String message;

		public MessageItem(String message) {
			this.message = message;
		}
		
		@Override
		public String toString() {
			return message;
		}
	}
}
