/*
 * Fills the table chooser by asking the engine connection behind the component's selected DB
 * connection for its tables. Any missing link gives an empty list: no connection id, no graph, a
 * connection that is not a DBConnection, or no engine connection. A failure while reading is
 * logged, and the names collected up to that point are returned.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Chooser of a database table: lists the tables (and views) of the component's DB connection
 * (property "dbConnection") as "schema.table"; a name can also be typed.
 */
public class TableToolkit extends TextChoiceToolkit {

	private static final String CONNECTION_PROPERTY = "dbConnection";

	@Override
	protected Object[] loadItems() {
		List<ExString> ret = new ArrayList<ExString>();
		ETLComponent component = (ETLComponent) getEditableValue();
		Object connectionId = getPropertySource().getPropertyValue(CONNECTION_PROPERTY);
		if (connectionId == null || component.getGraph() == null
				|| !(component.getGraph().getConnection(connectionId.toString()) instanceof DBConnection)) {
			return ret.toArray();
		}
		org.aldetec.database.sql.DBConnection connection = ((DBConnection) component.getGraph().getConnection(connectionId.toString())).getEngineConnection();
		if (connection == null) {
			return ret.toArray();
		}
		// A fresh random id keys the connection taken here, so the finally block closes exactly
		// that one, even after a failure.
		String id = UUID.randomUUID().toString();
		try {
			ResultSet tables = connection.getConnection(id).getTables(null);
			while (tables.next()) {
				String schema = tables.getString(2);
				// Column 2 is read as the schema and column 3 as the table name, so schema dbo and
				// table orders give "dbo.orders", and a null schema gives just "orders".
				ret.add(new ExString(schema == null ? tables.getString(3) : schema + "." + tables.getString(3)));
			}
			tables.close();
		} catch (Exception e) {
			GuiPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, GuiPlugin.getID(), "Failed to list the tables of the connection", e));
		} finally {
			connection.closeConnection(id);
		}
		return ret.toArray();
	}
}
