package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.utils.StringValueConverter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * Chooser of a key of the graph's dictionary; a key can also be typed.
 */
public class DictionaryKeyToolkit extends UIEnumPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		return new ObjectComboCellEditor(parent, getLabelProvider(), getItems(), getPropertyDescriptor().getType().getType());
	}

	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new PropertyLabelProvider(null, getPropertyDescriptor());
		}
		return labelProvider;
	}

	@Override
	protected Object[] loadItems() {
		List<Object> ret = new ArrayList<Object>();
		ETLGraph graph = ((ElementBase) getEditableValue()).getGraph();
		if (graph != null) {
			for (GraphDictEntry entry : graph.getDictionary()) {
				ret.add(StringValueConverter.convert(entry.getName(), getPropertyDescriptor().getType().getType()));
			}
		}
		return ret.toArray();
	}
}
