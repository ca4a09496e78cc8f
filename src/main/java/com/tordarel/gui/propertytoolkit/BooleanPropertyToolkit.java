/*
 * Edits a boolean property in a combo cell editor that offers ExBoolean true and false, labelled
 * by the toolkit's label provider.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.model.primitive.ExBoolean;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Boolean property, chosen from true and false.
 */
public class BooleanPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
		return new ObjectComboCellEditor(composite, getLabelProvider(), new Object[] { new ExBoolean(true), new ExBoolean(false) }, ExBoolean.class);
	}

}
