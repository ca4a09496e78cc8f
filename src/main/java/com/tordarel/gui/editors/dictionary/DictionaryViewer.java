/*
 * A composite that shows the graph dictionary as an editable table, with a details editor beside
 * it in a sash unless the simple style is set. Style bits pick read-only (no add/remove buttons
 * and no cell editors), simple (table only, no details panel) and embedded (no layout margins).
 * setGraph must be called before loadModel, and loadModel before any add, remove, replace or
 * select, because those all use the model that loadModel builds from the graph. Cell edits,
 * additions and removals change the model's entries, refresh the table and the details panel, and
 * then notify every registered DictionaryListener. Selection changes, double-clicks and the Enter
 * key also notify the listeners.
 */
package com.tordarel.gui.editors.dictionary;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.aldetec.graph.dictionary.DictionaryTypeFactory;
import org.aldetec.graph.dictionary.IDictionaryType;
import org.aldetec.util.string.StringUtils;

/**
 * Table showing <b>Graph dictionary entries</b> in rows. Each row shows the
 * entry's name, as input and as output flags, type, content type and initial
 * value.
 * 
 */
public class DictionaryViewer extends Composite {
	
	/**
	 * Column property keys; setColumnProperties uses them in column order, and the cell modifier
	 * decides what to read or write by comparing against them.
	 */
	private static final String NAME_KEY = "name";
	private static final String CONTENT_TYPE_KEY = "contentType";
	private static final String INPUT_KEY = "input";
	private static final String OUTPUT_KEY = "output";
	private static final String TYPE_KEY = "type";
	private static final String VALUE_KEY = "value";
	private static final String ENTRY_NAME_KEY = "entryName";

	/**
	 * Style bits are tested in the constructor against the same int that is also passed on to
	 * Composite.
	 */
	public static final int STYLE_READ_ONLY = 1;
	public static final int STYLE_SIMPLE = 1 << 1;
	public static final int STYLE_EMBEDDED = 1 << 2;

	private boolean readOnly;
	private boolean simple;
	private boolean embedded;
	private TableViewer viewer;
	/**
	 * Listeners are notified in the order they were added.
	 */
	private List<DictionaryListener> listeners;

	/**
	 * Null in simple mode, which is why every use is guarded by a check of simple.
	 */
	private DictionaryEntryEditor detailsPanel;

	/**
	 * Null until loadModel runs.
	 */
	private DictionaryModel model;

	/**
	 * Maps each type name to its IDictionaryType; the value column asks it whether the type
	 * supports parsed properties.
	 */
	private Map<String,IDictionaryType> entryTypes;
	/**
	 * Sorted type names; a row's position in this array is the index the type combo edits.
	 */
	private String[] typeNames;
	/**
	 * Index 0 is "false" and index 1 is "true", so a combo index turns straight into a flag.
	 */
	private String[] booleanValues;
	private ETLGraph graph;

	public DictionaryViewer(Composite parent) {
		this(parent, SWT.NULL);
	}

