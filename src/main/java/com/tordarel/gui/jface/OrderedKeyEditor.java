/*
 * Lets a user build an ordered list of sort keys from one record's fields. A field tree sits on
 * the left and a two-column key table on the right. Fields move between them through the arrow
 * buttons, double-clicks, the Delete key and text-based drag and drop, while four buttons and
 * in-table dragging reorder the keys. The constructor parses the initial string into orderedKeys,
 * the single list that the table shows and that every action edits in place before refreshing.
 * createContents builds keyTable and keyViewer, which the move and remove actions use, and
 * getValue writes the list back as name(order) pairs.
 */
package com.tordarel.gui.jface;

import com.tordarel.gui.jface.dialogs.JFaceDialogsMessages;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.aldetec.data.Defaults;
import org.aldetec.enums.OrderEnum;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.joinKey.OrderedKey;
import org.aldetec.util.string.StringUtils;

/**
 * This editor provides an enhanced editor for keys for sorting.
 */
@SuppressWarnings("unchecked")
public class OrderedKeyEditor extends Composite {

	/**
	 * Choices for the order column's combo when orderVerification is false; the extended array,
	 * used when it is true, adds the auto and ignore choices.
	 */
	public static final String[] ORDER_NAMES = { JFaceDialogsMessages.KeyEditorOrderedViewer_ascending, JFaceDialogsMessages.KeyEditorOrderedViewer_descending };
	public static final String[] ORDER_NAMES_EXTENDED = { JFaceDialogsMessages.KeyEditorOrderedViewer_ascending, JFaceDialogsMessages.KeyEditorOrderedViewer_descending,
			JFaceDialogsMessages.KeyEditorOrderedViewer_auto_map, JFaceDialogsMessages.KeyEditorOrderedViewer_ignore };

	private static final String OPEN_PAREN = "("; //$NON-NLS-1$
	private static final String CLOSE_PAREN = ")"; //$NON-NLS-1$

	// translated names of columns in table
	public static final String[] COLUMN_PROPERTIES = { JFaceDialogsMessages.KeyEditorOrderedViewer_key, JFaceDialogsMessages.KeyEditorOrderedViewer_order };

	/**
	 * Text payloads that tag where a drag began; each drop listener compares event.data with them
	 * to decide between adding fields, removing keys or reordering within the table.
	 */
	protected static final String DND_FROM_LEFT = "eventDNDfromLeft"; //$NON-NLS-1$
	protected static final String DND_FROM_RIGHT = "eventDNDfromRight"; //$NON-NLS-1$

	private DataRecordMetadata metadata;

	private FieldListViewer fieldSelector;
	/**
	 * Built once in the constructor and handed to the viewer as its input, so edits made to this
	 * list show up after keyViewer.refresh().
	 */
	private final List<OrderedKey> orderedKeys;
	private TableViewer keyViewer;
	private Table keyTable;
	/**
	 * When true, parsing accepts auto and ignore orders and turns unrecognised ones into IGNORE,
	 * and the order combo offers four choices instead of two.
	 */
	private final boolean orderVerification;

	/**
	 * Constructor
	 * 
	 * @param metadata
	 *            - metadata
	 * @param orderVerification
	 *            - should the verification of order of fields be performed according to initialValue
	 */
	public OrderedKeyEditor(Composite parent, int style, String initialValue, DataRecordMetadata metadata, boolean orderVerification) {
		super(parent, style);
		this.metadata = metadata;
		this.orderVerification = orderVerification;
		// parseKeys reads orderVerification, so that field has to be assigned before this call.
		orderedKeys = parseKeys(initialValue);
	}
	
