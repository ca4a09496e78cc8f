/*
 * Builds a two-pane SWT editor that links elements of a source model, shown in a tree, to elements
 * of a target model, shown as rows of a table with optional per-row property columns. Each target
 * element owns one MappingItem in mappingItems, holding its current source and a Properties map.
 * Drag and drop, the buttons, cell editing, initial mapping and automatic mapping all funnel into
 * map, unmap and setProperty. These update the items, refresh both viewers and notify listeners.
 * Configuration setters store fields that create() reads while building widgets, so they take
 * effect only when called before it, while map, unmap and setProperty use the viewers and so need
 * create() to have run. Pluggable content, label and value providers and an ElementComparator
 * decide which elements exist, how they are labelled and when two objects count as the same
 * element.
 */
package com.tordarel.gui.editors.mapping.modular;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.aldetec.util.string.StringUtils;

/**
 * This is the main class of mapping editor module.
 * 
 * Model domains can be any of:
 * <ul>
 * <li>object</li>
 * <li>list of objects</li>
 * <li>tree</li>
 * </ul>
 * A tree can be only source model (left side) and can be mapped to:
 * <ul>
 * <li>object</li>
 * <li>list of objects</li>
 * </ul>
 * 
 */
public class MappingEditor extends Composite {

    public static final String MAPPING_ASSIGN_SIGN = ":="; //$NON-NLS-1$

    private static final int DEFAULT_WIDTH = 100;
    private static final int DEFAULT_COLUMN_WIDTH = 100;
    /**
     * Sash weights are expressed out of this total, so the source list width is a share of 100
     * rather than a pixel count.
     */
    private static final int DEFAULT_TOTAL_WEIGHT = 100;
    /**
     * Default share of the sash given to the source side; with 33 the sash weights become 33 and
     * 67.
     */
    private static final int DEFAULT_SOURCE_LIST_WIDTH = 33;
    private static final int DEFAULT_COLUMN_SPAN = 3;
    
    private static final String TARGET_PROPERTY_ID = "target"; //$NON-NLS-1$
    /**
     * Column property id of the mapping column; PropertyCellModifier compares against it to tell
     * an edit of the mapping from an edit of a property.
     */
    private static final String MAPPING_PROPERTY_ID = "mapping"; //$NON-NLS-1$
    
    // global layout definitions
    private String sourceLabelText = EditorsMappingModularMessages.MappingEditor_source_label;
    private String targetLabelText = EditorsMappingModularMessages.MappingEditor_target_label;
    private String[] sourceColumnNames = new String[0];
    private String targetColumnName = ""; //$NON-NLS-1$
    private String[] additionalTargetColumnNames = new String[0];
    /**
     * Per-column widths for the source tree; when this is null or shorter than the column names,
     * the remaining columns get DEFAULT_WIDTH.
     */
    private int[] sourceColumnWidths = null;
    private String mappingColumnName = ""; //$NON-NLS-1$

    /**
     * Used both as the sash weight of the source side, out of DEFAULT_TOTAL_WEIGHT, and as the
     * width hint of the source tree.
     */
    private int sourceListWidth = DEFAULT_SOURCE_LIST_WIDTH;
    private int targetColumnWidth = DEFAULT_COLUMN_WIDTH;
    private int mappingColumnWidth = DEFAULT_COLUMN_WIDTH;
    
    /**
     * When true, create() places the target pane to the left of the source pane and puts the
     * mapping buttons to the left of the table.
     */
    private boolean reverseDirection = false;
    /**
     * When true, MappedElementsViewerFilter hides source elements that are already mapped until
     * they are unmapped again.
     */
    private boolean moveSource = false;
    /**
     * When false, SourceViewDragSource refuses to drag a source element that is already mapped, so
     * a source cannot be dragged onto a second target.
     */
    private boolean multipleSourceMapping = true;
    /**
     * Enables the four move buttons and makes the table order follow the order of mappingItems
     * instead of the target model or alphabetical sorting.
     */
    private boolean mappingReorderable = false;
    private boolean editableMapping = false;
    private boolean mappingHeaderVisible = true;
    private boolean showUnmapButton = true;
    private boolean showUnmapAllButton = true;
    private boolean showAutoMappingButton = false;
    private boolean sortSourceAlphabetically = false;
    private boolean sortTargetAlphabetically = false;
    private boolean showLines = false;
    private boolean showHeader = false;
    
    // model dependent definitions
    private Object sourceModel;
    protected Object targetModel;

    // mapping related definitions and utility objects
    private List<MappingItem> mappingItems = new ArrayList<MappingItem>();
    private MappingProperty[] mappingProperties = new MappingProperty[0];
    /**
     * Applied once by create(); when it is null or empty, create() falls back to auto mapping.
     */
    private MappingItem[] initialMapping;
    
    /**
     * The label wrappers read these provider fields on every label request, so replacing a label
     * provider takes effect at the next refresh.
     */
    private MappingLabelProvider sourceLabelProvider = new StringLabelProvider();
    private MappingLabelProvider targetLabelProvider = new StringLabelProvider();
    /**
     * Formats the source shown in a mapped row's mapping column, the mapping cell's edit text when
     * no custom value provider is set, and the value produced by getMappingValue.
     */
    private MappingLabelProvider mappedSourceLabelProvider = new StringLabelProvider();

    /**
     * Content providers are captured by the viewer wrappers when create() builds the viewers,
     * while the editor's own lookups such as map(List, Object), applyAutoMapping and
     * containsSourceElement read these fields each time.
     */
    private SourceContentProvider sourceContentProvider = new ArrayContentProvider();
    protected TargetContentProvider targetContentProvider = new ArrayContentProvider();
    
    /**
     * Turns the whole list of mapping items into the string returned by getMappingValue.
     */
    private MappingValueProvider valueProvider = new SimpleMappingValueProvider();
    /**
     * Converts between the text typed into an editable mapping cell and a source value, in both
     * directions.
     */
    private CustomMappingValueProvider customValueProvider = new StringMappingValueProvider();
    
    /**
     * When null, applyAutoMapping returns at once, so the auto mapping button and the fallback in
     * create() do nothing.
     */
    private AutoMapping autoMapping;
    
    /**
     * Decides element identity everywhere: item lookup, source containment, mapped-source checks
     * and, through ElementComparatorWrapper, the viewers' own matching of elements.
     */
    private ElementComparator elementComparator = new DefaultElementComparator();

    // widgets
    private Label sourceLabel;
    private Label targetLabel;

    private Tree sourceTree;
    protected Table mappingTable;

    private Button moveToTopButton;
    private Button moveUpButton;
    private Button moveDownButton;
    private Button moveToBottomButton;
    private Button unmapButton;
    private Button unmapAllButton;
    private Button autoMappingButton;

    private TreeViewer sourceViewer;
    private TableViewer mappingViewer;
    
    /**
     * Set by whichever drag source started the current drag, true for a drag from the mapping
     * table and false for one from the source tree; MappingTableDropTarget uses it to choose
     * between moving a mapping and creating one.
     */
    private boolean movingWithinMapping = false;
    
    private boolean sourceMultiselect = false;
    private boolean mappingMultiselect = false;
    
    private boolean showMappedSourceInBold = false;
    
    private boolean canDragFromMapping = false;
    
    /**
     * True while MappingTableDropTarget.performDrop runs; PropertyCellModifier.modify returns
     * without changes while it is set.
     */
    private boolean dropping = false;
    
    private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();
    private List<MapListener> mapListeners = new ArrayList<MapListener>();
    private List<ISelectionChangedListener> selectionChangedListeners = new ArrayList<ISelectionChangedListener>();

    /**
     * Composites registered by addMappingEditor, which create() reparents below the mapping table
     * when it builds the target pane.
     */
    private List<Composite> additionalComposites = new ArrayList<Composite>();
    
    /**
     * Custom source ordering, used by create() only when sortSourceAlphabetically is false.
     */
    private ViewerComparator sourceComparator;
    
    /**
     * Only stores the models and property definitions; no widgets exist until create(). Properties
     * are set before the models so that setTargetModel can seed each new MappingItem with their
     * defaults, and a null properties array keeps the empty default. Because the viewers are still
     * null, setTargetModel here builds mappingItems without refreshing or auto mapping, and its
     * modify notification reaches no listeners because the listener lists were just created empty.
     */
    public MappingEditor(final Composite parent, final int style, final Object sourceModel, final Object targetModel, final MappingProperty[] properties) {
        super(parent, style);
        
        if (properties != null) {
            this.mappingProperties = properties;
        }
        
        if (sourceModel != null) {
            setSourceModel(sourceModel);
        }
        if (targetModel != null) {
            setTargetModel(targetModel);
        }
    }
    
