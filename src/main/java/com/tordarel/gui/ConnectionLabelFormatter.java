/*
 * Supplies a tree label, tooltip and icon for one database connection, chosen by whether the
 * connection is external. setConnection must be called before any getter, since every getter reads
 * the connection field and would throw NullPointerException on null. Both icons are loaded once,
 * when the class is initialised, and are shared by all instances.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.swt.graphics.Image;

/**
 * Helper for formatting connection label and tooltip
 */
public class ConnectionLabelFormatter implements LabelledImage {

	private static final TextResource ICON_PATH = GraphEditor.getResources().createText("DBConnectionTreeEditPart.Icon",
			"icons/connection-16.png");

	private static final TextResource EXTERNAL_ICON_PATH = GraphEditor.getResources().createText(
			"DBConnectionTreeEditPart.IconExternal", "icons/connection-external-16.png");

	private static final Image icon = IconRegistry.getImage(ICON_PATH.toString());

	private static final Image externalIcon = IconRegistry.getImage(EXTERNAL_ICON_PATH.toString());

	private DBConnection connection;

	/**
	 * Stores the connection that later calls describe; the formatter can be reused by calling this
	 * again.
	 */
	public void setConnection(DBConnection conn) {
		this.connection = conn;
	}

	public String getLabel() {
		String ret;
		// External connections show their DB config with parameters inferred; internal ones show
		// their name property. In both cases " (id:<id>)" is appended, so two connections with the
		// same name can still be told apart.
		if (connection.isExternal()) {
			ret = connection.getDBConfig().inferAllParameters(true).toString();
		} else {
			ret = connection.getPropertyValue(DBConnection.NAME_PROPERTY).toString();
		}
		ret += " (id:" + connection.getId() + ")";
		return ret;
	}

	public String getTooltip() {
		String ret;
		if (connection.isExternal()) {
			// Unlike the label, the tooltip uses the config without inferring parameters, and
			// reads the plain string value of the name.
			ret = connection.getDBConfig().toString();
		} else {
			ret = ((ExString) connection.getPropertyValue(DBConnection.NAME_PROPERTY)).getValue();
		}
		ret += " (id:" + connection.getId() + ")";
		return ret;
	}

	public Image getImage() {
		return connection.isExternal() ? externalIcon : icon;
	}

}
