package com.tordarel.gui.editors.metadata.type.attribute.type;

/**
 * Attribute type of mapping properties edited as a number or a key (see TypeCellEditors.INTEGER).
 */
public interface Integer extends AttributeType {
}
