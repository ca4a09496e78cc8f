/*
 * Builds an editable three-column table of key, value and alternative-value rows over an
 * ExProperties source, with buttons to add and remove rows and text drag-and-drop onto the value
 * column. PropertiesModel copies the properties into a list of Property rows and serves that same
 * list as the table's content, so the add, remove and drop handlers change the list and then
 * refresh the viewer. An optional fixed model is merged into any model installed later, and its
 * keys make the name cell read-only. fillProperties writes the rows back into an ExProperties,
 * joining each value and its parsed alternatives into one list per key.
 */
package com.tordarel.gui.wizard;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.viewers.MultiLineCellEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.aldetec.util.ExProperties;
import org.aldetec.util.string.StringUtils;

public class PropertiesViewer {
	
	private static final TextResource nameColumnTitle = 
		GraphEditor.getResources().createText("PropertiesViewer.NameColumn", "Name");
	
	private static final TextResource valueColumnTitle = 
		GraphEditor.getResources().createText("PropertiesViewer.ValueColumn", "Value");
	
	private static final TextResource altValueColumnTitle = 
		GraphEditor.getResources().createText("PropertiesViewer.AltValueColumn", "Alternative");
	
    /**
     * These three names identify the columns to the cell modifier; Property.columnIndex maps them
     * to 0, 1 and 2 in this order, matching the order of the table columns and cell editors built
     * in the constructor.
     */
    private final static String nameProperty = "name";
    private final static String valueProperty = "value";
    private final static String altValueProperty = "altvalue";
    
    private Composite composite;
    Button removeButton;
    private TableViewer viewer;
    /**
     * Model whose keys are protected: canModify refuses name edits for them, and
     * setPropertiesModel merges its entries into any newly installed model.
     */
    private PropertiesModel fixedPropertiesModel;
    private PropertiesModel propertiesModel;
    private boolean multiLine;
	/**
	 * Only decides whether the check button is created; no other code in this class reads it.
	 */
	private ETLGraph graph;

    public PropertiesViewer(Composite parent, ExProperties properties, boolean multiLine) {
    	this(parent,null,properties,multiLine);
    }
    
