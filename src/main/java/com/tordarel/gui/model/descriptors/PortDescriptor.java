package com.tordarel.gui.model.descriptors;

/**
 * A base class for a component port descriptor
 */
public abstract class PortDescriptor extends DescriptorBase {
    
    private final String label;
    private final boolean input;
    private final boolean required;
    
    /**
     * @param label port label; if empty, "in" or "out" is used, depending on the port type
     * @param isInput <code>true</code> for a Input port, <code>false</code> for an Output port 
     * @param isRequired <code>true</code> if this port must be connected 
     */
    public PortDescriptor(String label, boolean isInput, boolean isRequired) {
        // A null label throws here; only the empty string falls back to "in" or "out".
        if (label.equals("")) {
            if (isInput) {
                this.label = "in";
            } else {
                this.label = "out";
            }
        } else {
            this.label = label;
        }
        this.input = isInput;
        this.required = isRequired;
        // Ports start with no properties of their own.
        setProperties(new PropertyDescriptor[0]);
    }
    
    public boolean isInput() {
        return input;
    }
    
    public boolean isRequired() {
        return required;
    }
    
    public String getLabel() {
        return label;
    }
    
    /**
     * Whether one descriptor stands for several ports.
     */
    public abstract boolean isMultiple();
    
    /**
     * Decides whether a port of the given name belongs to this descriptor.
     */
    public abstract boolean acceptsName(String name);
}