	public DictionaryViewer(Composite parent, int style) {
		super(parent, style);
		simple = ((style & STYLE_SIMPLE) == STYLE_SIMPLE);
		readOnly = ((style & STYLE_READ_ONLY) == STYLE_READ_ONLY);
		embedded = ((style & STYLE_EMBEDDED) == STYLE_EMBEDDED);
		listeners = new LinkedList<DictionaryListener>();
		
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		if (embedded) {
			layout.marginWidth = 0;
			layout.marginHeight = 0;
		}
		setLayout(layout);

		// Initialize types
		Object[] o = DictionaryTypeFactory.getDictionaryTypes().keySet().toArray();
		typeNames = new String[o.length];
		for(int i=0;i<o.length;i++) {
			typeNames[i] = o[i].toString();
		}

		// Sorting puts the combo in alphabetical order and makes typeNames[0] the fallback shown
		// for an unknown type.
		Arrays.sort(typeNames);
		entryTypes = new HashMap<String,IDictionaryType>(typeNames.length);
		for (String type: typeNames) {
			entryTypes.put(type, DictionaryTypeFactory.getDictionaryType(type));
		}

		booleanValues = new String[] {
				Boolean.FALSE.toString(), Boolean.TRUE.toString()
		};
		Composite rootComposite = new Composite(this, SWT.NONE);

		GridLayout rootCompositeLayout  = null;
		// Two columns leave room for the button column and the sash; simple mode uses one column.
		if (!simple) {
			rootCompositeLayout = new GridLayout(2, false);
		} else {
			rootCompositeLayout = new GridLayout(1, false);
		}
		if (embedded) {
			rootCompositeLayout.marginWidth = 0;
			rootCompositeLayout.marginHeight = 0;
		}
		rootComposite.setLayout(rootCompositeLayout);

		rootComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Buttons composite - add and remove buttons
		if (!readOnly) {
			Composite verticalButtonComposite = new Composite(rootComposite, SWT.NONE);
			verticalButtonComposite.setLayout(new GridLayout(1, true));

			Button addButton = new Button(verticalButtonComposite, SWT.NONE);
			addButton.setImage(IconRegistry.getImage("icons/addField.gif"));
			addButton.setToolTipText(EditorDicctionaryMessages.DictionaryViewer_addEntry);

			addButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					addEntry(e);
				}

			});

			Button removeButton = new Button(verticalButtonComposite, SWT.NONE);
			removeButton.setImage(IconRegistry.getImage("icons/removeField.gif"));  //$NON-NLS-1$
			GridData gridData = new GridData();
			gridData.verticalAlignment = SWT.BEGINNING;
			gridData.verticalSpan = 10;
			removeButton.setLayoutData(gridData);
			removeButton.setToolTipText(EditorDicctionaryMessages.DictionaryViewer_removeEntry);

			removeButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					removeSelected(e);
				}

			});
		}

		if (!simple) {
			SashForm horizontalSash = new SashForm(rootComposite, SWT.HORIZONTAL
					| SWT.BORDER | SWT.SMOOTH);
			horizontalSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			// Viewer element of the gui
			viewer = new TableViewer(horizontalSash, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
					| SWT.BORDER | SWT.FULL_SELECTION);

			initTable();

			// The details panel gets a back-reference to this viewer.
			detailsPanel = new DictionaryEntryEditor(horizontalSash);
			detailsPanel.setDictViewer(this);
			// The table gets 60 of the sash weight and the details panel gets 40.
			final int mainArea = 60;

			horizontalSash.setWeights(new int[] { mainArea, (100 - mainArea) });
		} else {
			viewer = new TableViewer(rootComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
					| SWT.BORDER | SWT.FULL_SELECTION);
			initTable();
		}
	}

	/**
	 * Columns, column properties and cell editors must all be in the same order (name, input,
	 * output, type, content type, value), because the cell modifier and the label provider both
	 * work from that order.
	 */
	private void initTable() {
		Table table = viewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(EditorDicctionaryMessages.DictionaryViewer_nameColumn);
		column.setWidth(90);
		column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				((EntryComparator)viewer.getComparator()).sortByColumn(0);
				viewer.refresh();
			}
		});
		TableColumn column1 = new TableColumn(table, SWT.LEFT);
		column1.setText(EditorDicctionaryMessages.DictionaryViewer_asInputColumn);
		column1.setWidth(70);
		TableColumn column4 = new TableColumn(table, SWT.LEFT);
		column4.setText(EditorDicctionaryMessages.DictionaryViewer_asOutputColumn);
		column4.setWidth(70);
		TableColumn column2 = new TableColumn(table, SWT.LEFT);
		column2.setText(EditorDicctionaryMessages.DictionaryViewer_typeColumn);
		column2.setWidth(85);
		TableColumn column3 = new TableColumn(table, SWT.LEFT);
		column3.setText(EditorDicctionaryMessages.DictionaryViewer_contentTypeColumn);
		column3.setWidth(90);

		TableColumn column5 = new TableColumn(table, SWT.LEFT);
		column5.setText(EditorDicctionaryMessages.DictionaryViewer_initValueColumn);
		column5.setWidth(90);

		viewer.setColumnProperties(new String[] { NAME_KEY, INPUT_KEY,
				OUTPUT_KEY, TYPE_KEY, CONTENT_TYPE_KEY, VALUE_KEY });
		viewer.setContentProvider(new ContentProvider());
		viewer.setLabelProvider(new EntryLabelProvider());
		viewer.setComparator(new EntryComparator());
		// Combo editors return an Integer index and text editors return a String, which is what
		// CellValueModifier.modify dispatches on.
		if (!readOnly) {
			viewer.setCellModifier(new CellValueModifier());
			viewer.setCellEditors(new CellEditor[] { new TextCellEditor(table),
					new ComboBoxCellEditor(table, booleanValues, SWT.READ_ONLY),
					new ComboBoxCellEditor(table, booleanValues, SWT.READ_ONLY),
					new ComboBoxCellEditor(table, typeNames, SWT.READ_ONLY),
					new TextCellEditor(table),
					new TextCellEditor(table), });
		}
		// The details panel is synced first, then the anonymous listener forwards the selection.
		viewer.addSelectionChangedListener(new DetailsSyncListener());
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Only the first element of a multi-selection is passed on, and an empty selection
				// notifies nobody.
				GraphDictEntry graphDictEntry = (GraphDictEntry)((StructuredSelection)event.getSelection()).getFirstElement();
				if (graphDictEntry == null) 
					return;
				for (DictionaryListener listener : listeners) {
					listener.onSelectionChanged(graphDictEntry);
				}
			}
		});
		viewer.getTable().addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				GraphDictEntry graphDictEntry = (GraphDictEntry)((StructuredSelection)viewer.getSelection()).getFirstElement();
				if (graphDictEntry == null) 
					return;
				for (DictionaryListener listener : listeners) {
					listener.onEntryActivated(graphDictEntry);
				}
			}
		});
		viewer.getTable().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Only the Enter key activates an entry, matching a double-click.
				if (e.keyCode != SWT.CR) return;
				GraphDictEntry graphDictEntry = (GraphDictEntry)((StructuredSelection)viewer.getSelection()).getFirstElement();
				if (graphDictEntry == null) 
					return;
				for (DictionaryListener listener : listeners) {
					listener.onEntryActivated(graphDictEntry);
				}
			}
		});
		
	}

	public void addListener(DictionaryListener listener) {
		listeners.add(listener);
	}

	
	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}
	
	/**
	 * The model is rebuilt from the graph, so any table edits not yet written back to the graph
	 * are discarded.
	 */
	public void loadModel() {
		this.model = new DictionaryModel(graph);
		viewer.setInput(model);
	}

	/**
	 * addEntries re-sorts after the clear, so the table shows the new list in natural order.
	 */
	public void replaceEntries(List<GraphDictEntry> newInput) {
		model.clear();
		model.addEntries(newInput);
		viewer.refresh();
	}

	/**
	 * Every selected entry is removed, and listeners get null because several entries may have
	 * gone at once.
	 */
	protected void removeSelected(SelectionEvent e) {
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		for (Iterator<?> it = selection.iterator(); it.hasNext();) {
			GraphDictEntry property = (GraphDictEntry) it.next();

			model.removeEntry(property);
		}

		viewer.refresh();
		if (!simple) {
			detailsPanel.clear();
		}
		
		for (DictionaryListener listener : listeners) {
			listener.onEntryChanged(null);
		}
	}

	/**
	 * The new entry goes right after the first selected row, for example at index 3 when the row
	 * at index 2 is selected, or at the end when nothing is selected. It starts with both flags
	 * true, type "string" and empty content type.
	 */
	protected void addEntry(SelectionEvent e) {
		String newEntryName = generateEntryName();

		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();

		final GraphDictEntry added;
		if (!selection.isEmpty()) {
			added = model.insertEntry(model.getEntryList().indexOf(selection.getFirstElement()) + 1,
					newEntryName, "true", "true", "string", "");
		} else {
			added = model.createEntry(newEntryName, "true", "true", "string", "");
		}

		viewer.refresh();
		// Selecting the new row also fires the selection listeners, so the details panel shows it.
		viewer.setSelection(new StructuredSelection(added), true);

		for (DictionaryListener listener : listeners) {
			listener.onEntryChanged(added);
		}
		
	}

	public List<GraphDictEntry> getEntries() {
		return model.getEntries();
	}

	/**
	 * Each match is selected in turn and each setSelection replaces the last, so if names repeat
	 * the last match stays selected.
	 */
	public void selectByName(String keyName) {
		if(keyName == null || keyName.length() == 0) {
			return;
		}

		List<GraphDictEntry> model = this.model.getEntryList();
		for(GraphDictEntry g : model) {
			if(g.getName().equals(keyName)) {
				viewer.setSelection(new StructuredSelection(g), true);
			}
		}
	}

	public TableViewer getViewer() {
		return viewer;
	}

	/**
	 * Matching uses equals, so an equal entry from elsewhere selects the model's own instance.
	 */
	public void selectEntry(final GraphDictEntry gde) {
		if (gde == null)
			return;
		List<GraphDictEntry> model = this.model.getEntryList();
		for(GraphDictEntry g : model) {
			if (g.equals(gde))
				viewer.setSelection(new StructuredSelection(g), true);
		}
	}

	/**
	 * properties are column property keys, so only those cells are relabelled.
	 */
	public void updateEntry(final GraphDictEntry gde, String[] properties) {
		viewer.update(gde, properties);
	}

	/**
	 * Checks if graphDictEntry name is the same as the keyName 
	 * and shows a message which informs the user that a given name is not unique
	 * graphDictEntryName should be the name of the edited entry
	 * so that you can update a dictionary entry without changing its name.
	 */
	private boolean validateName(String graphDictEntryName, String keyName) {
		// Example: renaming "a" to "a" passes because the entry's current name is skipped;
		// renaming "a" to "b" while "b" exists shows a warning dialog and returns false.
		final List<GraphDictEntry> keys = ((DictionaryModel) viewer.getInput()).getEntries();
		for(GraphDictEntry k : keys) {

			if(!k.getName().equals(graphDictEntryName) && k.getName().equals(keyName)) {
				ErrorDialog.openError(Display.getCurrent().getActiveShell(), EditorDicctionaryMessages.DictionaryViewer_entryAlreadyExists, EditorDicctionaryMessages.DictionaryViewer_errorAddingEntry,new Status(IStatus.WARNING, "dictViewer0", IStatus.OK, MessageFormat.format(EditorDicctionaryMessages.DictionaryViewer_entryWitEnterednameAlreadyExists, keyName), null)); //$NON-NLS-1$
				return  false;
			}
		}
		
		return true;
	}
	
	/**
	 * The name starts from the list size, e.g. 3 entries give "entryName4"; the number is raised
	 * until no existing entry uses the name.
	 */
	private String generateEntryName() {
		List<GraphDictEntry> entries = this.model.getEntries();
		// An empty model gives entryName1.
		if(entries == null || entries.isEmpty()) {
			return ENTRY_NAME_KEY+"1";
		}

		int index = entries.size();
		String name;
		boolean used;
		do {
			// With three entries named x, entryName4 and entryName5, the loop tries entryName4 and
			// entryName5 and returns entryName6.
			index++;
			name = ENTRY_NAME_KEY+index;
			used = false;
			for (GraphDictEntry entry : entries) {
				if (name.equals(entry.getName())) {
					used = true;
					break;
				}
			}
		} while (used);
		return name;
	}

	/**
	 * Supplies text, font and colours per cell. The value column is greyed and italic when the
	 * entry's type does not support parsed properties.
	 */
	class EntryLabelProvider extends LabelProvider implements
	ITableColorProvider, ITableFontProvider, ITableLabelProvider {
		private Font italicFont;
		private Color disabledColor;

		
		EntryLabelProvider() {
			// The registry font and system colour are shared resources owned by JFace and SWT, so
			// this provider must not dispose them.
			italicFont = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
			disabledColor = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		}
		
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			final GraphDictEntry property = (GraphDictEntry) element;

			switch (columnIndex) {
			case 0:
				return property.getName();
			case 1:
				return String.valueOf(property.getInput());
			case 2:
				return String.valueOf(property.getOutput());
			case 3:
				// An unknown type is shown as typeNames[0], which matches the index 0 that the
				// cell modifier uses for the combo.
				return Arrays.asList(typeNames).indexOf(property.getType())<0 ? typeNames[0] : property.getType();
			case 4:
				return property.getContent();
			case 5:
				// The value column shows the "value" property only for types that support parsed
				// properties; otherwise it shows "N/A".
				IDictionaryType type = entryTypes.get(property.getType());
				if(type != null && type.isParsePropertiesSupported()) {
					return property.getValue().getProperty("value");
				} else {
					return "N/A";
				}
			default:
				return ""; //$NON-NLS-1$
			}
		}

		@Override
		public Font getFont(Object element, int columnIndex) {
			final GraphDictEntry property = (GraphDictEntry) element;

			if(columnIndex == 5) {
				IDictionaryType type = entryTypes.get(property.getType());
				if(type == null || !type.isParsePropertiesSupported()) {
					return italicFont;
				}
			}

			return null;
		}

		@Override
		public Color getForeground(Object element, int columnIndex) {
			final GraphDictEntry property = (GraphDictEntry) element;

			if(columnIndex == 5) {
				IDictionaryType type = entryTypes.get(property.getType());
				if(type == null || !type.isParsePropertiesSupported()) {
					return disabledColor;
				}
			}
			
			return null;
		}

		@Override
		public Color getBackground(Object element, int columnIndex) {
			// A name cell whose "name" property is present but empty turns red; all other cells
			// are white.
			if (columnIndex == 0 && element instanceof GraphDictEntry) {
				Object name = ((GraphDictEntry) element).getPropertyValue("name");
				if(name != null && StringUtils.isEmpty(name.toString())) {
					return Display.getDefault().getSystemColor(SWT.COLOR_RED);
				}
			}
			return Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
		}
	}
	
	/**
	 * Bridges the cell editors and the entries: getValue turns an entry field into the editor's
	 * value, and modify writes the edited value back and notifies the listeners.
	 */
	class CellValueModifier implements ICellModifier {



		/**
		 * The value cell is editable only for known types that support parsed properties; every
		 * other column is always editable.
		 */
		public boolean canModify(Object element, String columnName) {
			if (columnName.equals(VALUE_KEY)) {
				final GraphDictEntry property = (GraphDictEntry) element;
				IDictionaryType type = entryTypes.get(property.getType());
				return type != null && type.isParsePropertiesSupported();
			}
			return true;
		}

		public Object getValue(Object element, String columnName) {

			final GraphDictEntry property = (GraphDictEntry) element;

			if (columnName.equals(NAME_KEY)) {

				return property.getName();
			}

			if (columnName.equals(INPUT_KEY)) {

				// "false" gives 0 and "true" gives 1, the indexes of booleanValues.
				return Arrays.asList(booleanValues).indexOf(String.valueOf(property.getInput()));
			}

			if (columnName.equals(OUTPUT_KEY)) {

				return Arrays.asList(booleanValues).indexOf(String.valueOf(property.getOutput()));
			}

			if (columnName.equals(TYPE_KEY)) {

				// An unknown type maps to index 0, so the combo opens on the first type name.
				return Arrays.asList(typeNames).indexOf(property.getType())<0 ? 0 : Arrays.asList(typeNames).indexOf(property.getType());
			}

			if (columnName.equals(CONTENT_TYPE_KEY)) {

				return property.getContent();
			}

			if (columnName.equals(VALUE_KEY)) {
				String value =  property.getValue().getProperty("value");
				// A missing value becomes "" so the text editor always gets a string.
				return (value != null) ? value :"";
			}

			return null;

		}

		public void modify(Object element, String columnName, Object value) {

			// JFace passes the TableItem rather than the entry, so the entry is read from the
			// item's data.
			TableItem tableItem = ((TableItem) element);
			GraphDictEntry property = (GraphDictEntry) tableItem.getData();

			if (value instanceof String) {
				if (columnName.equals(NAME_KEY)) {

					// A rejected name returns at once, so the entry is left unchanged, the row is
					// not updated and no listener is told.
					if (!validateName(property.getName(), value.toString())) {
						return;
					}

					property.setName(((String) value));
					if (!simple) {

						detailsPanel.showEntry((IStructuredSelection) viewer.getSelection());
					}
				} else if (columnName.equals(CONTENT_TYPE_KEY)) {

					property.setContent(((String) value));

				} else if (columnName.equals(VALUE_KEY)) {
					String newValue = ((String) value);
					// An empty value removes the key instead of storing "".
					if(newValue.isEmpty()) {
						property.getValue().remove("value");
					} else {
						property.getValue().setProperty("value", newValue);
					}
					if(!simple) {
						detailsPanel.refresh();
					}
				}
			} else if (value instanceof ExString) {

				// ExString values are handled like plain strings, using their getValue text.
				if (columnName.equals(NAME_KEY)) {

					if (!validateName(property.getName(), value.toString())) {
						return;
					}

					property.setName(((ExString) value).getValue());
					if (!simple) {

						detailsPanel.showEntry((IStructuredSelection) viewer
								.getSelection());
					}
				} else if (columnName.equals(CONTENT_TYPE_KEY)) {

					property.setContent(((ExString) value).getValue());

				} else if (columnName.equals(VALUE_KEY)) {

					String newValue = ((ExString) value).getValue();
					if(newValue.isEmpty()) {
						property.getValue().remove("value");
					} else {
						property.getValue().setProperty("value", newValue);
					}
					if(!simple) {
						detailsPanel.refresh();
					}
				}
			} else if (value instanceof Integer) {
				// Combo editors give an index, for example 1 becomes booleanValues[1], which is
				// "true", for the input and output flags.
				if (columnName.equals(TYPE_KEY)) {

					property.setType(typeNames[((Integer) value).intValue()]);
					if(!simple) {
						detailsPanel.updateValueItems((IStructuredSelection)viewer.getSelection());
					}
				} else if (columnName.equals(INPUT_KEY)) {

					property.setInput(Boolean.parseBoolean(booleanValues[((Integer) value).intValue()]));

				} else if (columnName.equals(OUTPUT_KEY)) {

					property.setOutput(Boolean.parseBoolean(booleanValues[((Integer) value).intValue()]));

				}
			}

			// Only the edited column is relabelled before the listeners get the changed entry.
			viewer.update(property, new String[] { columnName });
			for (DictionaryListener listener: listeners) {
				listener.onEntryChanged(property);
			}
		}
	}

	/**
	 * Comparator class for sorting dictionary entries used in the viewer.
	 */
	class EntryComparator extends ViewerComparator {
		/**
		 * The comparator starts on column 0 ascending, so the table first follows GraphDictEntry's
		 * natural order.
		 */
		private static final int ASCENDING = 0;
		private static final int DESCENDING = 1;
		private int sortColumn;
		private int sortDirection;

		public void sortByColumn(int column) {
			if (column == sortColumn) {
				// 1 - sortDirection switches between 0 and 1.
				sortDirection = 1 - sortDirection;
			} else {
				sortColumn    = column;
				sortDirection = ASCENDING;
			}
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			// Columns other than 0 compare as equal, so rows keep their relative order.
			int rc = 0;
			switch (sortColumn) {
			case 0:
				rc = ((GraphDictEntry)e1).compareTo(((GraphDictEntry)e2));
				break;
			}

			// If descending order, flip the direction
			if (sortDirection == DESCENDING) {
				rc = -rc;
			}

			return rc;
		}
	}

	/**
	 * Provides actual data to the TableViewer.
	 */
	class ContentProvider implements IStructuredContentProvider {
		/**
		 * The input must be a DictionaryModel. The comparator orders only the displayed array, not
		 * the model's list.
		 */
		public Object[] getElements(Object inputElement) {
			return ((DictionaryModel) inputElement).toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
		}
	}
	
	/**
	 * Listens to changes in the selection of <code>dictionaryViewer</code>
	 */
	class DetailsSyncListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// There is no details panel in simple mode.
			if (!simple)
				detailsPanel.showEntry((IStructuredSelection)event.getSelection());
		}

	}

}
