/*
 * Edits the key-value map of one GraphDictEntry in a two-column table, under a bold "Properties:"
 * header that shows the entry's name. showEntry sets the name combo's suggestions from the entry
 * type and then makes the entry the table input. The rows are the map's keys as strings, and the
 * label provider and cell modifier read and write values through the input's map. Adding, removing
 * and cell edits change that map in place, refresh the table and pass the entry to the
 * DictionaryViewer given by setDictViewer, if one was given. Clicking a column header flips a
 * case-insensitive sorter.
 */
package com.tordarel.gui.editors.dictionary;

import com.tordarel.gui.jface.viewers.MultiLineCellEditor;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.utils.IconRegistry;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/*
 * Editor for global dictionary values edit. Shows list of all key-value pairs that are displayed in global dictionary
 * table and allows user to edit existing values and add new values or remove old unused values.
 * 
 * @see DictionaryViewer
 */
public class DictionaryEntryEditor extends Composite {

	/**
	 * Receives updateEntry after each change. It stays null unless setDictViewer is called, and
	 * while it is null, edits are not reported.
	 */
	private DictionaryViewer dictViewer;
	private TableViewer tableViewer;

	private Composite propertiesPanel;

	private Font boldFont;

	/**
	 * Key names the name combo offers. The cell modifier's getValue loops over this array, so
	 * updateValueItems or setComboItems must have set it before a name cell is edited.
	 */
	private String[] comboItems;

	/**
	 * Combo editor for the name column; updateValueItems replaces its items each time an entry is
	 * shown.
	 */
	private NameCellEditor nameEditor;

