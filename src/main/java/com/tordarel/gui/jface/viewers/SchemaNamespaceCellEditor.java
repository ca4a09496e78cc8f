/*
 * URL cell editor for schema sources that, when its configuration asks for it, adds namespace
 * bindings for the chosen schema to a component property each time the value is read. doGetValue
 * hands the selected location to the subclass's loadSchemaElements. registerNamespaces then merges
 * the namespaces of the returned global elements into the newline-separated prefix=uri list held
 * in the property source. Errors while loading are logged and shown as the editor's error message,
 * and the value is still returned.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;

import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Composite;

public abstract class SchemaNamespaceCellEditor extends URLDialogCellEditor {

	private NamespaceConfiguration configuration;

	public SchemaNamespaceCellEditor(Composite parent, ElementBase modelElement, NamespaceConfiguration configuration) {
		super(parent, modelElement, configuration);
		
		this.configuration = configuration;
	}

	/**
	 * Returns the value without triggering namespace processing.
	 */
	protected Object getRawValue() {
		return super.doGetValue();
	}
	
	@Override
	protected Object doGetValue() {
		Object oValue = super.doGetValue();
		
		if (configuration.isUpdateNamespaceBindings()) {
			processNamespaces(oValue);
		}
		
		return oValue;
	}
	
	/**
	 * Loads XML schema definitions in the form of xmlbeans global elements.
	 * @param sourceLocation location of selected source for which schema should be loaded from
	 * @return loaded global elements
	 * @throws Exception
	 */
	protected abstract SchemaGlobalElement[] loadSchemaElements(Object sourceLocation) throws Exception;
	
	private void processNamespaces(Object oValue) {
		try {
            SchemaGlobalElement[] globalElements = loadSchemaElements(oValue);

			if (globalElements != null) {
				registerNamespaces(globalElements);
			}
		} catch (Exception e) {
			GuiPlugin.getDefault().getLog().log(
					new Status(Status.ERROR, GuiPlugin.getID(),
							"Failed to process schame namespace bindings", e));
			
			setErrorMessage(e.getMessage());
		}
	}
	
	/**
	 * Generates namespace bindings based on namespaces from global elements and updates properties of component accordingly. 
	 * @param globalElements
	 */
	private void registerNamespaces(SchemaGlobalElement[] globalElements) {
		// Without a property source set through the base class, no bindings can be read or
		// written.
		if (this.getPropertySource() == null) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		boolean change = false;

		Map<String, String> namespaceBindingsMap = new HashMap<String, String>();

		// load existing namespace bindings
		Object oNamespaceBindings = getPropertySource().getPropertyValue(configuration.getNamespaceBindingPropertyName());

		if (oNamespaceBindings != null && oNamespaceBindings instanceof ExString) {
			String namespaceBindings = ((ExString)oNamespaceBindings).toString();
			namespaceBindingsMap = parseNamespaceBindings(namespaceBindings);
			sb.append(namespaceBindings);
		}

		// generate namespace bindings if needed
		for (SchemaGlobalElement element : globalElements) {
			String uri = element.getName().getNamespaceURI();

			// Elements with no namespace, and namespaces that already have a prefix, are skipped.
			if (!"".equals(uri) && !namespaceBindingsMap.containsKey(uri)) {	//NOSONAR
				String prefix = generatePrefix(uri);
				int i = 1;
				String temp = prefix;
				// append a number until the prefix is unique
				while (namespaceBindingsMap.containsValue(temp)) {
					temp = prefix + i++;
				}
				prefix = temp;

				if (sb.length() > 0) {
					sb.append("\n");
				}

				sb.append(prefix);
				sb.append("=");
				sb.append(uri);
				namespaceBindingsMap.put(uri, prefix);

				change = true;
			}
		}

		// The property is written only when a new binding was appended; otherwise the existing
		// text is left untouched.
		if (change) {
			getPropertySource().setPropertyValue(configuration.getNamespaceBindingPropertyName(), new ExString(sb.toString()));
		}
	}

	/**
	 * Builds a map from URI to prefix, the reverse of the prefix=uri lines. Backslashes are
	 * removed from each URI, and lines that do not split into exactly two parts on = are ignored.
	 */
	public static Map<String, String> parseNamespaceBindings(String namespaceBindings) {
		Map<String, String> result = new HashMap<String, String>();

		if (namespaceBindings == null || "".equals(namespaceBindings)) {	//NOSONAR
			return result;
		}

		for (String namespaceBinding: namespaceBindings.split("\n")) {
			String[] splittedNamespaceBinding = namespaceBinding.split("=");

			if (splittedNamespaceBinding.length == 2) {
				splittedNamespaceBinding[1] = splittedNamespaceBinding[1].replace("\\", "");

				result.put(splittedNamespaceBinding[1], splittedNamespaceBinding[0]);
			}
		}

		return result;
	}

	private String generatePrefix(String uri) {
		String[] splittedUri = uri.split("[^a-zA-Z0-9]");

		// Uses at most four characters of the last run of letters and digits, falling back to pref
		// when the URI has none.
		if (splittedUri.length > 0) {
			String lastPart = splittedUri[splittedUri.length - 1];
			return lastPart.substring(0, Math.min(lastPart.length(), 4));
		}

		return "pref";
	}

}