	/**
	 * @param value - key string to parse
	 * @return key with order
	 */
	private List<OrderedKey> parseKeys(String value) {

		OrderEnum ordering = OrderEnum.ASC;
		// Splits "name(order)"; the first group is greedy, so "a(b)(c)" gives key "a(b)" and order
		// "c", and a token without a trailing parenthesis does not match.
		Pattern pat = Pattern.compile("^(.*)\\((.*)\\)$");

		List<OrderedKey> valueList = new ArrayList<OrderedKey>();

		String keys[] = StringUtils.split(value);
		for (int i = 0 ; i < keys.length ; ++i) {
			Matcher matcher = pat.matcher(keys[i]);
			if (matcher.find()) {
				String keyPart = keys[i].substring(matcher.start(1),matcher.end(1));
				if (matcher.groupCount() > 1) {
					String ordShort = keys[i].substring(matcher.start(2),matcher.end(2));
					// Only the first letter decides, in either case: "d" or "Desc" gives DESC.
					// With verification, "r" gives AUTO, "i" gives IGNORE and anything else, such
					// as "x" or an empty "name()", gives IGNORE. Without verification every letter
					// other than a or d falls back to ASC.
					if (ordShort.matches("^[Aa].*")) { //asc
						ordering = OrderEnum.ASC;
					} else if (ordShort.matches("^[Dd].*")) { //desc
						ordering = OrderEnum.DESC;
					} else if (ordShort.matches("^[Rr].*") && orderVerification) { //auto
						ordering = OrderEnum.AUTO;
					} else if (ordShort.matches("^[Ii].*") && orderVerification) { //ignore
						ordering = OrderEnum.IGNORE;
					} else if (orderVerification) { // if ordering given but it isn't supported
						ordering = OrderEnum.IGNORE;
					} else { // default
						ordering = OrderEnum.ASC;
					}
				} else {
					ordering = OrderEnum.ASC;
				}
				keys[i] = keyPart;
				OrderedKey keyOrdered = new OrderedKey(keyPart, ordering);
				valueList.add(keyOrdered);	
			} else {
				// Bare names such as "age" default to ascending.
				OrderedKey keyOrdered = new OrderedKey(keys[i], OrderEnum.ASC);
				valueList.add(keyOrdered);	
			}
		}
		return valueList;
	}
	
