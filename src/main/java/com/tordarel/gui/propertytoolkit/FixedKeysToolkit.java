/*
 * Edits a key/value properties value against the record metadata of one input port, with the keys
 * fixed by the "fixedKeys" descriptor attribute. getMetadata follows input port, then connector,
 * then graph metadata, and records failures in errorMessage, which getEditor then hands to the
 * editor as its problem. The stored text is shown with ';' as the delimiter.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.PropertiesCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

import java.io.IOException;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.ExProperties;

public class FixedKeysToolkit extends AbstractUIPropertyToolkit {

	public static final java.lang.String FIXED_KEYS_ATTRIBUTE = "fixedKeys";

	/**
	 * Problem text set by getMetadata and passed to the editor; it is assigned only when a lookup
	 * fails.
	 */
	java.lang.String errorMessage;
	
	public class PropertyTextLabelProvider extends PropertyLabelProvider {

		public PropertyTextLabelProvider(ElementBase modelElement, PropertyDescriptor propertyDescriptor) {
			super(modelElement, propertyDescriptor);
		}

		@Override
		public java.lang.String getText(java.lang.Object element) {
			java.lang.String value = super.getText(element);
			if (value == null) {
				return null;
			}
			StringBuffer ret = new StringBuffer();
			if (value != null) {
				try {
					ExProperties prop = new ExProperties();
					prop.fromString(value);
					ret.append(prop.toString());
				} catch (IOException e) {
					ret.append("");
				}
			} else {
				ret.append("");
			}
			return ret.toString();
		}
	}

	@Override
	public CellEditor getEditor(Composite parent) {
		// This must run before setProblem below, so that errorMessage reflects this lookup.
		DataRecordMetadata metadata = getMetadata();
		java.lang.String[] fixedKeys = null;
		java.lang.String fixedKeysAttr = getPropertyDescriptor().getType().getStringAttribute(FIXED_KEYS_ATTRIBUTE);
		if (fixedKeysAttr != null) {
			// Keys are split with the shared key-field delimiter regex. Without the attribute,
			// fixedKeys stays null.
			fixedKeys = fixedKeysAttr.split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX);
		}
		PropertiesCellEditor editor = new PropertiesCellEditor(parent, getLabelProvider(), true, metadata, fixedKeys);
		editor.setProblem(errorMessage);
		return editor;
	}

	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			// Entries are displayed separated by ';'.
			labelProvider = new DelimitedTextLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor(), ";");
		}
		return labelProvider;
	}

	private DataRecordMetadata getMetadata() {
		ETLComponent component = (ETLComponent) getEditableValue();
		Port port = null;
		BasicTypeDescriptor typeDescriptor = getPropertyDescriptor().getType();
		// Without this attribute no port is looked up, so the method returns null and sets no
		// message.
		if (typeDescriptor.existAttribute("inputPortName")) {
			port = component.getInputPort(typeDescriptor.getStringAttribute("inputPortName"));
		} 
		if (port != null) {
			Connector connector = port.getConnector();
			if (connector != null) {			
				GraphMetadata graphMetadata = connector.getMetadata();
				if (graphMetadata != null) {
					try {
						return graphMetadata.getMetadata();
					} catch (MetadataException e) {
						errorMessage = e.getMessage();
					}
				} else {
					// A missing connector also returns null, but only missing metadata on an
					// existing connector sets this message.
					errorMessage = "No defined metadata.";
				}
			}
		}
		return null;
	}
}
