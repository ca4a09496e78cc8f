package com.tordarel.gui.editors.metadata;

import com.tordarel.gui.KeyFieldCommand;
import com.tordarel.gui.MoveFieldCommand;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * Static helpers for field selections, move and key commands, and record naming in the metadata
 * editor.
 */
public class MetadataUtils {

	public static final String DEFAULT_STRING_DELIMITER = "|";
	
	private static final String RECORD_NAME_PREFIX = "recordName";

	/**
	 * Returns the position within the field's own parent list, or -1 if that list does not contain
	 * it.
	 */
	public static int getFieldIndex(FieldMetadata field) {
		if (field == null) {
			throw new IllegalArgumentException("field is null");
		}

		return field.getParentList().indexOf(field);
	}

	public static boolean isTopLevelField(IStructuredSelection selection) {
		FieldMetadata field = getFirstSelectedField(selection);

		if (field == null) {
			return false;
		}

		return field.getParentField() == null;
	}

	/**
	 * Picks the selected field with the lowest index in its parent list, comparing indices from
	 * different records as plain numbers. Every selected item must be a FieldMetadata, or the cast
	 * fails.
	 */
	public static FieldMetadata getFirstSelectedField(IStructuredSelection selection) {
		if (selection.isEmpty()) {
			return null;
		}

		FieldMetadata firstField = null;
		Object[] selectionArray = selection.toArray();
		for (Object selectionItem : selectionArray) {
			FieldMetadata selectedField = (FieldMetadata) selectionItem;
			if (firstField == null || getFieldIndex(selectedField) < getFieldIndex(firstField)) {
				firstField = selectedField;
			}
		}

		return firstField;
	}

	/**
	 * Mirrors getFirstSelectedField, except that the highest index wins.
	 */
	public static FieldMetadata getLastSelectedField(IStructuredSelection selection) {
		if (selection.isEmpty()) {
			return null;
		}

		FieldMetadata lastField = null;
		Object[] selectionArray = selection.toArray();
		for (Object selectionItem : selectionArray) {
			FieldMetadata selectedField = (FieldMetadata) selectionItem;
			if (lastField == null || getFieldIndex(selectedField) > getFieldIndex(lastField)) {
				lastField = selectedField;
			}
		}

		return lastField;
	}

	/**
	 * Parents compare by identity. An empty selection counts as one record, and top-level fields
	 * (null parent) all match each other.
	 */
	public static boolean isSameRecord(IStructuredSelection selection) {
		FieldMetadata record = null;
		boolean recordSet = false;
		for (Iterator<FieldMetadata> it = selection.iterator(); it.hasNext();) {
			FieldMetadata field = it.next();
			if (!recordSet) {
				record = field.getParentField();
				recordSet = true;
			}

			if (field.getParentField() != record) {
				return false;
			}
		}

		return true;
	}

	public static boolean isSingularField(IStructuredSelection selection) {
		if (isSameRecord(selection)) {
			FieldMetadata field = getFirstSelectedField(selection);
			if (field == null) {
				return false;
			}

			// True only when the parent holds exactly this one field.
			return field.getParentList().size() == 1;
		}

		return false;
	}

	/**
	 * Target indices are fixed from current positions when the commands are built. The fields are
	 * expected in list order.
	 */
	public static CompoundCommand createMoveFieldCommands(FieldMetadata[] fields, int shift) {
		CompoundCommand result = new CompoundCommand("move fields");
		List<Command> subcommands = new ArrayList<Command>();
		for (FieldMetadata field : fields) {
			List<FieldMetadata> parentList = field.getParentList();

			int originalIndex = parentList.indexOf(field);
			MoveFieldCommand command = new MoveFieldCommand(originalIndex + shift, field);
			// For a downward shift the last field's command runs first, so each field moves into a
			// slot no other selected field still holds. Example: fields at 2 and 3 with shift 1
			// move 3 to 4, then 2 to 3.
			if (shift > 0) {
				subcommands.add(0, command);
			} else {
				subcommands.add(command);
			}
		}

		for (Command subcommand : subcommands) {
			result.add(subcommand);
		}

		return result;
	}

	public static CompoundCommand createChangeKeyCommands(FieldMetadata[] fields, boolean add) {
		CompoundCommand result = new CompoundCommand(add ? "add fields to key" : "remove fields from key");

		for (FieldMetadata field : fields) {
			result.add(new KeyFieldCommand(field, add));
		}

		return result;
	}

	/**
	 * Throws for a null array. Each element is copied by its own createCopy, so a null element
	 * fails.
	 */
	public static FieldMetadata[] createCopy(FieldMetadata[] selectedFields) {
		if (selectedFields == null) {
			throw new IllegalArgumentException("selected fields are null");
		}

		FieldMetadata[] copies = new FieldMetadata[selectedFields.length];
		for (int i = 0; i < copies.length; i++) {
			copies[i] = selectedFields[i].createCopy();
		}

		return copies;
	}

