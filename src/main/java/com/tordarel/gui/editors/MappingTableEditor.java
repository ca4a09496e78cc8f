/*
 * Shows a list of Object[] rows as an editable table with one column per MappingProperty. It has
 * add and remove buttons and, when ordered is true, four more buttons that move the selected row.
 * The rows list is shared state: the viewer displays it, the cell modifier writes into its arrays,
 * and the button handlers edit it in place, then refresh the viewer and fire modify listeners
 * followed by selection listeners. The constructors only store settings, so createControls must
 * run before any method that uses viewer or table.
 */
package com.tordarel.gui.editors;

import com.tordarel.gui.editors.mapping.modular.MappingProperty;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class MappingTableEditor extends Composite {

	/**
	 * Index i gives column i and element i of every row array.
	 */
	private MappingProperty[] properties;
	private TableViewer viewer;
	/**
	 * The viewer shows this list; setRows replaces it with the caller's list reference itself.
	 */
	private List<Object[]> rows = new ArrayList<Object[]>();
	private Table table;
	/**
	 * When true, createButtons adds the top, up, down and bottom buttons.
	 */
	private boolean ordered;
	private List<ISelectionChangedListener> selectionListeners = new ArrayList<ISelectionChangedListener>();
	private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();

	public MappingTableEditor(Composite parent, int style, MappingProperty[] properties, boolean ordered) {
		super(parent, style);
		this.properties = properties;
		this.ordered = ordered;
	}

	public MappingTableEditor(Composite parent, int style, MappingProperty[] properties) {
		this(parent, style, properties, false);
	}

	public void createControls() {
		GridLayout gridLayout = new GridLayout();
		// Two columns: the table on the left and the button strip on the right.
		gridLayout.numColumns = 2;
		setLayout(gridLayout);
		createTable(this);
		createButtons(this);
	}

	public void setRows(List<Object[]> input) {
		this.rows = input;
		// Before createControls the viewer is null, so the list is only stored, and createTable
		// later sets it as input.
		if (viewer != null) {
			viewer.setInput(input);
		}
	}

	public void setProperties(MappingProperty[] properties) {
		this.properties = properties;
		
		// Rebuilds cell editors, column ids, the modifier and labels for the new properties; it
		// uses the viewer, so it is valid only after createControls.
		CellEditor[] editors = new CellEditor[properties.length];
		String[] columnProperties = new String[properties.length];
		for (int i = 0; i < properties.length; i++) {
			CellEditor editor = properties[i].getEditor();
	        editor.create(viewer.getTable());
			editors[i] = editor;
			columnProperties[i] = properties[i].getId();
		}
        viewer.setCellEditors(editors);
        viewer.setCellModifier(new RowCellModifier(properties, viewer));
        viewer.setColumnProperties(columnProperties);
        viewer.setLabelProvider(new MappingLabelProvider(properties));
        viewer.refresh();
	}

	public List<Object[]> getRows() {
		return rows;
	}

	private void createTable(Composite composite) {
		// SWT.SINGLE limits the user to one selected row at a time.
		viewer = new TableViewer(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		
		CellEditor[] editors = new CellEditor[properties.length];
		String[] columnProperties = new String[properties.length];
		for (int i = 0; i < properties.length; i++) {
			CellEditor editor = properties[i].getEditor();
	        editor.create(viewer.getTable());
			editors[i] = editor;
			columnProperties[i] = properties[i].getId();
		}
        viewer.setCellEditors(editors);
        viewer.setCellModifier(new RowCellModifier(properties, viewer));
        viewer.setColumnProperties(columnProperties);

		viewer.setContentProvider(new ListContentProvider());
		viewer.setInput(rows);
		viewer.setLabelProvider(new MappingLabelProvider(properties));
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			// Empty selections are ignored, so listeners hear only when a row is selected.
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection selection = (StructuredSelection) viewer.getSelection();
				if (selection.isEmpty()) {
					return;
				}
				fireSelectionChanged();
			}
		});

		table = viewer.getTable();

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableLayout tl = new TableLayout();
		table.setLayout(tl);

		for (MappingProperty property : properties) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(property.getName());
			// Each column gets weight 30 with the property's width as its minimum, so spare width
			// is shared evenly.
			tl.addColumnData(new ColumnWeightData(30, property.getColumnWidth()));
		}

		table.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_VERTICAL));
		
		viewer.refresh();
		// Packing after refresh sizes each column to its header and the rows present at that
		// moment.
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
	}

	private void createButtons(Composite composite) {
		Composite buttonComposite = new Composite(composite, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		buttonComposite.setLayout(new GridLayout());

		Button addButton = new Button(buttonComposite, SWT.NONE);
		addButton.setImage(IconRegistry.getImage("icons/addField.gif"));
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addRow(e);
			}
		});

		Button removeButton = new Button(buttonComposite, SWT.NONE);
		removeButton.setImage(IconRegistry.getImage("icons/removeField.gif"));
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeSelected(e);
			}
		});
		
		if (ordered) {

			Button topButton = new Button(buttonComposite, SWT.NONE);
			topButton.setImage(IconRegistry.getDescriptor("icons/navTop.png").createImage());
			topButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					moveToTop(e);
				}
			});
			
			Button upButton = new Button(buttonComposite, SWT.NONE);
			upButton.setImage(IconRegistry.getDescriptor("icons/navUp.png").createImage());
			upButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					moveUp(e);
				}
			});

			Button downButton = new Button(buttonComposite, SWT.NONE);
			downButton.setImage(IconRegistry.getDescriptor("icons/navDown.png").createImage());
			downButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					moveDown(e);
				}
			});

			Button floorButton = new Button(buttonComposite, SWT.NONE);
			floorButton.setImage(IconRegistry.getDescriptor("icons/navFloor.png").createImage());
			floorButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					moveToBottom(e);
				}
			});
		}

	}

	protected void moveToBottom(SelectionEvent e) {
		// With fewer than two rows or no selection (index -1) nothing changes. Example: rows A,B,C
		// with A selected become B,C,A.
		int index = table.getSelectionIndex();
		if (rows.size() <= 1 || index < 0) {
			return;
		}
		Object[] element = rows.remove(index);
		rows.add(element);
		viewer.refresh();
		fireModified();
	}

	protected void moveDown(SelectionEvent e) {
		int index = table.getSelectionIndex();
		// the last row cannot move further down
		if (rows.size() <= 1 || index < 0 || index >= rows.size() - 1) {
			return;
		}

		Object[] element = rows.remove(index);
		rows.add(index + 1, element);
		viewer.refresh();
		fireModified();
	}

	protected void moveUp(SelectionEvent e) {
		int index = table.getSelectionIndex();
		// the first row cannot move further up
		if (rows.size() <= 1 || index <= 0) {
			return;
		}
		Object[] element = rows.remove(index);
		rows.add(index - 1, element);
		viewer.refresh();
		fireModified();
	}

	protected void moveToTop(SelectionEvent e) {
		int index = table.getSelectionIndex();
		if (rows.size() <= 1 || index < 0) {
			return;
		}

		// Removing first and then inserting at 0 shifts each row that stood above the old position
		// down by one.
		Object[] element = rows.remove(index);
		rows.add(0, element);
		viewer.refresh();
		fireModified();
	}

	protected void removeSelected(SelectionEvent e) {
		if (rows.size() == 0) {
			return;
		}
		// With no selection the index is -1 and the count 0, so the loop runs zero times.
		for (int i = table.getSelectionIndex(); i < table.getSelectionIndex() + table.getSelectionCount(); i++) {
			rows.remove(i);
		}
		viewer.refresh();
		fireModified();
	}

	protected void addRow(SelectionEvent e) {
		// A new row holds each property's default in its column position and is appended at the
		// end.
		Object[] newElement = new Object[properties.length];
		for (int i = 0; i < newElement.length; i++) {
			newElement[i] = properties[i].getDefaultValue();
		}
		rows.add(newElement);
		viewer.refresh();
		fireModified();
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// Null listeners are rejected here, so the fire loops never call through null.
		if (listener == null) throw new IllegalArgumentException("listener is null");
		selectionListeners.add(listener); 
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		if (listener == null) throw new IllegalArgumentException("listener is null");
		selectionListeners.remove(listener); 
	}
	
	public void addModifyListener(ModifyListener listener) {
		if (listener == null) throw new IllegalArgumentException("listener is null");
		modifyListeners.add(listener); 
	}

	public void removeModifyListener(ModifyListener listener) {
		if (listener == null) throw new IllegalArgumentException("listener is null");
		modifyListeners.remove(listener); 
	}

	private void fireSelectionChanged() {
		for (ISelectionChangedListener listener : selectionListeners) {
			// Listeners receive a null event, so nothing can be read from the event itself.
			listener.selectionChanged(null);
		}
	}
	
	/**
	 * Each row change made by the buttons or the cell modifier ends here: modify listeners are
	 * told first, also with null, then selection listeners.
	 */
	private void fireModified() {
		for (ModifyListener listener : modifyListeners) {
			listener.modifyText(null);
		}
		fireSelectionChanged();
	}

	class RowCellModifier implements ICellModifier {
        /**
         * Maps each property id to its column position; built from the properties passed to the
         * constructor.
         */
        private Map<String, Integer> columnIndexes = new HashMap<String, Integer>();
        private TableViewer tableViewer;

        RowCellModifier(MappingProperty[] properties, TableViewer viewer) {
        	tableViewer = viewer;
        	for (int i = 0; i < properties.length; i++) {
        		columnIndexes.put(properties[i].getId(), i);
        	}
        }
        
        public boolean canModify(Object element, String property) {
            // Every cell of every column is editable.
            return true;
        }

        public Object getValue(Object element, String property) {
            // A property id missing from the map gives a null index, and unboxing it throws.
            return ((Object[])element)[columnIndexes.get(property)];
        }

        public void modify(Object element, String property, Object value) {
            ((Object[])((TableItem)element).getData())[columnIndexes.get(property)] = value;
            tableViewer.refresh();
            fireModified();
        }
    }

}
