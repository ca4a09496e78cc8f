/*
 * Offers the names of the dictionary entries of the edited element's graph as the chooser's items,
 * each converted to the property's value type; an element with no graph gives an empty list.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.utils.StringValueConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooser of a key of the graph's dictionary; a key can also be typed.
 */
public class DictionaryKeyToolkit extends TextChoiceToolkit {

	@Override
	protected Object[] loadItems() {
		List<Object> ret = new ArrayList<Object>();
		ETLGraph graph = ((ElementBase) getEditableValue()).getGraph();
		if (graph != null) {
			for (GraphDictEntry entry : graph.getDictionary()) {
				// The target type comes from the property descriptor, so every item already has
				// the form the property stores.
				ret.add(StringValueConverter.convert(entry.getName(), getPropertyDescriptor().getType().getType()));
			}
		}
		return ret.toArray();
	}
}
