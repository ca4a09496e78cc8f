/*
 * Table viewer for editing name/value pairs from a Properties object in two columns. setModel
 * copies the pairs into the entries list of PropertyEntry objects, and the content provider hands
 * that list to the table. The label provider and cell modifier read and change those same objects,
 * and getModel, copyTo and toPropertiesString export them. A context menu adds and removes
 * entries. An add or rename that would give two entries the same name is rejected with an error
 * through the MessageSink. entries is null until setModel is called, so the export methods need a
 * model first.
 */
package com.tordarel.gui.wizard;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Viewer for editing set of java like properties.
 *
 */
public class PropertyViewer extends TableViewer {
	
	private static final TextResource NAME_COLUMN_TEXT = GraphEditor.getResources().createText("PropertyViewer.NameColumn", "Name"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final TextResource VALUE_COLUMN_TEXT = GraphEditor.getResources().createText("PropertyViewer.ValueColumn", "Value"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final TextResource ADD_PROPERTY_TEXT = GraphEditor.getResources().createText("PropertyViewer.AddProperty", "Add property"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final TextResource REMOVE_PROPERTY_TEXT = GraphEditor.getResources().createText("PropertyViewer.RemoveProperty", "Remove property"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final TextResource PROPERTY_EXISTS_TEXT = GraphEditor.getResources().createText("PropertyViewer.PropertyExistsMessage", "Property already exists!"); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Replaced by the four-argument constructor, which every constructor reaches.
	 */
	private String addMenuText = ADD_PROPERTY_TEXT.toString();
	private String removeMenuText = REMOVE_PROPERTY_TEXT.toString();
	/**
	 * Holds PropertyEntry objects in display order. Each setModel replaces the list rather than
	 * clearing it.
	 */
	private ArrayList entries;

	private MessageSink messageSink;
	
	/**
	 * Mutable name/value pair. Equality compares both fields, so two entries with the same name
	 * but different values are not equal.
	 */
	private class PropertyEntry {
		
		private String name;
		private String value;
		
		public PropertyEntry(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof PropertyEntry) {
				PropertyEntry m = (PropertyEntry) obj;
				return name.equals(m.name) && value.equals(m.value);
			}
			else return false;
		}
		
		@Override
		public String toString() {
			return "name=" + name + " value=" + value; //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		public void setName(String newName) {
			this.name = newName;
		}
		
		public void setValue(String newValue) {
			this.value = newValue;
		}
		
		/**
		 * Shows and exports a null value as the given default, which every caller here passes as
		 * the empty string.
		 */
		public String getValue(String defaultValue) {
			return value == null ? defaultValue : value;
		}

		public String getName() {
			return name;
		}
	}
	
	private class PropertyLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
		 */
		public String getColumnText(Object element, int columnIndex) {
			// The element may arrive as the TableItem wrapping the entry or as the entry itself,
			// and both are reduced to the entry. Column 0 shows the name and any other column
			// shows the value.
			PropertyEntry p = element instanceof TableItem ? 
					(PropertyEntry) ((TableItem) element).getData():
					(PropertyEntry) element;
			return columnIndex == 0 ? p.getName() : p.getValue("");  //$NON-NLS-1$
		}
		
	}
	
	private class PropertyContentProvider implements IStructuredContentProvider {

		/**
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		 */
		public Object[] getElements(Object inputElement) {
			// Ignores the viewer's input object; rows always come from the entries list.
			return entries.toArray();
		}

		/**
		 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
		 */
		public void dispose() {
			
		}

		/**
		 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
		
	}
	
	private class PropertyCellModifier implements ICellModifier {

		/**
		 * @see org.eclipse.jface.viewers.ICellModifier#canModify(java.lang.Object, java.lang.String)
		 */
		public boolean canModify(Object element, String property) {
			return true;
		}

		/**
		 * @see org.eclipse.jface.viewers.ICellModifier#getValue(java.lang.Object, java.lang.String)
		 */
		public Object getValue(Object element, String property) {
			// The column properties are the header texts set in configureViewer. The name column
			// is recognized by its header text, and every other property means the value.
			return property.equals(NAME_COLUMN_TEXT.toString()) ?
					(Object) ((PropertyEntry) element).getName() :
					(Object) ((PropertyEntry) element).getValue(""); //$NON-NLS-1$
		}

		/**
		 * @see org.eclipse.jface.viewers.ICellModifier#modify(java.lang.Object, java.lang.String, java.lang.Object)
		 */
		public void modify(Object element, String property, Object value) {
			// The element may be the table item rather than the entry, so it is unwrapped the same
			// way as in the label provider.
			PropertyEntry p = element instanceof TableItem ? 
					(PropertyEntry) ((TableItem) element).getData():
					(PropertyEntry) element;
			if (property.equals(NAME_COLUMN_TEXT.toString())) {
				String name = p.getName();
				// The new name is set first so isDuplicate can compare it with the other entries.
				// If another entry already has that name, the old name is restored and an error is
				// reported. Example: with entries a and b, renaming b to a is refused and b keeps
				// its name.
				p.setName((String) value);
				if (isDuplicate(p, true)) {
					reportMessage(PROPERTY_EXISTS_TEXT.toString());
					p.setName(name);
					return;
				}
			}
			else p.setValue((String) value);
			// Refreshes only the changed row.
			PropertyViewer.this.update(p, null);
		}
		
	}
	
	/**
	 * @see org.eclipse.jface.viewers.TableViewer#TableViewer(Composite,int)
	 */
	public PropertyViewer(Composite parent, MessageSink msg) {
		this(parent, msg, ADD_PROPERTY_TEXT.toString(), REMOVE_PROPERTY_TEXT.toString());
	}
	
	/**
	 * @see org.eclipse.jface.viewers.TableViewer#TableViewer(Composite,int)
	 */
	public PropertyViewer(Composite parent, MessageSink msg, String menuAddProperty, String menuRemoveProperty) {
		// Allows one selected row at a time. Columns, editors, providers and the menu are set up
		// in that order before any model is given.
		super(parent, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		addMenuText = menuAddProperty;
		removeMenuText = menuRemoveProperty;
		messageSink = msg;
		createColumns();
		configureViewer();
		createMenu();
	}
	
	/**
	 * Creates the viewer and sets the given model.
	 *
	 */
	public PropertyViewer(Composite parent, Properties model, MessageSink msg) {
		this(parent, msg);
		setModel(model);
	}
	
	public String toString() {
		return entries != null ? entries.toString() : "";//$NON-NLS-1$
	}

	/**
	 * Model is properties containing name values pairs to be edited.
	 * 
	 * @see org.eclipse.jface.viewers.StructuredViewer#setInput(java.lang.Object)
	 */
	public void setModel(Properties newModel) {
		loadEntries(newModel);
		// Entries are loaded before setInput, so the content provider already has them when the
		// viewer asks for rows.
		super.setInput(newModel);
	}

	/**
	 * Method returns a copy of internal model reflecting changes done
	 * in viewer.
	 */
	public Properties getModel() {
		// Builds a fresh Properties on each call, so later changes to it do not reach the viewer.
		// A null value is written as an empty string.
		Properties p = new Properties();
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			PropertyEntry element = (PropertyEntry) iter.next();
			p.setProperty(element.getName(), element.getValue("")); //$NON-NLS-1$
		}
		return p;
	}
	
	/**
	 * Returns java like textual representation of model.
	 */
	public String toPropertiesString() {
		StringBuffer sb = new StringBuffer();
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			PropertyEntry element = (PropertyEntry) iter.next();
			// Writes one name=value line per entry in list order, with names and values written
			// exactly as they are.
			sb.append(element.getName() + "=" + element.getValue("") + "\n");//$NON-NLS-1$ //$NON-NLS-2$
		}
		return sb.toString();
	}
	
	public void copyTo(Properties target) {
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			PropertyEntry element = (PropertyEntry) iter.next();
			// Keys already in target are overwritten, and keys not present in the viewer are left
			// as they were.
			target.setProperty(element.getName(), element.getValue("")); //$NON-NLS-1$
		}
	}
	
