/*
 * Lookup table descriptor that adds three static property descriptors: a charset, a file URL and
 * multi-line inline data. Each passes true for both boolean flags.
 */
package com.tordarel.gui.model.descriptors;

public class ExternalDataTableDescriptor extends LookupTableDescriptor {
    
    
    public static final PropertyDescriptor charsetProperty =
        new PropertyDescriptor("charset", "Charset", TypeDescriptors.CHARSET_TYPE, true, true);
    
    public static final PropertyDescriptor fileURLProperty = 
        new PropertyDescriptor("fileURL", "File URL", TypeDescriptors.FILE_TYPE, true, true);

    public static final PropertyDescriptor dataProperty = 
        new PropertyDescriptor("data", "Data", TypeDescriptors.MULTILINE_TEXT_TYPE, true, true);

}
