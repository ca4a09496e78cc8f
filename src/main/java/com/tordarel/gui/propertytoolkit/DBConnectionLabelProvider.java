/*
 * Turns a database connection into label text: null becomes the localized no-connection text, and
 * any other element is formatted by a formatter shared across instances.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.ConnectionLabelFormatter;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

public class DBConnectionLabelProvider extends PropertyLabelProvider {
	private static final TextResource NO_CONNECTION_TEXT = GraphEditor.getResources().createText("DBConnection.NoConnection", "no connection");
	/**
	 * Being static, this formatter is shared by every instance, and getText sets, reads and clears
	 * it in sequence, so calls must not overlap.
	 */
	private static final ConnectionLabelFormatter connectionFormatter = new ConnectionLabelFormatter();

	public DBConnectionLabelProvider(ElementBase modelElement,
			PropertyDescriptor propertyDescriptor) {
		super(modelElement, propertyDescriptor);
	}
	
	@Override
	public String getText(Object element) {
		if (element == null) {
			return (NO_CONNECTION_TEXT.toString());
		}

		connectionFormatter.setConnection((DBConnection) element);
		String ret = connectionFormatter.getLabel();
		// Clearing the connection afterwards leaves the shared formatter holding no reference to
		// the last label's connection.
		connectionFormatter.setConnection(null);

		return (ret);
	}
}
