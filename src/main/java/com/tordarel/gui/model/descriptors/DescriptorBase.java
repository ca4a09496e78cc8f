package com.tordarel.gui.model.descriptors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class that manages the descriptor properties. It is extended by the specific
 * descriptors.
 */
public class DescriptorBase implements Serializable {
    /**
     * The properties of the descriptor.
     */
    private List<PropertyDescriptor> properties;

    /**
     * The helper map used to access properties by property name
     */
    private final Map<String, PropertyDescriptor> propertiesByName = new HashMap<String, PropertyDescriptor>();

    /**
     * The default property, may be null.
     */
    private PropertyDescriptor defaultProperty;

    /**
     * Returns the property number propertyNum.
     * <br>
     * This method does not check whether the given
     * property number is not out of bounds.
     * 
     * @param propertyNum
     *            The number of property from the list.
     * @return
     */
    public PropertyDescriptor getProperty(int propertyNum) {
        return properties.get(propertyNum);
    }

    public int getPropertiesCount() {
        return properties.size();
    }

    public PropertyDescriptor[] getProperties() {
        return properties.toArray(new PropertyDescriptor[properties.size()]);
    }
    
    public void setProperties(PropertyDescriptor[] properties) {
        // The array is copied into a fresh list, so the later addProperty calls do not change the
        // caller's array.
        this.properties = new ArrayList<PropertyDescriptor>(Arrays.asList(properties));
        // The name map is rebuilt from scratch to match the new list; with duplicate names the
        // later property wins in the map, but both stay in the list.
        propertiesByName.clear();
        for (int i = 0; i < properties.length; i++) {
            PropertyDescriptor p = properties[i]; 
            propertiesByName.put(p.getName(), p);
        }
    }
    
    public void addProperty(PropertyDescriptor property) {
        // Must follow setProperties, otherwise the list is null; a duplicate name is added to the
        // list again and replaces the map entry.
        properties.add(property);
        propertiesByName.put(property.getName(), property);
        
    }

    /**
     * Gets the property from the dialog with the specified name, or null if
     * there is no such property.
     * 
     * @param attrName
     * @return the property or null
     */
    public PropertyDescriptor getProperty(String attrName) {
        return propertiesByName.get(attrName);
    }
    

	public PropertyDescriptor getDefaultProperty() {
		return defaultProperty;
	}

	public void setDefaultProperty(PropertyDescriptor defaultProperty) {
		this.defaultProperty = defaultProperty;
	}

	/**
     * Tests whether we have a property with a given name.
     * 
     * @param propertyName
     * @return true if we do, false if we don't
     */
    public boolean hasProperty(String propertyName) {
        return propertiesByName.containsKey(propertyName);
    }

    /**
     * Tests whether we have a property with a given type.
     * 
     * @param propertyType
     * @return true if property surely exists
     */
    public boolean hasPropertyType(String propertyType) {
        for (int i = 0; i < getPropertiesCount(); i++) {
            // Compares the type's name, and the first match ends the search, so with several
            // properties of the same type only the first is found.
            if (getProperty(i).getType().getName().equals(propertyType)) return true;
        }
        return false;
    }

    /**
     * Returns a name of the property with a given type. If there is no such
     * property in the dialog descriptor, it returns null.
     * 
     * @param propertyType
     * @return
     */
    public String getPropertyNameFromPropertyType(String propertyType) {
        for (int i = 0; i < getPropertiesCount(); i++) {
            if (getProperty(i).getType().getName().equals(propertyType)) return getProperty(i).getName();
        }
        return null;
    }
}
