package com.tordarel.gui.model.descriptors;

import java.util.Properties;

/**
 * The descriptor of a component ID. there are no additional properties, except
 * the "ID".
 */
public class IdDescriptor extends DescriptorBase {
    
    private static final long serialVersionUID = 1L;

    /**
     * The "ID" property descriptor
     */
    public static final PropertyDescriptor idProperty = new PropertyDescriptor("id", "ID",
            TypeDescriptors.ID_TYPE, true, true);

    /**
     * the properties (initialize it to get the idProperty).
     */
    private static final PropertyDescriptor[] properties2 = new PropertyDescriptor[] { idProperty };

    /**
     * The single instance
     */
    public static final IdDescriptor instance = new IdDescriptor();

    /**
     * Installs a fresh copy of the single ID property, so every instance starts with the ID and
     * can add more without touching the shared array.
     */
    public IdDescriptor() {
        super();
        setProperties(properties2);
    }

    /**
     * Constructor
     * 
     * @param edges
     */
    public IdDescriptor(Properties edges) {
        this();
        // Each key of the given properties becomes a String property; the "id" key is skipped
        // because the ID property is already present from this().
        for (java.lang.Object edgeId: edges.keySet()) {
            if (!((String) edgeId).equals(idProperty.getName())) {
                addStringProperty((String) edgeId);
            }
        }
    }

    /**
     * Adds a new String property to the dialog
     */
    public void addStringProperty(String name) {
        addProperty(new PropertyDescriptor(name, name, TypeDescriptors.STRING_TYPE,
                true, true));
    }
}
