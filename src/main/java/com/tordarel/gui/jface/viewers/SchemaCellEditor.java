/*
 * Supplies the global elements of an XML schema for a schema attribute. The attribute value is
 * resolved against the component's graph, turned into URLs relative to the project, compiled, and
 * its global elements returned. Each missing value yields null.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.XmlMappingLoader;

import java.net.URL;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.eclipse.swt.widgets.Composite;

/**
 * <b>SchemaCellEditor</b> is cell editor for editing value of schema attribute.
 * It loads the global elements of the referenced schemas.
 */
public class SchemaCellEditor extends SchemaNamespaceCellEditor {

	public SchemaCellEditor(Composite parent, ElementBase modelElement,
			NamespaceConfigurationCopy configuration) {
		super(parent, modelElement, configuration);
	}

	@Override
	protected SchemaGlobalElement[] loadSchemaElements(Object value)
			throws Exception {
		// Returns null when either the stored raw value or the passed value is missing.
		if (getRawValue() == null || value == null) {
			return null;
		}
		String pathValue = ((ExString) value).toString();
		// The edited element must be an ETLComponent, or the cast throws.
		ETLComponent component = (ETLComponent) getElement();
		ETLGraph graph = component.getGraph();
		// Wrapping the path with the graph lets getValue resolve it, and a null result ends the
		// load.
		ExString templatePath = new ExString(pathValue, graph);
		String currentTemplatePath = templatePath.getValue();
		if (currentTemplatePath == null) {
			return null;
		}
		
		// Relative paths resolve against the project URL, and compile failures propagate as
		// exceptions.
		URL[] urls = XmlMappingCellEditor.toEscapedUrls(graph.getProjectURL(), currentTemplatePath);
		return XmlMappingLoader.compileSchema(urls).globalElements();
	}

}
