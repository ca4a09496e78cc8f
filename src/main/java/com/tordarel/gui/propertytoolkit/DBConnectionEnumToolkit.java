/*
 * Offers the ids of the graph's database connections as enum items and labels each item by the
 * connection it resolves to. loadItems builds the list, with a null entry first when the property
 * is nullable and then one ExString per DBConnection in the element's graph. The label provider
 * looks each id up again in that same graph and hands the found connection, or null, to
 * DBConnectionLabelProvider for formatting.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;

public class DBConnectionEnumToolkit extends UIEnumPropertyToolkit {

	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new DBConnectionLabelProvider((ElementBase)getEditableValue(), getPropertyDescriptor()) {
				@Override
				public String getText(Object element) {
					// The null item that loadItems adds for nullable properties gives a null id,
					// so it reaches super.getText with a null connection and shows the
					// no-connection text.
					String connectionId = (element != null) ? ((ExString)element).toString() : null;
					DBConnection connection = null;
					
					if (connectionId != null) {
						ETLGraph graph = ((ElementBase)DBConnectionEnumToolkit.this.getEditableValue()).getGraph();
						connection = (DBConnection) graph.getConnection(connectionId);
						
						// An id that no longer matches any connection in the graph is shown as its
						// raw text instead of being formatted.
						if (connection == null) {
							return (element.toString());
						}
					}
					
					return super.getText(connection);
				}
			};
		}
		
		return labelProvider;
	}

	@Override
	protected Object[] loadItems() {
		PropertyDescriptor pdesc = getPropertyDescriptor();
		ETLGraph graph = ((ElementBase)getEditableValue()).getGraph();
		
		if (graph == null) {
			// Without a graph the result holds only null slots: one when the property is nullable,
			// none otherwise.
			return (new Object[pdesc.isNullable() ? 1 : 0]);
		}
		
		List<ExString> ret = new ArrayList<ExString>();
		
		if (pdesc.isNullable()) {
			ret.add(null); //used for null item
		}
		
		for (Iterator<Connection> it = graph.getConnections().iterator(); it.hasNext(); ) {
			Connection conn = it.next();
			if (conn instanceof DBConnection) {
				ret.add(new ExString(conn.getId(), (ElementBase)getEditableValue()));
			}
		}
		
		return (ret.toArray());
	}

}
