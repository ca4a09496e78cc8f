/*
 * Lookup table descriptor whose properties come from data. It always starts with an id property,
 * and the Properties-based constructor adds one string property for each other key it finds.
 */
package com.tordarel.gui.model.descriptors;

import java.util.Properties;

public class PropertiesLookupTableDescriptor extends LookupTableDescriptor {

    private static final long VERSION = 1L;

    public static final PropertyDescriptor idProperty = new PropertyDescriptor("id", "ID",
            TypeDescriptors.ID_TYPE, true, true);

    private static final PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[] { 
        idProperty
    };

    public PropertiesLookupTableDescriptor() {
        setProperties(propertyDescriptors);
    }

    /**
     * Runs the no-argument constructor first so that id is registered, then adds a STRING_TYPE
     * property for each key except "id". Keys are cast to String, so a non-String key throws
     * ClassCastException. The order of added properties follows the key set's iteration order, not
     * insertion order. A null argument throws NullPointerException.
     */
    public PropertiesLookupTableDescriptor(Properties properties) {
        this();
        for(Object key : properties.keySet()) {
            if (!((String)key).equals(idProperty.getName())) {
                addStringProperty((String) key);
            }
        }
    }
    
    /**
     * Uses the key as both the internal name and the display name, with true for both flags.
     */
    public void addStringProperty(String property) {
        addProperty(new PropertyDescriptor(property, property,
                TypeDescriptors.STRING_TYPE, true, true));
    }
}
