/*
 * Lets the user build an ordered key from the master port's fields and, for each slave port, map
 * every key field to a slave field; the subclass's buildKeyMapping then turns this into a string.
 * createDialogArea loads slave metadata, builds the master tab, parses the incoming keyMapping
 * into key fields and per-slave MappingItem arrays, creates one MappingEditor tab per slave, and
 * applies the parsed pairs. The keyFields list is the shared state. Buttons, double clicks and
 * drag-and-drop change it through addKeyField and removeKeyField, and refreshViews pushes it to
 * both viewers and to every mapping editor as its target model. Tabs with unmapped key fields are
 * tracked by TabErrorHolder and errorTabCount, which okPressed checks before building value.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.editors.mapping.modular.BaseMappingValueProvider;
import com.tordarel.gui.editors.mapping.modular.EqualsAutoMapping;
import com.tordarel.gui.editors.mapping.modular.MappingEditor;
import com.tordarel.gui.editors.mapping.modular.MappingItem;
import com.tordarel.gui.editors.mapping.modular.MappingLabelProvider;
import com.tordarel.gui.editors.mapping.modular.MappingProperty;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeColumn;
import org.aldetec.data.Defaults;
import org.aldetec.enums.OrderEnum;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.joinKey.JoinKeyUtils;
import org.aldetec.util.joinKey.OrderedKey;
import org.aldetec.util.string.StringUtils;

/**
 * Dialog for master-slave key mapping. It provides a generic framework, which uses
 * mapping dialogs for specifying the key mapping. Subclasses are responsible
 * for converting the key mapping to a string representation.
 *
 */
public abstract class AbstractMappingDialog extends FieldKeyDialog {

	/**
	 * Possible order values.
	 */
	private static final OrderEnum[] orderValues = new OrderEnum[]{ OrderEnum.ASC, OrderEnum.DESC};
	/**
	 * These serve both as the key table's column headers and as the cell editor property ids; only
	 * index 1, the order column, is editable through OrderCellModifier.
	 */
	private static final String[] columnProperties = new String[] {
		JFaceDialogsMessages.AbstractJoinKeyDialog_key_field, JFaceDialogsMessages.AbstractJoinKeyDialog_order };

	/**
	 * Label texts can be set before the dialog opens; any left null is replaced with a default
	 * message in createDialogArea.
	 */
	protected String dialogTitle = null;
	protected String masterKeyLabel = null;
	protected String slaveKeyLabel = null;
	protected String fieldsLabel = null;
    protected String slaveFieldsLabel = null;
    protected String keyMappingLabel = null;
    protected String masterKeyFieldLabel = null;
    protected String slaveKeyFieldLabel = null;

	protected static final int INITIAL_WIDTH = 600;
	protected static final int INITIAL_HEIGHT = 500;
	/**
	 * Every drag source and drop target in the dialog uses copy and move, and all of them carry
	 * their data through LocalSelectionTransfer.
	 */
	protected static final int DND_OPERATIONS = DND.DROP_COPY | DND.DROP_MOVE;
	protected static final int DEFAULT_STYLE = SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER;

	protected Port masterPort;
	protected Port[] slavePorts;
	/**
	 * The incoming mapping string, which parseKeyMapping reads; a blank string means no key has
	 * been chosen yet.
	 */
	protected String keyMapping;
	/**
	 * Set by buildKeyMapping only when OK is accepted, so it stays null if the dialog is
	 * cancelled.
	 */
	protected String value;

	protected CTabFolder tabFolder;
	protected CTabItem generalTab;
    /**
     * Every master field wrapped as a FieldKey and shown under one group in the field tree;
     * keyFields is the ordered subset chosen as the key, and every viewer and editor reads it.
     */
    protected List<FieldKey> masterFields;
	protected List<FieldKey> keyFields;
	protected TableViewer keyTableViewer;

	protected TreeViewer fieldTreeViewer;

	/**
	 * Keyed by slave port in insertion order, which matches slavePorts because the tabs are
	 * created in that order.
	 */
	protected Map<Port, MappingEditor> mappingEditors = new LinkedHashMap<Port, MappingEditor>();
	/**
	 * Stored error per tab; errorTabCount counts the tabs whose stored error is non-null, and
	 * TabErrorHolder.setError keeps it up to date.
	 */
	protected Map<CTabItem, TabErrorHolder> tabErrors = new HashMap<CTabItem, TabErrorHolder>();
	protected int errorTabCount = 0;
    protected DataRecordMetadata masterMetadata;
	protected DataRecordMetadata[] slaveMetadata;
	protected MappingProperty[] properties = null;
	/**
	 * One row per slave port holding the parsed master-to-slave pairs; a row stays null when the
	 * parsed mapping has no key for that slave.
	 */
	protected MappingItem[][] mappingItems;
	/**
	 * Maximum number of key fields, or -1 for no limit.
	 */
	protected int keySize;

    /**
     * Kept as a field so refreshViews can disable it while the key is full.
     */
    protected Button addButton;

    /** If true, the mapping editors do not allow multiple source mapping. */
    protected boolean singleSourceMapping = false;
    
    /** Order column and order tags are shown only when enabled */
    protected boolean orderEnabled;