	/**
	 * Determines if the given field is a key field
	 */
	private boolean isKeyField(DataFieldMetadata fieldMetadata) {
		// Returns false while the table does not exist yet, so the tree first drawn by setMetadata
		// has no bold fields; the refreshView call at the end of createContents redraws it once
		// keys can be checked. Names are compared exactly.
		if (keyTable != null) {
			for(OrderedKey item : orderedKeys) {
				if (item.getKeyName().equals(fieldMetadata.getName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void createContents(Composite parent) {
		// Four grid columns receive, in creation order, the field panel, the add/remove buttons,
		// the key panel and the reorder buttons.
		setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout();
		gl.numColumns = 4;
		gl.verticalSpacing = 10;
		setLayout(gl);

		Composite fieldComposite = new Composite(this, SWT.NONE);
		fieldComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		gl = new GridLayout();
		gl.numColumns = 1;
		fieldComposite.setLayout(gl);
		
    	Label fieldLabel = new Label(fieldComposite, SWT.NONE);
    	fieldLabel.setText(JFaceDialogsMessages.KeyEditorOrderedViewer_field_label.toString());
		
		fieldSelector = new FieldListViewer(MetadataTreePanel.TreeOptions.SHOW_METADATA, true);
		// Shows fields that are already keys in bold; the callbacks below refresh the tree after
		// each change so the bolding follows the list.
		fieldSelector.setVisualsProvider(new MetadataTreePanel.NullMetadataVisuals<DataRecordMetadata, DataFieldMetadata>() {
			@Override
			public Font getFieldFont(DataFieldMetadata fieldMetadata) {
				if (isKeyField(fieldMetadata)) {
					return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
				} else {
					return JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
				}
			}
		});
		fieldSelector.createControl(fieldComposite);
		fieldSelector.setMetadata(Collections.singleton(metadata));
		fieldSelector.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		fieldSelector.getTree().addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				// Same action as the right-arrow button.
				addSelectedFields(null);
			}
		});
		DropTarget target = new DropTarget(fieldSelector.getTree(), DND.DROP_MOVE | DND.DROP_COPY);
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		target.setTransfer(types);
		target.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
					// A drop on the tree acts only on a drag that started in the key table, and it
					// removes the table's current selection rather than anything read from the
					// dropped text.
					if (event.data instanceof String && ((String)event.data).equals(DND_FROM_RIGHT)){
						removeSelectedKeys(null);
					}
				}				
			}			
		});
		DragSource source = new DragSource(fieldSelector.getTree(), DND.DROP_MOVE | DND.DROP_COPY);
		source.setTransfer(types);
		source.addDragListener(new DragSourceAdapter() {
			@Override
			public void dragStart(DragSourceEvent event) {
				Collection<DataFieldMetadata> fields = fieldSelector.getSelectedFields(false);
				// Cancels the drag when nothing is selected or any selected field is already a
				// key, so a drag from the tree never carries a mix of both.
				if (fields.isEmpty()) {
					event.doit = false;
				} else {
					for (DataFieldMetadata field : fields) {
						if (isKeyField(field)) {
							event.doit = false;
							break;
						}
					}
				}
			}
			@Override
			public void dragSetData(DragSourceEvent event) {
            	if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
            		event.data = DND_FROM_LEFT;
            	}
        	}
		});
		
		Composite buttonComposite = new Composite(this, SWT.NONE);
		gl = new GridLayout();
		gl.numColumns = 1;
		buttonComposite.setLayout(gl);

		Button buttonRight = new Button(buttonComposite, SWT.NONE);
		buttonRight.setImage(IconRegistry.getImage("icons/navRight.png"));
		buttonRight.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addSelectedFields(e);
			}
		});

		Button buttonLeft = new Button(buttonComposite, SWT.NONE);
		buttonLeft.setImage(IconRegistry.getImage("icons/navLeft.png"));
		buttonLeft.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeSelectedKeys(e);
			}
		});
		
		Composite keyComposite = new Composite(this, SWT.NONE);
		keyComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		gl = new GridLayout();
		gl.numColumns = 1;
		keyComposite.setLayout(gl);
		
    	Label keyLabel = new Label(keyComposite, SWT.NONE);
    	keyLabel.setText(JFaceDialogsMessages.KeyEditorOrderedViewer_key_label.toString());
		
    	// Multiple selection lets removal and drag reordering handle several rows, while the move
    	// buttons act only when exactly one row is selected.
    	keyViewer = new TableViewer(keyComposite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);     
		keyViewer.setContentProvider(new KeyContentProvider());
		keyViewer.setLabelProvider(new KeyLabelProvider());
		keyViewer.setInput(orderedKeys);
		keyTable = keyViewer.getTable();
		keyTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		keyTable.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				removeSelectedKeys(null);
			}
		});
		// column key
		TableColumn col = new TableColumn(keyTable, SWT.LEFT, 0);
		col.setText(JFaceDialogsMessages.KeyEditorOrderedViewer_key);
		col.setWidth(200);
		// column keyOrder
		col = new TableColumn(keyTable, SWT.LEFT, 1);
		col.setText(JFaceDialogsMessages.KeyEditorOrderedViewer_order);
		col.setWidth(100);
		keyTable.setHeaderVisible(true);
		keyTable.setLinesVisible(true);
		keyTable.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.character == SWT.DEL) {
					removeSelectedKeys(null);
				}
			}
		});
		
		
		// Editor indexes match column indexes, 0 for the key name and 1 for the order, and
		// COLUMN_PROPERTIES names the properties the cell modifier receives for them.
		CellEditor[] editors = new CellEditor[2];
		editors[0] = new TextCellEditor(keyTable);
		editors[1] = new ComboBoxCellEditor(keyTable, orderVerification ? ORDER_NAMES_EXTENDED : ORDER_NAMES, SWT.READ_ONLY);

		keyViewer.setColumnProperties(COLUMN_PROPERTIES);
		keyViewer.setCellModifier(new OrderedKeyCellModifier(keyViewer));
		keyViewer.setCellEditors(editors);

		keyViewer.refresh();

		
		source = new DragSource(keyTable, DND.DROP_MOVE | DND.DROP_COPY);
		source.setTransfer(types);
		source.addDragListener(new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				// A drag from the table needs at least one selected row.
				if (keyTable.getSelectionCount() == 0) {
					event.doit = false;
				}
			}
			public void dragSetData(DragSourceEvent event) {
            	if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
            		event.data = DND_FROM_RIGHT;
            	}
        	}
		});
		
		target = new DropTarget(keyTable, DND.DROP_MOVE | DND.DROP_COPY);
		target.setTransfer(types);
		target.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
					if (event.data instanceof String && ((String)event.data).equals(DND_FROM_LEFT)){
						// Fields dropped from the tree are appended at the end, as the add button
						// does, wherever the pointer was.
						addSelectedFields(null);
					} else if (event.data instanceof String && ((String)event.data).equals(DND_FROM_RIGHT)){
						DropTarget target = (DropTarget) event.widget;
						Table table = (Table) target.getControl();
						TableItem item = (TableItem)event.item;
						int t;
						
						// The target index is the row under the pointer, or the list size when the
						// drop lands below the last row.
						if (item != null) {
							t = table.indexOf(item);
						} else {
							t = orderedKeys.size();
						}
						
						ArrayList<OrderedKey> tempList = new ArrayList<OrderedKey>();
						
						boolean reverse = false;
						
						// When moving upwards, the selection is collected in reverse so that
						// repeated inserts at t keep the original order. Selecting rows 3 and 4 of
						// keys 0..4 with t=1 inserts 4 and then 3 at index 1, giving 0,3,4,1,2.
						if (keyTable.getSelectionCount() > 0 && keyTable.getSelectionIndices()[0] > t) {
							reverse = true;
						}
						
						OrderedKey s;
						for(int j = 0 ; j < keyTable.getSelectionCount() ; ++j) {
							int i = keyTable.getSelectionIndices()[reverse ? keyTable.getSelectionCount() - 1 - j : j];
							s = orderedKeys.get(i);
							tempList.add(s);
						}
						
						for(OrderedKey tempItem : tempList) {
							orderedKeys.remove(tempItem);
							// Clamps after each removal has shortened the list. Moving rows 0 and
							// 1 to t=3 gives 1,2,3,0,4 and then 2,3,0,1,4, and a t equal to the
							// old size inserts at the new end.
							orderedKeys.add(t < orderedKeys.size() ? t : orderedKeys.size(), tempItem);
						}
						
						keyViewer.refresh();
					}
				}		
			}			
		});

		Composite verticalButtonComposite = new Composite(this, SWT.NONE);
		gl = new GridLayout();
		gl.numColumns = 1;
		verticalButtonComposite.setLayout(gl);

		Button buttonTop = new Button(verticalButtonComposite, SWT.NONE);
		buttonTop.setImage(IconRegistry.getImage("icons/navTop.png"));
		buttonTop.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveToTop(e);
			}
		});
		
		Button buttonUp = new Button(verticalButtonComposite, SWT.NONE);
		buttonUp.setImage(IconRegistry.getImage("icons/navUp.png"));
		buttonUp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveUp(e);
			}
		});
		
		Button buttonDown = new Button(verticalButtonComposite, SWT.NONE);
		buttonDown.setImage(IconRegistry.getImage("icons/navDown.png"));
		buttonDown.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveDown(e);
			}
		});
		
		Button buttonFloor = new Button(verticalButtonComposite, SWT.NONE);
		buttonFloor.setImage(IconRegistry.getImage("icons/navFloor.png"));
		buttonFloor.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveToBottom(e);
			}
		});
		
		// Redraws the tree now that keyTable exists, so existing keys turn bold.
		fieldSelector.refreshView();
		fieldSelector.getTree().setFocus();
	}

	protected void moveToBottom(SelectionEvent e) {
		OrderedKey s;
		// Removes and re-appends the single selected key, then moves the selection so it stays on
		// the same key.
		if (keyTable.getSelectionCount() == 1) {
			int i = keyTable.getSelectionIndex();
			s = orderedKeys.get(i);
			orderedKeys.remove(s);
			orderedKeys.add(orderedKeys.size(), s);
			keyViewer.refresh();
			keyTable.setSelection(orderedKeys.size() - 1);
		}
	}
	
	protected void moveDown(SelectionEvent e) {
		OrderedKey s;
		if (keyTable.getSelectionCount() == 1) {
			int i = keyTable.getSelectionIndex();
			s = orderedKeys.get(i);
			orderedKeys.remove(s);
			// After removal the list holds one fewer item. With 3 keys and index 1 selected, the
			// key is inserted at 2. With index 2 selected, i equals the new size of 2, so the key
			// goes back to the end unchanged and the selection stays on index 2.
			orderedKeys.add(i < orderedKeys.size() ? i + 1 : orderedKeys.size(), s);
			keyViewer.refresh();
			keyTable.setSelection(i + 1 < orderedKeys.size() ? i + 1 : orderedKeys.size() - 1);
		}
	}

	protected void moveUp(SelectionEvent e) {
		OrderedKey s;
		if (keyTable.getSelectionCount() == 1) {
			int i = keyTable.getSelectionIndex();
			s = orderedKeys.get(i);
			orderedKeys.remove(s);
			// The first key stays at index 0; any other key moves one place up.
			orderedKeys.add(i > 0 ? i - 1 : 0, s);
			keyViewer.refresh();
			keyTable.setSelection(i > 0 ? i - 1 : 0);
		}
	}

	protected void moveToTop(SelectionEvent e) {
		OrderedKey s;
		if (keyTable.getSelectionCount() == 1) {
			int i = keyTable.getSelectionIndex();
			s = orderedKeys.get(i);
			orderedKeys.remove(s);
			// Puts the single selected key first and selects it.
			orderedKeys.add(0, s);
			keyViewer.refresh();
			keyTable.setSelection(0);
		}
	}

	private void addSelectedFields(SelectionEvent e) {
		Object[] selectedMetadata = fieldSelector.getSelectedFields(false).toArray();
		// New keys are appended in selection order with ascending order, and fields whose name is
		// already in the list are skipped, so no key appears twice.
		for (Object selectedItem : selectedMetadata) {
			DataFieldMetadata selected = (DataFieldMetadata) selectedItem;
			String fieldName = selected.getName();
			boolean found = false;
			for (OrderedKey element : orderedKeys) {
				if (element.getKeyName().equals(fieldName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				orderedKeys.add(new OrderedKey(fieldName, OrderEnum.ASC));
			}
		}
		keyViewer.refresh();
		fieldSelector.refreshView();
	}

	protected void removeSelectedKeys(SelectionEvent e) {
		// The table is refreshed only after the loop, so its selection keeps pointing at the rows
		// chosen before removal; each selected row's key name is removed from the list by
		// comparing names.
		for (int i = 0; i < keyTable.getSelectionCount(); i++) {
			String keyName = ((OrderedKey)keyTable.getSelection()[i].getData()).getKeyName();
			for (int j = 0; j < orderedKeys.size(); j++) {
				if (orderedKeys.get(j).getKeyName().equals(keyName)) {
					orderedKeys.remove(j);
				}
			}
		}
		keyViewer.refresh();
		fieldSelector.refreshView();
	}

	/**
	 * Gives a field's position counted among non-key fields, that is its metadata position minus
	 * the number of keys that come before it. With fields a,b,c,d and keys a and c, d maps to
	 * 3-2=1. An unknown field gives -1, and keys with unknown names are ignored.
	 */
	private int getAdjustedPosition(String fieldName) {
		int fieldPosition = metadata.getFieldPosition(fieldName);
		int result = fieldPosition;
		if (result == -1)
			return -1;

		for (OrderedKey key : orderedKeys) {
			String keyName = key.getKeyName();
			int keyPosition = metadata.getFieldPosition(keyName);
			if (keyPosition == -1)
				continue;
			if (keyPosition < fieldPosition) {
				result = result - 1;
			}
		}

		return result;
	}

	public String getValue() {
		// An empty key list yields an empty string; otherwise each key becomes name, "(", the
		// ordering's shortcut and ")", with the delimiter placed only between keys.
		String value = ""; //$NON-NLS-1$
		// iterate over keys
		boolean first = true;
		for (Object obj : orderedKeys) {
			if (first) {
				first = false;
			} else {
				value += Defaults.Component.KEY_FIELDS_DELIMITER;
			}
			value += ((OrderedKey)obj).getKeyName() + OPEN_PAREN;
			if (((OrderedKey)obj).getOrdering() == OrderEnum.ASC) {
				value += OrderEnum.ASC.getShortCut();
			} else if (((OrderedKey)obj).getOrdering() == OrderEnum.DESC) {
				value += OrderEnum.DESC.getShortCut();
			} else {
				// Any ordering other than ASC, DESC or IGNORE is written as the AUTO shortcut.
				if (((OrderedKey)obj).getOrdering() == OrderEnum.IGNORE) {
					value += OrderEnum.IGNORE.getShortCut();					
				} else {
					value += OrderEnum.AUTO.getShortCut();
				}
			}
			value += CLOSE_PAREN;
		}
		return value;
	}

	private static class KeyContentProvider implements IStructuredContentProvider {
		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * Copies the current list into an array on every refresh, which is why the in-place edits
		 * elsewhere become visible.
		 */
		public Object[] getElements(Object inputElement) {
			return ((java.util.List<Object>) inputElement).toArray();
		}
	}

	private static class KeyLabelProvider implements ITableLabelProvider {
		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column 0 shows the key name and column 1 the localized order; any ordering other than
		 * ASC, DESC or AUTO is shown as ignore, and other columns get null.
		 */
		public String getColumnText(Object element, int columnIndex) {
			OrderedKey keyOrdered = (OrderedKey) element;

			switch (columnIndex) {
				case 0:
					return keyOrdered.getKeyName();
				case 1:
					if (keyOrdered.getOrdering() == OrderEnum.ASC) {
						return JFaceDialogsMessages.KeyEditorOrderedViewer_ascending;
					} else if (keyOrdered.getOrdering() == OrderEnum.DESC) {
						return JFaceDialogsMessages.KeyEditorOrderedViewer_descending;
					} else if (keyOrdered.getOrdering() == OrderEnum.AUTO) {
						return JFaceDialogsMessages.KeyEditorOrderedViewer_auto_map;
					} else {
						return JFaceDialogsMessages.KeyEditorOrderedViewer_ignore;
					}
			}

			return null;
		}
	}

	
}
