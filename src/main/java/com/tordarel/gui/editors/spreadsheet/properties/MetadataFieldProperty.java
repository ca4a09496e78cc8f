/*
 * Base for cell properties that name a field of the current record metadata. The editor is an
 * editable combo of field names. When no metadata is selected or reading it fails, the combo holds
 * a single message item instead. Dropped metadata fields are stored by name through setValue,
 * which stores empty text as null. It is enabled only while the selection is not Unmapped.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.CellPropertiesModel;
import com.tordarel.gui.MetadataWidgetsManager;
import com.tordarel.gui.model.MetadataException;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public abstract class MetadataFieldProperty extends MappingProperty2 {
	
	private MetadataWidgetsManager metadataManager;
	
	public MetadataFieldProperty(CellPropertiesModel mappingPropertiesProvider, String name, String cellMappingPropertyName, MetadataWidgetsManager metadataManager) {
		super(mappingPropertiesProvider, name, cellMappingPropertyName);
		this.metadataManager = metadataManager;
	}

	@Override
	public void setValue(Object value) {
		// Non-string values are ignored and leave the property unchanged; null passes through and
		// is stored as null.
		if (value != null && !(value instanceof String)) {
			return;
		}
		
		String str = (String)value;
		if (StringUtils.isEmpty(str)) {
			value = null;
		}
		getProvider().setProperty(getCellPropertyName(), value);
	}
	
	@Override
	public CellEditor createEditor(Composite parent) {
		Object[] fields;
		try {
			DataRecordMetadata metadata = metadataManager.getRecordMetadata();
			if (metadata == null) {
				// The message item's toString is what the combo displays.
				fields = new Object[] { new MessageItem("No metadata selected") };
			} else {
				fields = new String[metadata.getNumFields()];
				for (int i = 0; i < metadata.getNumFields(); i++) {
					fields[i] = metadata.getField(i).getName();
				}
			}
		} catch (MetadataException e) {
			fields = new Object[] { new MessageItem("Error: " + e.toString()) };
		}
		
		// SWT.NONE keeps the combo editable, so a value not in the list can be typed.
		return createViewer(parent, fields, SWT.NONE);
	}

	@Override
	public boolean isDropAllowed(int operation, TransferData transferType) {
		return true;
	}

	@Override
	public boolean performDrop(Object data) {
		// Every drop is accepted, and the first selected element is taken to be a
		// DataFieldMetadata.
		IStructuredSelection selection = (IStructuredSelection)data;
		DataFieldMetadata metadata = (DataFieldMetadata)selection.getFirstElement();
		setValue(metadata.getName());
		return true;
	}
	
	@Override
	public boolean isEnabled() {
		return DataOffsetProperty.isMapped(getProvider());
	}
}