	private void createColumns() {
		Table table = getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableLayout tl = new TableLayout();
		
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText(NAME_COLUMN_TEXT.toString());
		// Weights 1 and 2 give the name column one third of the table width and the value column
		// two thirds.
		tl.addColumnData(new ColumnWeightData(1));
		
		column = new TableColumn(table, SWT.NONE);
		column.setText(VALUE_COLUMN_TEXT.toString());
		tl.addColumnData(new ColumnWeightData(2));
		
		table.setLayout(tl);
	}
	
	private void configureViewer() {
		setLabelProvider(new PropertyLabelProvider());
		setCellModifier(new PropertyCellModifier());
		Table table = getTable();
		setCellEditors(new CellEditor[] {new TextCellEditor(table), new TextCellEditor(table)});
		// The cell modifier matches these strings, so they must stay equal to the header texts set
		// in createColumns.
		setColumnProperties(new String[] {NAME_COLUMN_TEXT.toString(), VALUE_COLUMN_TEXT.toString()});
		setContentProvider(new PropertyContentProvider());
	}
	
	private void loadEntries(Properties properties) {
		entries = new ArrayList();
		Set ents = properties.entrySet();
		Iterator iter = ents.iterator();
		while (iter.hasNext()) {
			Map.Entry element = (Map.Entry) iter.next();
			// Keys and values are cast to String, so the model must hold only string pairs. Entry
			// order follows the iteration order of the Properties entry set.
			entries.add(new PropertyEntry((String) element.getKey(), (String) element.getValue()));
		}
	}
	
