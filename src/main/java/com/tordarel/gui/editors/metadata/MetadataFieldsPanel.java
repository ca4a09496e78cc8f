/*
 * Shows a GraphMetadata as an editable tree in which each top-level field is a record and nested
 * fields are its children, with one column each for position, name, type, delimiter, size and
 * label. Cell edits go through setFieldProperty and drag-and-drop moves go through MetadataUtils.
 * Both reach the model only as commands on the shared CommandStack, so they can be undone. An
 * optional vertical toolbar, keyboard shortcuts and the public getters all use the same action
 * objects, and every selection or sort change re-reads their enablement into the toolbar. A filter
 * box narrows the tree by field name. updateColumns, which needs metadata to be set first, reads
 * the first record's type to hide columns that do not apply and reloads the key field names the
 * name column marks.
 */
package com.tordarel.gui.editors.metadata;

import com.tordarel.gui.AddFieldAction;
import com.tordarel.gui.CopyFieldAction;
import com.tordarel.gui.CutFieldAction;
import com.tordarel.gui.KeyFieldToggleAction;
import com.tordarel.gui.MoveBottomAction;
import com.tordarel.gui.MoveDownAction;
import com.tordarel.gui.MoveFieldUpAction;
import com.tordarel.gui.MoveTopAction;
import com.tordarel.gui.PasteFieldsAction;
import com.tordarel.gui.RemoveFieldAction;
import com.tordarel.gui.SetPropertyCommand;
import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ColorRegistry;
import com.tordarel.gui.utils.EditorPreferences;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.util.KeyFieldNamesUtils;
import org.aldetec.util.string.StringUtils;

/**
 * Tree viewer of metadata fields.
 * 
 */
public class MetadataFieldsPanel extends Composite {
	// default width of metadata columns
	private static final int INDEX_COLUMN_WIDTH = 65;
	private static final int NAME_COLUMN_WIDTH = 150;
	private static final int TYPE_COLUMN_WIDTH = 90;
	private static final int DELIMITER_COLUMN_WIDTH = 70;
	private static final int SIZE_COLUMN_WIDTH = 50;
	private final static int LABEL_COLUMN_WIDTH = 150;
	// name of tree item data property, that stores its column width
	private final static String RENEW_WIDTH_PROPERTY = "renew_width";
	
	/**
	 * Column property keys. The same strings are passed to FieldMetadata.getPropertyValue by
	 * getFieldProperty and the sorter, and FieldFilter and FieldComparator compare against them.
	 */
	private static final String INDEX_PROPERTY = "index";
	private static final String NAME_PROPERTY = "name";
	private static final String TYPE_PROPERTY = "type";
	private static final String DELIMITER_PROPERTY = "delimiter";
	private static final String SIZE_PROPERTY = "size";
	private static final String LABEL_PROPERTY = "label";
	
	/**
	 * Used for rows that have errors and for the filter box when no record matches. It is created
	 * without a device, so SWT uses the default display.
	 */
	public static final Color ERROR_COLOR = new Color(null, 229, 115, 115);
	private static final Color GRAY_COLOR = ColorConstants.lightGray;
	
	/**
	 * The order matches the column creation order in createTreeArea, so each entry names the
	 * column at the same position.
	 */
	private final static String[] COLUMN_PROPERTIES = new String[] { INDEX_PROPERTY, NAME_PROPERTY, TYPE_PROPERTY,
			DELIMITER_PROPERTY, SIZE_PROPERTY, LABEL_PROPERTY };

	private final static Image LIST_ICON = IconRegistry.getImage("icons/type_list.gif");
	private final static Image MAP_ICON = IconRegistry.getImage("icons/type_map.gif");
	
	private GraphMetadata metadata;
	private TreeViewer treeViewer;
	
	// controls
	private ToolBar toolBar;
	private ToolItem addItem;
	private ToolItem removeItem;
	private ToolItem moveTopItem;
	private ToolItem moveUpItem;
	private ToolItem moveDownItem;
	private ToolItem moveBottomItem;
	private ToolItem logToggleItem;
	private ToolItem separatorItem;
	/**
	 * False until setKeyFieldsShown(true). While false, no key toggle item exists and
	 * NameLabelProvider shows no key icons.
	 */
	private boolean keyFieldsEnabled;
	private Image keyAddImage;
	private Image keyRemoveImage;
	/**
	 * Filled by updateColumns from the metadata's key field list. Insertion order is kept and
	 * duplicate names collapse into one entry.
	 */
	private Set<String> keyFieldNames = new LinkedHashSet<String>();
	private final String LOG_ENABLED_TOOLTIP = "Print field value into log with token status";
	private final String LOG_DISABLED_TOOLTIP = "Do not print field value into log with token status";
	private Text filterText;
	private Color defaultTextBackground;

	// actions
	private FieldFilter fieldFilter = new FieldFilter();
	private CommandStack commandStack;
	private List<StateListener> listeners = new ArrayList<StateListener>();
	/**
	 * Built over the same listener list that addChangeListener and removeChangeListener modify,
	 * and handed to the copy, cut and paste actions.
	 */
	private FieldContentsHolder changeNotifier;
	private FieldErrorMap errors;
	private Font boldFont;
	
	private TreeColumn indexColumn;
	private TreeColumn delimiterColumn;
	private TreeColumn sizeColumn;
	
	private AddFieldAction addAction;
	private RemoveFieldAction removeAction;
	private MoveTopAction moveTopAction;
	private MoveFieldUpAction moveUpAction;
	private MoveDownAction moveDownAction;
	private MoveBottomAction moveBottomAction;
	private KeyFieldToggleAction logToggleAction;
	private CopyFieldAction copyAction;
	private CutFieldAction cutAction;
	private PasteFieldsAction pasteAction;

	/**
	 * Read by createControls during construction, which decides once whether the toolbar exists.
	 */
	private boolean showSiteMenu = true;
	private boolean dragAndDropEnabled = true;

	/**
	 * The initial value comes from MetadataEditorPanel's whitespace setting; setShowUnprintable
	 * changes it later.
	 */
	private boolean unprintableVisible = MetadataEditorPanel.isShowWhitespace();

