/*
 * Checked exception for metadata errors; its four constructors only pass a message and/or cause up
 * to Exception.
 */
package com.tordarel.gui.editors.metadata;

public class MetadataException2 extends Exception {

    public MetadataException2() {
        super();
    }

    public MetadataException2(String message) {
        super(message);
    }

    public MetadataException2(String message, Throwable cause) {
        super(message, cause);
    }

    public MetadataException2(Throwable cause) {
        super(cause);
    }
    
}
