/*
 * Removes a group of fields from their parent lists and, on undo, puts each one back at the
 * position it held before the removal.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.FieldMetadata;

import org.eclipse.gef.commands.Command;

public class DeleteFieldsCommand extends Command {

	private FieldMetadata[] fields;
	private int[] indexes;
	
	/**
	 * Indexes are recorded here, before any removal. Fields must come in nondecreasing list order;
	 * otherwise an IllegalArgumentException is thrown.
	 */
	public DeleteFieldsCommand(FieldMetadata[] toDelete) {
		this.fields = toDelete;
		int maxIndex = 0;
		indexes = new int[fields.length];
		for (int i = 0 ; i < toDelete.length; ++i) {
			int index = toDelete[i].getParentList().indexOf(toDelete[i]);
			if (index < maxIndex) {
				//For restoring order of fields, fields are kept in the same order as stored in the parent list
				throw new IllegalArgumentException("deleted fields must be in the same order as stored in the metadata");
			}
			else if (index > maxIndex) {
				maxIndex = index;
			}
			indexes[i] = index;
		}
	}

	public void execute() {
		for (FieldMetadata field : fields) {
			field.getParentList().remove(field);
		}
	}

	public void undo() {
		for(int i = 0; i < fields.length; ++i) {
			// Reinserting in ascending order rebuilds the list. Example: removing index 1 and
			// index 3 from [a,b,c,d,e] leaves [a,c,e]; add(1,b) gives [a,b,c,e], and add(3,d) then
			// gives [a,b,c,d,e].
			fields[i].getParentList().add(indexes[i], fields[i]);
		}
	}

}
