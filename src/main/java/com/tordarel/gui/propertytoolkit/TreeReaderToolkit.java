/*
 * Supplies the XML mapping editor class and an XmlSchemaReaderSetup reader configuration to
 * AbstractReaderPropertyToolkit.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.XmlSchemaReaderSetup;
import com.tordarel.gui.editors.tree.reader.AbstractReaderConfig;
import com.tordarel.gui.jface.viewers.AbstractSchemaCellEditor;
import com.tordarel.gui.jface.viewers.XmlMappingCellEditor;

public class TreeReaderToolkit extends AbstractReaderPropertyToolkit {

	@Override
	protected Class<? extends AbstractSchemaCellEditor> getDialogClass() {
		return XmlMappingCellEditor.class;
	}

	@Override
	protected AbstractReaderConfig<?> createReader() {
		return new XmlSchemaReaderSetup();
	}
	
}
