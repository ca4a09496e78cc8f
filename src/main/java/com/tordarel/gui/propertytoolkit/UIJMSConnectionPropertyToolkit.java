/*
 * Turns the enumeration editor into a chooser of JMS connections from the edited element's graph.
 * loadItems lists the ids of those connections as ExString values, and the label provider maps an
 * id back to its connection in the graph to render it.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jms.JmsConnectionModel;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.ILabelProvider;

public class UIJMSConnectionPropertyToolkit extends UIEnumPropertyToolkit {

	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new JmsConnectionLabelProvider() {
				
				@Override
				public String getText(Object element) {
					// The element is an ExString holding a connection id; a null element stays
					// null.
					String connectionId = element != null ? ((ExString) element).getValue() : null;
					JmsConnectionModel connection = null;
					
					if (connectionId != null) {
						ETLGraph graph = ((ElementBase) UIJMSConnectionPropertyToolkit.this.getEditableValue()).getGraph();
						connection = (JmsConnectionModel) graph.getConnection(connectionId);
						
						// An id with no matching connection in the graph is shown through its own
						// toString.
						if (connection == null) {
							return element.toString();
						}
					}
					
					// Delegates with the resolved connection, or with null when no id was given.
					return super.getText(connection);
				}
			};
		}

		return labelProvider;
	}
	
	@Override
	protected Object[] loadItems() {
		PropertyDescriptor pdesc = getPropertyDescriptor();
        ETLGraph graph = ((ElementBase) getEditableValue()).getGraph();
        
        if (graph == null) {
            // Without a graph there is nothing to list, so the array is empty, or holds one null
            // slot for a nullable property.
            return new Object[pdesc.isNullable() ? 1 : 0];
        }
        
        ArrayList<ExString> ret = new ArrayList<ExString>();
        if (pdesc.isNullable()) {
            ret.add(null);
        }
        
        for (Iterator<?> it = graph.getConnections().iterator(); it.hasNext();) {
            Connection conn = (Connection) it.next();
            // Only JMS connections are offered; other connection types are skipped.
            if (conn instanceof JmsConnectionModel) {
                // Each id is wrapped as an ExString owned by the edited element, which matches the
                // cast the label provider makes.
                ret.add(new ExString(conn.getId(), (ElementBase) getEditableValue()));
            }
        }
        
        return ret.toArray();
	}
	
}
