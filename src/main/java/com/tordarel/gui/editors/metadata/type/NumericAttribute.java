package com.tordarel.gui.editors.metadata.type;

/**
 * Numeric setting of a field type (such as the decimal scale), validated as a non-negative integer.
 */
public abstract class NumericAttribute extends IntegerValueAttribute {
}
