/*
 * Declares one call that yields the currently selected FieldTE fields.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.transform.model.FieldTE;

public interface FieldsSelectable {
	public FieldTE[] getSelection();
}