	/**
	 * The slave metadata and parsed-item arrays are sized by the number of slave ports, and
	 * keySize starts at -1, so the key has no limit until setKeySize is called.
	 */
	public AbstractMappingDialog(Shell parentShell, String keyMapping,Port masterPort, Port[] slavePorts) {
		super(parentShell);
		this.keyMapping = keyMapping;
		this.masterPort = masterPort;
		this.slavePorts = slavePorts;
		slaveMetadata = new DataRecordMetadata[slavePorts.length];
		mappingItems = new MappingItem[slavePorts.length][];
		keySize = -1;
		setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
	}

	public void setDialogTitle(String title) {
		this.dialogTitle = title;
	}

	public String getValue() {
		return value;
	}

	@Override
	protected void okPressed() {
		// While any tab reports unmapped key fields the user must confirm; answering no keeps the
		// dialog open and leaves value untouched.
		if (errorTabCount > 0) {
			if (!MessageDialog.openQuestion(null, JFaceDialogsMessages.AbstractJoinKeyDialog_key_error_title.toString(), JFaceDialogsMessages.AbstractJoinKeyDialog_key_error_question.toString())) {
				return;
			}
		}

		// The result is computed only on this accepting path, so getValue returns a mapping only
		// after the dialog was confirmed.
		value = buildKeyMapping();
		super.okPressed();
	}

	/**
	 * Subclasses produce the result string that getValue returns.
	 */
	protected abstract String buildKeyMapping();

	
	/**
	 * Parses key mapping string
	 * 
	 */
	protected void parseKeyMapping() {
		// The metadata list holds the master first and then the slaves in port order, so
		// joinKey[0] is the master key and joinKey[k] is the key of slave k-1.
		List<DataRecordMetadata> inMetadata = new LinkedList<DataRecordMetadata>();
		inMetadata.add(masterMetadata);
		for (int j = 0; j < slaveMetadata.length; j++) {
			inMetadata.add(slaveMetadata[j]);
		}
		
		OrderedKey[][] joinKey;
		
		try {
			// A blank mapping yields no key rows, so neither key fields nor mapping items are
			// created.
			joinKey = !StringUtils.isBlank(keyMapping) ? JoinKeyUtils.parseMergeJoinOrderedKey(keyMapping, inMetadata) : new OrderedKey[0][0]; 
		} catch (ComponentNotReadyException e1) {
			// If parsing fails, the user is warned and the dialog goes on as if the mapping were
			// blank.
			MessageDialog.openWarning(getParentShell(), JFaceDialogsMessages.AbstractJoinKeyDialog_warning.toString(), JFaceDialogsMessages.AbstractJoinKeyDialog_error_invalid_mapping.toString() + ": " + e1.getMessage());
			joinKey =  new OrderedKey[0][0];
		}
		

		OrderedKey[] masterKey = joinKey.length > 0 ? joinKey[0] : new OrderedKey[0];
		
		// Each parsed master key field is appended with its order index through addKeyField, which
		// needs the keyFields list and viewers that createMasterTab has already created.
		for (OrderedKey field : masterKey) {
			FieldKey keyField = new FieldKey(masterMetadata.getField(field.getKeyName()));
			keyField.setOrder(getOrderIndex(field.getOrdering()),field.getOrdering());
			addKeyField(keyField);
		}

		// if there is only one mapping, apply it to all slave sources
		if (joinKey.length == 1) {
			// Example: with two slaves and one parsed row, joinKey becomes three rows, each equal
			// to the master key, so every slave is looked up by the master's field names.
			joinKey = new OrderedKey[slaveMetadata.length + 1][masterKey.length];
			for (int i = 0; i < joinKey.length; i++) {
				joinKey[i] = masterKey;
			}
		}

		// Items are built only for slaves that have a parsed row, pairing fields by position; for
		// master a,b and slave x,y, mappingItems[0] becomes a to x and b to y.
		for (int i = 0; i < Math.min(mappingItems.length, joinKey.length - 1); i++) {
			mappingItems[i] = joinKey.length > 0 ? new MappingItem[joinKey[0].length] : new MappingItem[0];
			for (int j = 0; j < mappingItems[i].length; j++) {
				OrderedKey oKey = joinKey[0][j];
				FieldKey keyField = new FieldKey(masterMetadata.getField(oKey.getKeyName()));
				keyField.setOrder(getOrderIndex(oKey.getOrdering()),oKey.getOrdering());
				
				// The item is created with a new FieldKey for the master field and no source; the
				// slave field at the same position is set as its source next.
				mappingItems[i][j] = new MappingItem(keyField, null);

				oKey = joinKey[i+1][j];
				keyField = new FieldKey(slaveMetadata[i].getField(oKey.getKeyName()));
				keyField.setOrder(getOrderIndex(oKey.getOrdering()),oKey.getOrdering());
				if (i + 1 < joinKey.length) {
					mappingItems[i][j].setSource(keyField);
				}
			}
		}
	}
	
    /**
     * Returns the position in orderValues, so ASC gives 0 and DESC gives 1; any other value, null
     * included, falls back to 0.
     */
    private int getOrderIndex(OrderEnum orderEnum) {
       for (int i = 0; i < orderValues.length;i++) {
          if (orderEnum ==  orderValues[i])
             return i;
    	}
    	return 0;
    }

