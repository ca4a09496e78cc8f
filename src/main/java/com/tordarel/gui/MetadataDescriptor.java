/*
 * Mutable holder that pairs a model object with a component id and a property key. The constructor
 * and setters store values as given without checks, so any of the three may be null.
 */
package com.tordarel.gui;

public class MetadataDescriptor {
    private java.lang.Object model;
    private java.lang.Object componentId;
    private java.lang.String propertyKey;
    
    public MetadataDescriptor(java.lang.Object model, java.lang.Object componentId, java.lang.String propertyKey) {
        super();
        this.model = model;
        this.componentId = componentId;
        this.propertyKey = propertyKey;
    }
    
    public java.lang.Object getModel() {
        return model;
    }
    public void setModel(java.lang.Object model) {
        this.model = model;
    }
    public java.lang.Object getComponentId() {
        return componentId;
    }
    public void setComponentId(java.lang.Object componentId) {
        this.componentId = componentId;
    }
    public java.lang.String getPropertyKey() {
        return propertyKey;
    }
    public void setPropertyKey(java.lang.String propertyKey) {
        this.propertyKey = propertyKey;
    }
}
