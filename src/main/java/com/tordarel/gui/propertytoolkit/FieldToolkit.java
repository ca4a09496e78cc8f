package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.List;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits one metadata field: offers the field names of the port named by the type attributes
 * ("outputPortName", else "inputPortName", default "0") and stores the chosen or typed name. Without
 * metadata on that port the name is typed as free text.
 */
public class FieldToolkit extends UIEnumPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		// no fields to offer (no metadata on the port): the name is typed
		if (getItems().length == 0) {
			// Typed names are stored as ExString, the same type the combo items have.
			return new CommonCellEditor(parent, ExString.class);
		}
		return new ObjectComboCellEditor(parent, getLabelProvider(), getItems(), ExString.class);
	}

	@Override
	protected Object[] loadItems() {
		List<ExString> ret = new ArrayList<ExString>();
		DataRecordMetadata metadata = getPortMetadata();
		if (metadata != null) {
			for (DataFieldMetadata field : metadata.getFields()) {
				ret.add(new ExString(field.getName()));
			}
		}
		// Empty when the port has no readable metadata, which makes getEditor fall back to a
		// free-text editor.
		return ret.toArray();
	}

	/**
	 * Metadata of the port the type attributes name, or null when the port, its connector or the
	 * connector's metadata is missing.
	 */
	private DataRecordMetadata getPortMetadata() {
		ETLComponent component = (ETLComponent) getEditableValue();
		BasicTypeDescriptor type = getPropertyDescriptor().getType();
		// "outputPortName" wins whenever the attribute exists, even if "inputPortName" is set too.
		Port port = type.existAttribute("outputPortName") ? component.getOutputPort(type.getStringAttribute("outputPortName"))
				: component.getInputPort(type.getStringAttribute("inputPortName", "0"));
		Connector connector = port != null ? port.getConnector() : null;
		if (connector == null || connector.getMetadata() == null) {
			return null;
		}
		try {
			return connector.getMetadata().getMetadata();
		} catch (MetadataException e) {
			// Unreadable metadata is treated like none, so the field name is then typed.
			return null;
		}
	}
}
