/*
 * Callback contract for applying or cancelling a cell editor's value.
 */
package com.tordarel.gui.jface;

import org.eclipse.jface.viewers.CellEditor;

interface CellEditorListener {
    void applyEditorValue(CellEditor editor);
    void cancelEditor(CellEditor editor);
}
