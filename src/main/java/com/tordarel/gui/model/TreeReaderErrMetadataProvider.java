/*
 * Builds two fixed error-record metadata definitions once, in the constructor, and offers both for
 * one specific port. They share a template: a delimited record with "|" between fields and the
 * default record delimiter, holding port, recordNumber, fieldNumber, fieldName, value and message.
 * The "with file" copy also gets a trailing file field.
 */
package com.tordarel.gui.model;

import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Arrays;
import java.util.List;

public class TreeReaderErrMetadataProvider implements MetadataProvider {
	private GraphMetadata errPortWithoutFile;
	private GraphMetadata errPortWithFile;

	public TreeReaderErrMetadataProvider() {
		GraphMetadata metadata = new GraphMetadata(null);
		FieldMetadata record = new FieldMetadata(metadata, null);
		metadata.getFields().add(record);
		record.setType(new ExString("delimited"));
		record.setPropertyValue("fieldDelimiter", new ExString("|"));
		record.setPropertyValue("recordDelimiter", new ExString(MetadataUtils.getDefaultRecordDelimiter()));
		addErrField(metadata, record, "port", "integer");
		addErrField(metadata, record, "recordNumber", "integer");
		addErrField(metadata, record, "fieldNumber", "integer");
		addErrField(metadata, record, "fieldName", "string");
		addErrField(metadata, record, "value", "string");
		addErrField(metadata, record, "message", "string");

		// The without-file copy is taken before the file field exists, so only the later copy
		// gains it. Each copy uses its name as both the metadata id and the record name.
		errPortWithoutFile = createErrMetadata(metadata, "TreeReader_ErrPortWithoutFile");
		
		// add 'file' field
		errPortWithFile = createErrMetadata(metadata, "TreeReader_ErrPortWithFile");
		record = errPortWithFile.getFields().get(0);
		addErrField(errPortWithFile, record, "file", "string");
	}

	private void addErrField(GraphMetadata metadata, FieldMetadata recordField, String name, String type) {
		// Each field is parented to the record and appended after the fields already present.
		FieldMetadata field = new FieldMetadata(metadata, recordField);
		field.setName(new ExString(name));
		field.setType(new ExString(type));
		recordField.getChildFields().add(field);
	}

	private GraphMetadata createErrMetadata(GraphMetadata template, String name) {
		GraphMetadata metadata = template.createCopy();
		metadata.getFields().get(0).setName(new ExString(name));
		metadata.setId(name);
		return metadata;
	}
	
	public List<GraphMetadata> getMetadata(Port port) {
		PortGroup group = port.getPortGroup();
		// Only the second-to-last port of the group gets both definitions; in a group of 4 ports
		// that is index 2. Every other port gets null.
		if (port == group.getPort(group.getPortsCount() - 2)) {
			return Arrays.asList(new GraphMetadata[] { errPortWithoutFile, errPortWithFile });
		}
		return null;
	}
}
