/*
 * Supplies the tree label, tooltip and icon for a JMS connection. setConnection must be called
 * before the getters, because they use the connection directly. External connections are described
 * by their DB config text and get the external icon. Others use the NAME property. Label and
 * tooltip both end with the id, for example " (id:5)".
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jms.JmsConnectionModel;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.swt.graphics.Image;

public class JmsConnectionTreeLabel implements LabelledImage {

	private static final TextResource iconResource;
	private static final TextResource externalIconResource;
	static {
		iconResource = GraphEditor.getResources().createText("JmsConnectionTreeEditPart.Icon", "icons/jms-16.png");
		externalIconResource = GraphEditor.getResources()
				.createText("JmsConnectionTreeEditPart.IconExternal", "icons/jms-external-16.png");
	}
	/**
	 * These icons need the resources created in the static block above. Static initializers run in
	 * textual order, so moving these lines above that block would read null resources.
	 */
	private static final Image icon = IconRegistry.getImage(iconResource.toString());
	private static final Image externalIcon = IconRegistry.getImage(externalIconResource.toString());
	private JmsConnectionModel connection;

	public JmsConnectionTreeLabel() {
		super();
	}

	public void setConnection(JmsConnectionModel conn) {
		this.connection = conn;
	}

	public String getLabel() {
		String ret;
		if (connection.isExternal()) {
			ret = connection.getDBConfig().toString();	
		} else {
			ret = ((ExString) connection.getPropertyValue(JmsConnectionModel.NAME_PROPERTY)).toString();
		}

		ret += " (id:" + connection.getId() + ")";

		return ret;
	}

	public String getTooltip() {
		String ret;
		if (connection.isExternal()) {
			ret = connection.getDBConfig().toString();	
		} else {
			ret = ((ExString) connection.getPropertyValue(JmsConnectionModel.NAME_PROPERTY)).getValue();
		}

		ret += " (id:" + connection.getId() + ")";

		return ret;
	}

	public Image getImage() {
		return connection.isExternal() ? externalIcon : icon;
	}

}