    /**
     * The properties are wrapped in a model that holds its own row list, so table edits change
     * those rows and reach an ExProperties only through fillProperties.
     */
    public PropertiesViewer(Composite parent, ETLGraph graph, ExProperties properties, boolean multiLine) {
    	this.multiLine = multiLine;
    	this.graph = graph;
        propertiesModel = new PropertiesModel(properties);
        composite = new Composite(parent, SWT.NONE);
        // Two grid columns hold the table on the left and the button column on the right; zero
        // margins let the composite sit flush in its parent.
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        composite.setLayout(gl);

        viewer = new TableViewer(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        final Table table = viewer.getTable();
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        TableColumn column = new TableColumn(table, SWT.LEFT);
        column.setText(nameColumnTitle.toString()); //$NON-NLS-1$
        column.setWidth(150);
        // Clicking the name header only refreshes the table; this listener does not sort anything
        // itself.
        column.addSelectionListener(new SelectionAdapter() {
                                        public void widgetSelected(SelectionEvent event) {
                                            viewer.refresh();
                                        }
                                    });
        column = new TableColumn(table, SWT.LEFT);
        column.setText(valueColumnTitle.toString()); //$NON-NLS-1$
        column.setWidth(200);

        column = new TableColumn(table, SWT.LEFT);
        column.setText(altValueColumnTitle.toString()); //$NON-NLS-1$
        column.setWidth(200);
        
        // The names must keep the same order as the columns and the cell editors below, because
        // JFace pairs them by position.
        viewer.setColumnProperties(new String[] {nameProperty, valueProperty, altValueProperty});
        viewer.setContentProvider(propertiesModel);
        viewer.setLabelProvider(new PropertyLabelProvider());
        // The input for the viewer is the properties model
        viewer.setInput(propertiesModel);
        viewer.setCellModifier(new PropertyCellModifier(this,viewer));
		
        // In multi-line mode the value and alternative cells get a MultiLineCellEditor, while the
        // key cell always uses a single-line TextCellEditor.
        if (multiLine) {
	        viewer.setCellEditors(new CellEditor[] { 
	        		new TextCellEditor(table), 
	        		new MultiLineCellEditor(table, true) ,
	        		new MultiLineCellEditor(table, true)});
        } else {
	        viewer.setCellEditors(new CellEditor[] { new TextCellEditor(table),
	                new TextCellEditor(table), new TextCellEditor(table)});
        }
        
        // add drop support
        DropTarget target = new DropTarget(viewer.getControl(),
                                           DND.DROP_COPY | DND.DROP_MOVE);
        Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
        target.setTransfer(types);
        target.addDropListener (new DropTargetAdapter() {
                public void drop(DropTargetEvent event) {
                    if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    	// A drop needs a String payload and must land on an existing row; the text
                    	// replaces only that row's value column, and the refresh redraws it.
                    	if (event.data instanceof String && event.item instanceof TableItem) {
                	        Property p = (Property)((TableItem)event.item).getData();
                	        p.setColumnText(valueProperty, event.data.toString());
                	        viewer.refresh();
                    	}
                    }
                }
        });


        Composite verticalButtonComposite = new Composite(composite,SWT.NONE);
        verticalButtonComposite.setLayout(new GridLayout(1, true));
        
        Button addButton = new Button(verticalButtonComposite,SWT.NONE);
        addButton.setImage(IconRegistry.getImage("icons/addField.gif"));
        addButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e){
                addProperty(e);
            }
        });
        
        removeButton = new Button(verticalButtonComposite,SWT.NONE);
        removeButton.setImage(IconRegistry.getImage("icons/removeField.gif"));
        GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.BEGINNING;
        // The remove button spans ten rows of the one-column button grid with top alignment, so a
        // check button, when created, is placed after those rows.
        gridData.verticalSpan = 10;
        removeButton.setLayoutData(gridData);
        removeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e){
                removeSelected(e);
            }
        });
        
        // The check button only refreshes the table and exists only when a graph was passed; the
        // constructor without a graph passes null.
        if (graph != null) {
	        Button checkButton = new Button(verticalButtonComposite,SWT.NONE);
	        checkButton.setImage(IconRegistry.getImage("icons/completetask.gif"));
	        checkButton.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e){
	               refreshOnCheck(e);
	            }
	        });
        }
    }
    
    public TableViewer getViewer() {
        return viewer;
    }

    void handleTransfer(String text) {
        String itemText = viewer.getTable().getItem(viewer.getTable().getSelectionIndex()).getText(1);
        System.out.println("transfer");
    }
    

    /**
     * The model clears and rebuilds its rows from the new properties, so row edits not yet written
     * back with fillProperties are discarded.
     */
    public void setProperties(ExProperties newInput) {
        propertiesModel.setProperties(newInput);
        viewer.refresh();
    }
   
    /**
     * Rows are removed by equality, which for Property is object identity, so other rows with the
     * same key stay in the list.
     */
    protected void removeSelected(SelectionEvent e){
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
        for (Iterator i = selection.iterator(); i.hasNext();) {
            Property property = (Property)i.next();
            propertiesModel.getEntries().remove(property);
        }
        viewer.refresh();
    }

    /**
     * The new row goes right after the first selected row, or at the end when nothing is selected;
     * for example, with the row at index 2 selected, indexOf gives 2 and the entry is inserted at
     * 3. The new row is then selected and scrolled into view.
     */
    protected void addProperty(SelectionEvent e){
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
        Property added;
        if (!selection.isEmpty()) {
        	added = propertiesModel.createEntry(propertiesModel.getEntries().indexOf(selection.getFirstElement()) + 1);
        } else {
        	added = propertiesModel.createEntry(-1);
        }
        viewer.refresh();
        viewer.setSelection(new StructuredSelection(added),true);
    };
    
    /**
     * Only refreshes the table so the labels show the current row contents.
     */
    protected void refreshOnCheck(SelectionEvent e){
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
        viewer.refresh();
    };
    
    public PropertiesModel getFixedPropertiesModel() {
		return fixedPropertiesModel;
	}

	public void setFixedPropertiesModel(PropertiesModel fixedPropertiesModel) {
		this.fixedPropertiesModel = fixedPropertiesModel;
	}

	public PropertiesModel getPropertiesModel() {
		return propertiesModel;
	}

	/**
	 * Before installing, the fixed model's entries are merged in with priority to the new model:
	 * keys already present keep their values and missing fixed keys are appended. A fixed model
	 * set after this call is merged only on the next call.
	 */
	public void setPropertiesModel(PropertiesModel propertiesModel) {
		if (getFixedPropertiesModel() != null) {
			propertiesModel.merge(getFixedPropertiesModel(),true);
		}
		this.propertiesModel = propertiesModel;
		// Only the content provider changes; the viewer's input stays the first model object,
		// which works because getElements ignores its argument and returns the new model's rows.
		viewer.setContentProvider(this.propertiesModel);
        viewer.refresh();
	}
	
	public Control getControl() {
		return composite;
	}




    /**
     * Acts as both data holder and content provider, so its entries list is exactly what the table
     * shows, in list order.
     */
    public static class PropertiesModel implements IStructuredContentProvider {
        ExProperties properties;
        ArrayList<Property> entries = new ArrayList<Property>();

        public PropertiesModel(ExProperties properties) {
            setProperties(properties);
        }
        
        /**
         * Builds one row per key with null value and alternative, leaving properties null.
         */
        public PropertiesModel(String[] keys) {
            setProperties((ExProperties)null);
            setKeys(keys);
        }
        
        public ArrayList<Property> getEntries() {
            return entries;
        }

		public ExProperties getProperties() {
			return properties;
		}

		/**
		 * A null argument leaves the model with no rows.
		 */
		public void setProperties(ExProperties prop) {
			properties = prop;
			loadProperties(prop);
		}

		
		void setKeys(String[] keys) {
			entries.clear();
			if (keys == null) return;
			for (String key : keys) {
                entries.add(new Property(key, null, null));
            }
		}
		
		/**
		 * One row per key in keySet order; the value column reads the key with the arguments 0, 0
		 * and the alternative column with 1, -1 of getValuesAsString.
		 */
		void loadProperties(ExProperties prop) {
			entries.clear();
			if (prop != null) {
				for (String key : prop.keySet()) {
		            entries.add(new Property(key, prop.getValuesAsString(key,0, 0, false), prop.getValuesAsString(key,1,-1,false)));
		        }
			}            
		}
		
		/**
		 * New rows start with the placeholder key "Key" and value "Value"; several added rows can
		 * share that key, since nothing checks for duplicates.
		 */
		public Property createEntry(int pos) {
            Property prop = new Property("Key", "Value", null);
            insertEntry(pos,prop);
            return prop;
        }
        
		/**
		 * A negative position appends; any other position shifts later rows down by one, and a
		 * position beyond the list size makes ArrayList throw IndexOutOfBoundsException.
		 */
		public void insertEntry(int pos, Property prop) {
            if (pos < 0) {
            	entries.add(prop);
            } else {
            	entries.add(pos,prop);
            }
        }
		
		/**
		 * Linear search for the first row whose key equals the argument; a null or unknown key
		 * gives null.
		 */
		public Property findEntry(String key) {
			if (key == null) return null;
			for (Property p : getEntries()) {
				if (key.equals(p.key)) return p;
			}
			return null;
		}

		/**
		 * Same search as findEntry but returns the row index, or -1 when the key is null or
		 * absent.
		 */
		public int indexOfKey(String key) {
			if (key == null) return -1;
			for (int i = 0; i < getEntries().size(); i++) {
				if (key.equals(getEntries().get(i).key)) return i; 
			}
			return -1;
		}
        
		/**
		 * 
		 * @param prop
		 * @param thisPriority - true means, that this values prevail properties from prop values
		 */
        public void merge(PropertiesModel prop, boolean thisPriority) {
        	// Example: this model holds A=1 and the other holds A=2 and B=3; with thisPriority
        	// true the result is A=1, B=3, and with false it is A=2 at A's old index, then B=3.
        	// The other model's Property objects are added themselves, so later edits to them show
        	// in both models.
        	for (int i = 0; i < prop.getEntries().size(); i++) {
        		Property p = prop.getEntries().get(i);
        		int ci = indexOfKey(p.key);
        		if (ci >= 0 && !thisPriority) {
        			getEntries().set(ci,p);
        		}else if (ci < 0) {
        			getEntries().add(p); 
        		}
        	}
        }
        
    	/**
    	 * Each row becomes one list under its key: the value first, then each non-empty
    	 * alternative parsed from altValue. A null argument yields a new ExProperties. put is
    	 * called once per row, so when rows share a key the last of them is put last.
    	 */
    	public ExProperties fillProperties(ExProperties properties) {
    		if (properties == null) properties = new ExProperties();
    		for (Property p : getEntries()) {
    			ArrayList<String> tmp = new ArrayList<String>();
        		tmp.add(p.value);
        		String[] alts = ExProperties.parseAlternatives(p.altValue);
        		if (alts != null) {
	        		for (String alt : alts) {
	        			if (!StringUtils.isEmpty(alt)) tmp.add(alt);
	        		}
        		}
        		properties.put(p.key, tmp);
        	}
    		
    		return properties;
    	}


        // from IStructuredContentProvider...
        public Object[] getElements(Object arg0) {
            // The argument is ignored; the table always shows this model's current entries.
            return entries.toArray(new Property[entries.size()]);
        }

        // from IStructuredContentProvider...
        public void dispose() {
        }

        // from IStructuredContentProvider...
        public void inputChanged(Viewer arg0, Object arg1, Object arg2) {
        }
    }

    /**
     * One table row; its public fields are changed in place by the cell modifier and the drop
     * handler.
     */
    public static class Property {
        public String key;
        public String value;
        public String altValue;

        public Property(String key, String value, String altValue) {
            this.key = key;
            this.value = value;
            this.altValue = altValue;
        }
        
        public String getColumnText(String columnName) {
            return getColumnText(columnIndex(columnName));
        }
        
        /**
         * Unknown names give -1, for which getColumnText returns null and setColumnText changes
         * nothing.
         */
        int columnIndex(String columnName) {
            int column = -1;
            if (nameProperty.equals(columnName)) {
                column = 0;
            } else if (valueProperty.equals(columnName)) {
                column = 1;
            } else if (altValueProperty.equals(columnName)) {
                column = 2;
            }
            return column;
        }
        
        public String getColumnText(int column) {
            switch (column) {
            case 0: return key;
            case 1: return value;
            case 2: return altValue;
            }
            return null;
        }
        
        public void setColumnText(String columnName, String value) {
            setColumnText(columnIndex(columnName), value);
        }
        

        public void setColumnText(int column, String text) {
            switch (column) {
            case 0: key = text; break;
            case 1: value = text; break;
            case 2: altValue = text; break;
            }
        }
        
    }

    static class PropertyLabelProvider extends LabelProvider
            implements ITableLabelProvider {
        // from ITableLabelProvider...
        public Image getColumnImage(Object arg0, int arg1) {
            return null;
        }

        // from ITableLabelProvider...
        public String getColumnText(Object element, int columnIndex) {
            Property property = (Property)element;
            String s = property.getColumnText(columnIndex);
            // Windows line breaks are shown as the literal characters \r\n so a multi-line value
            // stays on one table row; the Property itself keeps the real line breaks.
            return s != null ? s.replace("\r\n","\\r\\n") : null;
        }
    }

    static class PropertyCellModifier implements ICellModifier {
        TableViewer viewer;
        PropertiesViewer propertiesViewer;
        PropertyCellModifier(PropertiesViewer parent, TableViewer tv) {
        	propertiesViewer = parent;
            viewer = tv;
        }

        // from ICellModifier...
        public boolean canModify(Object element, String property) {
            // Rows whose key exists in the fixed model keep their name cell read-only; their value
            // and alternative stay editable, as do all cells of other rows.
            if (element instanceof Property) {
            	PropertiesModel fixedModel = propertiesViewer.getFixedPropertiesModel();
    			if (fixedModel != null && fixedModel.findEntry(((Property)element).key) != null) {
    				return !nameProperty.equals(property);
    			}
            }
            return true;
        }

        // from ICellModifier...
        public Object getValue(Object element, String columnName) {
            Property property = (Property) element;
            return property.getColumnText(columnName);
        }

        // from ICellModifier...
        public void modify(Object element, String columnName, Object value) {
            // JFace passes the TableItem here rather than the Property, so the row is taken from
            // the item's data. ExString values go through toString and anything else through
            // String.valueOf, which turns null into "null".
            TableItem tableItem = (TableItem) element;
            Property property = (Property) tableItem.getData();
            String val = value instanceof ExString ? ((ExString)value).toString() : String.valueOf(value);
            property.setColumnText(columnName, val);
            // Only the edited column of that row is redrawn.
            viewer.update(property, new String[]{columnName});
        }
    }
}
