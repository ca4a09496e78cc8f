/*
 * Describes the properties of a graphics element: identity and text fields plus location, size and
 * background color. All of them are held in one static array that every instance passes to
 * DescriptorBase.
 */
package com.tordarel.gui.model.descriptors;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

public class GraphicsDescriptor extends DescriptorBase {
	
	public static final PropertyDescriptor id = new PropertyDescriptor("id", "ID", TypeDescriptors.ID_TYPE, true, true, ComponentCategories.ADVANCED);
	
	public static final PropertyDescriptor name = new PropertyDescriptor("name", "Name", TypeDescriptors.STRING_TYPE, true, true, ComponentCategories.BASIC);
	
	public static final PropertyDescriptor description = new PropertyDescriptor("description", "Description", TypeDescriptors.MULTILINE_TEXT_TYPE, true, true, ComponentCategories.BASIC);
	
	/**
	 * location and size get their own BasicTypeDescriptor wrapping draw2d's Point and Dimension
	 * classes rather than a shared TypeDescriptors constant.
	 */
	public static final PropertyDescriptor location = new PropertyDescriptor("location", "Location", new BasicTypeDescriptor("location", Point.class), false, false, ComponentCategories.VISUAL);
	
	public static final PropertyDescriptor size = new PropertyDescriptor("size", "Size", new BasicTypeDescriptor("size", Dimension.class), false, false, ComponentCategories.VISUAL);
	
	public static final PropertyDescriptor backgroundColor = new PropertyDescriptor("backgroundColor", "Background color", TypeDescriptors.COLOR_TYPE, false, true, ComponentCategories.VISUAL);
	
	/**
	 * Must stay below the fields it lists: static initializers run in textual order, so placing it
	 * earlier would fill the array with nulls.
	 */
	private static final PropertyDescriptor[] properties = { id, name, description, location, size, backgroundColor };
	
	public GraphicsDescriptor() {
		setProperties(properties);
	}

}
