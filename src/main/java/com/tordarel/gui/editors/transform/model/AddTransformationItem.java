/*
 * Supplies the fixed label and icon for an "Add new transformation" entry; the icon is loaded once
 * into a static field that every instance shares.
 */
package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.swt.graphics.Image;

public class AddTransformationItem implements PresentableItem {
	
	protected static final Image addIcon = IconRegistry.getImage("icons/addField.gif");
	
	@Override
	public String getText() {
		return "Add new transformation";
	}

	@Override
	public Image getIcon() {
		return addIcon;
	}

	@Override
	public String getDescription() {
		return "";
	}

}
