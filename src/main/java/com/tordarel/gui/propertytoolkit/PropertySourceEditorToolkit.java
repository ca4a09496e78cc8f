/*
 * Edits a property through a PropertySourceCellEditor, given the inherited label provider and the
 * current property source.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.PropertySourceCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class PropertySourceEditorToolkit extends AbstractUIPropertyToolkit {

    @Override
    public CellEditor getEditor(Composite composite) {
        return new PropertySourceCellEditor(composite, getLabelProvider(), getPropertySource());
    }

}
