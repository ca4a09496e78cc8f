/*
 * Picks the editor by resolving the graph connection named in the "dbConnection" property. A
 * database connection gets an SQL query editor; anything else gets a plain string editor.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.jface.viewers.SqlQueryCellEditor;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class DbConnectionToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
		ExString propertyValue = (ExString)getPropertySource().getPropertyValue("dbConnection");
		// When the property is unset, null is passed as the connection name.
		Connection connection = ((ElementBase)getEditableValue()).getGraph().getConnection(propertyValue != null ?  propertyValue.getValue() : null);
		// The instanceof test alone also excludes null.
		if (connection != null && connection instanceof DBConnection) {
			return new SqlQueryCellEditor(composite, getLabelProvider(), (DBConnection)connection);
		} else {
			return new CommonCellEditor(composite, ExString.class);
		}
	}

	
}