	/**
	 * Constructor
	 * 
	 * @param parent
	 */
	public DictionaryEntryEditor(Composite parent) {
		super(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		setLayout(layout);
		// The font comes from the JFace font registry, which owns it; the editor only uses it to
		// style the header label.
		boldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
		createControls(parent);
		pack();
	}

	/**
	 * This should be used if {@link DictionaryViewer} should observe editor changes.
	 * 
	 * @param dictionaryViewer:DictionaryViewer to set
	 */
	public void setDictViewer(DictionaryViewer dictionaryViewer) {
		this.dictViewer = dictionaryViewer;
	}

	public TableViewer getTableViewer() {
		return this.tableViewer;
	}

	public void refresh() {
		tableViewer.refresh();
	}

	/**
	 * Create editor's GUI controls
	 * 
	 * @param parent
	 */
	private void createControls(Composite parent) {

		// This panel holds only the two labels that showProperty rebuilds. Calling
		// showProperty("") here creates them empty, so the header takes space before any entry is
		// shown.
		propertiesPanel = new Composite(this, SWT.NULL);
		propertiesPanel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		propertiesPanel.setLayout(layout);
		showProperty("");

		Composite borderComposite = new Composite(this, SWT.BORDER);
		borderComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		layout = new GridLayout();
		layout.numColumns = 2;
		borderComposite.setLayout(layout);

		tableViewer = new TableViewer(borderComposite, SWT.FULL_SELECTION);
		Table table = tableViewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		final TableColumn column1 = new TableColumn(table, SWT.LEFT);
		column1.setText("Name");
		column1.setWidth(90);

		final TableColumn column2 = new TableColumn(table, SWT.LEFT);
		column2.setText("Value");
		column2.setWidth(160);

		// sets property value directly in graph dictionary
		tableViewer.setColumnProperties(new String[] { "name", "value" });

		tableViewer.setContentProvider(new DictEntryContentProvider());
		tableViewer.setLabelProvider(new DictEntryLabelProvider());
		tableViewer.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// The cell modifier receives "name" or "value" from the column properties set above.
		// Editors are matched to columns by position: the combo edits names and the multi-line
		// editor edits values.
		tableViewer.setCellModifier(new DictEntryCellModifier());
		// Starts with a single empty item; updateValueItems supplies the real suggestions.
		nameEditor = new NameCellEditor(table, new String[] { "" }, SWT.NONE);
		tableViewer.setCellEditors(new CellEditor[] { nameEditor, new MultiLineCellEditor(table, true)  });

		Composite verticalButtonComposite = new Composite(borderComposite, SWT.NONE);
		verticalButtonComposite.setLayout(new GridLayout(1, true));

		Button addButton = new Button(verticalButtonComposite, SWT.NONE);
		addButton.setImage(IconRegistry.getImage("icons/addField.gif"));
		addButton.setToolTipText("Add entry(s)");
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onAdd(e);
			}
		});

		Button removeButton = new Button(verticalButtonComposite, SWT.NONE);
		removeButton.setImage(IconRegistry.getImage("icons/removeField.gif"));
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.BEGINNING;
		gridData.verticalSpan = 10;
		removeButton.setLayoutData(gridData);
		removeButton.setToolTipText("Remove entry(s)");
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onRemove(e);
			}
		});
		
		// Each column has its own sorter, and both start ascending. The name sorter is applied at
		// the end of this method, so the first click on Name flips the table to descending.
		final CaseInsensitiveSorter keyNameSorter = new CaseInsensitiveSorter(true);
		final CaseInsensitiveSorter valueNameSorter = new CaseInsensitiveSorter(true);
		
		tableViewer.getTable().getColumn(0).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				keyNameSorter.toggleOrder();
				applySort(column1, keyNameSorter);
				// Setting the same input again rebuilds the rows, so the toggled order becomes
				// visible.
				tableViewer.setInput(tableViewer.getInput());
			}
		});
		tableViewer.getTable().getColumn(1).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				valueNameSorter.toggleOrder();
				applySort(column2, valueNameSorter);
				tableViewer.setInput(tableViewer.getInput());
			}
		});
		
		applySort(column1, keyNameSorter);
	}
	
	/**
	 * Redraw is turned off while setSorter refreshes the table, so the rows are not repainted in
	 * intermediate steps.
	 */
	private void applySort(TableColumn sortColumn, ViewerSorter sorter) {
		tableViewer.getTable().setSortColumn(sortColumn);
		tableViewer.getControl().setRedraw(false);
		tableViewer.setSorter(sorter);
		tableViewer.getControl().setRedraw(true); 
	}

	/**
	 * Called when remove button clicked. Removes selected entries from table and from graph dictionary as well.
	 * 
	 * @param e
	 */
	protected void onRemove(SelectionEvent e) {
		// The selected elements are key strings, so each one is removed from the input entry's map
		// by key. An empty selection changes nothing but still refreshes the table and notifies.
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		GraphDictEntry entry = (GraphDictEntry) tableViewer.getInput();

		Object property;
		Iterator<?> it = selection.iterator();
		while (it.hasNext()) {
			property = it.next();
			entry.getValue().remove(property);
		}
		tableViewer.refresh();
		notifyChanged(entry);
	}

	/**
	 * Checks if specified key already exists in dictionary entry.
	 * 
	 * @param name
	 *            - Dictionary key to check if it already exist in dictionary.
	 * @return true if specified key already exist. False otherwise.
	 */
	private boolean hasKey(String name) {
		// Returns false when there is no input or the input has no map. This ends onAdd's name
		// search at once.
		if(tableViewer.getInput() != null && (((GraphDictEntry) tableViewer.getInput()).getValue() != null)){
			Set<Object> keys = ((GraphDictEntry) tableViewer.getInput()).getValue().keySet();
			for (Object k : keys) {
				// Keys are compared by their toString text, so a non-string key matches if its
				// text is equal.
				if (k.toString().equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Called when add button clicked. Adds new entries to table and to graph dictionary as well.
	 * 
	 * @param e
	 */
	protected void onAdd(SelectionEvent e) {
		// Tries "key", then "key1", "key2" and so on until a name is free. Example: if "key" and
		// "key1" exist, the first check moves to "key1" with counter 2, the second moves to "key2"
		// with counter 3, and "key2" is free, so the loop stops.
		String newKeyBase = "key";
		String newKeyName = newKeyBase;
		int counter = 1;
		while(hasKey(newKeyName) && counter < 1000){
			newKeyName = newKeyBase + counter;
			counter ++;
		}
		// The counter reaches 1000 only after "key" was found taken, so falling back to "key"
		// makes isKeyAvailable report a duplicate and the add is abandoned.
		if(counter >= 1000) {
			newKeyName = newKeyBase;
		}
		
		if (!isKeyAvailable(newKeyName)) {
			return;
		}
		GraphDictEntry entry = (GraphDictEntry) tableViewer.getInput();
		// Every new pair gets the value "value". Selecting by newKeyName works because the rows
		// are key strings; true scrolls the new row into view.
		entry.getValue().put(newKeyName, "value");
		tableViewer.refresh();
		tableViewer.setSelection(new StructuredSelection(newKeyName), true);
		notifyChanged(entry);
	}
	
	/**
	 * Called to show properties of selected dictionary entry
	 * @param iss : structured selection of one dictionary entry
	 */
	public void showEntry(IStructuredSelection iss) {
		if(iss == null)
			return;
		if(iss.getFirstElement() == null)
			return;
		// Only the first selected element is shown; the rest of the selection is ignored.
		GraphDictEntry graphDictEntry = (GraphDictEntry)iss.getFirstElement();
		// Combo items are updated before setInput, so the name editor already offers keys for this
		// entry's type.
		updateValueItems(iss);
		tableViewer.setInput(graphDictEntry);
		showProperty(graphDictEntry.getName());
		tableViewer.refresh();
	}
	
	/**
	 * Called update combo items
	 * @param iss
	 */
	public void updateValueItems(IStructuredSelection iss) {
		if(iss == null)
			return;
		if(iss.getFirstElement() == null)
			return;
		
		GraphDictEntry graphDictEntry = (GraphDictEntry)iss.getFirstElement();
		String type = graphDictEntry.getType();
		// Example: a "readable.channel" entry offers "value" and "charset"; any type other than
		// the two named here offers a single empty item.
		if(type.equals("string")) {
			comboItems = new String[]{"value"};
		}
		else if (type.equals("readable.channel")) {
			comboItems = new String[]{"value", "charset"};
		}
		else {
			comboItems = new String[]{""};
		}
		nameEditor.setItems(comboItems);
	}

	/**
	 * Empties the table and header, leaving no input, so a later add reports that no entry is
	 * selected.
	 */
	public void clear() {
		tableViewer.setInput(null);
		showProperty("");
	}
	
	/**
	 * Method sets displays editor label with selected field's label
	 * 
	 * @param fieldName - the entry name
	 */
	private void showProperty(String fieldName) {
		// The old labels are disposed first; otherwise every call would add two more labels to the
		// two-column panel. The layout() call at the end places the new labels.
		clearPanel();

		Label label = new Label(propertiesPanel, SWT.NULL);
		label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
		label.setText("Properties: ");
		label.setFont(boldFont);

		Label nameLabel = new Label(propertiesPanel, SWT.LEAD);

		nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameLabel.setText(fieldName);
		propertiesPanel.layout();
	}

	/**
	 * Removes all controls from properties panel. Used before new field name is going to be displayed at this panel
	 */
	private void clearPanel() {
		Control[] children = propertiesPanel.getChildren();
		for (Control child : children) {
			child.dispose();
		}
	}

	/**
	 * Checks if specified key can be used as a new key for key-value pair in dictionary entry.
	 * 
	 * @param keyName
	 *            key to check.
	 * 
	 * @return true if specified key is valid and if not, returns false.
	 */
	private boolean isKeyAvailable(String keyName) {
		// There are two refusals, each shown as a warning dialog: no entry is loaded, or a key
		// with the same text already exists.
		if (tableViewer.getInput() == null) {
			ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Add property failed.",
					"Could not add property.", new Status(IStatus.WARNING, "dictViewer" + IStatus.OK, IStatus.OK,
							"No dictionary entry selected.", null));
			return false;
		}
		Set<Object> keys = ((GraphDictEntry) tableViewer.getInput()).getValue().keySet();
		for (Object k : keys) {
			if (k.toString().equals(keyName)) {
				ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Key already exists",
						"Error inserting value", new Status(IStatus.WARNING, "dictViewer" + IStatus.OK, IStatus.OK, "'"
								+ keyName + "' already exists.", null));
				return false;
			}
		}
		return true;
	}

	/**
	 * Class which provides content for dictionary edit {@link TableViewer}
	 * 
	 */
	class DictEntryContentProvider implements IStructuredContentProvider {

		/**
		 * Returns elements of key-value pair from specified input element.
		 */
		@Override
		public Object[] getElements(Object inputElement) {
			// Keys become strings here. The label provider, sorters, selections and the TableItem
			// data used by modify all work with these strings.
			Object[] o = ((GraphDictEntry) inputElement).getValue().keySet().toArray();
			String[] typeValues = new String[o.length];

			for (int i = 0; i < o.length; i++) {
				typeValues[i] = o[i].toString();
			}

			return typeValues;
		}

		/** not needed method */
		@Override
		public void dispose() {
		}

		/** not needed method */
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private class DictEntryLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Column 0 shows the key itself; column 1 looks the key up in the current input's map.
			return (columnIndex == 0) ? element.toString() : ((GraphDictEntry) tableViewer.getInput()).getValue()
					.getProperty((String) element);
		}

	};

	/**
	 * Class which provides service for table cell editors.
	 * 
	 */
	private class DictEntryCellModifier implements ICellModifier {

		/**
		 * Captured in getValue and used by modify. modify relies on getValue having run for the
		 * same edit, which the viewer does when it opens a cell editor.
		 */
		private GraphDictEntry entry;

		/** Always true. Modification is always possible. */
		@Override
		public boolean canModify(Object element, String property) {
			return true;
		}

		@Override
		public Object getValue(Object element, String columnName) {
			entry = ((GraphDictEntry) tableViewer.getInput());
			// For the name column, returns the key's index in comboItems as an Integer when the
			// key is listed, so the combo selects that item. Otherwise it returns the key string,
			// which NameCellEditor writes into the combo text.
			if (columnName.equals("name")) {
				for(int i=0; i < comboItems.length; i++){
					if(comboItems[i].equals(element.toString())){
						return i;
					}
				}
				return element;
			} else {
				return entry.getValue().getProperty((String) element);
			}
		}

		/**
		 * Modify value of message property to entry and edited object
		 */
		@Override
		public void modify(Object element, String columnName, Object value) {
			if (element == null)
				return;
			// The viewer passes the TableItem, whose data is the row's key string.
			String valueName = (String) ((TableItem) element).getData();
			if (columnName.equals("value")) {
				entry.getValue().put(valueName, value.toString());
				tableViewer.refresh();
			}
			if (columnName.equals("name")) {
				// Reads the combo text instead of the passed value, so a typed name that is not in
				// the list is used too. Empty text leaves the key unchanged.
				value = nameEditor.getComboText();
				if(!value.toString().equals("")) {
					String tempValue = entry.getValue().getProperty(valueName);
					// The old key is removed before the check, so renaming a key to its own name
					// passes. Example: with keys "key" and "key1", renaming "key1" to "key" fails
					// the check and "key1" is restored with its value.
					entry.getValue().remove(valueName);
					if (!isKeyAvailable(value.toString())) {
						entry.getValue().put(valueName, tempValue);
						return;
					}
					entry.getValue().put(value.toString(), tempValue);
					tableViewer.refresh();
				}
			}
			// Runs after every edit, including one that changed nothing because the combo text was
			// empty.
			notifyChanged(entry);
		}
	}

	/**
	 * Marks only the entry's value property as changed.
	 */
	private void notifyChanged(GraphDictEntry entry) {
		if (dictViewer != null)
			dictViewer.updateEntry(entry, new String[] { GraphDictEntry.VALUE_PROPERTY });
	}

	public void setComboItems(String[] comboKeys) {
		this.comboItems = comboKeys;
	}

	private class NameCellEditor extends ComboBoxCellEditor {

		private CCombo combo;

		public NameCellEditor(Table table, String[] strings, int style) {
			super(table, strings, style);
		}

		/**
		 * Exposes the raw combo text, so modify also sees names that match no item.
		 */
		public Object getComboText() {
			return combo.getText();
		}

		@Override
		protected void doSetValue(Object value) {
			// An Integer selects that combo item; any other value is shown as free text.
			if (value instanceof Integer) {
				super.doSetValue(value);
			} else {
				combo.setText(value.toString());
			}
		}

		@Override
		protected Control createControl(Composite parent) {
			combo = (CCombo) super.createControl(parent);
			return this.combo;
		}

		@Override
		protected Object doGetValue() {
			Object o = super.doGetValue();
			// The superclass returns the selection index, which is negative when the text matches
			// no item; in that case the typed text is returned.
			if ((Integer) o >= 0) {
				return o;
			} else {
				return combo.getText();
			}
		}

	}
	
	/**
	 * Both column sorters compare the row elements, which are the key strings.
	 */
	private static class CaseInsensitiveSorter extends ViewerSorter {
		
		private boolean ascending;
		
		public CaseInsensitiveSorter(boolean ascending) {
			this.ascending = ascending; 
		}
		
		public int compare(Viewer viewer, Object e1, Object e2) {
			String s1 = (String) e1;
			String s2 = (String) e2;
			// Example: "Key" against "alpha" compares "key" with "alpha", which is positive, so
			// ascending puts "alpha" first and descending negates the result.
			return (ascending ? 1 : -1) * s1.toLowerCase().compareTo(s2.toLowerCase());
		}
		
		public void toggleOrder() {
			ascending = !ascending;
		}
		
		@Override
		public void sort(Viewer viewer, Object[] elements) {
			super.sort(viewer, elements);
		}
	}
}
