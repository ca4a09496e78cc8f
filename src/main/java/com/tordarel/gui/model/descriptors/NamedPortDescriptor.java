package com.tordarel.gui.model.descriptors;

import com.tordarel.commons.Assert;

/**
 * An input/output port which accepts only a specific name.
 */
public class NamedPortDescriptor extends PortDescriptor {
    
    private final String name;
    
    /**
     * @param name port name
     * @param label port label
     * @param isInput <code>true</code> for a Input port, <code>false</code> for an Output port
     * @param isRequired {@link PortDescriptor#PortDescriptor(String, boolean, boolean)}
     */
    public NamedPortDescriptor(String name, String label, boolean isInput, boolean isRequired) {
        super(label, isInput, isRequired);
        // The label is checked first by the super call, so a null label fails before a null name.
        Assert.notNull(name, "null name");
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    @Override
    public boolean acceptsName(String name) {
        // Exact, case-sensitive match; a null argument gives false.
        return this.name.equals(name);
    }
    
    @Override
    public boolean isMultiple() {
        return false;
    }
}