	/**
	 * @param parent
	 * @param commandStack
	 * @param errors
	 * @param hasSiteMenu should the menu with buttons (add, remove, etc.) be shown
	 * @param hasDragAndDrop should drag and drop be enabled on the tree rows
	 */
	public MetadataFieldsPanel(Composite parent, CommandStack commandStack, FieldErrorMap errors, boolean hasSiteMenu, boolean hasDragAndDrop) {
		// Both flags must be stored before createControls runs, because it reads them to decide
		// whether to build the toolbar and drag-and-drop support.
		super(parent, SWT.NONE);
		showSiteMenu = hasSiteMenu;
		dragAndDropEnabled = hasDragAndDrop;
		this.commandStack = commandStack;
		this.errors = errors;
		changeNotifier = new FieldContentsHolder(listeners);
		// Two grid columns: the toolbar, when present, takes the first one and the tree area the
		// second, because createControls builds them in that order.
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		setLayout(layout);
		createControls();
	}
	
	/**
	 * Builds the panel with the toolbar and drag and drop both on, taken from the field defaults.
	 */
	public MetadataFieldsPanel(Composite parent, CommandStack commandStack, FieldErrorMap errors) {
		super(parent, SWT.NONE);
		this.commandStack = commandStack;
		this.errors = errors;
		changeNotifier = new FieldContentsHolder(listeners);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		setLayout(layout);
		createControls();
		// The bold font comes from the JFace font registry, which owns it. NameLabelProvider uses
		// it for fields that have children.
		boldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT); 
	}

	public void setMetadata(GraphMetadata metadata) {
		this.metadata = metadata;
		treeViewer.setInput(metadata);
		// Flushing the stack means undo and redo cannot reach commands recorded against the
		// previous metadata.
		commandStack.flush();
	}
	
	/**
	 * 
	 * @param shown should the menu with buttons (add, remove, etc.) be shown
	 */
	public void setSiteMenuShown(boolean shown){
		// Changes only whether selection and sort changes refresh the toolbar buttons. It does not
		// create or remove the toolbar itself.
		showSiteMenu = shown;
	}

	public void updateColumns() {
		// The first top-level field is the record whose type decides which columns show. Metadata
		// must be set and must contain at least one field.
		FieldMetadata record = metadata.getFields().get(0);
		ExString recordTypeProp = record.getType();
		if (recordTypeProp != null) {
			String recordType = recordTypeProp.getValue();
			// A delimited record hides the size column and a fixed record hides the delimiter
			// column. Any other type value shows both.
			if (recordType.equals("delimited")) {
				hideColumn(sizeColumn);
			} else {
				showColumn(sizeColumn);
			}
			if (recordType.equals("fixed")) {
				hideColumn(delimiterColumn);
			} else {
				showColumn(delimiterColumn);
			}
		}

		ExString key = metadata.getKeyFieldNames();
		keyFieldNames.clear();
		// A missing key attribute is parsed as an empty string, which leaves the set empty.
		keyFieldNames.addAll(KeyFieldNamesUtils.getFieldNamesAsList(key == null ? "" : key.toString()));
		// The refresh redraws labels, so key icons and the unprintable-character display follow
		// the new state.
		getViewer().refresh();
	}

	public void setShowUnprintable(boolean show) {
		// Relies on updateColumns for its viewer refresh, so every label is redrawn with the new
		// setting.
		unprintableVisible = show;
		updateColumns();
	}
	
	/**
	 * Hides a column.
	 * @param column
	 */
	private void hideColumn(TreeColumn column) {
		// Width 0 marks a hidden column. This check stops a second hide from overwriting the saved
		// width with 0. For example, a delimiter column resized to 120 stores 120, and showColumn
		// later restores 120.
		if (column.getWidth() > 0) {
			column.setData(RENEW_WIDTH_PROPERTY, new Integer(column.getWidth()));
			column.setWidth(0);
			column.setResizable(false);
		}
	}
	
	/**
	 * Shows a previously hidden column.
	 * @param column
	 */
	private void showColumn(TreeColumn column) {
		// Only zero-width columns are touched. If no width was ever stored, the column stays at
		// width 0 but becomes resizable again.
		if (column.getWidth() == 0) {
			Integer intData = (Integer) column.getData(RENEW_WIDTH_PROPERTY);
			if (intData != null) {
				column.setWidth(intData);
			}
			column.setResizable(true);
		}
	}

	public GraphMetadata getMetadata() {
		return metadata;
	}
	
	public ContentViewer getViewer() {
		return treeViewer;
	}
	
	public void setSelectedFields(FieldMetadata[] fields) {
		// Also scrolls the selection into view. The selection change fires SelectionButtonUpdater
		// like a user click would.
		treeViewer.setSelection(new StructuredSelection(fields), true);
	}
	
	public AddFieldAction getAddAction() {
		return addAction;
	}
	
	public RemoveFieldAction getRemoveAction() {
		return removeAction;
	}
	
	public MoveTopAction getMoveTopAction() {
		return moveTopAction;
	}
	
	public MoveFieldUpAction getMoveUpAction() {
		return moveUpAction;
	}
	
	public MoveDownAction getMoveDownAction() {
		return moveDownAction;
	}

	public MoveBottomAction getMoveBottomAction() {
		return moveBottomAction;
	}
	
	public CopyFieldAction getCopyAction() {
		return copyAction;
	}
	
	public CutFieldAction getCutAction() {
		return cutAction;
	}
	
	public PasteFieldsAction getPasteAction() {
		return pasteAction;
	}
	
	/**
	 * This list is shared by reference with changeNotifier, built in the constructor.
	 */
	public void addChangeListener(StateListener listener) {
		listeners.add(listener);
	}
	
	public void removeChangeListener(StateListener l) {
		listeners.remove(l);
	}
	
	private void createControls() {
		// The toolbar must be created before the tree area so it lands in the first grid column.
		if (showSiteMenu){
			createToolBar(this);
		}

		createTreeArea(this);
		// Actions are created after the tree because each one receives indexColumn, which
		// createTreeArea creates.
		createActions();

		if (showSiteMenu){
			// updateButtons queries both the tool items and the actions, so it must run last.
			updateButtons();
		}
	}

	private void createToolBar(Composite parent) {
		// A vertical flat toolbar that stretches over the panel's full height beside the tree.
		toolBar = new ToolBar(this, SWT.FLAT | SWT.VERTICAL);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		addItem = new ToolItem(toolBar, SWT.PUSH);
		addItem.setImage(IconRegistry.getImage("icons/addField.gif"));
		addItem.setToolTipText("Add field");
		addItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Focus moves off the tree first, so an open cell editor loses focus before the
				// action changes the model. Every tool item here follows the same pattern.
				toolBar.setFocus();
				runAddAction();
			}
		});

		removeItem = new ToolItem(toolBar, SWT.PUSH);
		removeItem.setImage(IconRegistry.getImage("icons/removeField.gif"));
		removeItem.setToolTipText("Remove field");
		removeItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				toolBar.setFocus();
				runRemoveAction();
			}
		});
		
		// The separator splits the add/remove buttons from the move buttons.
		new ToolItem(toolBar, SWT.SEPARATOR);

		moveTopItem = new ToolItem(toolBar, SWT.PUSH);
		moveTopItem.setImage(IconRegistry.getImage("icons/navTop.png"));
		moveTopItem.setToolTipText("Move to top");
		moveTopItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				toolBar.setFocus();
				runMoveTopAction();
			}
		});
		
		moveUpItem = new ToolItem(toolBar, SWT.PUSH);
		moveUpItem.setImage(IconRegistry.getImage("icons/navUp.png"));
		moveUpItem.setToolTipText("Move up");
		moveUpItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				toolBar.setFocus();
				runMoveUpAction();
			}
		});

		moveDownItem = new ToolItem(toolBar, SWT.PUSH);
		moveDownItem.setImage(IconRegistry.getImage("icons/navDown.png"));
		moveDownItem.setToolTipText("Move down");
		moveDownItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				toolBar.setFocus();
				runMoveDownAction();
			}
		});
		
		moveBottomItem = new ToolItem(toolBar, SWT.PUSH);
		moveBottomItem.setImage(IconRegistry.getImage("icons/navFloor.png"));
		moveBottomItem.setToolTipText("Move to bottom");
		moveBottomItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				toolBar.setFocus();
				runMoveBottomAction();
			}
		});
		
		// Both key images are loaded here so createLogItems and updateButtons can swap between
		// them later.
		keyAddImage = IconRegistry.getImage("icons/metadataKeyFieldAdd.png");
		keyRemoveImage = IconRegistry.getImage("icons/metadataKeyFieldRemove.png");

		if (keyFieldsEnabled) {
			createLogItems();
		}
	}

	private void createLogItems() {
		// Appended at the end of the toolbar, so turning key fields on places the separator and
		// toggle after the move buttons.
		separatorItem = new ToolItem(toolBar, SWT.SEPARATOR);
		logToggleItem = new ToolItem(toolBar, SWT.PUSH);
		logToggleItem.setImage(keyAddImage);
		logToggleItem.setToolTipText(LOG_ENABLED_TOOLTIP);
		// Starts disabled until updateButtons reads the toggle action on the next selection or
		// sort change.
		logToggleItem.setEnabled(false);
		logToggleItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				toolBar.setFocus();
				runLogToggleAction();
			}
		});
	}
	
	/**
	 * Fields are nulled after disposal so updateButtons skips the toggle and a later
	 * createLogItems starts fresh.
	 */
	private void disposeLogItems() {
		if (logToggleItem != null) {
			logToggleItem.dispose();
			logToggleItem = null;
		}
		
		if (separatorItem != null) {
			separatorItem.dispose();
			separatorItem = null;
		}
	}

	private void createTreeArea(Composite parent) {
		// Inner composite that stacks the tree above the filter row in one column.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		
		treeViewer = new TreeViewer(composite,
				SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// Every level is expanded whenever the input is set, so nested fields are visible without
		// clicking.
		treeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		treeViewer.setContentProvider(new FieldTreeContentProvider());
		treeViewer.addFilter(fieldFilter);
		SelectionButtonUpdater buttonUpdater = new SelectionButtonUpdater();
		treeViewer.addSelectionChangedListener(buttonUpdater);
				
		final Tree tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		tree.addKeyListener(new KeyShortcutListener());
		
		indexColumn = new TreeColumn(tree, SWT.LEFT);
		indexColumn.setText("#");
		indexColumn.setWidth(INDEX_COLUMN_WIDTH);
		indexColumn.addSelectionListener(new SortColumnListener(indexColumn, INDEX_PROPERTY, treeViewer));
		// The index column starts as the sort column with no comparator, so rows keep model order.
		// Dragging is allowed only while it stays the sort column.
		tree.setSortColumn(indexColumn);

		TreeViewerColumn viewerColumn = new TreeViewerColumn(treeViewer, indexColumn);
		viewerColumn.setLabelProvider(new IndexLabelProvider());
		
		TreeColumn nameColumn = new TreeColumn(tree, SWT.NONE);
		nameColumn.setText("Name");
		nameColumn.setWidth(NAME_COLUMN_WIDTH);
		nameColumn.addSelectionListener(new SortColumnListener(nameColumn, NAME_PROPERTY, treeViewer));

		viewerColumn = new TreeViewerColumn(treeViewer, nameColumn);
		viewerColumn.setLabelProvider(new NameLabelProvider());
		viewerColumn.setEditingSupport(new NameEditingSupport(treeViewer));

		TreeColumn typeColumn = new TreeColumn(tree, SWT.NONE);
		typeColumn.setText("Type");
		typeColumn.setWidth(TYPE_COLUMN_WIDTH);
		typeColumn.addSelectionListener(new SortColumnListener(typeColumn, TYPE_PROPERTY, treeViewer));

		viewerColumn = new TreeViewerColumn(treeViewer, typeColumn);
		viewerColumn.setLabelProvider(new TypeLabelProvider());
		viewerColumn.setEditingSupport(new TypeEditingSupport(treeViewer));

		delimiterColumn = new TreeColumn(tree, SWT.NONE);
		delimiterColumn.setText("Delimiter");
		delimiterColumn.setWidth(DELIMITER_COLUMN_WIDTH);
		delimiterColumn.addSelectionListener(new SortColumnListener(delimiterColumn, DELIMITER_PROPERTY, treeViewer));

		viewerColumn = new TreeViewerColumn(treeViewer, delimiterColumn);
		viewerColumn.setLabelProvider(new DelimiterLabelProvider());
		viewerColumn.setEditingSupport(new DelimiterEditingSupport(treeViewer));
		
		sizeColumn = new TreeColumn(tree, SWT.NONE);
		sizeColumn.setText("Size");
		sizeColumn.setWidth(SIZE_COLUMN_WIDTH);
		sizeColumn.addSelectionListener(new SortColumnListener(sizeColumn, SIZE_PROPERTY, treeViewer));

		viewerColumn = new TreeViewerColumn(treeViewer, sizeColumn);
		viewerColumn.setLabelProvider(new SizeLabelProvider());
		viewerColumn.setEditingSupport(new SizeEditingSupport(treeViewer));

		TreeColumn labelColumn = new TreeColumn(tree, SWT.NONE);
		labelColumn.setText("Label");
		labelColumn.setWidth(LABEL_COLUMN_WIDTH);
		labelColumn.addSelectionListener(new SortColumnListener(labelColumn, LABEL_PROPERTY, treeViewer));

		viewerColumn = new TreeViewerColumn(treeViewer, labelColumn);
		viewerColumn.setLabelProvider(new LabelColumnLabelProvider(treeViewer));
		viewerColumn.setEditingSupport(new LabelEditingSupport(treeViewer));

		treeViewer.setColumnProperties(COLUMN_PROPERTIES);
		
		//field filter
		Composite filterComposite = new Composite(composite, SWT.NONE);
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		filterComposite.setLayout(layout);
		
		Label filterLabel = new Label(filterComposite, SWT.NONE); 
		filterLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		filterLabel.setText("Filter: ");
		
		filterText = new Text(filterComposite, SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.widthHint = 200;
		filterText.setLayoutData(gd);
		// The original background is saved so a blank filter can restore it.
		defaultTextBackground = filterText.getBackground(); 
		
		filterText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Refresh reruns FieldFilter. expandAll then makes matches under nested parents
				// visible.
				treeViewer.refresh();
				treeViewer.expandAll();
				// Tree.getItemCount counts only top-level items, so the error color means no
				// record survived the filter. A blank filter restores the saved background, and
				// any other filter with matches uses the info color.
				if (tree.getItemCount() == 0) {
					filterText.setBackground(ERROR_COLOR);
				} else if (StringUtils.isBlank(filterText.getText())) {
					filterText.setBackground(defaultTextBackground);
				} else {
					filterText.setBackground(getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
				}
			}

		});
		filterText.addTraverseListener(new TraverseListener() {
			
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Escape clears the filter instead of traversing. Setting doit to false and detail
				// to TRAVERSE_NONE keeps the key from reaching the surrounding shell, for example
				// closing a dialog.
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					e.doit = false;
					e.detail = SWT.TRAVERSE_NONE;
					filterText.setText("");
				}
			}
		});
		
		ToolBar clearFilterToolbar = new ToolBar(filterComposite, SWT.FLAT | SWT.HORIZONTAL);

		// clear button
		final ToolItem clearFilterButton = new ToolItem(clearFilterToolbar, SWT.PUSH);
		clearFilterButton.setImage(IconRegistry.getImage("icons/delete_edit.gif"));
		clearFilterButton.setToolTipText("Clear filter");
		clearFilterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Setting the text fires the modify listener, which refilters the tree and resets
				// the background.
				filterText.setText("");
			}
		});

		// The selection is passed in-process through LocalSelectionTransfer, so drags carry the
		// FieldMetadata objects themselves.
		if (dragAndDropEnabled) {
			// drag and drop
			Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };
			// Both move and copy are offered, but performDrop only ever issues move commands.
			int DND_OPERATIONS = DND.DROP_MOVE | DND.DROP_COPY;
			treeViewer.addDragSupport(DND_OPERATIONS, transfers, new FieldDragSource());
			treeViewer.addDropSupport(DND_OPERATIONS, transfers, new FieldDropAdapter(treeViewer));
		}
	}
		
	/**
	 * The viewer input is the GraphMetadata. Its fields are the roots, and each FieldMetadata's
	 * child list supplies the next level.
	 */
	private static class FieldTreeContentProvider implements ITreeContentProvider {
		
		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof FieldMetadata) {
				FieldMetadata field = (FieldMetadata)parentElement;
				List<FieldMetadata> childFields = field.getChildFields();
				return childFields.toArray(new FieldMetadata[childFields.size()]);
			}
			
			// Non-field elements have no children.
			return null;
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof FieldMetadata) {
				FieldMetadata field = (FieldMetadata)element;
				if (field.getParentField() != null) {
					return field.getParentField();
				} else {
					// Top-level fields report the GraphMetadata, which is the viewer input, as
					// their parent.
					return field.getParentMetadata();
				}
			}
			
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof FieldMetadata) {
				FieldMetadata field = (FieldMetadata)element;
				return !field.getChildFields().isEmpty();
			}
			
			return false;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Assumes the input is the GraphMetadata passed to setMetadata.
			GraphMetadata metadata = (GraphMetadata)inputElement;
			List<FieldMetadata> fields = metadata.getFields();
			return fields.toArray(new FieldMetadata[fields.size()]);
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
	
	/**
	 * Keeps toolbar enablement in step with the tree selection, but only when the site menu is
	 * shown.
	 */
	private class SelectionButtonUpdater implements ISelectionChangedListener{

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			if (showSiteMenu){
				updateButtons();
			}
		}
	}

	/**
	 * All actions share the panel, the command stack and indexColumn. Copy, cut and paste also
	 * receive changeNotifier, which wraps the listener list.
	 */
	private void createActions() {
		addAction = new AddFieldAction(this, commandStack, indexColumn);
		removeAction = new RemoveFieldAction(this, commandStack, indexColumn);
		moveTopAction = new MoveTopAction(this, commandStack, indexColumn);
		moveUpAction = new MoveFieldUpAction(this, commandStack, indexColumn);
		moveDownAction = new MoveDownAction(this, commandStack, indexColumn);
		moveBottomAction = new MoveBottomAction(this, commandStack, indexColumn);
		logToggleAction = new KeyFieldToggleAction(this, commandStack, indexColumn);
		copyAction = new CopyFieldAction(this, changeNotifier, commandStack, indexColumn);
		cutAction = new CutFieldAction(this, changeNotifier, commandStack, indexColumn);
		pasteAction = new PasteFieldsAction(this, changeNotifier, commandStack, indexColumn);
	}
	
	/**
	 * Toolbar items mirror each action's isEnabled. The items exist only when the toolbar was
	 * built, which is why callers check showSiteMenu first.
	 */
	private void updateButtons() {
		addItem.setEnabled(addAction.isEnabled());
		removeItem.setEnabled(removeAction.isEnabled());
		moveTopItem.setEnabled(moveTopAction.isEnabled());
		moveUpItem.setEnabled(moveUpAction.isEnabled());
		moveDownItem.setEnabled(moveDownAction.isEnabled());
		moveBottomItem.setEnabled(moveBottomAction.isEnabled());
		
		if (logToggleItem != null) {
			logToggleItem.setEnabled(logToggleAction.isEnabled());
			// The image and tooltip switch between the add and remove variants according to
			// logToggleAction.hasFieldsToAddToKey().
			logToggleItem.setImage(logToggleAction.hasFieldsToAddToKey() ? keyAddImage : keyRemoveImage);
			logToggleItem.setToolTipText(logToggleAction.hasFieldsToAddToKey() ? LOG_ENABLED_TOOLTIP : LOG_DISABLED_TOOLTIP);
		}
	}
	
	/**
	 * Each run helper checks isEnabled itself because keyboard shortcuts call it directly, without
	 * going through a toolbar button's enabled state.
	 */
	private void runAddAction() {
		if (addAction.isEnabled()) {
			addAction.run();
		}
	}
	
	private void runRemoveAction() {
		if (removeAction.isEnabled()) {
			removeAction.run();
		}
	}
	
	private void runMoveTopAction() {
		if (moveTopAction.isEnabled()) {
			moveTopAction.run();
		}
	}
	
	private void runMoveUpAction() {
		if (moveUpAction.isEnabled()) {
			moveUpAction.run();
		}
	}
	
	private void runMoveDownAction() {
		if (moveDownAction.isEnabled()) {
			moveDownAction.run();
		}
	}
	
	private void runMoveBottomAction() {
		if (moveBottomAction.isEnabled()) {
			moveBottomAction.run();
		}
	}
	
	private void runLogToggleAction() {
		if (logToggleAction.isEnabled()) {
			logToggleAction.run();
		}
	}
	
	private void runCopyAction() {
		if (copyAction.isEnabled()) {
			copyAction.run();
		}
	}
	
	private void runCutAction() {
		if (cutAction.isEnabled()) {
			cutAction.run();
		}
	}
	
	private void runPasteAction() {
		if (pasteAction.isEnabled()) {
			pasteAction.run();
		}
	}
	
	/**
	 * Shows fields whose names contain the filter text, together with every ancestor of such a
	 * field.
	 */
	private class FieldFilter extends ViewerFilter {
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// A blank filter shows everything.
			if (StringUtils.isBlank(filterText.getText())) {
				return true;
			}
			FieldMetadata field = (FieldMetadata)element;
			// A field is kept if any descendant matches, so the path to a match stays visible. For
			// example, the filter 'zip' keeps a record holding 'address', which in turn holds
			// 'zipCode'.
			if (!field.getChildFields().isEmpty()) {
				List<FieldMetadata> childFields = field.getChildFields();
				
				for (FieldMetadata childField : childFields) {
					if (select(viewer, field, childField)) {
						return true;
					}
				}
			}
			// Unnamed fields are kept whatever the filter says.
			if (field.getName() == null || field.getName().isNull()) {
				return true;
			}
			String fieldName = field.getName().getValue().toLowerCase();
			// Only the filter text is trimmed. Matching is a case-insensitive substring test, so '
			// Cust ' matches 'customerId'.
			String filterString= filterText.getText().trim().toLowerCase();
			
			return fieldName.contains(filterString);
		}

		@Override
		public boolean isFilterProperty(Object element, String property) {
			// Tells the viewer that only a name change can alter the filter result.
			return property.equals(NAME_PROPERTY);
		}
	}
	
	private class SortColumnListener extends SelectionAdapter {
		private TreeColumn column;
		private TreeViewer metadataViewer;
		private String property;
		
		public SortColumnListener(TreeColumn column, String property, TreeViewer metadataViewer) {
			this.column = column;
			this.property = property;
			this.metadataViewer = metadataViewer;
		}
		
		/**
		 * The first click on a different column sorts SWT.DOWN, which FieldComparator reverses.
		 * Clicking the current sort column flips the direction. The index column starts with no
		 * direction set, so its first click gives SWT.UP.
		 */
		public void widgetSelected(SelectionEvent e) {
			Tree tree = metadataViewer.getTree();
			
			int direction = SWT.DOWN;
			if (column == tree.getSortColumn()) {
				direction = (tree.getSortDirection() == SWT.UP) ? SWT.DOWN : SWT.UP;
			}
			
			tree.setSortDirection(direction);
			tree.setSortColumn(column);
			// A new comparator replaces the previous one, and setting it makes the viewer re-sort.
			metadataViewer.setComparator(new FieldComparator(property, direction));
			
			// Buttons are re-read because the sort column has changed.
			if (showSiteMenu){
				updateButtons();
			}
				
		}
		
	}
	
	private static class FieldComparator extends ViewerComparator {
		private String propertyName;
		private int direction;
		
		public FieldComparator(String propertyName, int direction) {
			this.propertyName = propertyName;
			this.direction = direction;
		}
		
		@Override
		public boolean isSorterProperty(Object element, String property) {
			return propertyName.equals(property);
		}
		
		/**
		 * Compares the two properties' text with TextComparator.compareNatural. For SWT.DOWN the
		 * sign is flipped, so that order is reversed.
		 */
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			String value1 = getSortValue(e1);
			String value2 = getSortValue(e2);
			
			int result = com.tordarel.gui.utils.TextComparator.compareNatural(value1, value2); 
			
			if (direction == SWT.DOWN) {
				result = -result;
			}
			return result;
		}
		
		private String getSortValue(Object fieldMetadataObject) {
			FieldMetadata field = (FieldMetadata)fieldMetadataObject;
			ExString property = (ExString)field.getPropertyValue(propertyName);
			
			// A missing or null-valued property sorts as the empty string. The cast assumes the
			// property value is an ExString.
			String value = "";
			if (property != null && !property.isNull()) {
				value = property.toString();
			}
			
			return value;
		}
		
	}
	
	private class KeyShortcutListener extends KeyAdapter {
		public void keyReleased(KeyEvent e) {
			// stateMask must equal ALT exactly, so Alt pressed with any other modifier triggers
			// none of these moves.
			if (e.stateMask == SWT.ALT) {
				if (e.keyCode == SWT.ARROW_UP) {
					runMoveUpAction();
				}
				
				if (e.keyCode == SWT.ARROW_DOWN) {
					runMoveDownAction();
				}
				
				if (e.keyCode == SWT.HOME) {
					runMoveTopAction();
				}

				if (e.keyCode == SWT.END) {
					runMoveBottomAction();
				}
			}
			// The copy, cut and paste modifier comes from editor preferences. SWT reports letter
			// keys as lowercase characters, which is why 'c', 'x' and 'v' are compared.
			if (e.stateMask == EditorPreferences.getShortcutModifierMask()) {
				if (e.keyCode == 'c'){
					runCopyAction();						
				}
				if (e.keyCode == 'x'){
					runCutAction();
				}
				if (e.keyCode == 'v'){
					runPasteAction();
				}
			}
			// Delete and Insert act whatever modifiers are held.
			if (e.keyCode == SWT.DEL) {
				runRemoveAction();
			}
			if (e.keyCode == SWT.INSERT) {
				runAddAction();
			}
		}
	}
	
	private class FieldDragSource extends DragSourceAdapter {
		
		/**
		 * Puts the viewer's current selection into the transfer, and performDrop later receives it
		 * as its data.
		 */
		public void dragSetData(DragSourceEvent event) {
			if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
				LocalSelectionTransfer.getTransfer().setSelection(treeViewer.getSelection());
			}
		}
		
		/*
		 * Validation of the selected fields.
		 */
		public void dragStart(DragSourceEvent event) {
			// Every check runs and each one can only clear doit, so any single failure cancels the
			// drag. The drop works on positions in the model lists, and those match the rows only
			// while the index column is the sort column.
			IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
			
			if (selection.isEmpty()) {
				event.doit = false;
			}
			
			if (!MetadataUtils.isSameRecord(selection)) {
				event.doit = false;
			}
			
			if (MetadataUtils.isTopLevelField(selection)) {
				event.doit = false;
			}
			
			if (treeViewer.getTree().getSortColumn() != indexColumn) {
				event.doit = false;
			}
			
			if (MetadataUtils.isSingularField(selection)) {
				event.doit = false;
			}
		}
	}
	
	private class FieldDropAdapter extends ViewerDropAdapter {
		
		protected FieldDropAdapter(Viewer viewer) {
			super(viewer);
		}
		
		/**
		 * Turns a drop into one move command with a signed shift for all dragged fields, or
		 * returns false to refuse the drop.
		 */
		public boolean performDrop(Object data) {
			IStructuredSelection selection = (IStructuredSelection)data;
			List<?> list = selection.toList();
			
			// Non-field content is refused. An empty selection passes this check.
			if (list.size() > 0 && !(list.get(0) instanceof FieldMetadata)) {
				return false;
			}
			
			FieldMetadata[] fields = list.toArray(new FieldMetadata[list.size()]);
			
			FieldMetadata firstSelectedField = MetadataUtils.getFirstSelectedField(selection);
			FieldMetadata lastSelectedField = MetadataUtils.getLastSelectedField(selection);
			FieldMetadata target = (FieldMetadata)getCurrentTarget();
			boolean lowDrop = false;
			// Dropping below all rows makes the target the last field of the first dragged field's
			// list, and lowDrop moves the insertion point past it.
			if (target == null) {
				// no target: drop after the last field of the dragged fields' own list
				lowDrop = true;
				List<FieldMetadata> childFields = firstSelectedField.getParentList();
				if (childFields.size() > 0) {
					target = childFields.get(childFields.size() - 1);
				}
			} else if (target.getParentField() != firstSelectedField.getParentField()) {
				// Moves stay inside one parent, so targets under a different parent field are
				// refused.
				return false;
			}
			
			int firstIndex = MetadataUtils.getFieldIndex(firstSelectedField);
			int lastIndex = MetadataUtils.getFieldIndex(lastSelectedField);
			int targetIndex = MetadataUtils.getFieldIndex(target);
			
			// targetIndex becomes the insertion point: the target's position for a drop before it,
			// or one past it for a drop after it or a lowDrop.
			if (getCurrentLocation() == LOCATION_AFTER || lowDrop) {
				targetIndex++;
			}
			
			// Inserting directly behind the first dragged field is treated as no move.
			if (targetIndex == firstIndex + 1) {
				return false;
			}
			
			List<FieldMetadata> parentList = firstSelectedField.getParentList();
			// Moving down. The shift first counts the positions between the first dragged field
			// and the insertion point, then subtracts the dragged fields inside that span, because
			// they move too. For example, fields at 1 and 2 dropped after index 4 give targetIndex
			// 5 and shift 4; both fields lie in [1,5), so the shift becomes 2 and they end at 3
			// and 4.
			if (targetIndex > firstIndex) {
				int shift = targetIndex - firstIndex;
				int newshift = shift;
				
				for (FieldMetadata field : fields) {
					int index = MetadataUtils.getFieldIndex(field);
					if (firstIndex <= index && index < firstIndex + shift) {
						newshift--;
					}
				}
				
				shift = newshift;
				
				// A shift that would push the last dragged field past the end of the list cancels
				// the drop.
				if (lastIndex + shift >= parentList.size()) {
					return false;
				}
				
				commandStack.execute(MetadataUtils.createMoveFieldCommands(fields, shift));			
			}
			
			// Moving up. For example, fields at 3 and 4 dropped before index 1 give shift 2, which
			// moves them to 1 and 2. When targetIndex equals firstIndex, neither branch runs and
			// nothing moves.
			if (targetIndex < firstIndex) {
				int shift = firstIndex - targetIndex;

				if (firstIndex - shift < 0) {
					return false;
				}
				
				commandStack.execute(MetadataUtils.createMoveFieldCommands(fields, -shift));
			}
			
			return true;
		}
		
		public boolean validateDrop(Object target, int operation, TransferData transferType) {
			// Only the transfer type is checked here; the content is checked in performDrop.
			return LocalSelectionTransfer.getTransfer().isSupportedType(transferType);
		}
		
		@Override
		protected int determineLocation(DropTargetEvent event) {
			int location = super.determineLocation(event);
			
			// Dropping onto a row counts as dropping before it, so a drop never nests fields
			// inside the target.
			if (location == LOCATION_ON) {
				return LOCATION_BEFORE;
			} else {
				return location;
			}
		}
		
	}
	
	/**
	 * Base for the editable columns. It paints fields that have an entry in the error map with
	 * ERROR_COLOR and, when enabled, makes unprintable characters visible in the text each
	 * subclass returns from getColumnText.
	 */
	private abstract class FieldColumnLabelProvider extends ColumnLabelProvider {

		@Override
		public Color getBackground(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			FieldErrors fieldError = errors.getErrors().get(field);
			if (fieldError != null) {
				return ERROR_COLOR;
			}
			return null;
		}
		
		@Override
		public String getText(Object element) {
			String columnText = getColumnText(element);
			// The flag is read on every call, so a refresh is enough to apply a changed setting.
			if (unprintableVisible && columnText != null) {				
				return com.tordarel.commons.utils.StringUtils.showUnprintableChars(columnText, true);
			} else {
				return columnText;
			}
		}

		protected abstract String getColumnText(Object element);
	}
	
	/**
	 * Extends ColumnLabelProvider directly, so index cells always use the registry background and
	 * never show the error color or unprintable characters.
	 */
	private static class IndexLabelProvider extends ColumnLabelProvider {

		@Override
		public Color getBackground(Object element) {
			return ColorRegistry.getColorRegistry().get(ColorRegistry.BACKGROUND_COLOR);
		}

		@Override
		public String getText(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			// A one-based position within the field's own parent list, so numbering restarts at
			// each level. For example, the third child of a record shows 3.
			return String.valueOf(field.getParentList().indexOf(field) + 1);
		}
	}
	
	private class NameEditingSupport extends EditingSupport {
		public NameEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// Each edit creates a new cell editor on the tree.
			CellEditor cellEditor = TypeCellEditors.TEXT_EDITOR.getCellEditor(null);
			cellEditor.create(treeViewer.getTree());
			return cellEditor;
		}

		@Override
		protected Object getValue(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			return getFieldProperty(field, NAME_PROPERTY);
		}

		@Override
		protected void setValue(Object element, Object value) {
			setFieldProperty((FieldMetadata)element, NAME_PROPERTY, value);
		}
		
	}
	
	private class NameLabelProvider extends FieldColumnLabelProvider {
		private final Image keyFieldImage = IconRegistry.getImage("icons/metadataKeyField.png");

		@Override
		public String getColumnText(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			
			ExString name = field.getName();
			if (name != null) {
				// Fields with no parent field are records and get a prefix, for example 'Record:
				// orders'.
				if (field.getParentField() == null) {
					return "Record: " + name.toString();
				} else {
					return name.toString();
				}
			} 
			
			return null;
		}

		@Override
		public Image getImage(Object element) {
			// no key field icons when key fields are not shown
			if (!keyFieldsEnabled) {
				return null;
			}
			
			FieldMetadata field = (FieldMetadata)element;
			String fieldName = field.getName() == null ? null : field.getName().toString();
			// keyFieldNames is filled by updateColumns. A field without a name is looked up as
			// null.
			if (keyFieldNames.contains(fieldName)) {
				return keyFieldImage;
			}
			
			return null;
		}

		@Override
		public Font getFont(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			// Fields that have children are drawn in the panel's bold font.
			if (!field.getChildFields().isEmpty()) {
				return boldFont;
			}
			
			return null;
		}
	}
	
	private class TypeEditingSupport extends EditingSupport {
		public TypeEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			
			CellEditor cellEditor;
			// Records get the record-type editor and nested fields get the field-type editor.
			if (field.getParentField() == null) {
				cellEditor = TypeCellEditors.RECORD_TYPE_EDITOR.getCellEditor(null);
			} else {
				cellEditor = TypeCellEditors.FIELD_TYPE_EDITOR.getCellEditor(null);
			}
			cellEditor.create(treeViewer.getTree());
			return cellEditor;
		}

		@Override
		protected Object getValue(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			return getFieldProperty(field, TYPE_PROPERTY);
		}

		@Override
		protected void setValue(Object element, Object value) {
			setFieldProperty((FieldMetadata)element, TYPE_PROPERTY, value);
		}
		
	}
	
	private class TypeLabelProvider extends FieldColumnLabelProvider {

		@Override
		public String getColumnText(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			ExString type = field.getType();
			if (type != null) {
				String fieldType = field.getType().toString();
				DataFieldContainerType containerType = getContainerType(field);
				// A map field shows two comma-separated types in brackets: DataFieldType.STRING's
				// name first, then the field's own type.
				if (containerType == DataFieldContainerType.MAP) {
					return "[" + DataFieldType.STRING.getName() + ","
							+ fieldType + "]";
				} else {
					return fieldType;
				}
			}
			return null;
		}
		
		/**
		 * List and map containers get their own icon; any other field falls back to the default
		 * image.
		 */
		@Override
		public Image getImage(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			DataFieldContainerType containerType = getContainerType(field);
			if (containerType == DataFieldContainerType.LIST) {
				return LIST_ICON;
			} else if (containerType == DataFieldContainerType.MAP) {
				return MAP_ICON;
			}
			
			return super.getImage(element);
		}
		
		private DataFieldContainerType getContainerType(FieldMetadata field) {
			if (field.getContainerType() != null) {
				try {
					return DataFieldContainerType.fromString(field.getContainerType().getValue());
				} catch (IllegalArgumentException e) {
					return null;
				}
			}
			
			return null;
		}
	}
	
	private class DelimiterEditingSupport extends EditingSupport {
		public DelimiterEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			CellEditor cellEditor = TypeCellEditors.DELIMITER_EDITOR.getCellEditor(null);
			cellEditor.create(treeViewer.getTree());
			return cellEditor;
		}

		@Override
		protected Object getValue(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			// Records keep their delimiter under the field-delimiter attribute. setFieldProperty
			// applies the same mapping on write, so reading and writing use one property.
			if (field.isRecordType()) {
				return getFieldProperty(field, AttributeConstants.FIELD_DELIMITER.getName());
			} else {
				return getFieldProperty(field, DELIMITER_PROPERTY);
			}
		}

		@Override
		protected void setValue(Object element, Object value) {
			setFieldProperty((FieldMetadata)element, DELIMITER_PROPERTY, value);
		}
		
	}
	
	private class DelimiterLabelProvider extends FieldColumnLabelProvider {
		
		@Override
		public Color getForeground(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			// Gray marks a delimiter that is inherited rather than set on the field itself.
			if (field.getDelimiter() == null && field.getInheritedDelimiter() != null) {
				return GRAY_COLOR;
			}
			
			return null;
		}

		@Override
		public String getColumnText(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			// Records show only their own field-delimiter attribute, with no inherited fallback,
			// and return null when it is unset.
			if (field.isRecordType()) {
				ExString prop = (ExString)field.getPropertyValue(AttributeConstants.FIELD_DELIMITER.getName());
				if (prop != null && !prop.isNull()) {
					return prop.toString();
				}
			} else {
				ExString delimiter = field.getDelimiter();
				if (delimiter != null) {
					return delimiter.toString();
				} else {
					ExString inheritedDelimiter = field.getInheritedDelimiter();
					if (inheritedDelimiter != null) {
						return inheritedDelimiter.toString();
					}
				}
			}
			
			return null;
		}
	}
	
	private class SizeEditingSupport extends EditingSupport {
		public SizeEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			CellEditor cellEditor = TypeCellEditors.TEXT_EDITOR.getCellEditor(null);
			cellEditor.create(treeViewer.getTree());
			return cellEditor;
		}

		@Override
		protected Object getValue(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			return getFieldProperty(field, SIZE_PROPERTY);
		}

		@Override
		protected void setValue(Object element, Object value) {
			setFieldProperty((FieldMetadata)element, SIZE_PROPERTY, value);
		}
		
	}
	
	private class SizeLabelProvider extends FieldColumnLabelProvider {

		@Override
		public String getColumnText(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			
			ExString size = field.getSize();
			if (size != null) {
				return size.toString();
			}
			
			return null;
		}
	}
	
	private class LabelEditingSupport extends EditingSupport {
		public LabelEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			CellEditor cellEditor = TypeCellEditors.TEXT_EDITOR.getCellEditor(null);
			cellEditor.create(treeViewer.getTree());
			return cellEditor;
		}

		@Override
		protected Object getValue(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			return getFieldProperty(field, LABEL_PROPERTY);
		}

		@Override
		protected void setValue(Object element, Object value) {
			setFieldProperty((FieldMetadata)element, LABEL_PROPERTY, value);
		}
		
	}
	
	private class LabelColumnLabelProvider extends FieldColumnLabelProvider {
		
		private Viewer viewer;
		
		public LabelColumnLabelProvider(Viewer viewer) {
			this.viewer = viewer;
		}
		
		@Override
		public String getColumnText(Object element) {
			FieldMetadata field = (FieldMetadata)element;
			
			// An unset label falls back to the name, which the foreground and font overrides then
			// show in gray italic.
			ExString label = field.getLabel();
			if (label == null) {
				label = field.getName();
			}
			
			if (label != null) {
				return label.toString();
			} else {
				return null;
			}
		}
		
		/**
		 * A null or empty label counts as empty, even though the cell text shows the name.
		 */
		private boolean hasEmptyLabel(Object element) {
			FieldMetadata field = (FieldMetadata) element;
			ExString label = field.getLabel();
			String labelStr = label == null ? null : label.toString(); 
			return StringUtils.isEmpty(labelStr);
		}
		
		@Override
		public Color getForeground(Object element) {
			if (hasEmptyLabel(element)) {
				return GRAY_COLOR;
			}
			
			return super.getForeground(element);
		}
		
		private Font labelFont = null;
		
		@Override
		public Font getFont(Object element) {
			if (hasEmptyLabel(element)) {
				return getEmptyLabelFont();
			}
			
			return super.getFont(element);
		}
		
		private Font getEmptyLabelFont() {
			// Italic variant of the tree's font, created once on first use and disposed together
			// with this provider.
			if (labelFont == null) {
				FontData fd = viewer.getControl().getFont().getFontData()[0];
				fd.setStyle(SWT.ITALIC);
				labelFont = new Font(null, fd);
			}
			
			return labelFont;
		}
		
		@Override
		public void dispose() {
			super.dispose();
			if (labelFont != null) {
				labelFont.dispose();
			}
		}
	}
	
	private void setFieldProperty(FieldMetadata metadata, String propertyName, Object value) {
		// Records store the delimiter under the field-delimiter attribute, matching
		// DelimiterEditingSupport.getValue.
		if (metadata.isRecordType() && propertyName.equals(DELIMITER_PROPERTY)) {
			propertyName = AttributeConstants.FIELD_DELIMITER.getName();
		}
		
		String currentValue = null;
		ExString propertyValue = (ExString)metadata.getPropertyValue(propertyName);
		if (propertyValue != null && !propertyValue.isNull()) {
			currentValue = propertyValue.toString();
		}
		// When both the old and new values are empty (null or an empty string), nothing has
		// changed, so clearing an unset property records no command.
		if (StringUtils.isEmpty(currentValue) && (value == null || value instanceof String && StringUtils.isEmpty((String)value))) {
			return;
		}
		// Unchanged text records nothing either; for example, editing 'id' to 'id' returns here.
		if (currentValue != null && currentValue.equals(value)) {
			return;
		}
		
		String newValue = value != null ? String.valueOf(value) : null;
		if (propertyName.equals(NAME_PROPERTY) && !StringUtils.isEmpty(newValue)) {
			// An invalid name prompts the user with a unique, normalized replacement that is built
			// from the sibling names.
			if (!StringUtils.isValidObjectName(newValue)) {
				List list = new ArrayList();
				// Only siblings under the same parent field are collected. A record has no parent
				// field, so only the normalized new name is made unique.
				if (metadata.getParentField() != null) {
					for (FieldMetadata siblingField : metadata.getParentField().getChildFields()) {
						list.add(siblingField.getName().toString());
					}
				}
				// The field's current name is removed so it does not clash with its own
				// replacement.
				list.remove(currentValue);
				list.add(StringUtils.normalizeName(newValue));
				String[] uniqueNames = StringUtils.getUniqueNames(list);
				// The new name was added last, so the last entry of getUniqueNames is its unique
				// form.
				String uniqueName = uniqueNames[uniqueNames.length - 1];
				// If the user declines, value keeps the typed text, which is still set below.
				if (MessageDialog.openQuestion(getShell(), "Invalid Name", "The new name '" + newValue + "' is invalid. Replace with '" + uniqueName + "'?")) {
					value = uniqueName;
				}
			}
		}
		// Going through a command on the shared stack makes every cell edit undoable.
		commandStack.execute(new SetPropertyCommand(metadata, propertyName, (String)value));
	}
	
	/**
	 * Returns null when the property is absent; otherwise it returns the ExString's text, which
	 * becomes the cell editor's starting value.
	 */
	private String getFieldProperty(FieldMetadata field, String propertyName) {
		ExString propertyValue = (ExString)field.getPropertyValue(propertyName);
		if (propertyValue == null) {
			return null;
		}
		
		return propertyValue.toString();
	}

	public void setKeyFieldsShown(boolean enabled) {
		// Returns early when the state is unchanged, so toggle items are never created twice.
		if (this.keyFieldsEnabled == enabled) {
			return;
		}
		
		this.keyFieldsEnabled = enabled;
		// Without a toolbar only the flag changes, and that flag still controls the name column's
		// key icons.
		if (toolBar != null) {
			if (enabled) {
				createLogItems();
			} else {
				disposeLogItems();
			}
		}
	}
}
