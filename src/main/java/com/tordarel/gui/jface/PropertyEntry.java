/*
 * Makes a property sheet entry answer each styling and display query from its property descriptor
 * when that descriptor implements the matching type. ColorDescriptor supplies the default and
 * custom colors, StyledDescriptor supplies the category colors and font, and
 * DisplayPropertyDescriptor supplies the icon and display value. ErrorPropertyDescriptor supplies
 * a fallback display value. Each getter returns null when the descriptor is absent or of another
 * type. createChildEntry creates children of this same class, so the behaviour applies at every
 * level of the tree.
 */
package com.tordarel.gui.jface;

import com.tordarel.gui.ErrorPropertyDescriptor;
import com.tordarel.gui.editors.metadata.DisplayPropertyDescriptor;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertySheetEntry;

/**
 * Property sheet entry that takes its colors, font, icon and display value
 * from its property descriptor.
 *
 */
public class PropertyEntry extends PropertySheetEntry {

	protected Object value;

	protected PropertySheetEntry createChildEntry(){
		return new PropertyEntry();
	}
	
	/**
	 * The default color is the ColorDescriptor's error color.
	 */
	public Color getDefaultColor() {
		IPropertyDescriptor descriptor=getDescriptor();
		if ((descriptor!=null) && (descriptor instanceof ColorDescriptor))
			return ((ColorDescriptor)descriptor).getErrorColor();
		else
			return null;
	    
	}


	/**
	 * Category styling only applies when the descriptor is a StyledDescriptor.
	 */
	public Color getCategoryColor() {
		IPropertyDescriptor descriptor=getDescriptor();
		if ((descriptor!=null) && (descriptor instanceof StyledDescriptor))
			return ((StyledDescriptor)descriptor).getForeground();
		else
			return null;	    
	}
	/**
	 * The category text color comes from the StyledDescriptor's background.
	 */
	public Color getCategoryTextColor() {
		IPropertyDescriptor descriptor=getDescriptor();
		if ((descriptor!=null) && (descriptor instanceof StyledDescriptor))
			return ((StyledDescriptor)descriptor).getBackground();
		else
			return null;	    
	}
	public Font getCategoryFont() {
		IPropertyDescriptor descriptor=getDescriptor();
		if ((descriptor!=null) && (descriptor instanceof StyledDescriptor))
			return ((StyledDescriptor)descriptor).getFont();
		else
			return null;	    
	}
	
	
	/**
	 * The custom color is the ColorDescriptor's error foreground.
	 */
	public Color getCustomColor() {
		IPropertyDescriptor descriptor=getDescriptor();
		if ((descriptor!=null) && (descriptor instanceof ColorDescriptor))
			return ((ColorDescriptor)descriptor).getErrorForeground();
		else
			return null;	    
	}
	public Image getIcon() {
		IPropertyDescriptor descriptor=getDescriptor();
		if ((descriptor!=null) && (descriptor instanceof DisplayPropertyDescriptor)) { 
			return ((DisplayPropertyDescriptor)descriptor).getIcon();
		}	
			return null;
	} 
	/**
	 * DisplayPropertyDescriptor is checked first, so a descriptor that implements both types shows
	 * its display value, not its error text.
	 */
	public String getDisplayValue() {
		IPropertyDescriptor descriptor=getDescriptor();
		if ((descriptor!=null) && (descriptor instanceof DisplayPropertyDescriptor)) { 
			return ((DisplayPropertyDescriptor)descriptor).getDisplayValue();
		}	
		if ((descriptor!=null) && (descriptor instanceof ErrorPropertyDescriptor)) { 
			return ((ErrorPropertyDescriptor)descriptor).getErrorText();
		}
			return null;
	} 
	

	/**
	 * Only calls the inherited method, and declares it public here.
	 */
	@Override
	public IPropertyDescriptor getDescriptor() {
		return super.getDescriptor();
	}
	
}
