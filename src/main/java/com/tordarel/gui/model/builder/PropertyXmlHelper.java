package com.tordarel.gui.model.builder;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.ComponentCategories;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.descriptors.TypeDescriptors;
import com.tordarel.gui.utils.StringValueConverter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;

/**
 * Static helpers shared by the builders to move element properties between ElementBase objects and
 * XML elements, either as plain attributes or as child "attr" elements holding CDATA.
 */
public class PropertyXmlHelper {

 // Declaration of attributes:
	
	/**
	 * Name of the XML element used for storing CDATA property values.
	 */
	private static String ATTRIBUTE_ELEMENT = "attr";
    
	/**
	 * Name of the XML attribute holding name of the element (in CDATA elements).
	 */	
	private static String NAME_ATTRIBUTE = "name";

	/**
     * Applies given properties to the given element's properties
     * @param el
     * @param properties
     */
    public static void applyProperties(ElementBase el, Properties properties) {
        for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            String value = properties.getProperty(name);
            // A name with no descriptor is applied as a custom string property, so unknown
            // attributes are kept on the element instead of dropped.
            PropertyDescriptor descriptor = el.getDescriptor().getProperty(name);
            if (descriptor == null) {
            	descriptor = new PropertyDescriptor(name, name, TypeDescriptors.STRING_TYPE, true, true, ComponentCategories.CUSTOM);
            }
            // After the null branch above, descriptor is never null here, so the String.class
            // fallback is never taken.
            el.setPropertyValue(name, StringValueConverter.convert(value, descriptor != null ? descriptor.getType().getType() : String.class));
        }
    }
	
    /**
     * Writes provided properties as normal XML attributes of the given XML element.
     * @param props
     * @param el
     */
    public static void writeAttributes(Properties props, Element el) {
        for (Iterator it = props.keySet().iterator(); it.hasNext();) {
            String attName = (String) it.next();
            el.setAttribute(attName, props.getProperty(attName));
        }
    }
    
    /**
     * Writes provided properties as child elements with text content stored in CDATA
     * section
     * @param props
     * @param el
     */
    public static void writeCdataProperties(Properties props, Element el) {
    	for(Iterator it = props.keySet().iterator(); it.hasNext(); ) {
    		final String attName = (String) it.next();
    		Element newEl = el.getOwnerDocument().createElement(ATTRIBUTE_ELEMENT);
    		newEl.setAttribute(NAME_ATTRIBUTE, attName);
    		String propertyValue = props.getProperty(attName);
                
                // normalize CR-LF line endings to LF
    		propertyValue = propertyValue.replaceAll("\r\n", "\n");
    		// The value goes into a CDATA section so multi-line text survives as written; one
    		// "attr" child is appended per property, in the iteration order of the Properties
    		// keys.
    		CDATASection newTx = el.getOwnerDocument().createCDATASection(propertyValue);
    		newEl.appendChild(newTx);
    		el.appendChild(newEl);
    	}
    }
    
    /**
     * Collects properties into java.util.Properties object. Only non-empty values are
     * added to collection.
     * @param el
     * @param exclude
     * @return
     */
    public static Properties collectProperties(ElementBase el, String[] exclude) {
        // Names in exclude are written separately by the caller, so they are skipped here to avoid
        // writing them twice.
        List<String> exList = Arrays.asList(exclude);
        Properties props = new Properties();
        for (Iterator it = el.properties(); it.hasNext(); ) {
            String pname = (String) it.next();
            if (exList.contains(pname)) continue;
            Object pval = el.getPropertyValue(pname);
            if (pval != null) {
            	String value = StringValueConverter.toStringOrEmpty(pval);
                // Values that convert to an empty string are left out, so writing and reading back
                // turns an empty value into an absent one.
                if (!StringUtils.isEmpty(value)) {
                	props.setProperty(pname, value);
                }
            }
        }
        return props;
    }
    
    /**
     * Collects properties into {@link java.util.Properties} object. Only non-empty values are
     * added to collection.
     * 
     * Properties that should be stored as text node (that is a CDATA section) in the
     * graph XML file are excluded.
     * 
     * @param el 
     * 			element to collect properties of
     * @param exclude 
     * 			a list of properties to be excluded from the properties collected
     * @return properties collected from the element
     */
    public static Properties collectNonCdataProperties(ElementBase el, String[] exclude) {
    	List<String> exList = Arrays.asList(exclude);
    	Properties props = new Properties();
    	for (Iterator it = el.properties(); it.hasNext(); ) {
    		String pname = (String) it.next();
    		// Properties with no descriptor count as CDATA, so they are skipped here and picked up
    		// by collectCdataProperties instead.
    		if (exList.contains(pname) || isStoredAsCdata(el.getDescriptor().getProperty(pname))) continue;
    		Object pval = el.getPropertyValue(pname);
    		if (pval != null) {
    			String value = StringValueConverter.toStringOrEmpty(pval);
    			if (!StringUtils.isEmpty(value)) {
    				props.setProperty(pname, value);
    			}
    		}
    	}
    	return props;
    }

    /**
     * Collects properties into {@link java.util.Properties} object. Only non-empty values are
     * added to collection.
     * 
     * All properties of given element that should be stored as child XML element with a text
     * node (that is a CDATA section) are collected.
     * @param el 
     * 			element to collect properties of
     * @param exclude 
     * 			a list of properties to be excluded from the properties collected
     * @return properties collected from the element
     */
    public static Properties collectCdataProperties(ElementBase el, String[] exclude) {
    	List<String> exList = Arrays.asList(exclude);
    	Properties props = new Properties();
    	for (Iterator it = el.properties(); it.hasNext(); ) {
    		String pname = (String) it.next();
    		// Exact complement of collectNonCdataProperties for the same exclude list, so every
    		// property ends up in one set or the other.
    		if (exList.contains(pname) || !isStoredAsCdata(el.getDescriptor().getProperty(pname))) continue;
    		Object pval = el.getPropertyValue(pname);
    		if (pval != null) {
    			String value = StringValueConverter.toStringOrEmpty(pval);
    			if (!StringUtils.isEmpty(value)) {
    				props.setProperty(pname, value);
    			}
    		}
    	}
    	return props;
    }
    
    /**
     * A null descriptor returns true, so properties the element cannot describe are stored as
     * CDATA children.
     */
    private static boolean isStoredAsCdata(final PropertyDescriptor desc) {
    	if (desc == null) return true; //unknown property
        return desc.getType().isStoreAsCDATA();
    }
    
}
