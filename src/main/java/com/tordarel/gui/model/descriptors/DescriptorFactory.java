package com.tordarel.gui.model.descriptors;

/**
 * Singleton holder.
 */
public class DescriptorFactory {
    public static final DescriptorFactory INSTANCE = new DescriptorFactory();
    
    /**
     * Ignores the definition and always returns the shared INSTANCE.
     */
    public static DescriptorFactory create(String definition) {
        return INSTANCE;
    }

    /** The definition {@link #create} reads back to this holder (it reads every definition so). */
    @Override
    public String toString() {
        return "default";
    }
}
