package com.tordarel.gui.model.descriptors;

import java.util.Properties;

/**
 * Base class for properties descriptions. Predefines ID property (and sets it as the only property). 
 */
public class PropertiesDescriptor extends DescriptorBase {
	
	private static final long serialVersionUID = 1L;
	
	public final static PropertyDescriptor ID_PROPERTY = new PropertyDescriptor("id", "ID", TypeDescriptors.ID_TYPE, true, true);

    private final static PropertyDescriptor[] DEFAULT_PROPERTIES = new PropertyDescriptor[] { ID_PROPERTY };
    
    public PropertiesDescriptor() {
        this.setProperties(DEFAULT_PROPERTIES);        
    }

    /**
     * Creates a new PropertiesDescriptor with properties from the given Properties set.
     * The ID property is not added again.
     * @param properties Properties from which to inject the new properties
     */
    public PropertiesDescriptor(Properties properties) {
        this();
        for (Object key : properties.keySet()) {
            // Keys are cast to String; a non-String key throws ClassCastException.
            if (! ((String)key).equals(ID_PROPERTY.getName())) {
                addDynamicProperty((String)key);
            }
        }
    }
    
    /**
     * Adds a dynamic property of given name
     * @param propertyName Name of the property to add
     */
    public void addDynamicProperty(String propertyName) {
    	// Every dynamic property is a removable, modifiable string named and shown by its key.
    	addProperty(new PropertyDescriptor(propertyName, propertyName, TypeDescriptors.STRING_TYPE, true, true));
    }   
}
