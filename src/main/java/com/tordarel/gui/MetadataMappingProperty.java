/*
 * Mapping property descriptor that carries a record metadata and hands it to a new
 * KeyCellEditorFactory each time getType is called.
 */
package com.tordarel.gui;

import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * {@link MappingPropertyLabel} whose type is built from the given
 * {@link DataRecordMetadata}.
 */
public class MetadataMappingProperty extends MappingPropertyDescriptor {

	private DataRecordMetadata metadata;

	public MetadataMappingProperty(MappingProperty id, java.lang.String displayName, DataRecordMetadata metadata) {
		super(id, displayName);
		this.metadata = metadata;
	}
	
	@Override
	public com.tordarel.gui.editors.metadata.type.attribute.type.Integer getType() {
		// A fresh factory is made on every call; nothing is cached between calls.
		return new KeyCellEditorFactory(metadata);
	}
	
}
