/*
 * Property editor that offers the graph's Hadoop connections as an enumerated choice, with a label
 * provider and validator specific to Hadoop connections. loadItems builds the choices from the
 * graph of the element being edited.
 */
package com.tordarel.gui.hadoop.propertytoolkit;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.propertytoolkit.UIEnumPropertyToolkit;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ILabelProvider;

public class UIHadoopConnectionPropertyToolkit extends UIEnumPropertyToolkit {

	@SuppressWarnings("unchecked")
	@Override
	//redefined to pass 'this' to the HadoopConnectionLabelProvider constructor
	public ILabelProvider getLabelProvider() {
		// The label provider is created lazily on first request and reused afterwards.
		if (labelProvider == null) {
			labelProvider = new HadoopConnectionLabelProvider(this, (ElementBase) getEditableValue(), getPropertyDescriptor());
		}
		
		return labelProvider;
	}

	@Override
	protected Object[] loadItems() {
		ElementBase element = (ElementBase)getEditableValue();
		ETLGraph graph = element.getGraph();
		if (graph == null) {
			// Without a graph there are no choices at all, not even the empty one.
			return new Object[] {};
		}
		List<Object> items = new ArrayList<Object>();
		// The empty ExString comes first so that "no connection" can be chosen. It is followed by
		// one entry for each connection whose type is exactly HADOOP, in the graph's order.
		items.add(new ExString()); // empty string
		for (Connection connection : graph.getConnections()) {
			if (connection.getType().equals("HADOOP")) {
				items.add(new ExString(connection.getId()));
			}
		}
		return items.toArray(new Object[items.size()]);
	}
    
	@Override
	public ICellEditorValidator getValidator() {
		return new HadoopConnectionValidator(this);
	}
}
