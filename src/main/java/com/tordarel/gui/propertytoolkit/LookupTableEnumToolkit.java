/*
 * Lets the user pick a lookup table of the current graph, storing the table id as an ExString.
 * loadItems lists the ids of the graph's lookup tables, with a leading null entry for nullable
 * properties. The label provider resolves a stored id back to its table and shows a readable name.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * PropertyToolkit for choosing a lookup table.
 * 
 */
public class LookupTableEnumToolkit extends UIEnumPropertyToolkit {

	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new PropertyLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor()) {

				@Override
				public String getText(Object element) {
					String lookupTableId = (element != null) ? ((ExString) element).toString() : null;
					LookupTable lookupTable = null;
					// The label is the table's name property, or else its config property,
					// followed by the id. For example, a table named orders with id LT0 shows as
					// "orders (id:LT0)". If neither property is set, only " (id:LT0)" remains.
					if (lookupTableId != null) {
						ETLGraph graph = ((ElementBase) LookupTableEnumToolkit.this.getEditableValue()).getGraph();
						lookupTable = graph.getLookupTable(lookupTableId);
						// An id that matches no table is shown as stored.
						if (lookupTable == null) {
							return element.toString();
						} else {
							StringBuilder result = new StringBuilder();
							ExString nameProp = (ExString) lookupTable.getPropertyValue(AbstractLookupTable.NAME_PROPERTY);

							if (nameProp != null) {
								result.append(nameProp.toString());
							} else {
								ExString configProperty = (ExString) lookupTable.getPropertyValue(ExternalLookupTable.CONFIG_PROPERTY_NAME);
								if (configProperty != null) {
									result.append(configProperty.toString());
								}
							}
							
							result.append(" (id:" + lookupTable.getId() + ")");
							return result.toString();
						}
					}
					// Only the null entry reaches this line, and the superclass renders it with a
					// null table.
					return super.getText(lookupTable);
				}
			};
		}
		return labelProvider;
	}

	@Override
	protected Object[] loadItems() {
		PropertyDescriptor pdesc = getPropertyDescriptor();
		ETLGraph graph = ((ElementBase) getEditableValue()).getGraph();
		// With no graph there are no tables to list, so the array holds one null for nullable
		// properties and is otherwise empty.
		if (graph == null) {
			return new Object[pdesc.isNullable() ? 1 : 0];
		}
		ArrayList<ExString> ret = new ArrayList<ExString>();
		if (pdesc.isNullable()) {
			ret.add(null);
		}
		for (Iterator it = graph.getLookupTables().iterator(); it.hasNext();) {
			LookupTable lookup = (LookupTable)it.next();
			ret.add(new ExString(lookup.getId()));
		}
		return ret.toArray();
	}
}
