package com.tordarel.gui.model.builder;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.aldetec.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

/**
 * (De)serializes components for graphs.
 * 
 */
public class ComponentXmlSerializer {
	/**
	 * These sizes are used when guiWidth or guiHeight is missing on load.
	 */
	public static final int DEFAULT_WIDTH = 50;
	public static final int DEFAULT_HEIGHT = 25;

	private static java.lang.String ATTR_TAG = "attr";
	private static java.lang.String NAME_ATTRIBUTE = "name";
	private static java.lang.String GUI_X_ATTRIBUTE = "guiX";
	private static java.lang.String GUI_Y_ATTRIBUTE = "guiY";
	private static java.lang.String GUI_WIDTH_ATTRIBUTE = "guiWidth";
	private static java.lang.String GUI_HEIGHT_ATTRIBUTE = "guiHeight";
	private static java.lang.String GUI_NAME_ATTRIBUTE = "guiName";
	private static java.lang.String TYPE_ATTRIBUTE = "type";
	private static java.lang.String ID_ATTRIBUTE = "id";
    private static java.lang.String LOCATION_ATTRIBUTE = "location";
    private static java.lang.String SIZE_ATTRIBUTE = "size";
    
	private static java.lang.String SPECIFICATION_ATTRIBUTE = "specification";
    private static java.lang.String PHASE_ATTRIBUTE = "phase";
    
	private static final java.lang.String[] COMPONENT_ATTRIBUTE_NAMES = {GUI_X_ATTRIBUTE, GUI_Y_ATTRIBUTE,
			GUI_WIDTH_ATTRIBUTE, GUI_HEIGHT_ATTRIBUTE, GUI_NAME_ATTRIBUTE, TYPE_ATTRIBUTE,ID_ATTRIBUTE,
            LOCATION_ATTRIBUTE, SIZE_ATTRIBUTE, PHASE_ATTRIBUTE, SPECIFICATION_ATTRIBUTE};

	/**
	 * Load Properties of component which defines its shape, position etc. from
	 * given DOM element so later it can be applied to ETLComponent using applyProperties
	 * 
	 * @param comp
	 *            component to save GUI properties to
	 * @param componentElement
	 *            DOM element to load properties from
	 */
	public static void readComponentGui(ETLComponent comp, Element componentElement) {
		ComponentXMLAttributes attrs = new ComponentXMLAttributes(componentElement);
		attrs.setResolveReferences(false);
		// A missing guiX or guiY gives -1 for that coordinate.
		comp.setLocation(new Point(attrs.getInteger(GUI_X_ATTRIBUTE, -1), attrs.getInteger(GUI_Y_ATTRIBUTE, -1)));
		comp.setSize(new Dimension(attrs.getInteger(GUI_WIDTH_ATTRIBUTE, DEFAULT_WIDTH), attrs.getInteger(GUI_HEIGHT_ATTRIBUTE, DEFAULT_HEIGHT)));
		// A missing guiName falls back to the component id.
		comp.setName(new ExString(attrs.getString(GUI_NAME_ATTRIBUTE, comp.getId())));
		// The listed attributes are left out of the generic properties because they are read above
		// or belong to the component itself.
		PropertyXmlHelper.applyProperties(comp, attrs.attributes2Properties(COMPONENT_ATTRIBUTE_NAMES));
	}
	
	/**
	 * Write component definitions to the XML Element which attributes
	 * correspond to component properties specified in
	 * COMPONENT_ATTRIBUTE_NAMES
	 * 
	 * @param comp
	 * @param componentElement
	 */
	public static void writeComponentGui(ETLComponent comp, Element componentElement) {
        // type is in the excluded list, so it is written here explicitly. The collect calls below
        // skip every listed name.
        componentElement.setAttribute(TYPE_ATTRIBUTE, comp.getType().toString());
		PropertyXmlHelper.writeAttributes(PropertyXmlHelper.collectNonCdataProperties(comp, COMPONENT_ATTRIBUTE_NAMES), componentElement);
		// CDATA-typed properties go into child nodes, not attributes.
		PropertyXmlHelper.writeCdataProperties(PropertyXmlHelper.collectCdataProperties(comp, COMPONENT_ATTRIBUTE_NAMES), componentElement);
		Point p = comp.getLocation();
		// Position and name are written explicitly for the same reason.
		componentElement.setAttribute(GUI_X_ATTRIBUTE, String.valueOf(p.x));
		componentElement.setAttribute(GUI_Y_ATTRIBUTE, String.valueOf(p.y));
		componentElement.setAttribute(GUI_NAME_ATTRIBUTE, comp.getName().toString());
	}
}
