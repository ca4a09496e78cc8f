/*
 * Declares the two ways of obtaining a basic type descriptor from a type string: with extra
 * properties or without them.
 */
package com.tordarel.gui.model.descriptors;

import java.util.Properties;

public interface BasicTypeFactory {
    
    public BasicTypeDescriptor createType(String type);
    
    public BasicTypeDescriptor createType(String type, Properties properties);
}