	private void createMenu() {
		Menu menu = new Menu(getControl());
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(addMenuText);
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// Every new entry starts with the same placeholder name, so a second add is
				// refused until the first new entry is renamed.
				addProperty(new PropertyEntry("name", "value")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(removeMenuText);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With nothing selected the entry is null and nothing is removed.
				StructuredSelection selection = (StructuredSelection) getSelection();
				PropertyEntry p = (PropertyEntry) selection.getFirstElement();
				if (p == null) {
					return;
				}
				removeProperty(p);
			}
		});
		getControl().setMenu(menu);
	}
	
	/**
	 * Reports whether another entry has the same name as element. With removeBeforeCheck, the
	 * entry is taken out by identity, the names are compared, and the entry is put back at its old
	 * index so list order is kept; an entry not in the list counts as no duplicate. Without
	 * removeBeforeCheck the whole list is compared, as for a new entry.
	 */
	private boolean isDuplicate(PropertyEntry element, boolean removeBeforeCheck) {
		int idx = 0;
		if (removeBeforeCheck) {
			// The entry is found by identity, so another entry with equal name and value is not
			// mistaken for it.
			idx = -1;
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i) == element) {
					idx = i;
					break;
				}
			}
			if (idx == -1) {
				return false;
			}
			// Taken out so the element does not match its own name.
			entries.remove(idx);
		}
		boolean result = false;
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			PropertyEntry p = (PropertyEntry) iter.next();
			result = element.getName().equals(p.getName());
			if (result) break;
		}
		if (removeBeforeCheck) {
			entries.add(idx, element);
		}
		return result;
	}
	
	private void addProperty(PropertyEntry element) {
		if (isDuplicate(element, false)) {
			reportMessage(PROPERTY_EXISTS_TEXT.toString());
			return;
		}
		entries.add(element);
		refresh();
	}
	
	private void removeProperty(PropertyEntry element) {
		// remove uses equals, so it removes the first entry with the same name and value.
		Assert.isTrue(entries.remove(element), "property not in model");//$NON-NLS-1$
		refresh();
	}
	
	private void reportMessage(String message) {
		// Without a sink the message is dropped.
		if (messageSink != null) {
			messageSink.showMessage(message, MessageSink.LEVEL_ERROR);
		}
	}

}