	@Override
	protected Control createDialogArea(Composite parent) {
		// Labels the caller has not set get their defaults here, before any widget that shows them
		// is built.
		getShell().setText(dialogTitle != null ? dialogTitle : JFaceDialogsMessages.AbstractJoinKeyDialog_title.toString());
		setTitle(dialogTitle != null ? dialogTitle : JFaceDialogsMessages.AbstractJoinKeyDialog_title.toString());
		if (masterKeyLabel == null) {
			masterKeyLabel = JFaceDialogsMessages.AbstractJoinKeyDialog_master_key.toString();
		}
		
		if (slaveKeyLabel == null) {
			slaveKeyLabel = JFaceDialogsMessages.AbstractJoinKeyDialog_slave_key.toString();
		}
		
		if (fieldsLabel == null) {
			fieldsLabel = JFaceDialogsMessages.AbstractJoinKeyDialog_fields.toString();
		}
		
        if (slaveFieldsLabel == null) {
            slaveFieldsLabel = JFaceDialogsMessages.AbstractJoinKeyDialog_slave_fields.toString();
        }
        
        if (keyMappingLabel == null) {
            keyMappingLabel = JFaceDialogsMessages.AbstractJoinKeyDialog_key_mapping.toString();
        }
        
        if (masterKeyFieldLabel == null) {
            masterKeyFieldLabel = JFaceDialogsMessages.AbstractJoinKeyDialog_master_key_field.toString();
        }
        
        if (slaveKeyFieldLabel == null) {
            slaveKeyFieldLabel = JFaceDialogsMessages.AbstractJoinKeyDialog_slave_key_field.toString();
        }
		
		final Composite composite = (Composite) super.createDialogArea(parent);
		
		// Slave metadata is loaded before any tab exists because parseKeyMapping and
		// createMappingTab read it; if one port fails, the user is warned and the area is returned
		// without tabs.
		for (int j = 0; j < slavePorts.length; j++) {
			try {
				slaveMetadata[j] = slavePorts[j].getConnector().getMetadata().getMetadata();
			} catch (MetadataException e) {
				MessageDialog.openWarning(getParentShell(), JFaceDialogsMessages.AbstractJoinKeyDialog_warning.toString(), JFaceDialogsMessages.AbstractJoinKeyDialog_error_cannot_load_metadata.toString() + ":\n\n" + e.getMessage());
				return composite;
			}
		}

		//***** CREATE TABS FOR EDITING THE MAPPING *****//
		
		
		tabFolder = new CTabFolder(composite, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Switching tabs shows the stored error of the newly selected tab, or clears the
				// message when that tab has none.
				CTabItem tab = tabFolder.getItem(tabFolder.getSelectionIndex());
				TabErrorHolder error = tabErrors.get(tab);
				if (error == null) {
					setErrorMessage(null);
				} else {
					setErrorMessage(error.getError());
				}
			}
		});
		
		// The master tab must come first because it creates keyFields and the viewers that
		// parseKeyMapping fills through addKeyField.
		createMasterTab();
		parseKeyMapping();

		for (int i = 0; i < slavePorts.length; i++) {
			// Properties set through setProperties are passed to every editor.
			createMappingTab(slavePorts[i], i, properties);
		}

		// Pushes the parsed keyFields into every editor as its target model before the parsed
		// pairs are applied.
		refreshViews();

		// Editors are looked up in slavePorts order, so index i-1 pairs each editor with the
		// parsed items of the same slave; EqualsAutoMapping is installed only after the parsed
		// mapping is applied.
		for (int i = 1; i < mappingEditors.size() + 1; i++) {
			mappingEditors.get(slavePorts[i - 1]).applyMapping(mappingItems[i - 1]);
			mappingEditors.get(slavePorts[i - 1]).setAutoMapping(new EqualsAutoMapping());
		}

		tabFolder.setSelection(0);
		fieldTreeViewer.expandAll();

		return composite;
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(INITIAL_WIDTH, INITIAL_HEIGHT);
	}


	
	/*
	 * Creates the master tab with the field tree, the key table and their buttons.
	 */
	protected void createMasterTab() {
		// The master tab uses a four-column grid, so the field panel, transfer buttons, key panel
		// and order buttons sit side by side in the order they are created.
		generalTab = new CTabItem(tabFolder, SWT.NONE);
		generalTab.setText(masterKeyLabel);
		generalTab.setImage(null);

		// Registered like the slave tabs so that the tab selection listener can find its error.
		TabErrorHolder tabError = new TabErrorHolder(generalTab);
		tabErrors.put(generalTab, tabError);

		Composite composite = new Composite(tabFolder, SWT.NONE);
		generalTab.setControl(composite);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		composite.setLayout(layout);
		
		// Metadata has to be loaded before the field panel because the tree uses masterMetadata as
		// its input.
		initMasterMetadata(composite);

		createFieldsPanel(composite);

		createTransferButtons(composite);
		
		createKeyPanel(composite);

		createOrderButtons(composite);
	}

	protected void initMasterMetadata(Composite parent) {
		try {
			masterMetadata = masterPort.getConnector().getMetadata().getMetadata();
		} catch (MetadataException e) {
			// If loading fails, an error label spanning all grid columns is shown and masterFields
			// and keyFields stay unset.
			Label errorLabel = new Label(parent, SWT.LEFT);
			errorLabel.setText(JFaceDialogsMessages.AbstractJoinKeyDialog_error_cannot_load_metadata.toString() + ":\n\n" + e.getMessage());
			GridData gd = new GridData();
			gd.horizontalSpan = ((GridLayout)parent.getLayout()).numColumns;
			errorLabel.setLayoutData(gd);
			e.printStackTrace();
			return;
		}
		masterFields = createFieldKeys(masterMetadata);
        keyFields = new ArrayList<FieldKey>();
	}
	
	protected void createFieldsPanel(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.LEFT);
		label.setText(fieldsLabel);
		label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		// Two columns, name and type, over a tree that has one group node whose children are the
		// master fields.
		fieldTreeViewer = new TreeViewer(composite,SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		fieldTreeViewer.getTree().setHeaderVisible(true);
		fieldTreeViewer.getTree().setLinesVisible(true);
		
		TreeColumn column = new TreeColumn(fieldTreeViewer.getTree(), SWT.LEFT, 0);
		column.setText(JFaceDialogsMessages.AbstractJoinKeyDialog_field_name_column.toString());
		column.setWidth(200);

		column = new TreeColumn(fieldTreeViewer.getTree(), SWT.LEFT, 1);
		column.setText(JFaceDialogsMessages.AbstractJoinKeyDialog_field_type_column.toString());
		column.setWidth(100);
		
		fieldTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		fieldTreeViewer.setContentProvider(new FieldTreeContentProvider());
		// Fields that are already part of the key are drawn in bold.
		fieldTreeViewer.setLabelProvider(new BoldMatchLabelProvider());
		
		fieldTreeViewer.setInput(masterMetadata);
		
		//Add the drag support to the tree viewer
		Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };
		// Dragging from the tree feeds the key table's drop adapter, and dropping key rows back
		// onto the tree removes them from the key.
		fieldTreeViewer.addDragSupport(DND_OPERATIONS, transfers, new TreeDragSourceAdapter());
		
		fieldTreeViewer.addDropSupport(DND_OPERATIONS, transfers, new RemoveDropAdapter(fieldTreeViewer));
		
		fieldTreeViewer.addDoubleClickListener(new IDoubleClickListener(){

			@Override
			public void doubleClick(DoubleClickEvent event) {
				// A double click adds the first selected field unless the key is full or that
				// element is the group node.
				StructuredSelection selection = (StructuredSelection)event.getSelection();
				if (selection.isEmpty()
						|| (keySize != -1 && keyFields.size() == keySize)
						|| !(selection.getFirstElement() instanceof FieldKey)) {
				    return;
				}
				addKeyField((FieldKey)selection.getFirstElement());
			}

		});
	}

	protected void createKeyPanel(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.LEFT);
		label.setText(masterKeyLabel);
		label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		// Single selection, so the move and remove actions work on at most one row.
		keyTableViewer = new TableViewer(composite,SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		keyTableViewer.getTable().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		keyTableViewer.getTable().setHeaderVisible(true);
		keyTableViewer.getTable().setLinesVisible(true);
		keyTableViewer.setColumnProperties(columnProperties);
		
		TableColumn column = new TableColumn(keyTableViewer.getTable(), SWT.LEFT);
		column.setText(columnProperties[0]);
		column.setWidth(120);
		// The order column is created only when ordering is enabled; otherwise only the field name
		// column is shown.
		if (orderEnabled) {

		column = new TableColumn(keyTableViewer.getTable(), SWT.LEFT);
		column.setText(columnProperties[1]);
		column.setWidth(80);
		}
		
		// Combo entries follow orderValues, so the combo index the user picks equals the order
		// index stored in the FieldKey.
		String[] sOrderListComb = new String[orderValues.length];
		for (int i = 0; i < orderValues.length; i++) {
		   sOrderListComb[i] = orderValues[i].getDescription();
		}
		// Cell editors are matched to columns by position: a text editor for the name column and
		// the read-only combo for the order column, though OrderCellModifier allows editing only
		// the order column.
		keyTableViewer.setCellEditors(new CellEditor[]{new TextCellEditor(keyTableViewer.getTable()),new ComboBoxCellEditor(keyTableViewer.getTable(),sOrderListComb,SWT.READ_ONLY)});
		keyTableViewer.setCellModifier(new OrderCellModifier());
		keyTableViewer.setLabelProvider(new TableLabelProvider());
		keyTableViewer.setContentProvider(new ArrayContentProvider());
		keyTableViewer.setInput(keyFields);
	    //Add the drag support to the table viewer
		Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };
		keyTableViewer.addDragSupport(DND_OPERATIONS, transfers, new TableDragSourceAdapter());
		
		// The drop adapter gets keySize as it is at this moment, so setKeySize must be called
		// before the dialog area is created for drops to respect the limit.
		keyTableViewer.addDropSupport(DND_OPERATIONS, transfers, new KeyDropAdapter(fieldTreeViewer, keySize));
		
		keyTableViewer.addDoubleClickListener(new IDoubleClickListener(){
            @Override
            public void doubleClick(DoubleClickEvent event) {
                StructuredSelection selection = (StructuredSelection)event.getSelection();
                if (selection.isEmpty()
                        || !(selection.getFirstElement() instanceof FieldKey)) {
                    return;
                }
                FieldKey field = (FieldKey)selection.getFirstElement();
                // A double click on a key row removes that field from the key.
                removeKeyField(field);
            }
        });

   
	}

    protected void createTransferButtons(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, true));
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        
        addButton = new Button(composite, SWT.PUSH);
        addButton.setImage(IconRegistry.getImage("icons/navRight.png"));
        addButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Adds each selected field in selection order, stopping once the key reaches
                // keySize; group nodes are skipped.
                StructuredSelection selection = (StructuredSelection) fieldTreeViewer.getSelection();
                if (selection.isEmpty()) {
                    return;
                }
                for (Iterator<?> iterator = selection.iterator(); iterator.hasNext(); ) {
                    Object element = iterator.next();
                    if (keySize != -1 && keyFields.size() >= keySize) {
                        break;
                    }
                    if (element instanceof FieldKey) {
                        addKeyField((FieldKey) element);
                    }
                }
            }
        });

        Button buttonLeft = new Button(composite, SWT.PUSH);
        buttonLeft.setImage(IconRegistry.getImage("icons/navLeft.png"));
        buttonLeft.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Removes every selected key row from the key.
                StructuredSelection selection = (StructuredSelection) keyTableViewer.getSelection();
                if (selection.isEmpty()) {
                    return;
                }
                for (Iterator<FieldKey> iterator = selection.iterator(); iterator.hasNext(); ) {
                    FieldKey field = iterator.next();
                    removeKeyField(field);
                }
            }
        });

    }
    
    protected void createOrderButtons(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, true));
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);

        Button buttonTop = new Button(composite, SWT.PUSH);
        buttonTop.setImage(IconRegistry.getImage("icons/navTop.png"));
        buttonTop.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		// Each order button works on the first selected key row and then refreshes, so the
        		// editors' target order follows the table. This one moves the row to the top by
        		// removing it and inserting it again at index 0.
        		StructuredSelection selection = (StructuredSelection)keyTableViewer.getSelection();
        		if (selection.isEmpty()
        				|| !(selection.getFirstElement() instanceof FieldKey)) {
        			return;
        		}
        		FieldKey field = (FieldKey)selection.getFirstElement();
        		keyFields.remove(field);
        		keyFields.add(0, field);
        		refreshViews();
        	}
        });

        Button buttonUp = new Button(composite, SWT.PUSH);
        buttonUp.setImage(IconRegistry.getImage("icons/navUp.png"));
        buttonUp.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		StructuredSelection selection = (StructuredSelection)keyTableViewer.getSelection();
        		if (selection.isEmpty()
        				|| !(selection.getFirstElement() instanceof FieldKey)) {
        			return;
        		}
        		FieldKey field = (FieldKey)selection.getFirstElement();
        		int index = keyFields.indexOf(field);
        		// At index 0 nothing moves, but the views still refresh.
        		if (index > 0) {
        			keyFields.remove(field);
        			keyFields.add(index - 1, field);
        		}
        		refreshViews();
        	}
        });

        Button buttonDown = new Button(composite, SWT.PUSH);
        buttonDown.setImage(IconRegistry.getImage("icons/navDown.png"));
        buttonDown.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		StructuredSelection selection = (StructuredSelection)keyTableViewer.getSelection();
        		if (selection.isEmpty()
        				|| !(selection.getFirstElement() instanceof FieldKey)) {
        			return;
           		}
        		FieldKey field = (FieldKey)selection.getFirstElement();
        		int index = keyFields.indexOf(field);
        		// For the last row the index equals size-1, so nothing moves.
        		if (index < keyFields.size() - 1) {
        			keyFields.remove(field);
        			keyFields.add(index + 1, field);
        		}
        		refreshViews();
        	}
        });

        Button buttonBottom = new Button(composite, SWT.PUSH);
        buttonBottom.setImage(IconRegistry.getImage("icons/navFloor.png"));
        buttonBottom.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		StructuredSelection selection = (StructuredSelection)keyTableViewer.getSelection();
        		if (selection.isEmpty()
        				|| !(selection.getFirstElement() instanceof FieldKey)) {
        			return;
        		}
        		FieldKey field = (FieldKey)selection.getFirstElement();
        		// Removing and appending again moves the row to the end.
        		keyFields.remove(field);
        		keyFields.add(field);
        		refreshViews();
        	}
        });
	}
    
    protected void addKeyField(FieldKey field) {
        // A field is appended only when keyFields does not already contain it, so adding it again
        // neither duplicates it nor refreshes the views.
        if (!keyFields.contains(field)) {
        	keyFields.add(field);
            refreshViews();
        }
    }
    
    protected void removeKeyField(FieldKey field) {
        // Removing a field that is not in the key leaves the list unchanged, but the views are
        // refreshed either way.
        keyFields.remove(field);
        refreshViews();
    }

    /*
     * Creates a tab with a mapping editor
     */
	protected void createMappingTab(Port port,int i,MappingProperty[] properties) {
		CTabItem tab = new CTabItem(tabFolder, SWT.NONE);
		// The tab caption joins the slave key label with the port label.
		tab.setText(slaveKeyLabel + ": " + getPortLabel(port));
		tab.setImage(null);

		Composite composite = new Composite(tabFolder, SWT.NONE);
		tab.setControl(composite);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

        // The source side is a single group holding the slave's fields.
        FieldGroup root = new FieldGroup(slaveMetadata[i].getName(), Arrays.asList(createFieldKeys(slaveMetadata[i]).toArray(new FieldKey[0])));
		Object[] model = new Object[] { root };
		
		MappingEditor editor = new MappingEditor(composite, SWT.NONE, model, new String[0], properties);
		editor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		editor.setSourceContentProvider(new FieldKeyDialog.FieldTreeContentProvider());
		// Sources stay in the source tree once mapped, and a target may take several sources
		// unless singleSourceMapping is set.
		editor.setMoveSource(false);
        editor.setMultipleSourceMapping(!singleSourceMapping);
		editor.setSourceLabelText(slaveFieldsLabel);
		editor.setSourceColumnNames(new String[] { 
				JFaceDialogsMessages.AbstractJoinKeyDialog_field_name_column.toString(), 
				JFaceDialogsMessages.AbstractJoinKeyDialog_field_type_column.toString() });
		editor.setTargetLabelText(keyMappingLabel);
		editor.setTargetColumnName(masterKeyFieldLabel);
		editor.setMappingColumnName(slaveKeyFieldLabel);
		editor.setShowAutoMappingButton(true);
		editor.setShowHeader(true);
		editor.setShowLines(true);
		editor.setShowMappedSourceInBold(true);
		// The value shown for each mapping comes from KeyValueProvider.
		editor.setValueProvider(new KeyValueProvider());
		// Target rows show the key field's name, and mapped source cells show the slave field's
		// metadata name.
		editor.setTargetLabelProvider(new MappingLabelProvider() {

			@Override
			public String getText(Object element) {
				return ((FieldKey)element).getName();
			}

			@Override
			public Font getFont(Object element) {
				return null;
			}

		});
		editor.setSourceLabelProvider(new FieldLabelProvider());
		editor.setMappedSourceLabelProvider(new MappingLabelProvider() {

			@Override
			public String getText(Object element) {
				return ((FieldKey)element).getFieldMetadata().getName();
			}

			@Override
			public Font getFont(Object element) {
				return null;
			}

		});

		TabErrorHolder tabError = new TabErrorHolder(tab);
		tabErrors.put(tab, tabError);

		editor.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Each change rebuilds the tab's error from scratch with one line per key field
				// that has no source; two targets with one unmapped give one line, and a null
				// error when all are mapped clears the tab's warning.
				String error = null;
				for (MappingItem item : editor.getMapping()) {
					if (item.getSource() == null) {
						if (error == null) {
							error = "";
						}
						error += JFaceDialogsMessages.AbstractJoinKeyDialog_master_field_unmapped.toString() + 
							": " + ((FieldKey)item.getTarget()).getName() + "\n";
					}
				}
				tabError.setError(error);
		
				editor.update();
			}
		});

		// Registered before create so that refreshViews and the applyMapping loop can find the
		// editor by its port.
		mappingEditors.put(port,editor);
		editor.create();
	}

	private boolean containsKeyField(FieldKey keyField) {
		// A null keyFields, as left when master metadata fails to load, counts as not containing
		// the field.
		if (keyFields == null || !keyFields.contains(keyField)) {
			return false;
		}

		return true;
	}
	
	private void refreshViews() {
		// Refreshing the tree keeps the bold marking in step with the key, and every editor gets
		// the current key as its target list. With keySize 2, two key fields disable the add
		// button and fewer enable it again; with -1 the button is never changed.
		fieldTreeViewer.refresh();
		keyTableViewer.refresh();
		updateTargetModels(keyFields);
		if (keySize > -1) {
			if (keyFields.size() == keySize) {
				addButton.setEnabled(false);
			} else {
				addButton.setEnabled(true);
			}
		}
	}

	/**
	 * Only redraws the editors; unlike refreshViews, it does not change their target model.
	 */
	protected void updateMappingEditors() {
		for (MappingEditor editor : mappingEditors.values()) {
			editor.update();
		}
	}

	private void updateTargetModels(List<FieldKey> model) {
		FieldKey[] modelArray;
		if (model != null) {
			// All editors share one array copy of the list; a null list gives them a null target
			// model.
			modelArray = model.toArray(new FieldKey[model.size()]);
		} else {
			modelArray = null;
		}

		for (MappingEditor editor : mappingEditors.values()) {
			editor.setTargetModel(modelArray);
		}
	}
	
	/**
	 * Built from the port word, the port's name and its descriptor label in parentheses.
	 */
	protected static String getPortLabel(Port port) {
		return JFaceDialogsMessages.AbstractJoinKeyDialog_port.toString() + " " + port.getName() + " (" 
				+ port.getPortGroup().getPortDescriptor().getLabel() + ")";
	}

	/**
	 * Drop target on the field tree: every dragged element is removed from the key, and elements
	 * that are not key fields leave the list unchanged.
	 */
	private final class RemoveDropAdapter extends ViewerDropAdapter {
		protected RemoveDropAdapter(Viewer viewer) {
			super(viewer);
		}

		@Override
		public boolean performDrop(Object data) {
			IStructuredSelection selection = (IStructuredSelection) LocalSelectionTransfer.getTransfer().getSelection();
			for (Iterator<FieldKey> iterator = selection.iterator(); iterator.hasNext(); ) {
				removeKeyField(iterator.next());
			}
			
			return true;
		}

		@Override
		public boolean validateDrop(Object target, int operation, TransferData transferType) {
			// Accepts any drop carried by LocalSelectionTransfer, whatever the target.
			return LocalSelectionTransfer.getTransfer().isSupportedType(transferType);
		}
	}

	private final class TreeDragSourceAdapter extends DragSourceAdapter {
		@Override
		public void dragSetData(DragSourceEvent event) {
			// Publishes the tree selection through the shared LocalSelectionTransfer so that the
			// drop adapters can read it.
			if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
				LocalSelectionTransfer.getTransfer().setSelection(fieldTreeViewer.getSelection());
			}
		}

		@Override
		public void dragStart(DragSourceEvent event) {
			// Disable add to key panel if field does exist already.
			if (fieldTreeViewer.getSelection().isEmpty() || 
					!(((IStructuredSelection) fieldTreeViewer.getSelection()).getFirstElement() instanceof FieldKey)) {
				event.doit = false;
			} else {
				// Only the first selected element is checked here; later ones are filtered by
				// addKeyField when they are dropped.
				Object droppedObject = ((IStructuredSelection)fieldTreeViewer.getSelection()).getFirstElement();
				if (containsKeyField((FieldKey) droppedObject)) {
					event.doit =  false;
				} else {					
					event.doit = true;
				}
			}
		}
	}

	/**
	 * Drop target on the key table. A row dragged within the table is already in the key, so it
	 * goes to the append branch, where addKeyField ignores it.
	 */
	private final class KeyDropAdapter extends ViewerDropAdapter {

		/**
		 * Copy of the dialog's keySize taken when the adapter is built.
		 */
		private int keySize;

		protected KeyDropAdapter(Viewer viewer, int keySize) {
			super(viewer);
			this.keySize = keySize;
		}

		@Override
		public boolean performDrop(Object data) {
			// Dropping exactly one field not yet in the key onto an existing key row replaces that row.
			// removeKeyField followed by addKeyField appends the new field at the end; it does not
			// take the target's position.
			Object keySelected = getCurrentTarget();
			Object[] fieldsSelected = ((IStructuredSelection) LocalSelectionTransfer.getTransfer().getSelection()).toArray();

			if (keySelected != null && fieldsSelected.length == 1 && !keyFields.contains(fieldsSelected[0])) {
				removeKeyField((FieldKey) keySelected);
				addKeyField((FieldKey) fieldsSelected[0]);
				return true;
			} else {
				// When the key is already full, the whole drop is rejected. Otherwise dragged
				// fields are appended until the key is full; duplicates are skipped by addKeyField.
				if (keySize > -1 && ((List<?>) keyTableViewer.getInput()).size() == keySize) {
					return false;
				}

				IStructuredSelection selection = (IStructuredSelection) LocalSelectionTransfer.getTransfer().getSelection();
				
				for (Iterator<?> iterator = selection.iterator(); iterator.hasNext(); ) {
					Object element = iterator.next();
					if (keySize > -1 && keyFields.size() >= keySize) {
						break;
					}
					if (element instanceof FieldKey) {
						addKeyField((FieldKey) element);
					}
				}

				return true;
			}
		}

		@Override
		public boolean validateDrop(Object target, int operation, TransferData transferType) {
			// Accepts any drop carried by LocalSelectionTransfer, whatever the target row.
			return LocalSelectionTransfer.getTransfer().isSupportedType(transferType);
		}
	}

	/**
	 * Drag source on the key table; rows dropped onto the tree are removed from the key by
	 * RemoveDropAdapter.
	 */
	private final class TableDragSourceAdapter extends DragSourceAdapter {
		@Override
		public void dragSetData(DragSourceEvent event) {
			if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
				LocalSelectionTransfer.getTransfer().setSelection(keyTableViewer.getSelection());
			}
		}

		@Override
		public void dragStart(DragSourceEvent event) {
			// A drag starts only when at least one key row is selected.
			if (keyTableViewer.getSelection().isEmpty()) {
				event.doit = false;
			} else {
				event.doit = true;
			}
		}
	}

	/**
	 * Holds one tab's current error and keeps the warning icon and errorTabCount in step with it.
	 */
	private final class TabErrorHolder {
		private CTabItem tab;
		private String error;

		public TabErrorHolder(CTabItem tab) {
			this.tab = tab;
		}

		public void setError(String message) {
			// errorTabCount changes only on transitions: null to a message adds one, a message to
			// null removes one, and one message replacing another leaves it alone; for example,
			// two tabs gaining errors give 2, and clearing one gives 1.
			if (message != null) {
				if (error == null) {
					errorTabCount++;
				}
				tab.setImage(IconRegistry.getImage("icons/warning.gif")); //$NON-NLS-1$
			} else {
				if (error != null && errorTabCount > 0) {
					errorTabCount--;
				}
				tab.setImage(null);
			}

			// The dialog message is changed only when this tab is the one shown; other tabs show
			// their errors when selected.
			int index = tabFolder.getSelectionIndex();
			if (index != -1 && tabFolder.getItem(index) == tab) {
				setErrorMessage(message);
			}

			// Stored last because the checks above compare against the previous error.
			error = message;
		}

		public String getError() {
			return error;
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Keeps the parent's buttons unchanged.
		super.createButtonsForButtonBar(parent);
	}

	private class KeyValueProvider extends BaseMappingValueProvider {
		private static final String openParen = "(";
		private static final String closeParen = ")";
		@Override
		protected String getItemValue(MappingItem item, MappingLabelProvider sourceLabelProvider, MappingLabelProvider targetLabelProvider) {
		    // Example with ordering enabled: a source field f and a target whose shortcut is s
		    // give the field indicator followed by f(s); with ordering off, only the indicator and
		    // f remain.
		    String sOrderTag = orderEnabled ? openParen +((FieldKey)item.getTarget()).getShortCut() + closeParen : "";
			return Defaults.CLOVER_FIELD_INDICATOR + ((FieldKey)item.getSource()).getName() + sOrderTag;
		}
	}
	
	/**
	 * Label provider for the key table viewer.
	 */
	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof FieldKey) {
				if (columnIndex == 0) {
					return ((FieldKey)element).getName();
				} else {
				   // Column 1 shows the description at the field's order index in orderValues, so
				   // that index has to stay 0 or 1.
				   return orderValues[((FieldKey)element).getOrder()].getDescription();
				}
			} else if (element instanceof FieldGroup) {
                if (columnIndex == 0) {
                    // Group rows show their parent name in column 0 and nothing in other columns.
                    return ((FieldGroup)element).getParentName();
                }
			}
			
			return "";
		}
	}
	
	private class OrderCellModifier implements ICellModifier {

		public boolean canModify(Object element, String property) {
			// Only the order column property is editable; edit attempts on the name column are
			// refused.
			return AbstractMappingDialog.columnProperties[1].equals(property);
		}

		public Object getValue(Object element, String property) {
			// Returns the order index, which the combo uses as its selected item.
			return ((FieldKey)element).getOrder();
		}

		public void modify(Object element, String property, Object value) {
		   // The combo reports the chosen index, and the element arrives as the TableItem, so the
		   // FieldKey is taken from its data and both the index and the matching OrderEnum are
		   // stored.
		   int iOrder = Integer.parseInt(value.toString()); 
			((FieldKey)((TableItem) element).getData()).setOrder(iOrder,orderValues[iOrder]);
			// Refreshing the table makes the new order description visible.
			AbstractMappingDialog.this.keyTableViewer.refresh();

		}
	}

	/**
	 * @return the properties
	 */
	public MappingProperty[] getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(MappingProperty[] properties) {
		this.properties = properties;
	}

	/**
	 * @return the keySize
	 */
	public int getKeySize() {
		return keySize;
	}

	/**
	 * @param keySize the keySize to set
	 */
	public void setKeySize(int keySize) {
		// The key drop adapter copies this value when the key panel is built, so later changes do
		// not reach drops.
		this.keySize = keySize;
	}
	
	public void setMasterKeyLabel(String masterKeyLabel) {
		this.masterKeyLabel = masterKeyLabel;
	}

	public void setSlaveKeyLabel(String slaveKeyLabel) {
		this.slaveKeyLabel = slaveKeyLabel;
	}

	public void setFieldsLabel(String fieldsLabel) {
		this.fieldsLabel = fieldsLabel;
	}
	
    public void setSlaveFieldsLabel(String fieldsLabel) {
        this.slaveFieldsLabel = fieldsLabel;
    }
    
    public void setKeyMappingLabel(String keyMappingLabel) {
        this.keyMappingLabel = keyMappingLabel;
    }
    
    public void setMasterKeyFieldLabel(String masterKeyFieldLabel) {
        this.masterKeyFieldLabel = masterKeyFieldLabel;
    }
    
    public void setSlaveKeyFieldLabel(String slaveKeyFieldLabel) {
        this.slaveKeyFieldLabel = slaveKeyFieldLabel;
    }

    public void setOrder(boolean orderEnabled) {
        // The order column is built only when the dialog area is created, while KeyValueProvider
        // reads this flag each time it formats a value.
        this.orderEnabled = orderEnabled;
    }

    public boolean getOrder() {
        return this.orderEnabled;
    }

    private class BoldMatchLabelProvider extends MappingLabelProvider2 {
		@Override
		public Font getFont(Object element) {
    		// A field is bold when some key field has the same name as its metadata; the null
    		// check covers labels requested while the tree gets its input, before the key panel
    		// exists.
    		if (keyTableViewer != null && element instanceof FieldKey) {
		    	DataFieldMetadata fieldMetadata = ((FieldKey) element).getFieldMetadata();
		    	for (FieldKey item : keyFields) {
		    		if (item.getName().equals(fieldMetadata.getName())) {
		    			return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
		    		}
		    	}
    	    }
    	    
    	    return JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
		}
    }
    
    /**
     * Returns field groups for the tree viewer.
     */
    private class FieldTreeContentProvider implements ITreeContentProvider {

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        @Override
        public void dispose() {
        }

        @Override
        public boolean hasChildren(Object element) {
            return element instanceof FieldGroup;
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public Object[] getElements(Object inputElement) {
            List<Object> model = new ArrayList<Object>();
            
            // For master metadata input it returns one group named after the record, with
            // masterFields as children; any other input gives no elements.
            if (inputElement instanceof DataRecordMetadata) {
                model.add(new FieldGroup(((DataRecordMetadata) inputElement).getName(),masterFields));
            }
        
            return model.toArray();
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            // Only groups have children, which matches hasChildren, so field leaves are never
            // expanded.
            if (parentElement instanceof FieldGroup) {
                return ((FieldGroup)parentElement).getChildren().toArray();
            }
            return null;
        }
        
    }
}
