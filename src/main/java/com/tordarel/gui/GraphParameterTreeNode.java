package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.swt.graphics.Image;

/**
 * Encapsulates a graph parameter for displaying it in GraphParameterTreeEditPart.
 */
public class GraphParameterTreeNode implements LabelledImage {

	private static final TextResource iconPathResource = GraphEditor.getResources().createText(
			"GraphParameterTreeEditPart.Icon", "icons/parameter-16.png");
	private static final Image icon = IconRegistry.getImage(iconPathResource.toString());
					
	private GraphParameter parameter;

	/**
	 * Sets parameter to be encapsulated by some model class in GraphParameterTreeEditPart
	 * 
	 * @param param
	 *            encapsulated parameter
	 */
	public void setParameter(GraphParameter param) {
		parameter = param;
	}

	/**
	 * Get string representation of some parameter
	 */
	public String getLabel() {
		String ret = parameter.getName().toString();
		ret += " = \"" + parameter.getValue().toString() + "\"";
		return ret;
	}

	public String getTooltip() {
		return getLabel();
	}

	/**
	 * Directory parameters get their own icon, fetched on every call; others use the shared cached
	 * icon.
	 */
	public Image getImage() {
		if (parameter.isDirectoryParameter()) {
			return IconRegistry.getImage("icons/parameter-dir-16.png"); 
		} else {
			return icon;
		}
	}

}
