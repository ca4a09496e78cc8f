/*
 * Mapping property descriptor that reports one shared attribute type. The only behaviour of that
 * type is to create a MultiLineCellEditor in the given parent.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.jface.viewers.MultiLineCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.component.tree.writer.model.design.MappingProperty;

public class MappingIntegerProperty extends MappingPropertyDescriptor {

	/**
	 * The nested type has no fields, so a single instance serves every descriptor.
	 */
	private static final IntegerType INTEGER_TYPE = new IntegerType();

	public MappingIntegerProperty(MappingProperty id, java.lang.String displayName) {
		super(id, displayName);
	}

	@Override
	public AttributeType getType() {
		return INTEGER_TYPE;
	}
	
	/**
	 * Property type edited in a multi-line cell editor.
	 */
	private static class IntegerType implements AttributeType {
		@Override
		public CellEditor getCellEditor(Composite parent) {
			return new MultiLineCellEditor(parent);
		}
	}
}
