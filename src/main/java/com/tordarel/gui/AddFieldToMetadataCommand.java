/*
 * Builds a string-typed field whose parent is the metadata's first top-level field, and adds or
 * removes it as an undoable command. The field is made once in the constructor, so execute and
 * undo move the same instance in and out of its parent's child list.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.gef.commands.Command;

/**
 * This command insert or append field to the metadata.
 */
public class AddFieldToMetadataCommand extends Command {
	
	private static final String TYPE_STRING = "string";
	
	private GraphMetadata metadata;
	private FieldMetadata field;
	
	public AddFieldToMetadataCommand(String name, GraphMetadata metadata) {
		this.metadata = metadata;
		FieldMetadata toplevelRecord = metadata.getFields().get(0);
		field = new FieldMetadata(metadata, toplevelRecord);
		field.setName(new ExString(name));
		field.setType(new ExString(TYPE_STRING));
	}
	
	public AddFieldToMetadataCommand(String name, String label, GraphMetadata metadata) {
		this(name, metadata);
		field.setLabel(new ExString(label));
	}
	
	public FieldMetadata getField() {
		return this.field;
	}
	
	@Override
	public void execute() {
		// A field without a parent goes to the metadata's top-level list instead, and undo removes
		// it from that same list.
		if (field.getParentField() != null) {
			field.getParentField().getChildFields().add(field);
		} else {
			metadata.getFields().add(field);
		}
	}
	
	@Override
	public void undo() {
		if (field.getParentField() != null) {
			field.getParentField().getChildFields().remove(field);
		} else {
			metadata.getFields().remove(field);
		}
	}

}
