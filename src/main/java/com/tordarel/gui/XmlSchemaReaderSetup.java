/*
 * Configures the tree reader for XML Schema sources, whose schemas are SchemaDocument arrays. It
 * turns visual mapping on, requires a schema, and supplies the generator dialog together with the
 * content, label and tooltip label providers.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.tree.reader.AbstractReaderConfig;
import com.tordarel.gui.editors.tree.reader.FieldNameProvider;
import com.tordarel.gui.editors.tree.reader.SchemaGeneratorDialog;
import com.tordarel.gui.editors.tree.reader.TooltipLabelProvider;
import com.tordarel.gui.editors.tree.reader.validation.MappingValidator;
import com.tordarel.gui.jface.dialogs.XmlSchemaGeneratorDialog;

import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.widgets.Shell;

public class XmlSchemaReaderSetup extends AbstractReaderConfig<SchemaDocument[]> {

	@Override
	public boolean isVisualMappingSupported() {
		return true;
	}

	@Override
	public SchemaGeneratorDialog<SchemaDocument[]> createGenerator(Shell shell) {
		// The dialog is built for the component held by the base config, obtained through
		// getComponent().
		return new XmlSchemaGeneratorDialog(shell, "XML Schema generator", getComponent());
	}

	@Override
	public int getInitialGeneratorHeight() {
		// Together with the width below, the generator dialog opens at 450 by 230.
		return 230;
	}

	@Override
	public int getInitialGeneratorWidth() {
		return 450;
	}

	public FieldNameProvider getContentProvider() {
		return new XmlNodeReader();
	}

	public ColumnLabelProvider getLabelProvider() {
		return new ElementLabelProvider();
	}

	/**
	 * Each call returns a new provider bound to the given validator, as the content and label
	 * provider getters also create new instances.
	 */
	public TooltipLabelProvider createLabelProvider(MappingValidator validator) {
		return new TreeReaderLabelProvider(validator);
	}

	public boolean isSchemaRequired() {
		return true;
	}

	
}
