/*
 * Public, mutable pair of name and value strings, both set by the constructor.
 */
package com.tordarel.gui.wizard.metadata;

/**
 * Simple name/value string pair.
 */
public class NameValuePair {
    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
    public String name;
    public String value;
}
