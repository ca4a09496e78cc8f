package com.tordarel.gui.model.builder;

import com.tordarel.gui.model.ComponentGroup;

import java.util.Properties;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;
import org.aldetec.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class GroupBuilder {

	// Declaration of XML group attribute names:
	
	/**
	 * Name of the XML attribute holding the x-coordinate of group position.
	 */
	private static final String X_ATTRIBUTE = "x";
	
	/**
	 * Name of the XML attribute holding the y-coordinate of group position.
	 */
	private static final String Y_ATTRIBUTE = "y";
    
    /**
     * Name of the XML attribute holding the width of the group.
     */
	private static final String WIDTH_ATTRIBUTE = "width";

    /**
     * Name of the XML attribute holding the height of the group.
     */
	private static final String HEIGHT_ATTRIBUTE = "height";
	
	/**
	 * Name of the XML attribute holding the red component of the background color.
	 */
	private static final String BACKGROUND_R_ATTRIBUTE = "backgroundColorR";
	
	/**
	 * Name of the XML attribute holding the green component of the background color.
	 */
	private static final String BACKGROUND_G_ATTRIBUTE = "backgroundColorG";
	
	/**
	 * Name of the XML attribute holding the blue component of the background color.
	 */
	private static final String BACKGROUND_B_ATTRIBUTE = "backgroundColorB";
    
	/**
	 * Default group properties values.
	 */
	private static final int DEFAULT_X = -1;
	private static final int DEFAULT_Y = -1;
	private static final int DEFAULT_WIDTH = 100;
	private static final int DEFAULT_HEIGHT = 100;
	/**
	 * 99 + 156 equals 255, the highest value of one color component, so a missing component
	 * defaults to 255.
	 */
	private static final int DEFAULT_COLOR_COMPONENT = 99 + 156;
	
	/**
	 * String array holding all XML group attribute names. 
	 */
	private static final String[] GROUP_ATTRIBUTES = {
		X_ATTRIBUTE,
		Y_ATTRIBUTE,
        WIDTH_ATTRIBUTE,
        HEIGHT_ATTRIBUTE,
		ComponentGroup.PROP_LOCATION,
        ComponentGroup.PROP_SIZE,
        BACKGROUND_R_ATTRIBUTE,
        BACKGROUND_G_ATTRIBUTE,
        BACKGROUND_B_ATTRIBUTE,
        ComponentGroup.PROP_BACKGROUND
	};
	
	/**
	 * Reads a group element.
	 * 
	 * @param group group to read
	 * @param groupElement XML element to read the group element from
	 */
	public static Properties readGroup(ComponentGroup group, Element groupElement) {
		ComponentXMLAttributes groupAttributes = new ComponentXMLAttributes(groupElement);
		// Generic properties are applied first; location, size and color are then set from their
		// own attributes, so those typed values take precedence.
		PropertyXmlHelper.applyProperties(group, groupAttributes.attributes2Properties(GROUP_ATTRIBUTES));
		
        // A missing x or y becomes -1, and a missing width or height becomes 100.
        group.setLocation(new Point(groupAttributes.getInteger(X_ATTRIBUTE, DEFAULT_X), groupAttributes.getInteger(Y_ATTRIBUTE, DEFAULT_Y)));
        group.setSize(new Dimension(
        		groupAttributes.getInteger(WIDTH_ATTRIBUTE, DEFAULT_WIDTH),
        		groupAttributes.getInteger(HEIGHT_ATTRIBUTE, DEFAULT_HEIGHT)));
        // The Color is created with a null device and is owned by the group from here on.
        group.setBackgroundColor(new Color(null, 
        		groupAttributes.getInteger(BACKGROUND_R_ATTRIBUTE, DEFAULT_COLOR_COMPONENT),
        		groupAttributes.getInteger(BACKGROUND_G_ATTRIBUTE, DEFAULT_COLOR_COMPONENT),
        		groupAttributes.getInteger(BACKGROUND_B_ATTRIBUTE, DEFAULT_COLOR_COMPONENT)));
		
		return groupAttributes.attributes2Properties(GROUP_ATTRIBUTES);
	}

	/**
	 * Writes a group into an XML element.
	 * 
	 * @param group group to write
	 * @param groupElement XML element to write the group element to
	 */
	public static void writeGroup(ComponentGroup group, Element groupElement) {
        // Location, size and background color are excluded from the generic write and are written
        // below as separate integer attributes.
        PropertyXmlHelper.writeAttributes(PropertyXmlHelper.collectNonCdataProperties(group, GROUP_ATTRIBUTES), groupElement);
    	PropertyXmlHelper.writeCdataProperties(PropertyXmlHelper.collectCdataProperties(group, GROUP_ATTRIBUTES), groupElement);
        
        Point p = group.getLocation(); 
        groupElement.setAttribute(X_ATTRIBUTE, String.valueOf(p.x));
        groupElement.setAttribute(Y_ATTRIBUTE, String.valueOf(p.y));
        
        Dimension dim = group.getSize(); 
        groupElement.setAttribute(WIDTH_ATTRIBUTE, String.valueOf(dim.width));
        groupElement.setAttribute(HEIGHT_ATTRIBUTE, String.valueOf(dim.height));
        
        Color color = group.getBackgroundColor();
        groupElement.setAttribute(BACKGROUND_R_ATTRIBUTE, String.valueOf(color.getRed()));
        groupElement.setAttribute(BACKGROUND_G_ATTRIBUTE, String.valueOf(color.getGreen()));
        groupElement.setAttribute(BACKGROUND_B_ATTRIBUTE, String.valueOf(color.getBlue()));
	}
	
}
