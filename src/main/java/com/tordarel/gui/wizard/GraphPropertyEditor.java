package com.tordarel.gui.wizard;

import com.tordarel.gui.model.ETLGraph;

import java.util.Properties;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor of name/value properties (graph parameters, JDBC properties) in a two-column table with
 * a menu to add and remove entries. Flags after the properties: multi-line values (not offered by
 * the table), entries may be added and removed (false for a fixed key list, whose values stay editable).
 */
public class GraphPropertyEditor {

	private final PropertyViewer viewer;

	public GraphPropertyEditor(Composite parent, Properties properties, boolean multiLine) {
		this(parent, null, properties, multiLine);
	}

	/**
	 * Only flags[1] is read here: false removes the table's menu, which holds add and remove;
	 * fewer than two flags keeps the menu.
	 */
	public GraphPropertyEditor(Composite parent, ETLGraph graph, Properties properties, boolean... flags) {
		viewer = new PropertyViewer(parent, properties, null);
		if (flags.length > 1 && !flags[1]) {
			viewer.getControl().setMenu(null);
		}
	}

	public Control getControl() {
		return viewer.getControl();
	}

	public Control getComposite() {
		return getControl();
	}

	public void addProperty(String key, String value) {
		Properties model = viewer.getModel();
		// An existing key is replaced, not added a second time.
		model.setProperty(key, value);
		viewer.setModel(model);
	}

	/**
	 * Adds an entry with a fresh name ("newParameter", "newParameter1", ...) and an empty value.
	 */
	public void addNewParameter() {
		Properties model = viewer.getModel();
		String name = "newParameter";
		// E.g. with newParameter and newParameter1 taken, the new entry is named newParameter2.
		for (int i = 1; model.containsKey(name); i++) {
			name = "newParameter" + i;
		}
		addProperty(name, "");
	}

	public Properties getProperties() {
		return viewer.getModel();
	}

	public Properties getValues() {
		return viewer.getModel();
	}

	public void setValues(Properties properties) {
		viewer.setModel(properties);
	}

	public String getContent() {
		return viewer.toPropertiesString();
	}

	public String getPropertiesString() {
		return viewer.toPropertiesString();
	}

}
