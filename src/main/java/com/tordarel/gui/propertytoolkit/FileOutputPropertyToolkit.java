/*
 * Builds the cell editor for an output-file property. It reads several sibling properties from the
 * same property source and passes them, as flags and hints, to a FileOutputCellEditor bound to the
 * edited component.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.FileOutputCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.util.property.RefResFlag;

/**
 * Rich editor for the partition/output file property.
 */
public class FileOutputPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		IPropertySource propertySource = getPropertySource();
		
		// The schema path is read with the SPEC_CHARACTERS_OFF flag, unlike the other strings,
		// which use the plain getValue.
		String schemaPath = ((ExString)propertySource.getPropertyValue("xmlSchemaURL")).getValue(RefResFlag.SPEC_CHARACTERS_OFF);
		
		String sortHints = null;
		// sortHints stays null unless sortedInput is true, so the editor gets sortKeys only in
		// that case.
		if (((ExBoolean)propertySource.getPropertyValue("sortedInput")).getValue()) {
			sortHints = ((ExString)propertySource.getPropertyValue("sortKeys")).getValue();
		}
		
		// Partitioning is on if either count is positive or a partition key is set. For example,
		// recordsPerFile 0, recordCount 0 and a null key give false.
		boolean partition = (((ExInteger)propertySource.getPropertyValue("recordsPerFile")).getValue() > 0 ||
							((ExInteger)propertySource.getPropertyValue("recordCount")).getValue() > 0 ||
							((ExString)propertySource.getPropertyValue("partitionKey")).getValue() != null);
		
		// These flags test for exactly 1. So recordsPerFile 5 gives partition true but
		// oneRecordPerFile false.
		boolean oneRecordPerFile = (((ExInteger)propertySource.getPropertyValue("recordsPerFile")).getValue() == 1);
		boolean oneMaxRecord = (((ExInteger)propertySource.getPropertyValue("recordCount")).getValue() == 1);
		
		
		return new FileOutputCellEditor(parent, (ETLComponent) getEditableValue(), schemaPath, sortHints, partition, oneRecordPerFile, oneMaxRecord);	
	}
}