	/**
	 * Checks whether a field with a given name already exists among the child
	 * fields of the specified parent.
	 * 
	 * @param name
	 *            the name to look for
	 * @param parentField
	 *            the parent whose child fields are checked
	 * @return <code>true</code> if the name exists
	 */
	public static boolean nameExists(String name, FieldMetadata parentField) {
		List<FieldMetadata> fields = parentField.getChildFields();
		for (FieldMetadata field : fields) {
			// Fields without a name are skipped, and names compare exactly.
			if (field.getName() != null && field.getName().getValue().equals(name)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Finds an appropriate name to use for a new record. Checks the graph's
	 * metadata to find a name that is not in use.
	 * 
	 * @param graph
	 *            the graph to check
	 * @return a non-conflicting record name
	 */
	public static String getDefaultRecordName(ETLGraph graph) {
		int index = 1;

		// Without a graph there is nothing to clash with, so recordName1 is returned.
		if (graph == null) {
			return buildRecordName(index);
		} else {
			return getDefaultRecordName(graph.getMetadata());
		}
	}

	/**
	 * Finds an appropriate name to use for a new record name. Automatically
	 * builds a new name and checks it against the list of metadatas.
	 * 
	 * @param metadatas
	 *            the metadata to check
	 * @return a non-conflicting record name
	 */
	public static String getDefaultRecordName(Collection<GraphMetadata> metadatas) {
		int index;
		// Tries recordName1, recordName2 and so on until one is free. Example: recordName1 and
		// recordName2 in use gives recordName3.
		for (index = 1; !isNameAvailable(metadatas, buildRecordName(index)); index++);

		return buildRecordName(index);
	}

	private static String buildRecordName(int index) {
		return RECORD_NAME_PREFIX + index;
	}

	private static boolean isNameAvailable(Collection<GraphMetadata> metadatas, String name) {

		for (GraphMetadata metadata : metadatas) {
			DataRecordMetadata engineMetadata = null;

			try {
				engineMetadata = metadata.getMetadata();
			} catch (MetadataException e) {
				continue;
			}

			if (engineMetadata != null && engineMetadata.getName().equals(name)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * @return the record delimiter appropriate for the current platform
	 */
	public static String getDefaultRecordDelimiter() {
		return StringUtils.specCharToString(System.getProperty("line.separator"));
	}

	public static String getName(GraphMetadata metadata) {
		String name = "unknown";
		if (metadata != null) {
			// External metadata is named by its file URL, and internal metadata by its first
			// field, the record. Internal metadata with no fields throws.
			if (metadata.isExternal()) {
				name = metadata.getFileURL().toString();
			} else {
				name = metadata.getFields().get(0).getName().getValue();
			}
		}
		return name;
	}

	/**
	 * Converts a String with multiple field names separated by comma to String list.
	 *
	 * @param fieldNamesAsString String with field names separated by comma
	 * @return List of field names
	 */
	public static List<String> getFieldNamesAsList(String fieldNamesAsString) {
		// Empty and blank items are dropped: "a, ,b," gives [a, b], and an empty string gives an
		// empty list. A null argument throws.
		String[] fieldNamesArray = fieldNamesAsString.split(",");
		List<String> fieldNamesList = new ArrayList<String>();

		for (String fieldName : fieldNamesArray) {
			String trimmedFieldName = fieldName.trim();
			if (!trimmedFieldName.isEmpty()) {
				fieldNamesList.add(trimmedFieldName);
			}
		}

		return fieldNamesList;

	}

	/**
	 * Converts given List of Strings to one String with multiple values separated by comma. Returns empty String if the given list is empty.
	 *
	 * @param fieldNames the List of Strings to be formatted to one position
	 * @return one String with multiple values separated by comma
	 */

	public static String getFieldNamesAsString(Collection<String> fieldNames) {
		StringBuilder newKey = new StringBuilder();

		// Names are joined with ", ". Because getFieldNamesAsList trims, [a, b] gives "a, b" and
		// parses back to [a, b].
		for (Iterator<String> fieldNamesIterator = fieldNames.iterator(); fieldNamesIterator.hasNext();) {
			String newKeyFieldName = fieldNamesIterator.next();
			newKey.append(newKeyFieldName);

			if (fieldNamesIterator.hasNext()) {
				newKey.append(", ");
			}
		}

		return newKey.toString();
	}

	/**
	 * Converts engine metadata to designer metadata. Returns an empty list if the input list is empty. Null members of the list are converted to null.
	 *
	 * @param engineMetadata A list of engine metadata to convert to designer metadata
	 * @return A list of converted designer metadata
	 */
	public static List<GraphMetadata> convertEngineMetadataToDesignerMetadata(List<DataRecordMetadata> engineMetadata) {
		List<GraphMetadata> result = new ArrayList<GraphMetadata>();
		for (DataRecordMetadata metadata : engineMetadata) {
			// Null entries stay null, keeping the result aligned with the input by position.
			result.add(convertEngineMetadataToDesignerMetadata(metadata));
		}
		return result;
	}

	/**
	 * Converts engine metadata to designer metadata.
	 *
	 * @param dataRecordMetadata the engine metadata to convert
	 * @return the designer metadata
	 */
	public static GraphMetadata convertEngineMetadataToDesignerMetadata(DataRecordMetadata dataRecordMetadata) {
		if (dataRecordMetadata != null) {
			GraphMetadata graphMetadata = new GraphMetadata(null, dataRecordMetadata);
			graphMetadata.setPropertiesFromProperties(dataRecordMetadata.getRecordProperties());
			return graphMetadata;
		} else {
			return null;
		}
	}

}