    // ---------------------------------------- MappingEditor API BEGIN
    
    public void create() {
        // create() builds every widget from the current configuration fields and is meant to run
        // once, after the setters. A one-column grid holds a single sash that fills the editor,
        // and the two panes go inside the sash.
        GridLayout gridLayout;
        gridLayout = new GridLayout();

        gridLayout.numColumns = 1;

        setLayout(gridLayout);

        // create sash form
        final SashForm sashForm = new SashForm(this, SWT.SMOOTH | SWT.HORIZONTAL);
        final GridData sashData = new GridData(SWT.FILL, SWT.FILL, true, true);
        sashForm.setLayoutData(sashData);

        // The sash places its children in creation order, so creating the target composite first
        // puts the target pane on the left.
        if (!reverseDirection) {
            createSourceComposite(sashForm);
            createTargetComposite(sashForm);
        }
        else {
            createTargetComposite(sashForm);
            createSourceComposite(sashForm);
        }
        // Weights must follow the child order: with sourceListWidth 33 the normal order gets {33,
        // 67} and the reversed order {67, 33}.
        if (!reverseDirection) {
            sashForm.setWeights(new int[] { sourceListWidth, DEFAULT_TOTAL_WEIGHT - sourceListWidth });
        }
        else {
            sashForm.setWeights(new int[] { DEFAULT_TOTAL_WEIGHT - sourceListWidth, sourceListWidth });
        }

        // Mapping happens only once both viewers exist, because map and setProperty refresh and
        // update them. The initial mapping is applied first and auto mapping runs only when there
        // was none; applyMapping skips targets that are already mapped either way.
        applyInitialMapping();
        if (initialMapping == null || initialMapping.length == 0) {
            applyAutoMapping();
        }

        // Expands every level so that elements nested in a tree source are visible and can be
        // dragged.
        sourceViewer.expandAll();
    }
    /**
     * Builds the label and tree of the source pane; the tree is wired to drag source elements into
     * the table and to accept mapped rows dragged back from the table, which unmaps them.
     */
    protected void createSourceComposite(final Composite parent) {
        final Composite sourceComposite = new Composite(parent, SWT.NONE);

        // source composite
        GridLayout gridLayout;
        gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        sourceComposite.setLayout(gridLayout);

        // label
        sourceLabel = new Label(sourceComposite, SWT.NONE);
        sourceLabel.setText(sourceLabelText);
        GridData data = new GridData();
        data.grabExcessVerticalSpace = false;
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        data.verticalAlignment = SWT.FILL;
        sourceLabel.setLayoutData(data);

        // viewer
        final int treeStyle = (sourceMultiselect ? SWT.MULTI : SWT.SINGLE) | SWT.V_SCROLL | SWT.BORDER
                | SWT.FULL_SELECTION | SWT.H_SCROLL;
        // SINGLE or MULTI is fixed when the tree is constructed, so setSourceViewerMultiselect
        // only matters before create().
        sourceViewer = new TreeViewer(sourceComposite, treeStyle);
        // The wrapper keeps this provider instance, so assigning a new sourceContentProvider later
        // does not change what the tree shows.
        sourceViewer.setContentProvider(new SourceContentProviderWrapper(sourceContentProvider));
        sourceViewer.setLabelProvider(new SourceLabelProviderWrapper());
        sourceViewer.setInput(sourceModel);
        // The filter passes everything unless moveSource is set, in which case mapped sources drop
        // out of the tree on every refresh.
        sourceViewer.addFilter(new MappedElementsViewerFilter());
        // Makes the tree match elements with elementComparator, which is how the table's selection
        // listener can select a mapped source that is equal by the comparator rather than by
        // identity.
        sourceViewer.setComparer(new ElementComparatorWrapper());
        sourceViewer.getTree().setHeaderVisible(showHeader);
        sourceViewer.getTree().setLinesVisible(showLines);
        
        // Alphabetical sorting takes precedence over a custom comparator set through
        // setSourceViewerComparator.
        if (sortSourceAlphabetically) {
            sourceViewer.setComparator(new ViewerComparator());
        }
        else if (sourceComparator != null) {
            sourceViewer.setComparator(sourceComparator);
        }

        // sourceViewer
        sourceTree = sourceViewer.getTree();
        data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        data.verticalAlignment = SWT.FILL;
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        // The width hint reuses the number that also serves as the sash weight.
        data.widthHint = sourceListWidth;
        sourceTree.setLayoutData(data);

        // Both viewers exchange data through LocalSelectionTransfer, so the payload of a drag is
        // the viewer selection object itself rather than serialized data.
        final Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };
        sourceViewer.addDragSupport(DND.DROP_MOVE | DND.DROP_COPY, transfers, new SourceViewDragSource());
        sourceViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY, transfers, new SourceViewDropTarget(sourceViewer));

        // Columns are created only for configured names; name i becomes column i, whose text comes
        // from getColumnText(element, i) and whose width comes from sourceColumnWidths[i] when
        // present.
        for (int i = 0; i < sourceColumnNames.length; i++) {
            final TreeColumn column = new TreeColumn(sourceTree, SWT.LEFT, i);
            column.setText(sourceColumnNames[i]);
            int width = DEFAULT_WIDTH;
            if (sourceColumnWidths != null && sourceColumnWidths.length > i) {
                width = sourceColumnWidths[i];
            }
            column.setWidth(width);
        }

        sourceViewer.refresh(true);
    }
    /**
     * Creates the target, additional target and mapping columns in the index order that
     * createTargetComposite assumes for cell editors, column properties and labels; property
     * columns are appended by the caller afterwards. Being protected, a subclass override has to
     * keep that order for the indexes to line up.
     */
    protected void createTargetColumns() {
        // key column
        final TableColumn targetColumn = new TableColumn(mappingTable, SWT.LEFT);
        targetColumn.setText(targetColumnName);
        targetColumn.setWidth(targetColumnWidth);

        // additional target columns
        for (int i = 0; i < additionalTargetColumnNames.length; i++) {
            final TableColumn column = new TableColumn(mappingTable, SWT.LEFT);
            column.setText(additionalTargetColumnNames[i]);
            // Additional target columns reuse the target column's width.
            column.setWidth(targetColumnWidth);
        }

        // value column
        final TableColumn mappingColumn = new TableColumn(mappingTable, SWT.LEFT);
        mappingColumn.setText(mappingColumnName);
        mappingColumn.setWidth(mappingColumnWidth);
    }
    /**
     * Lays out the target pane as a two-column grid: the header row holds the label plus a
     * placeholder, the next row the table plus the button column (mirrored when reverseDirection
     * is set), and any added composites span both columns below. It also sets up the table's cell
     * editing, sorting, selection syncing and drag and drop.
     */
    private void createTargetComposite(final Composite parent) {
        final Composite targetcomposite = new Composite(parent, SWT.NONE);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        data.verticalAlignment = SWT.FILL;
        targetcomposite.setLayoutData(data);

        // target composite
        GridLayout gridLayout;
        gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.marginLeft = 0;
        gridLayout.verticalSpacing = 5;
        gridLayout.horizontalSpacing = 0;
        targetcomposite.setLayout(gridLayout);

        // in reverse direction the mapping buttons are in the first column, keep a placeholder above them
        if (reverseDirection) {
            new Label(targetcomposite, SWT.NONE); // dummy
        }
        
        // label
        targetLabel = new Label(targetcomposite, SWT.NONE);
        targetLabel.setText(targetLabelText);
        data = new GridData();
        data.grabExcessVerticalSpace = false;
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        data.verticalAlignment = SWT.FILL;
        targetLabel.setLayoutData(data);
        
        if (reverseDirection) {
            createMappingButtons(targetcomposite);
        }
        else {
            // The placeholder fills the second header cell so that the table starts on the next
            // grid row, under the label.
            new Label(targetcomposite, SWT.NONE); // dummy
        }

        // With MULTI, the unmap button acts on every selected row while the move buttons use only
        // the first selected row.
        final int tableStyle = (mappingMultiselect ? SWT.MULTI : SWT.SINGLE) | SWT.V_SCROLL | SWT.BORDER
                | SWT.FULL_SELECTION | SWT.H_SCROLL;
        mappingViewer = new TableViewer(targetcomposite, tableStyle);
        mappingViewer.setContentProvider(new ContentProviderWrapper(targetContentProvider));
        mappingViewer.setLabelProvider(new TableLabelProviderWrapper());
        mappingViewer.setComparer(new ElementComparatorWrapper());
                
        // A reorderable mapping sorts by list position in every case, so alphabetical sorting is
        // ignored whenever the move buttons are enabled.
        if (sortTargetAlphabetically && !mappingReorderable) {
            mappingViewer.setComparator(new ViewerComparator());
        }
        else if(mappingReorderable) {
            // Sorting by each item's index in mappingItems makes the table follow that list, so
            // the move buttons only need to reorder the list and refresh. Example: after the item
            // at index 2 is moved to index 0, it compares lowest and is drawn first.
            mappingViewer.setComparator(new ViewerComparator() {
                @Override
                public int compare(final Viewer viewer, final Object e1, final Object e2) {
                    MappingItem item1 = getMappingItem(e1);
                    MappingItem item2 = getMappingItem(e2);
                    return (new Integer(mappingItems.indexOf(item1))).compareTo(
                            (Integer) mappingItems.indexOf(item2));
                }
            });
        }

        // Selecting a target row selects and reveals its mapped source in the tree, then notifies
        // the editor's selection listeners. It returns early when the table selection is empty or
        // the tree has more than one element selected, leaving an existing multi-selection in the
        // tree untouched.
        mappingViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                final StructuredSelection selection = (StructuredSelection) getMappingSelection();
                if (selection.isEmpty() || ((IStructuredSelection) getSourceSelection()).size() > 1) {
                    return;
                }
                final Object selectedTarget = selection.getFirstElement();
                final Object source = getMappingItem(selectedTarget).getSource();
                // An unmapped row leaves the tree selection as it is, but the selection listeners
                // are still notified.
                if (source != null) {
                    sourceViewer.setSelection(new StructuredSelection(source), true);
                }
                notifySelectionListeners();
            }
        });

        // Column layout: index 0 is the target, then one column per additional target column, then
        // the mapping column, then one per property. Example: two additional columns and one
        // property give 5 columns, with the mapping column at index 3 and the property at index 4.
        final int columnCount = 1 + additionalTargetColumnNames.length + 1 + mappingProperties.length;
        final String[] columnProperties = new String[columnCount];
        columnProperties[0] = TARGET_PROPERTY_ID;
        for (int i = 0; i < additionalTargetColumnNames.length; i++) {
            columnProperties[i] = additionalTargetColumnNames[i];
        }
        // PropertyCellModifier recognises mapping edits by this id at the mapping column's index.
        columnProperties[1 + additionalTargetColumnNames.length] = MAPPING_PROPERTY_ID;

        // Columns left without an editor stay null and cannot be edited; the mapping column gets a
        // text editor only when editableMapping is set.
        final CellEditor editors[] = new CellEditor[columnCount];
        if (editableMapping) {
            final CellEditor editor = new TextCellEditor();
            editor.create(mappingViewer.getTable());
            editors[1 + additionalTargetColumnNames.length] = editor;
        }
        // Each property supplies its own cell editor, created on the table; its id becomes the
        // column property handed to PropertyCellModifier and the key under which the value is
        // stored in the row's MappingItem properties.
        for (int i = 0; i < mappingProperties.length; i++) {
            final CellEditor editor = mappingProperties[i].getEditor();
            editor.create(mappingViewer.getTable());
            editors[i + 1 + additionalTargetColumnNames.length + 1] = editor;
            columnProperties[i + 1 + additionalTargetColumnNames.length + 1] = mappingProperties[i].getId();
        }

        mappingViewer.setCellEditors(editors);
        mappingViewer.setCellModifier(new PropertyCellModifier());
        mappingViewer.setColumnProperties(columnProperties);
        // Rows come from the same target content provider that setTargetModel used to build
        // mappingItems, so each row resolves to its item through getMappingItem.
        mappingViewer.setInput(targetModel);
        mappingTable = mappingViewer.getTable();
        mappingTable.setLinesVisible(true);
        mappingTable.setHeaderVisible(mappingHeaderVisible);

        // columns
        createTargetColumns();
        // Property columns are appended after createTargetColumns, matching the editor and column
        // property indexes computed above.
        for (MappingProperty property : mappingProperties) {
            final TableColumn column = new TableColumn(mappingTable, SWT.LEFT);
            column.setText(property.getName());
            column.setWidth(property.getColumnWidth());
        }

        data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        data.verticalAlignment = SWT.FILL;
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        // Keeps the table at least 200 pixels high within the grid.
        data.minimumHeight = 200;
        mappingTable.setLayoutData(data);

        final Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };
        mappingViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY, transfers, new MappingTableDropTarget(mappingViewer));
        mappingViewer.addDragSupport(DND.DROP_MOVE | DND.DROP_COPY, transfers, new MappingTableDragSource());
        
        // In normal direction the button column is created after the table, so it lands to the
        // right of it in the same grid row.
        if (!reverseDirection) {
            createMappingButtons(targetcomposite);
        }
        
        // Each added composite is moved into this pane and given a zero-margin two-column grid
        // that spans the full width below the table and buttons.
        for (Composite composite : additionalComposites) {
            composite.setParent(targetcomposite);
            GridLayout otherLayout = new GridLayout(2, false);
            otherLayout.marginWidth = 0;
            otherLayout.marginHeight = 0;
            otherLayout.verticalSpacing = 0;
            otherLayout.horizontalSpacing = 0;
            composite.setLayout(otherLayout);
            
            data = new GridData();
            data.horizontalAlignment = SWT.FILL;
            data.verticalAlignment = SWT.FILL;
            data.grabExcessHorizontalSpace = true;
            data.grabExcessVerticalSpace = true;
            data.horizontalSpan = 2;
            composite.setLayoutData(data);
        }

        mappingViewer.refresh();
    }
    /**
     * Adds a vertical column of push buttons, each created only when its flag is set at create()
     * time: auto map, unmap, unmap all and, for reorderable mappings, four move buttons that
     * reorder mappingItems.
     */
    private void createMappingButtons(final Composite parent) {
        // mapping buttons
        final Composite c = new Composite(parent, SWT.NONE);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = false;
        data.grabExcessVerticalSpace = false;
        data.verticalAlignment = SWT.FILL;
        c.setLayoutData(data);

        GridLayout gridLayout;
        gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginTop = 5;
        c.setLayout(gridLayout);

        if (showAutoMappingButton) {
            // auto mapping
            autoMappingButton = new Button(c, SWT.PUSH);
            autoMappingButton.setToolTipText(EditorsMappingModularMessages.MappingEditor_automapping_tooltip);
            autoMappingButton.setImage(IconRegistry.getImage("icons/asterix.gif")); //$NON-NLS-1$
            autoMappingButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    // Re-runs auto mapping; only targets that are still unmapped receive a source,
                    // because applyMapping skips mapped ones.
                    applyAutoMapping();
                }
            });
        }
        
        if (showUnmapButton) {
            // unmap
            unmapButton = new Button(c, SWT.PUSH);
            unmapButton.setToolTipText(EditorsMappingModularMessages.MappingEditor_cancel_mapping_tooltip);
            unmapButton.setImage(IconRegistry.getImage("icons/remove-16.png")); //$NON-NLS-1$
            unmapButton.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetDefaultSelected(final SelectionEvent e) {
                }

                @Override
                public void widgetSelected(final SelectionEvent e) {
                    // Every selected row is unmapped and its properties reset to their defaults;
                    // each unmap and each setProperty call notifies modify listeners, so a
                    // selection of several rows causes several notifications.
                    final IStructuredSelection selection = (IStructuredSelection) mappingViewer.getSelection();
                    if (selection.isEmpty()) {
                        return;
                    }
                    for (Object selectedTarget : selection.toArray()) {
                        unmap(selectedTarget);
                        for (MappingProperty mappingProperty : mappingProperties) {
                            setProperty(selectedTarget, mappingProperty.getId(), mappingProperty.getDefaultValue());
                        }
                    }
                }
            });
        }
        
        if (showUnmapAllButton) {
            // unmap all
            unmapAllButton = new Button(c, SWT.PUSH);
            unmapAllButton.setToolTipText(EditorsMappingModularMessages.MappingEditor_cancel_all_mappings_tooltip);
            unmapAllButton.setImage(IconRegistry.getImage("icons/removeAll.gif")); //$NON-NLS-1$
            unmapAllButton.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetDefaultSelected(final SelectionEvent e) {

                }

                @Override
                public void widgetSelected(final SelectionEvent e) {
                    unmapAll();
                }
            });
        }
        
        if (mappingReorderable) {
            // move top
            moveToTopButton = new Button(c, SWT.PUSH);
            moveToTopButton.setToolTipText(EditorsMappingModularMessages.MappingEditor_move_to_top_tooltip);
            moveToTopButton.setImage(IconRegistry.getImage("icons/navTop.png")); //$NON-NLS-1$
            moveToTopButton.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(final SelectionEvent e) {

                }

                @Override
                public void widgetSelected(final SelectionEvent e) {
                    final IStructuredSelection selection = (IStructuredSelection) mappingViewer.getSelection();
                    if (selection.isEmpty()) {
                        return;
                    }
                    // The move buttons act on the first selected row only.
                    Object selectedTarget = selection.getFirstElement();
                    MappingItem selectedItem = getMappingItem(selectedTarget);
                    // Removing and then inserting at index 0 moves the item to the front; the
                    // reorderable comparator then draws it first after the refresh.
                    mappingItems.remove(selectedItem);
                    mappingItems.add(0, selectedItem);
                    mappingViewer.refresh();
                }
            });

            // move up
            moveUpButton = new Button(c, SWT.PUSH);
            moveUpButton.setToolTipText(EditorsMappingModularMessages.MappingEditor_move_up_tooltip);
            moveUpButton.setImage(IconRegistry.getImage("icons/navUp.png")); //$NON-NLS-1$
            moveUpButton.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetDefaultSelected(final SelectionEvent e) {

                }

                @Override
                public void widgetSelected(final SelectionEvent e) {
                    final IStructuredSelection selection = (IStructuredSelection) mappingViewer.getSelection();
                    if (selection.isEmpty()) {
                        return;
                    }
                    Object selectedTarget = selection.getFirstElement();
                    MappingItem selectedItem = getMappingItem(selectedTarget);
                    int index = mappingItems.indexOf(selectedItem);
                    // Index 0 cannot move further up. Example: the item at index 2 is removed and
                    // re-inserted at 1, swapping places with its predecessor.
                    if (index > 0) {
                        mappingItems.remove(selectedItem);
                        mappingItems.add(index - 1, selectedItem);
                        mappingViewer.refresh();
                    }
                }
            });

            // move down
            moveDownButton = new Button(c, SWT.PUSH);
            moveDownButton.setToolTipText(EditorsMappingModularMessages.MappingEditor_move_down_tooltip);
            moveDownButton.setImage(IconRegistry.getImage("icons/navDown.png")); //$NON-NLS-1$
            moveDownButton.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetDefaultSelected(final SelectionEvent e) {

                }

                @Override
                public void widgetSelected(final SelectionEvent e) {
                    final IStructuredSelection selection = (IStructuredSelection) mappingViewer.getSelection();
                    if (selection.isEmpty()) {
                        return;
                    }
                    Object selectedTarget = selection.getFirstElement();
                    MappingItem selectedItem = getMappingItem(selectedTarget);
                    int index = mappingItems.indexOf(selectedItem);
                    if (index < mappingItems.size()) {
                        // After removal the list is one shorter, so index + 1 is the slot just
                        // after the former next item. Example with four items: index 1 is
                        // re-inserted at 2, index 2 is appended at 3, and the last item is
                        // appended back in place.
                        mappingItems.remove(selectedItem);
                        if (index < mappingItems.size() - 1) {
                            mappingItems.add(index + 1, selectedItem);
                        }
                        else {
                            mappingItems.add(selectedItem);
                        }
                        mappingViewer.refresh();
                    }
                }
            });

            // move to bottom
            moveToBottomButton = new Button(c, SWT.PUSH);
            moveToBottomButton.setToolTipText(EditorsMappingModularMessages.MappingEditor_move_to_bottom_tooltip);
            moveToBottomButton.setImage(IconRegistry.getImage("icons/navFloor.png")); //$NON-NLS-1$
            moveToBottomButton.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetDefaultSelected(final SelectionEvent e) {
                    
                }

                @Override
                public void widgetSelected(final SelectionEvent e) {
                    final IStructuredSelection selection = (IStructuredSelection) mappingViewer.getSelection();
                    if (selection.isEmpty()) {
                        return;
                    }
                    Object selectedTarget = selection.getFirstElement();
                    MappingItem selectedItem = getMappingItem(selectedTarget);
                    // Removing and appending moves the item to the end of the list.
                    mappingItems.remove(selectedItem);
                    mappingItems.add(selectedItem);
                    mappingViewer.refresh();
                }
            });
        }
    }
    
    /**
     * The tree is refreshed as well as the table because the source filter and the bold font
     * depend on the current mapping.
     */
    public void refresh() {
        mappingViewer.refresh();
        sourceViewer.refresh();
    }

    /**
     * Adds modify listener which will be triggered after any change of the
     * mapping.
     * 
     * @param listener
     */
    public void addModifyListener(final ModifyListener listener) {
        // Null listeners are rejected when added rather than failing later during notification.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null"); //$NON-NLS-1$
        }
        modifyListeners.add(listener);
    }

    /**
     * Remove listener added previously by {
     * {@link #addModifyListener(ModifyListener)}.
     * 
     * @param listener
     */
    public void removeModifyListener(final ModifyListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null"); //$NON-NLS-1$
        }
        modifyListeners.remove(listener);
    }
    
    /**
     * Add listener which will be called after mapping of item. 
     * @param listener
     */
    public void addMapListener(final MapListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null"); //$NON-NLS-1$
        }
        mapListeners.add(listener);
    }

    public void removeMapListener(final MapListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null"); //$NON-NLS-1$
        }
        mapListeners.remove(listener);
    }
    
    /**
     * Adds selection change listener which will be triggered after change of
     * selected item in any of two viewers (mapping or source)
     * 
     * @param listener
     */
    public void addSelectionChangedListener(final ISelectionChangedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null"); //$NON-NLS-1$
        }
        selectionChangedListeners.add(listener);
    }

    /**
     * Remove listener added previously by
     * {@link #addSelectionChangedListener(ISelectionChangedListener)}.
     * 
     * @param listener
     */
    public void removeSelectionChangedListener(final ISelectionChangedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null"); //$NON-NLS-1$
        }
        selectionChangedListeners.remove(listener);
    }
    
    /**
     * Gets selection in mapping viewer.
     * @return Viewer selection.
     */
    public ISelection getMappingSelection() {
        // Depends on create() having built mappingViewer; before that the field is null.
        return mappingViewer.getSelection();
    }

    /**
     * Gets selection in source viewer.
     * @return Viewer selection.
     */
    public ISelection getSourceSelection() {
        return sourceViewer.getSelection();
    }
    
    /**
     * 
     * @param model
     */
    public void setSourceModel(final Object model) {
        // Before create() only the field changes; afterwards the tree is given the new input at
        // once. Existing mappings are kept even when their sources are not part of the new model.
        sourceModel = model;
        if (sourceViewer != null) {
            sourceViewer.setInput(model);
            sourceViewer.refresh();
        }
        // source was changed
        notifyModifyListeners();
    }
    
    /**
     * 
     * @param comparator
     */
    public void setSourceViewerComparator(final ViewerComparator comparator) {
        // Clearing the alphabetical flag lets a later create() use this comparator; when the tree
        // already exists, the comparator is applied immediately.
        sourceComparator = comparator;
        sortSourceAlphabetically = false;
        if (sourceViewer != null) {
            sourceViewer.setComparator(sourceComparator);
        }
    }

    /**
     * Rebuilds mappingItems from the elements the target content provider returns for the new
     * model. An element that already has an item, equal by elementComparator, keeps it with its
     * source and properties; a new element gets a fresh item seeded with the property defaults;
     * items whose targets are gone are dropped. Example: old targets a (mapped to x) and b, new
     * targets b and c, give items b (unmapped, as before) and c (new).
     */
    public void setTargetModel(final Object model) {
        targetModel = model;
        Object[] targetElements = targetContentProvider.getElements(model);
        Properties defaultProperties = new Properties();
        for (MappingProperty mappingProperty : mappingProperties) {
            // Each new item copies these default properties into its own Properties (see MappingItem).
            defaultProperties.put(mappingProperty.getId(), mappingProperty.getDefaultValue());
        }
        List<MappingItem> newItems = new ArrayList<MappingItem>();
        for (Object element : targetElements) {
            // The lookup runs against the old list, which is replaced only after the loop
            // finishes.
            if (getMappingItem(element) != null) {
                newItems.add(getMappingItem(element));
            }
            else {
                newItems.add(new MappingItem(element, defaultProperties));
            }
        }
        mappingItems.clear();
        mappingItems.addAll(newItems);
        if (mappingViewer != null) {
            mappingViewer.setInput(model);
            mappingViewer.refresh();
            // The tree is refreshed too, because dropped items can free sources and so change the
            // filter and the bold font.
            sourceViewer.refresh();
        }
        // Auto mapping runs on every change of the target model once the viewers exist, filling
        // only targets that are still unmapped.
        if (mappingViewer != null) {
            applyAutoMapping();
        }
        // target was changed
        notifyModifyListeners();
    }

    public int[] getSourceColumnWidths() {
        return sourceColumnWidths;
    }

    /**
     * Read only by create(), so changes made afterwards do not resize existing columns.
     */
    public void setSourceColumnWidths(final int[] sourceColumnWidths) {
        this.sourceColumnWidths = sourceColumnWidths;
    }

    /**
     * Used immediately by every lookup, so changing it after items exist changes which item a
     * given target object resolves to.
     */
    public void setElementComparator(final ElementComparator comparator) {
        this.elementComparator = comparator;
    }
    
    /**
     * Only affects a tree built by a later create(), since the viewer wrapper keeps the provider
     * it was given; the editor's own lookups use the new provider at once.
     */
    public void setSourceContentProvider(final SourceContentProvider provider) {
        this.sourceContentProvider = provider;
    }

    /**
     * mappingItems is built by setTargetModel with whatever provider is current, so a provider set
     * after the constructor's setTargetModel call needs another setTargetModel call before the
     * items match the elements the table will show.
     */
    public void setTargetContentProvider(final TargetContentProvider provider) {
        this.targetContentProvider = provider;
    }

    /**
     * Takes effect at the next refresh, because the source label wrapper reads this field on every
     * request.
     */
    public void setSourceLabelProvider(final MappingLabelProvider provider) {
        this.sourceLabelProvider = provider;
    }

    public void setTargetLabelProvider(final MappingLabelProvider provider) {
        this.targetLabelProvider = provider;
    }

    public void setMappedSourceLabelProvider(final MappingLabelProvider mappedSourceLabelProvider) {
        this.mappedSourceLabelProvider = mappedSourceLabelProvider;
    }

    public MappingValueProvider getValueProvider() {
        return this.valueProvider;
    }
    
    public void setValueProvider(final MappingValueProvider valueProvider) {
        this.valueProvider = valueProvider;
    }
    
    public CustomMappingValueProvider getCustomValueProvider() {
        return this.customValueProvider;
    }
    
    public void setCustomValueProvider(final CustomMappingValueProvider customValueProvider) {
        this.customValueProvider = customValueProvider;
    }
    
    public void setSourceLabelText(final String text) {
        sourceLabelText = text;
        if (sourceLabel != null) {
            sourceLabel.setText(text);
        }
    }

    public void setTargetLabelText(final String text) {
        targetLabelText = text;
        if (targetLabel != null) {
            targetLabel.setText(text);
        }
    }
    
    public boolean isShowMappedSourceInBold() {
        return showMappedSourceInBold;
    }
    
    public void setShowMappedSourceInBold(final boolean showMappedSourceInBold) {
        this.showMappedSourceInBold = showMappedSourceInBold;
    }
    
    /**
     * Read only by create(), so changing it afterwards does not rearrange the panes or buttons.
     */
    public void setReverseDirection(final boolean reverse) {
        reverseDirection = reverse;
    }

    public boolean isMoveSource() {
        return moveSource;
    }
    
    public void setMoveSource(final boolean moveSource) {
        this.moveSource = moveSource;
    }

    public boolean isMultipleSourceMapping() {
        return multipleSourceMapping;
    }
    
    public void setMultipleSourceMapping(final boolean multipleSourceMapping) {
        this.multipleSourceMapping = multipleSourceMapping;
    }
    
    public String getMappingColumnName() {
        return mappingColumnName;
    }
    
    public void setMappingColumnName(final String mappingColumnName) {
        this.mappingColumnName = mappingColumnName;
    }

    public String getTargetColumnName() {
        return targetColumnName;
    }

    public void setTargetColumnName(final String targetColumnName) {
        this.targetColumnName = targetColumnName;
    }
    
    public void setAdditionalTargetColumnNames(final String[] additionalTargetColumnNames) {
        this.additionalTargetColumnNames = additionalTargetColumnNames;
    }
    
    public boolean isMappingReorderable() {
        return mappingReorderable;
    }
    
    public void setMappingReorderable(final boolean showReoredButtons) {
        this.mappingReorderable = showReoredButtons;
    }

    public boolean isShowAutoMappingButton() {
        return showAutoMappingButton;
    }
    
    public void setShowAutoMappingButton(final boolean showAutoMappingButton) {
        this.showAutoMappingButton = showAutoMappingButton;
    }

    public boolean isShowUnmapButton() {
        return showUnmapButton;
    }
    
    public void setShowUnmapButton(final boolean showUnmapButton) {
        this.showUnmapButton = showUnmapButton;
    }

    public boolean isShowUnmapAllButton() {
        return showUnmapAllButton;
    }

    public void setShowUnmapAllButton(final boolean showUnmapAllButton) {
        this.showUnmapAllButton = showUnmapAllButton;
    }

    public boolean isEditableMapping() {
        return editableMapping;
    }
    
    public void setEditableMapping(final boolean editableMapping) {
        this.editableMapping = editableMapping;
    }

    public boolean isSortSourceAlphabetically() {
        return sortSourceAlphabetically;
    }

    public void setSortSourceAlphabetically(final boolean sortSourceByAlphabet) {
        this.sortSourceAlphabetically = sortSourceByAlphabet;
    }
    
    public void dragFromMapping(final boolean canDrag) {
        this.canDragFromMapping = canDrag;
    }
    
    public boolean canDragFromMapping() {
        return canDragFromMapping;
    }

    public boolean isSortTargetAlphabetically() {
        return sortTargetAlphabetically;
    }

    public void setSortTargetAlphabetically(final boolean sortTargetAlphabetically) {
        this.sortTargetAlphabetically = sortTargetAlphabetically;
    }
    
    public AutoMapping getAutoMapping() {
        return autoMapping;
    }

    public void setAutoMapping(final AutoMapping autoMapping) {
        this.autoMapping = autoMapping;
    }
        
    public int getMappingColumnWidth() {
        return mappingColumnWidth;
    }
    
    public void setMappingColumnWidth(final int mappingColumnWidth) {
        this.mappingColumnWidth = mappingColumnWidth;
    }
    
    public int getSourceListWidth() {
        return sourceListWidth;
    }
    
    public void setSourceListWidth(final int sourceListWidth) {
        this.sourceListWidth = sourceListWidth;
    }
    
    public int getTargetColumnWidth() {
        return targetColumnWidth;
    }

    public void setTargetColumnWidth(final int targetColumnWidth) {
        this.targetColumnWidth = targetColumnWidth;
    }

    /**
     * Selection style is fixed when the viewers are constructed, so this and the mapping
     * counterpart only matter before create().
     */
    public void setSourceViewerMultiselect(final boolean sourceViewerMultiselect) {
        this.sourceMultiselect = sourceViewerMultiselect;
    }

    public void setMappingViewerMultiselect(final boolean mappingViewerMultiselect) {
        this.mappingMultiselect = mappingViewerMultiselect;
    }

    public String[] getSourceColumnNames() {
        return sourceColumnNames;
    }

    public void setSourceColumnNames(final String[] sourceColumnNames) {
        this.sourceColumnNames = sourceColumnNames;
    }
    
    /**
     * Hands a snapshot array of the live items to valueProvider, together with the mapped-source
     * and target label providers for formatting; the string concatenation turns any result,
     * including null, into a String.
     */
    public String getMappingValue() {
        final MappingItem[] mappingItemsArray = mappingItems.toArray(new MappingItem[mappingItems.size()]);
        return "" + valueProvider.getValue(mappingItemsArray, mappedSourceLabelProvider, targetLabelProvider); //$NON-NLS-1$
    }

    /**
     * Returns new MappingItem objects with cloned Properties, so changing them or their property
     * maps does not affect the editor's own items; the target and source objects themselves are
     * shared.
     */
    public MappingItem[] getMapping() {
        final List<MappingItem> result = new ArrayList<MappingItem>();
        for (MappingItem item : mappingItems) {
            MappingItem newItem = new MappingItem(item.getTarget(), (Properties) item.getProperties().clone());
            newItem.setSource(item.getSource());
            result.add(newItem);
        }
        return result.toArray(new MappingItem[result.size()]);
    }

    /**
     * Takes effect only in create(), which applies it once to targets that are still unmapped.
     */
    public void setInitialMapping(final MappingItem[] mapping) {
        this.initialMapping = mapping;
    }

    /**
     * Targets without an item are ignored. A target that already has a source is unmapped first,
     * which itself refreshes and notifies modify listeners, so replacing a mapping notifies them
     * twice; map listeners hear only the new pair. Requires create(), because refresh uses both
     * viewers.
     */
    public void map(final Object source, final Object target) {
        final MappingItem item = getMappingItem(target);
        if (item == null) {
            return; // do not map if target not in target model
        }
        if (item.getSource() != null) {
            unmap(target);
        }
        item.setSource(source);
        refresh();
        notifyModifyListeners();
        notifyMapListeners(source, target);
    }

    /**
     * Maps several sources to consecutive targets, starting at the given target's position in the
     * target provider's order. Example: targets [a, b, c, d], target b and sources [x, y, z] give
     * b:=x, c:=y, d:=z; a fourth source would be left out because the loop stops after the last
     * target. Nothing happens when the target is not in the model.
     */
    public void map(final List<?> sources, final Object target) {
        final Object[] targets = targetContentProvider.getElements(targetModel);
        boolean found = false;
        int i;
        // i keeps the matching index after the break and then advances by one target per source in
        // the loop below.
        for (i = 0; i< targets.length; i++) {
            if (elementComparator.equal(target, targets[i])) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        for (final Object source : sources) {
            final MappingItem item = getMappingItem(targets[i]);
            if (item == null) {
                continue; // do not map if target not in target model
            }
            if (item.getSource() != null) {
                unmap(targets[i]);
            }
            item.setSource(source);
            notifyMapListeners(source, targets[i]);
            i++;
            if (i >= targets.length) {
                break;
            }
        }
        // One refresh and one modify notification cover the whole batch, apart from those fired by
        // unmapping targets whose source is replaced.
        refresh();
        notifyModifyListeners();
    }

    /**
     * Clears only the source and leaves the row's properties in place, which is why the unmap
     * button and the drop handlers reset properties separately.
     */
    public void unmap(final Object target) {
        final MappingItem item = getMappingItem(target);
        if (item == null) {
            return; // do not unmap if target not in target model
        }
        item.setSource(null);
        refresh();
        notifyModifyListeners();
    }

    /**
     * Resets every item's source and properties to defaults; each setProperty call updates its
     * table row and notifies modify listeners, followed by one refresh and one more notification
     * at the end.
     */
    public void unmapAll() {
        for (final MappingItem item : mappingItems) {
            item.setSource(null);
            for (final MappingProperty mappingProperty : this.mappingProperties) {
                setProperty(item.getTarget(), mappingProperty.getId(), mappingProperty.getDefaultValue());
            }
        }
        refresh();
        notifyModifyListeners();
    }

    /**
     * Stores the value in the target's item and redraws only that row for the changed property;
     * requires create() because mappingViewer is used directly. Targets without an item are
     * ignored.
     */
    public void setProperty(final Object target, final String propertyName, final Object value) {
        final MappingItem item = getMappingItem(target);
        if (item == null) {
            return; // do not map properties if target not in target model
        }
        item.getProperties().put(propertyName, value);
        mappingViewer.update(target, new String[] { propertyName });
        notifyModifyListeners();
    }

    /**
     * Must be called before create(), which reparents the registered composites into the target
     * pane.
     */
    public void addMappingEditor(final Composite composite) {
        additionalComposites.add(composite);
    }

    protected void applyInitialMapping() {
        applyMapping(this.initialMapping);
    }

    /**
     * Collects source candidates from the source provider: the top-level elements, or the root's
     * children when the provider reports that the model itself has children; deeper tree levels
     * are not passed in either case. The AutoMapping result is then applied like an initial
     * mapping.
     */
    private void applyAutoMapping() {
        if (this.autoMapping == null) {
            return;
        }
        Object[] source = null;
        if (!sourceContentProvider.hasChildren(sourceModel)) {
            source = sourceContentProvider.getElements(sourceModel);
        }
        else {
            source = sourceContentProvider.getChildren(sourceModel);
        }
        applyMapping(this.autoMapping.autoMap(source, targetContentProvider.getElements(targetModel)));
    }

    /**
     * Copies a mapping into the editor item by item: only targets that exist in the model and are
     * still unmapped get mapped, after which each of the given item's properties is set on that
     * target. Targets that are already mapped keep both their source and their properties. A null
     * array is ignored.
     */
    public void applyMapping(final MappingItem[] mapping) {
        if (mapping == null) {
            return;
        }
        for (final MappingItem item : mapping) {
            final MappingItem mappingItem = getMappingItem(item.getTarget());
            if (mappingItem != null && getMappingItem(item.getTarget()).getSource() == null) {
                map(item.getSource(), item.getTarget());
                for (final Object propertyName : item.getProperties().keySet()) {
                    final Object value = item.getProperties().get(propertyName);
                    setProperty(item.getTarget(), (String) propertyName, value);
                }
            }
        }
    }
        
    /**
     * Linear search by elementComparator that returns the first matching item, or null when the
     * object is not a target of the current model. Nearly every handler calls it, so each call
     * costs time proportional to the number of targets.
     */
    public MappingItem getMappingItem(final Object target) {
        for (final MappingItem item : mappingItems) {
            if (elementComparator.equal(item.getTarget(), target)) {
                return item;
            }
        }
        return null;
    }
        
    private boolean hasMappingItem(final Object element) {
        return getMappingItem(element) != null;
    }
        
    /**
     * Searches the whole source tree depth-first through containsElement; null is never contained,
     * so an unmapped row counts as not holding a source element.
     */
    private boolean containsSourceElement(final Object element) {
        if (element == null) {
            return false;
        }
        final Object[] sourceElements = sourceContentProvider.getElements(sourceModel);
        for (Object sourceElement : sourceElements) {
            if (containsElement(element, sourceElement)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns true when element equals modelElement or any descendant reachable through the source
     * provider's getChildren.
     */
    private boolean containsElement(final Object element, final Object modelElement) {
        if (elementComparator.equal(element, modelElement)) {
            return true;
        }
        if (sourceContentProvider.hasChildren(modelElement)) {
            final Object[] children = sourceContentProvider.getChildren(modelElement);
            for (final Object child : children) {
                if (containsElement(element, child)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * True when any item's source equals the element; drives the bold font, the moveSource filter
     * and the multipleSourceMapping drag check.
     */
    public boolean isElementMapped(final Object element) {
        if (element == null) {
            return false;
        }
        for (final MappingItem item : mappingItems) {
            if (item.getSource() != null && elementComparator.equal(item.getSource(), element)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Listeners receive a null event, so they cannot rely on its contents. A failing listener is
     * logged to the plugin log and the remaining ones still run; selection listeners are notified
     * afterwards, so every mapping change also counts as a selection change.
     */
    private void notifyModifyListeners() {
        for (ModifyListener listener : modifyListeners) {
            try {
                listener.modifyText(null);
            } catch (Exception e) {
                IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), EditorsMappingModularMessages.MappingEditor_error_modify_listener_failed + e.getMessage(), e);
                GuiPlugin.getDefault().getLog().log(status);
            }
        }
        notifySelectionListeners();
    }
    /**
     * Same isolation as the modify listeners: an exception is logged and does not stop later
     * listeners or the mapping step that triggered it.
     */
    private void notifyMapListeners(final Object source, final Object target) {
        for (final MapListener listener : mapListeners) {
            try {
                listener.mapped(source, target);
            } catch (final Exception e) {
                final IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), EditorsMappingModularMessages.MappingEditor_error_map_listener_failed + e.getMessage(), e);
                GuiPlugin.getDefault().getLog().log(status);
            }
        }
    }
    /**
     * Unlike the other two notifiers, exceptions are not caught here, so a failing listener ends
     * the loop and propagates to the caller.
     */
    private void notifySelectionListeners() {
        for (ISelectionChangedListener listener : selectionChangedListeners) {
            listener.selectionChanged(null); // listeners are notified without an event
        }
    }
    public boolean isShowLines() {
        return showLines;
    }
    public void setShowLines(boolean showLines) {
        this.showLines = showLines;
    }
    public boolean isShowHeader() {
        return showHeader;
    }
    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }
    
    // ---------------------------------------- MappingEditor API END
    // MappingEditor internal classes BEGIN ----------------------------------
    
    private class SourceContentProviderWrapper implements ITreeContentProvider {

        /**
         * Adapts the editor's SourceContentProvider to the JFace tree interface by delegating the
         * four structure calls; disposal and input changes need no handling.
         */
        private SourceContentProvider provider;
        
        public SourceContentProviderWrapper(final SourceContentProvider provider) {
            this.provider = provider;          
        }
        
        @Override
        public Object[] getChildren(final Object parentElement) {
            return provider.getChildren(parentElement);
        }

        @Override
        public Object getParent(final Object element) {
            return provider.getParent(element);
        }

        @Override
        public boolean hasChildren(final Object element) {
            return provider.hasChildren(element);
        }

        // Needs to implement IStructuredContentProvider
        
        @Override
        public Object[] getElements(final Object inputElement) {
            return provider.getElements(inputElement);
        }

        @Override
        public void dispose() {
           
        }

        @Override
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
              
        }
    }
    
    /**
     * The same adaptation for the flat target table: the rows are whatever the
     * TargetContentProvider returns for the input.
     */
    private class ContentProviderWrapper implements IStructuredContentProvider {

        private TargetContentProvider provider;
        
        public ContentProviderWrapper(final TargetContentProvider provider) {
            this.provider = provider;          
        }

        @Override
        public Object[] getElements(final Object inputElement) {
            return provider.getElements(inputElement);
        }

        @Override
        public void dispose() {
           
        }

        @Override
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
              
        }
    }
    
    /**
     * Labels the source tree: text comes from sourceLabelProvider, per column when it is a
     * ColumnMappingLabelProvider, and fonts can switch to bold for mapped elements.
     */
    private class SourceLabelProviderWrapper extends LabelProvider implements IFontProvider, ITableFontProvider, ITableLabelProvider {

        @Override
        public void addListener(final ILabelProviderListener listener) {
            
        }

        @Override
        public void dispose() {
            
        }

        @Override
        public boolean isLabelProperty(final Object element, final String property) {
            return false;
        }

        @Override
        public void removeListener(final ILabelProviderListener listener) {
        }

        @Override
        public Image getColumnImage(final Object element, final int columnIndex) {
            return null;
        }

        @Override
        public String getColumnText(final Object element, final int columnIndex) {
            if (sourceLabelProvider instanceof ColumnMappingLabelProvider) {
                return ((ColumnMappingLabelProvider) sourceLabelProvider).getColumnText(element, columnIndex);
            }
            return sourceLabelProvider.getText(element);
        }
        
        /**
         * Font precedence: a non-null column font beats the provider's element font, and the bold
         * default font beats both when showMappedSourceInBold is set and the element is mapped.
         */
        @Override
        public Font getFont(final Object element, final int columnIndex) {
            Font font = sourceLabelProvider.getFont(element);
            if (sourceLabelProvider instanceof ColumnMappingLabelProvider) {
                Font columnFont = ((ColumnMappingLabelProvider) sourceLabelProvider).getColumnFont(element, columnIndex);
                if (columnFont != null) {
                    font = columnFont;
                }
            }
            if (showMappedSourceInBold && isElementMapped(element)) {
                return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
            }
            return font;
        }
        
        @Override
        public String getText(final Object element) {
            return sourceLabelProvider.getText(element);
        }
        
        public Font getFont(final Object element) {
            // mark mapped elements with bold font
            if (showMappedSourceInBold && isElementMapped(element)) {
                return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
            }

            return sourceLabelProvider.getFont(element);
        }
    }
    
    /**
     * Labels the mapping table by the column index layout from createTargetComposite: target
     * columns from targetLabelProvider, the mapping column from the mapped source, and the
     * remaining columns from property values.
     */
    private class TableLabelProviderWrapper extends LabelProvider implements ITableFontProvider, ITableLabelProvider {

        @Override
        public Image getColumnImage(final Object element, final int columnIndex) {
            return null;
        }
        
        @Override
        public String getColumnText(final Object element, final int columnIndex) {
            // target columns
            if (columnIndex < (1 + additionalTargetColumnNames.length)) {
                // A ColumnMappingLabelProvider receives the raw column index, so index 0 is the
                // target and the following indexes are the additional target columns.
                if (targetLabelProvider instanceof ColumnMappingLabelProvider) {
                    return ((ColumnMappingLabelProvider) targetLabelProvider).getColumnText(element, columnIndex);
                }
                return targetLabelProvider.getText(element);
            }

            // mapping
            if (columnIndex == 1 + additionalTargetColumnNames.length) {
                final Object source = getMappingItem(element).getSource();
                if (source != null) {
                    // A MappingTargetLabelProvider gets the target row as well as the source, so
                    // the text can depend on which row the source is mapped to.
                    if (mappedSourceLabelProvider instanceof MappingTargetLabelProvider) {
                        return ((MappingTargetLabelProvider) mappedSourceLabelProvider).getText(element, source);
                    }
                    return mappedSourceLabelProvider.getText(source);
                }
                else {
                    return null;
                }
            }

            // properties
            final String propertyId = (String) mappingViewer.getColumnProperties()[columnIndex];
            // Property columns are resolved by id through the viewer's column properties, and the
            // stored value is formatted by that property's own label provider. Example: with two
            // additional columns, column 4 carries the first property's id.
            MappingProperty property = null;
            for (MappingProperty prop : mappingProperties) {
                if (prop.getId().equals(propertyId)) {
                    property = prop;
                    break;
                }
            }
            return property.getLabelProvider().getText(getMappingItem(element).getProperties().get(propertyId));
        }
        
        @Override
        public Font getFont(final Object element, final int columnIndex) {
            // target columns
            if (columnIndex < (1 + additionalTargetColumnNames.length)) {
                // Every target column uses the target's element font, with no per-column
                // variation.
                return targetLabelProvider.getFont(element);
            }

            // mapping
            if (columnIndex == 1 + additionalTargetColumnNames.length) {
                final Object source = getMappingItem(element).getSource();
                if (source != null) {
                    return mappedSourceLabelProvider.getFont(source);
                }
            }
            
            // Property columns and unmapped mapping cells return null, leaving the table's default
            // font.
            return null;
        }
        
    }

    /**
     * Drags from the source tree carry the tree's current selection.
     */
    private class SourceViewDragSource extends DragSourceAdapter {

        @Override
        public void dragSetData(final DragSourceEvent event) {
            if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
                LocalSelectionTransfer.getTransfer().setSelection(sourceViewer.getSelection());
            }
        }

        @Override
        public void dragStart(final DragSourceEvent event) {
            // Marks the drag as coming from the source tree, so the table's drop target creates
            // mappings instead of moving one.
            movingWithinMapping = false;

            if (sourceViewer.getSelection().isEmpty()) {
                event.doit = false;
            }
            else {
                // The drag starts as allowed; the loop then refuses it as a whole if any selected
                // element is refused by the provider's canDrag or, with multipleSourceMapping off,
                // is already mapped.
                event.doit = true;

                // multiple selection
                for (Object selectedElement : ((IStructuredSelection) sourceViewer.getSelection()).toList()) {
                    if (!sourceContentProvider.canDrag(selectedElement)) {
                      event.doit = false;
                      return;
                    }
                    
                    if (!multipleSourceMapping && isElementMapped(selectedElement)) {
                        event.doit = false;
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Dropping onto the source tree undoes a mapping: if the first dropped element is a target
     * with an item, as for a row dragged from the table, it is unmapped and its properties reset
     * to defaults. Elements that are not targets, such as sources dragged within the tree, change
     * nothing, yet the drop still reports success.
     */
    private class SourceViewDropTarget extends ViewerDropAdapter {

        protected SourceViewDropTarget(final Viewer viewer) {
            super(viewer);
        }

        @Override
        public boolean performDrop(final Object data) {
            final Object droppedObject = ((IStructuredSelection) data).getFirstElement();

            if (hasMappingItem(droppedObject)) {
                unmap(droppedObject);
                for (MappingProperty mappingProperty : mappingProperties) {
                    setProperty(droppedObject, mappingProperty.getId(), mappingProperty.getDefaultValue());
                }
            }

            return true;
        }

        @Override
        public boolean validateDrop(final Object target, final int operation, final TransferData transferType) {
            // Any local selection transfer is accepted; the dropped content is only examined in
            // performDrop.
            if (!LocalSelectionTransfer.getTransfer().isSupportedType(transferType)) {
                return false;
            }

            return true;
        }
        
        @Override
        protected int determineLocation(final DropTargetEvent event) { // overridden to make location behave as if it was dropped on target cell
            // Before, after and on positions all collapse to LOCATION_ON, so a drop between rows
            // counts as a drop onto the row under the pointer.
            final int location = super.determineLocation(event);
            if (location != LOCATION_NONE) {
                return LOCATION_ON;
            }
            return LOCATION_NONE;
        }

    }

    /**
     * Handles drops onto the table: a row dragged within the table moves its source and properties
     * to the row under the pointer, and anything else maps the dropped selection starting at that
     * row.
     */
    private class MappingTableDropTarget extends ViewerDropAdapter {

        protected MappingTableDropTarget(final Viewer viewer) {
            super(viewer);
        }

        @Override
        public boolean performDrop(final Object data) {
            
            // Raised for the duration of the drop so that PropertyCellModifier.modify, which
            // returns early while it is set, applies no edits during the remapping.
            dropping = true;
            
            final IStructuredSelection selection = (IStructuredSelection) data;
            
            
            final Object droppedObject = selection.getFirstElement();

            // Moving within the table: the source is read before unmap clears it, then mapped to
            // the row under the pointer, replacing any source that row had.
            if (movingWithinMapping && hasMappingItem(droppedObject)) {
                final Object source = getMappingItem(droppedObject).getSource();
                unmap(droppedObject);
                map(source, getCurrentTarget());
                // Properties are read from the dragged row after the move and copied onto the
                // destination row key by key.
                final Properties movedProperties = getMappingItem(droppedObject).getProperties();
                final MappingItem targetItem = getMappingItem(getCurrentTarget());
                for (Object property : movedProperties.keySet()) {
                    final Object propertyValue = movedProperties.get(property);
                    setProperty(targetItem.getTarget(), (String) property, propertyValue);
                }
                // When the destination is a different row, the dragged row's properties go back to
                // their defaults; dropping a row onto itself keeps them.
                if (!elementComparator.equal(droppedObject, targetItem.getTarget())) {
                    for (MappingProperty mappingProperty : mappingProperties) {
                        setProperty(droppedObject, mappingProperty.getId(), mappingProperty.getDefaultValue());
                    }
                }
            }
            else {
                // Source-tree drops, and internal drops whose first element has no item, map the
                // whole selection to consecutive rows through map(List, Object).
                map(selection.toList(), getCurrentTarget());
            }
            
            dropping = false;
            
            return true;
        }

        @Override
        public boolean validateDrop(final Object target, final int operation, final TransferData transferType) {
            if (!LocalSelectionTransfer.getTransfer().isSupportedType(transferType)) {
                return false;
            }

            // A drop outside any row has no target element and is refused.
            if (target == null) {
                return false;
            }
            
            return true;
        }
        
        @Override
        protected int determineLocation(final DropTargetEvent event) { // overridden to make location behave as if it was dropped on target cell
            final int location = super.determineLocation(event);
            if (location != LOCATION_NONE) {
                return LOCATION_ON;
            }
            return LOCATION_NONE;
        }
    }

    /**
     * Lets rows be dragged out of the table, either onto another row to move a mapping or onto the
     * source tree to unmap it.
     */
    private class MappingTableDragSource extends DragSourceAdapter {

        @Override
        public void dragSetData(final DragSourceEvent event) {
            if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
                LocalSelectionTransfer.getTransfer().setSelection(mappingViewer.getSelection());
            }
        }

        @Override
        public void dragStart(final DragSourceEvent event) {
            // Marks the drag as internal so that the table drop target moves the mapping;
            // dragFinished clears the flag again.
            movingWithinMapping = true;

            IStructuredSelection selection = (IStructuredSelection) mappingViewer.getSelection();
            if (selection.isEmpty()) {
                event.doit = false;
            }
            else {
            	//multiselect possible
                if (selection.size() > 1) {
                	// can't start drag of multiple elements
                	TableItem item = ((Table) ((DragSource) event.widget).getControl()).getItem(new Point(event.x, event.y));
                	// With several rows selected, only the row under the drag point is dragged;
                	// the table selection is narrowed to that row so that dragSetData hands over
                	// just that row.
                	selection = new StructuredSelection(item.getData());
                	mappingViewer.setSelection(selection);
                }

                final Object target = selection.getFirstElement();
                // With canDragFromMapping set any row can be dragged; otherwise only mapped rows
                // can, since an unmapped row has no source to move or unmap.
                if (canDragFromMapping) {
                    event.doit = true;
                }
                else {
                	if (getMappingItem(target).getSource() != null) {
                		event.doit = true;
                	}
                	else {
                		event.doit = false;
                	}
                }
            }
        }

        @Override
        public void dragFinished(final DragSourceEvent event) {
            movingWithinMapping = false;
        }
    }

    /**
     * Table cell modifier for mapping table
     */
    private class PropertyCellModifier implements ICellModifier {

        /**
         * The JFace table calls canModify before editing, getValue to fill the editor and modify
         * with the result. Unmapped rows pass this check because containsSourceElement returns
         * false for a null source.
         */
        @Override
        public boolean canModify(final Object element, final String property) {
            // mapping column is not editable when mapped to an element of the source model
            if (property.equals(MAPPING_PROPERTY_ID) && containsSourceElement(getMappingItem(element).getSource())) {
                return false;
            }

            return true;
        }

        @Override
        public Object getValue(final Object element, final String property) {
            // The mapping cell is edited as a string: empty when unmapped, otherwise the custom
            // value provider's edit text, or the mapped source's label when no custom provider is
            // set; every other column edits the raw property value.
            final MappingItem item = getMappingItem(element);
            if (property.equals(MAPPING_PROPERTY_ID)) {
                final Object source = item.getSource();
                if (source == null) {
                    return ""; //$NON-NLS-1$
                }
                if (customValueProvider != null) {
                    return customValueProvider.getEditValue(source, mappedSourceLabelProvider);
                }
                return mappedSourceLabelProvider.getText(source);
            }

            return item.getProperties().get(property);
        }

        @Override
        public void modify(final Object element, final String property, final Object value) {
        	
        	if (dropping) {
        		return;
        	}

            final Object modelElement;
            // JFace can pass the TableItem instead of the element, so the element is taken from
            // the item's data.
            if (element instanceof TableItem) {
                modelElement = ((TableItem) element).getData();
            }
            else {
                modelElement = element;
            }
            final MappingItem item = getMappingItem(modelElement);

            if (!property.equals(MAPPING_PROPERTY_ID)) {
                // modifying properties
                if (value != null) {
                    setProperty(item.getTarget(), property, value);
                }
                else {
                    // A null value removes the key instead of being stored, since Properties does
                    // not accept null values.
                    item.getProperties().remove(property);
                }
            }
            else {
                // modifying mapping
                unmap(item.getTarget());
                // A mapping edit first clears the old source; a blank string leaves the row
                // unmapped, otherwise customValueProvider turns the text into a source value that
                // is mapped to the row.
                final String stringValue = (String) value;
                if (!StringUtils.isBlank(stringValue)) {
                    map(customValueProvider.getValue(stringValue), item.getTarget());
                }
            }

            // Redraws the edited cell and then both viewers, so the filter and bold font reflect
            // the change.
            mappingViewer.update(modelElement, new String[] { property });
            refresh();
        }
    }
    
    /**
     * With moveSource set, mapped sources are hidden from the tree until they are unmapped;
     * otherwise every element passes.
     */
    private class MappedElementsViewerFilter extends ViewerFilter {
        @Override
        public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
            if (!moveSource) {
                return true;
            }
            if (!isElementMapped(element)) {
                return true;
            }
            return false;
        }
        
    }

    /**
     * Lets both viewers match elements with elementComparator when locating them for selection,
     * refresh and update; hashing uses the element's own hashCode.
     */
    private class ElementComparatorWrapper implements IElementComparer {

        @Override
        public boolean equals(final Object left, final Object right) {
            return elementComparator.equal(left, right);
        }

        @Override
        public int hashCode(final Object element) {
            return element.hashCode();
        }
    }

}
