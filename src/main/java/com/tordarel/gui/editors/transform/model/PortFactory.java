/*
 * Builds the editor's port objects from a metadata container: one PortTE per metadata handler,
 * each filled with FieldTEs made from the child fields of the first field of its metadata. Ports
 * are numbered either by the handler's own index or by position in iteration, depending on
 * preservePortNumbers. Handlers with empty metadata first get a default delimited record named
 * recordName. createPort and createField are protected so subclasses can supply their own port or
 * field objects.
 */
package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.editors.ctl.MetadataContainer;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.List;

public class PortFactory implements PortTEFactory  {

	private static final String FIELD_DELIMITER = "|";
	private static final String RECORD_DELIMITER = "\\n";
	private static final String RECORD_NAME_FIELD = "recordName";

	/**
	 * False by default, giving ports numbered 0, 1, 2 in iteration order; e.g. handlers with
	 * indices 0 and 2 give ports 0 and 1, or 0 and 2 when preserving.
	 */
	private boolean preservePortNumbers = false;

	public boolean isPreservePortNumbers() {
		return preservePortNumbers;
	}

	public void setPreservePortNumbers(boolean preservePortNumbers) {
		this.preservePortNumbers = preservePortNumbers;
	}

	@Override
	public List<PortTE> createPorts(MetadataContainer metadataContainer, boolean isInput, TransformMappingModelTE model) {
		List<PortTE> ports = new ArrayList<PortTE>();

		// use port.getIndex() or index within the iterator
		if (isPreservePortNumbers()) {

			for (MetadataContainer.MetadataHandler metadataHandler : metadataContainer) {
				ports.add(createPort(metadataHandler, metadataHandler.getIndex(), isInput, model));
			}

		} else {

			int i = 0;
			for (MetadataContainer.MetadataHandler metadataHandler : metadataContainer) {
				ports.add(createPort(metadataHandler, i++, isInput, model));
			}
		}

		return ports;
	}

	/**
	 * Creates port for {@link com.tordarel.gui.model.GraphMetadata}.
	 *
	 * @param metadata
	 *            {@link MetadataContainer.MetadataHandler}
	 * @param isInput
	 *            True if the port should be created as input.
	 *
	 * @return new port for {@link com.tordarel.gui.model.GraphMetadata}
	 */
	protected PortTE createPort(MetadataContainer.MetadataHandler metadata, int fieldIndex, boolean isInput, TransformMappingModelTE model) {
		if (metadata.isEmpty()) {
			// The replacement metadata holds one top-level record field, which the get(0) lookup
			// below relies on.
			metadata = metadata.withGuiMetadata(createDefaultMetadata());
		}

		PortTE port = new PortTE(metadata, fieldIndex, isInput, model);
		// Fields come from the children of the top-level field at index 0, so the metadata must
		// have at least one field.
		port.addFieldTEs(createFields(metadata.getGuiMetadata().getFields().get(0).getChildFields(), port, model));
		return port;
	}

	public List<FieldTE> createFields(List<FieldMetadata> fields, PortTE parentPort, TransformMappingModelTE model) {
		List<FieldTE> result = new ArrayList<FieldTE>(fields.size());

		for (FieldMetadata fieldMetadata : fields) {
			// Each field metadata is reparented to the port's record metadata before wrapping,
			// changing the passed objects in place.
			fieldMetadata.setParentField(parentPort.getRecordMetadata());
			FieldTE newField = createField(fieldMetadata, parentPort, model);

			result.add(newField);
		}

		return result;
	}

	protected FieldTE createField(FieldMetadata fieldMetadata, PortTE parentPort, TransformMappingModelTE model) {
		return new FieldTE(fieldMetadata, parentPort, model);
	}

	private GraphMetadata createDefaultMetadata() {
		GraphMetadata gm = new GraphMetadata(null);
		FieldMetadata fm = new FieldMetadata(gm, null);
		fm.setName(new ExString(RECORD_NAME_FIELD));
		fm.setType(new ExString("delimited"));
		fm.setPropertyValue("fieldDelimiter", new ExString(FIELD_DELIMITER));
		fm.setPropertyValue("recordDelimiter", new ExString(RECORD_DELIMITER));
		gm.getFields().add(fm);
		return gm;
	}
}
