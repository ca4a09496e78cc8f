/*
 * Builds an SWT panel for a dialog in which XML tree nodes, input fields and sequences are mapped
 * onto the fields of an output record's metadata, one XMLNodeModel at a time. The constructor
 * loads the graph's metadata into a MetadataRegistry, then builds a row of port and metadata
 * selectors, a tree of the current model beside a table of output fields split by a painted sash,
 * and a row of skip and maximum record fields. setEditedModel swaps in a model, optionally writing
 * the widget values back into the previous one through saveMetadataSettings first. Most edits end
 * in refreshViews, which rebuilds the combo and port list before it refreshes both viewers and the
 * sash. Field additions and removals run on a local CommandStack and are tracked in the registry,
 * and buildCommand turns the tracked metadata and port changes into graph commands. The
 * updatesEnabled flag keeps listeners from reporting a change while the code itself is setting
 * widget values.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.AddFieldToMetadataCommand;
import com.tordarel.gui.DeleteFieldsCommand;
import com.tordarel.gui.FieldMapping;
import com.tordarel.gui.FieldModel;
import com.tordarel.gui.GraphMetadataProvider;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.MappingEntry2;
import com.tordarel.gui.MappingTreeViewer;
import com.tordarel.gui.OutputPortConnector;
import com.tordarel.gui.PortList;
import com.tordarel.gui.XMLNodeModel;
import com.tordarel.gui.XmlFieldKey;
import com.tordarel.gui.XmlNamedElement;
import com.tordarel.gui.XmlTreeNode;
import com.tordarel.gui.actions.EditMetadataAction;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.editors.transform.ToolBarFactory;
import com.tordarel.gui.editors.tree.reader.validation.MappingValidator;
import com.tordarel.gui.graph.GraphContextMenuProvider;
import com.tordarel.gui.jface.ColumnPainter;
import com.tordarel.gui.jface.ElementTarget;
import com.tordarel.gui.jface.PropertyFilterHandler;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Sequence;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * A GUI component for mapping XML fields to Clover fields.
 */
public class XmlMappingViewer extends Composite {

	/**
	 * First item of the metadata combo. When it is the combo text, resolveNewField creates a new
	 * GraphMetadata instead of adding a field to existing metadata, and getMetadataLabel appends
	 * it to the names of metadata that have no id.
	 */
	private static final String NEW_METADATA_LABEL = "<new metadata>";
	/**
	 * Set as the input of the output field table when the combo text is not a key of the
	 * registry's label map, for example while "<new metadata>" is shown for a port.
	 */
	static final String NEW_FIELD_LABEL = "<new field>";
	private static final String MAPPING_PREFIX = "Mapping for: ";
	private static final String OUTPUT_METADATA_LABEL = "Output metadata:";
	private static final String MAP_BY_NAME_LABEL = "Map XML by name";
	private static final String SKIP_RECORDS_LABEL = "Skip records:";
	private static final String MAX_RECORD_COUNT_LABEL = "Maximum record count:";
	private static final String UNMAP_LABEL = "Unmap";
	private static final String UNMAP_ALL_LABEL = "Unmap all";
	/**
	 * Format string taking one %s, the element's field name; setEditedModel shows it as a dialog
	 * warning when the model reports a duplicate and the caller asks for the warning.
	 */
	private static final TextResource duplicateWarningText = GraphEditor.getResources().createText(
			"XMLElementMappingViewer.WarningElementHasDuplicates",
			"Warning: element name '%s' occurs multiple times, more matches possible with UseNestedNodes on");
	

	/**
	 * Its selected index drives most branches here: -1 is the nested choice, which uses the
	 * parent's metadata and is stored through setNested; -2 hides the metadata row and disables
	 * mapping; 0 or more indexes portGroup's port records.
	 */
	private MappingChoiceComposite outputPortSelector;
	/**
	 * Read-only combo whose text is the key into metadataRegistry.getByKey(); refreshMetadataItems
	 * builds its items from getMetadataLabel, with NEW_METADATA_LABEL inserted at index 0.
	 */
	private Combo metadataCombo;

	private MappingTreeViewer mappingTreeViewer;
	private TableViewer cloverFieldsViewer;
	private ToolBar toolBar;

	private Text skipRecordsText;
	private Text maxRecordCountText;
	private Button mapByNameButton;

	/**
	 * Set by setEditedModel; it stays null until the first call, or becomes null again when that
	 * call is given null, in which case the controls are disabled.
	 */
	private XMLNodeModel currentModel;
	
	private final Group mappingGroup;
	private Composite mappingComposite;
	private Label metadataLabel;

	private Label skipRecordsLabel;

	private Label maxRecordCountLabel;

	private Button metadataButton;
	/**
	 * Used here only for its message area, which shows the duplicate-name warning or is cleared.
	 */
	private final TitleAreaDialog parentDialog;
	/**
	 * Created by MappingConnectorPainter; both halves of the mapping area attach to it, and it is
	 * redrawn after every scroll, resize, expand, collapse and selection change so the painted
	 * links follow the rows.
	 */
	private Sash sash;
	
	private SelectionListener metadataSelectionListener;
	
	/**
	 * Registered on the graph's "metadata" property in the constructor and removed either when the
	 * parent is disposed or at the start of buildCommand.
	 */
	final private PropertyChangeListener metadataChangeListener;
	
	/**
	 * Local stack for the field add and delete commands run inside this dialog, kept apart from
	 * the graph editor's own stack.
	 */
	final private CommandStack commandStack;
	/**
	 * Holds the loaded metadata, the label-to-metadata map behind the combo, the per-port
	 * metadata, and the added and changed sets that buildCommand reads.
	 */
	final private MetadataRegistry metadataRegistry;

	
	/** Edited graph */
	final private ETLGraph graph;
	
	/** Edited output ports */
	final private PortList portGroup;
	
	/** reader configuration providing the tree label provider */
	final private ReaderConfig<?> mappingConfig;

	/** provides field names for the tree column and the mapping title */
	final private FieldNameProvider fieldLabels;

	/** Sequences of the graph available for mapping */
	private List<FieldMapping> sequences; 

	/**
	 * Created with this viewer and handed to the label provider of the mapping tree in
	 * createMappingControls.
	 */
	final private MappingValidator validator;
	
	/**
	 * A flag used to suppress some selection listeners upon programmatic control state changes. 
	 */
	private boolean updatesEnabled = true;
	
	/**
	 * Last id handed out by generateMetadataId; null until the first new metadata is created.
	 */
	private String generatedMetadataId = null;
	
	/**
	 * Creates a reader mapping editor.
	 * 
	 * @param parent
	 * @param component
	 * @param style
	 * @param config
	 * @param parentDialog 
	 */
	public XmlMappingViewer(Composite parent, ETLComponent component, int style,
			ReaderConfig<?> config, final TitleAreaDialog parentDialog) {

		super(parent, style);

		this.parentDialog = parentDialog;

		graph = component.getGraph();
		mappingConfig = config;
		fieldLabels = config.getContentProvider();
		// The validator takes this viewer, so it is created before any control that uses it; the
		// tree's label provider receives it later.
		validator = new MappingValidator(this);
		
		commandStack = new CommandStack();
		metadataRegistry = new MetadataRegistry(this);
		
		//load metadata
		try {
			// Each graph metadata is added to the registry; an exception from any entry ends the
			// loop and is shown in an error dialog, so entries after it are not added.
			for (GraphMetadata metadata : graph.getMetadata()) {
				metadataRegistry.addLoaded(metadata);
			}
		} catch (Exception e) {
			MessageDialog.openError(getShell(), "Error", "Failed to load external metadata:\n\n" + e);
		}
		
		// The reader configuration asks for a port's metadata through this provider, which reads
		// the registry's port entries that refreshMetadataItems fills from portGroup.
		config.setMetadataProvider(new GraphMetadataProvider() {
			
			public GraphMetadata getMetadata(int port) {
				return metadataRegistry.getPorts().get(port);
			}
		});
		
		// Load sequences
		sequences = new ArrayList<FieldMapping>();
		// Each graph sequence is wrapped as a FieldMapping of its id and name; these are offered
		// as mapping sources and matched by name in autoMapFields.
		for (Sequence sequence : graph.getSequences())
			sequences.add(new FieldMapping(sequence.getId(), sequence.getSequence().getName()));
		
		//load output ports
		portGroup = new PortList(component, false);
		
		// Any change of the port list refills the metadata combo and the port selector through
		// refreshMetadataItems.
		portGroup.addListener(new GroupChangeListener());

		setLayout(new GridLayout(1, false));
		mappingGroup = new Group(this, SWT.TOP);
		mappingGroup.setLayout(new GridLayout(1, false));
		mappingGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mappingGroup.setText("Mapping");

		//add metadata controls
		Composite controlsComposite = new Composite(mappingGroup, SWT.TOP);
		// Two equal columns: the port selector on the left and the metadata label, combo and
		// button on the right; the "Map XML by name" row spans both.
		GridLayout ccgl = new GridLayout(2, true);
		ccgl.marginWidth = 0;
		ccgl.marginHeight = 0;
		ccgl.verticalSpacing = 0;
		ccgl.horizontalSpacing = 20;
		controlsComposite.setLayout(ccgl);
		controlsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// The controls are created before refreshViews runs, because refreshMetadataItems touches
		// the labels, texts, tree, table, toolbar and sash while currentModel is still null.
		createMetadataControls(controlsComposite);
		
		Label separator = new Label(mappingGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		
		createMappingControls();
		createSkipControls();

		refreshViews();

		// When the graph reports new metadata, the new value is added to the registry and the
		// combo and viewers are rebuilt so it can be selected at once.
		metadataChangeListener = new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				
				try {
					metadataRegistry.addLoaded((GraphMetadata) evt.getNewValue());
				} catch (Exception e) {
					MessageDialog.openError(getShell(), "Error", "Failed to load external metadata:\n\n" + e);
				}
				refreshViews();		
			}
		};

		graph.addPropertyChangeListener("metadata", metadataChangeListener);
		// The listener is tied to the disposal of the parent rather than of this composite.
		parent.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				graph.removePropertyChangeListener("metadata", metadataChangeListener);
			}
		});
		// With no model yet, the message line is cleared, the combo and ports are filled, and
		// every mapping control starts disabled until setEditedModel enables them.
		parentDialog.setMessage("", IStatus.OK);
		refreshMetadataItems();
		disableControls();
	}
	
	

	/**
	 * Creates all controls concerning selection of metadata
	 */
	private void createMetadataControls(Composite parent) {
		
		// The port selector sits in the left column of the two-column controls composite.
		outputPortSelector = new MappingChoiceComposite(parent, this);

		//composite with controls for selecting a metadata for a selected port or metadata for nested elements
		Composite metadataComposite = new Composite(parent, SWT.TOP);
		GridLayout mcgl = new GridLayout(3, false);
		mcgl.marginWidth = 0;
		this.setLayout(mcgl);
		metadataComposite.setLayout(mcgl);
		metadataComposite.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		
		metadataLabel = new Label(metadataComposite, SWT.NONE);
		metadataLabel.setText(OUTPUT_METADATA_LABEL);
		metadataLabel.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));
		
		//combo with available metadata
		metadataCombo = new Combo(metadataComposite, SWT.READ_ONLY | SWT.DROP_DOWN);
		metadataCombo.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		
		// Both plain and default selection of a combo item apply the chosen metadata to the
		// selected port through applyMetadataSelection.
		metadataSelectionListener = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				applyMetadataSelection();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		};
		
		metadataCombo.addSelectionListener(metadataSelectionListener);
		
		//select metadata button
		ActionRegistry actionRegistry = graph.getGraphEditor().getActionRegistry();
		// The button does not open a dialog; it pops up the graph editor's menu of
		// metadata-creation actions.
		MenuManager editMetadataMenuManager = GraphContextMenuProvider.createNewMetadataMenu(actionRegistry, true);
		
		final Menu menu = editMetadataMenuManager.createContextMenu(outputPortSelector);
		
		metadataButton = new Button(metadataComposite, SWT.PUSH);
		metadataButton.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		metadataButton.setImage(IconRegistry.getDescriptor("icons/metadata-16.png").createImage());
		metadataButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The event coordinates are converted to display coordinates, and the menu is
				// moved down by the button's height so it opens below the button.
				Point point = metadataButton.toDisplay(new Point(e.x, e.y));
				menu.setLocation(point.x, point.y + metadataButton.getBounds().height);
				menu.setVisible(true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		
		//check box, map XML by name
		Composite checkComposite = new Composite(parent, SWT.TOP);
		GridLayout chcgl = new GridLayout(1, false);
		chcgl.marginWidth = 0;
		checkComposite.setLayout(chcgl);
		checkComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		mapByNameButton = new Button(checkComposite, SWT.CHECK);
		mapByNameButton.setText(MAP_BY_NAME_LABEL);
		mapByNameButton.setToolTipText("XML fields can be mapped to the output fields by name at runtime.");
		mapByNameButton.setLayoutData(new GridData(GridData.FILL, SWT.FILL, true, false));
		// Starts unchecked; setEditedModel sets it from model.isImplicitMapping() and
		// saveMetadataSettings writes it back through setImplicitMapping.
		mapByNameButton.setSelection(false);
		
	}


	private void createMappingControls() {

		
		// A FormLayout lets the tree composite and the table composite both attach to the sash, so
		// dragging the sash resizes the two halves.
		mappingComposite = new Composite(mappingGroup, SWT.TOP);
		mappingComposite.setLayoutData(new GridData(GridData.FILL, SWT.FILL, true, true));
		FormLayout fLayout = new FormLayout();
		fLayout.marginWidth = 0;
		fLayout.marginHeight = 0;
		mappingComposite.setLayout(fLayout);
		
		// Sash between the tree and the table
		
		sash = new MappingConnectorPainter(mappingComposite, this).getSash();

		// Tree mapping viewer
		
		Composite mc1 = new Composite(mappingComposite, SWT.TOP);
		// The left composite spans the full height from the left edge to the sash.
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(sash, 0);
		mc1.setLayoutData(data);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mc1.setLayout(layout);
		
		// Multiple selection allows unmapSelectedFields to remove several mappings in one action.
		mappingTreeViewer = new MappingTreeViewer(mc1, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		mappingTreeViewer.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		mappingTreeViewer.getTree().setHeaderVisible(true);
		
		// do not paint the selection background of ElementTarget items
		mappingTreeViewer.getTree().addListener(SWT.EraseItem, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				// For items whose data is an ElementTarget, the SELECTED bit is cleared from the
				// erase event, so a selected row of that kind is drawn without highlight.
				if ((event.detail & SWT.SELECTED) != 0 && event.item instanceof TreeItem) {
					if (((TreeItem) event.item).getData() instanceof ElementTarget) {
						event.detail &= ~SWT.SELECTED;
					}
				}
			}
		});
		
		// A single resizable column whose header comes from the field name provider.
		TreeViewerColumn viewerColumn = new TreeViewerColumn(mappingTreeViewer, SWT.NONE);
		TreeColumn column = viewerColumn.getColumn();
		column.setWidth(300);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(fieldLabels.getFieldName());
		
		// create label and content providers for mapping tree viewer
		
		mappingTreeViewer.setLabelProvider(mappingConfig.createLabelProvider(validator));
		mappingTreeViewer.setContentProvider(new TreeContentProvider(this));
		ColumnViewerToolTipSupport.enableFor(mappingTreeViewer);
		// The tree gets its real input, the XMLNodeModel, in setEditedModel.
		mappingTreeViewer.setInput(null); 

		// repaint the tree when the column is resized
		final ColumnPainter<ColumnViewer> painter = new ColumnPainter<ColumnViewer>(mappingTreeViewer);
		// After the painter handles the resize, the tree is refreshed so the labels are laid out
		// again for the new column width.
		column.addListener(SWT.Resize, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				painter.handleEvent(event);
				mappingTreeViewer.refresh();
			}
		});
		
		//redraw sash-arrows after scrolling, resizing tree
		mappingTreeViewer.getTree().addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				sash.redraw();
			};
		});
		// Scrolling the tree moves the rows, so the sash links are repainted on wheel and
		// scrollbar events.
		mappingTreeViewer.getTree().addListener(SWT.MouseVerticalWheel, new Listener() {
			
			@Override
			public void handleEvent(Event ev) {
				sash.redraw();
			}
		});
		mappingTreeViewer.getTree().getVerticalBar().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sash.redraw();
			}
		});
		
		// Selecting anything in the tree clears the table selection, so the two viewers never hold
		// a selection at the same time through these listeners.
		mappingTreeViewer.addSelectionChangedListener(new TreeSelectionSyncListener());
		// Expanding or collapsing a node shifts the rows below it, so the links on the sash are
		// redrawn.
		mappingTreeViewer.addTreeListener(new ITreeViewerListener() {
			
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				sash.redraw();
				
			}
			
			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				sash.redraw();
				
			}
		});
		
		// support for D&D
		
		final int operations = DND.DROP_COPY | DND.DROP_MOVE;
		// Both viewers use the local selection transfer, so a drag between tree and table carries
		// the viewer's own selection and the drop adapters read it from there.
		final Transfer[] transfers = new Transfer[] {LocalSelectionTransfer.getTransfer()};		
		mappingTreeViewer.addDragSupport(operations, transfers, new TreeDragListener(this));
		mappingTreeViewer.addDropSupport(operations, transfers,	new TreeDropAdapter(this));
		
		// unmap support
		
		Menu popupMenu = new Menu(mappingTreeViewer.getTree().getShell(), SWT.POP_UP);
		mappingTreeViewer.getTree().setMenu(popupMenu);
		mappingTreeViewer.getTree().addMenuDetectListener(new MenuDetectListener() {

			@Override
			public void menuDetected(MenuDetectEvent e) {
				e.doit = canDelete();
			}
		});
		

		// Unmap removes the mappings of every selected tree item that unmapSelectedFields
		// recognizes.
		MenuItem unmapFieldMapping = new MenuItem(popupMenu, SWT.CASCADE);
		unmapFieldMapping.setText(UNMAP_LABEL);
		unmapFieldMapping.setEnabled(true);
		unmapFieldMapping.setImage(IconRegistry.getImage("icons/remove.gif"));
		unmapFieldMapping.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				unmapSelectedFields();
			}
			
		});

		
		// Unmap all clears every mapping of the current model through the shared UnmapAllListener.
		MenuItem unmapkAllFieldMappings = new MenuItem(popupMenu, SWT.CASCADE);
		unmapkAllFieldMappings.setText(UNMAP_ALL_LABEL);
		unmapkAllFieldMappings.setEnabled(true);
		unmapkAllFieldMappings.setImage(IconRegistry.getImage("icons/removeAll.gif"));
		unmapkAllFieldMappings.addSelectionListener(new UnmapAllListener());
		
		// composite for clover fields table and toolbar

		Composite mc2 = new Composite(mappingComposite, SWT.NONE);
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(sash, 0);
		data.right = new FormAttachment(100, 0);
		mc2.setLayoutData(data);
		layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mc2.setLayout(layout);
		
		// The toolbar needs a PropertyFilterHandler, so the cast relies on PropertyDescriptorItem
		// implementing that interface; the add, remove, edit and map buttons act on that table.
		cloverFieldsViewer = new PropertyDescriptorItem(mc2, this);
		toolBar = ToolBarFactory.createToolBar(mc2, (PropertyFilterHandler) cloverFieldsViewer, ToolBarFactory.ToolBarType.ADD_REMOVE_EDIT_MAP);

		//redraw sash-arrows after scrolling
		cloverFieldsViewer.getTable().getVerticalBar().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				sash.redraw();
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		cloverFieldsViewer.getTable().addListener(SWT.MouseVerticalWheel, new Listener() {
			
			@Override
			public void handleEvent(Event arg0) {
				sash.redraw();
				
			}
		});
		
		// Selecting an output field clears the tree selection and selects the XML item mapped to
		// that field.
		cloverFieldsViewer.addSelectionChangedListener(new TableSelectionSyncListener());

		// support for D&D
		
		cloverFieldsViewer.addDragSupport(operations, transfers, new FieldDragListener(this));
		cloverFieldsViewer.addDropSupport(operations, transfers, new FieldDropAdapter(this));
		
		// The table's popup has its own Unmap, which acts on the first selected output field, and
		// the same Unmap all handler as the tree.
		Menu cloverPopupMenu = new Menu(cloverFieldsViewer.getTable().getShell(), SWT.POP_UP);
		cloverFieldsViewer.getTable().setMenu(cloverPopupMenu);

		MenuItem unmapCloverFieldMapping = new MenuItem(cloverPopupMenu, SWT.CASCADE);
		unmapCloverFieldMapping.setText(UNMAP_LABEL);
		unmapCloverFieldMapping.setEnabled(true);
		unmapCloverFieldMapping.setImage(IconRegistry.getImage("icons/remove.gif"));
		unmapCloverFieldMapping.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				unmapSelectedCloverField();
			}
		});

		
		MenuItem unlinkCloverAllFieldMappings = new MenuItem(cloverPopupMenu, SWT.CASCADE);
		unlinkCloverAllFieldMappings.setText(UNMAP_ALL_LABEL);
		unlinkCloverAllFieldMappings.setEnabled(true);
		unlinkCloverAllFieldMappings.setImage(IconRegistry.getImage("icons/removeAll.gif"));
		unlinkCloverAllFieldMappings.addSelectionListener(new UnmapAllListener());
		
	}
	
	private void createSkipControls() {
		// A full-width row under the mapping area: a separator followed by label and text pairs
		// for skip records and maximum record count.
		Composite composite1 = new Composite(mappingGroup, SWT.NONE);
		composite1.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite1.setLayout(layout);
		Label separator = new Label(composite1, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL, SWT.FILL, true, false));
		
		Composite composite2 = new Composite(composite1, SWT.NONE);
		GridLayout layout2 = new GridLayout(2, false);
		layout2.marginWidth = 0;
		layout2.marginHeight = 0;
		composite2.setLayout(layout2);
		composite2.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		
		skipRecordsLabel = new Label(composite2, SWT.NONE);
		skipRecordsLabel.setText(SKIP_RECORDS_LABEL);
		skipRecordsText = new Text(composite2, SWT.BORDER | SWT.SINGLE);
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		data.widthHint = 50;
		skipRecordsText.setLayoutData(data);
		// Typing reports a mapping change, but not while setEditedModel fills the text with
		// updatesEnabled set to false.
		skipRecordsText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				if (updatesEnabled) {
					onMappingChanged();
				}
			}
		});
		// The verify listener lets only digits be inserted, so saveMetadataSettings sees an empty
		// or all-digit string.
		skipRecordsText.addListener(SWT.Verify, new DigitsOnlyListener());
		
		maxRecordCountLabel = new Label(composite2, SWT.NONE);
		maxRecordCountLabel.setText(MAX_RECORD_COUNT_LABEL);
		maxRecordCountText = new Text(composite2, SWT.BORDER | SWT.SINGLE);
		maxRecordCountText.setLayoutData(data);
		maxRecordCountText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				if (updatesEnabled) {
					onMappingChanged();
				}
			}
		});
		maxRecordCountText.addListener(SWT.Verify, new DigitsOnlyListener());
		
	}
	
	/**
	 * Maps the unmapped output fields to XML nodes, input fields or sequences of the same name.
	 */
	@SuppressWarnings("unused")
	void autoMapFields() {
		// The combo keys are rebuilt first so the label lookup below matches the current set of
		// loaded metadata.
		refreshMetadataItems();
		// The output metadata is the one named in the combo; its first field is the record, and
		// the names of that record's child fields are collected as mapping targets.
		GraphMetadata actualOutputMetadata = metadataRegistry.resolve(metadataRegistry.getByKey().get(metadataCombo.getText()));
		
		List<String> fieldsList = new ArrayList<String>();
	    for (FieldMetadata field : actualOutputMetadata.getFields().get(0).getChildFields()) {
	    	fieldsList.add(field.getName().toString());
	    }
	   
		// Map nodes by name
		for (final String field : fieldsList) {
			// Fields that already have a mapping are left as they are and take no part in any of
			// the three searches.
			boolean mapped = currentModel.isFieldMapped(field);
			if (!mapped && currentModel != null) {
				Object source = findMatchingNode(currentModel, field);
				if (source != null) {
					currentModel.addMapping(source, field);
					mapped = true;
				}
			}
			
			// The component's input metadata is scanned record by record; the input field map is
			// keyed by FieldModel, so containsKey tells whether that input field already feeds
			// some mapping.
			if (!mapped && mappingConfig.getComponent().getInMetadata() != null) {
				Map<?, ?> inputFieldsMap = currentModel.getInputFieldMap();
				for (DataRecordMetadata recordMetadata : mappingConfig.getComponent().getInMetadata()) {
					for (DataFieldMetadata metadataField : recordMetadata.getFields()) {
						if (metadataField.getName().equals(field) 
								&& (inputFieldsMap == null || !inputFieldsMap.containsKey(new FieldModel(metadataField.getName(), false)))) {
							currentModel.addMapping(new FieldModel(metadataField.getName(), false), field);
							mapped = true;
							break;
						}
					}
				}
			}
			
			// Sequences are matched against the output field name through FieldMapping.getName().
			if (!mapped && sequences != null) {
				for (FieldMapping seq : sequences)
					if (seq.getName().equals(field) && !seq.equals(currentModel.getSequenceId())) {
						currentModel.addMapping(seq, field);
						mapped = true;
						break;
					}
			}
		}
		
		// A single refresh after the loop shows every new mapping at once.
		refreshViews();
	}
	
	PortList getPortGroup() {
		return portGroup;
	}
	
	/**
	 * Method tries to find a node (pointer by its label) in children of model.
	 * 
	 * @param model
	 * @param cloverField
	 * @return the matching node or ancestor field, or null if none matches
	 */
	private Object findMatchingNode(XMLNodeModel model, String cloverField) {
		// The candidates are the model's direct children plus the nearest ancestor checked for
		// mapping. An XmlTreeNode candidate with the wanted name is returned as it is; for an
		// XMLNodeModel candidate, its leaves are searched and a match is wrapped as an
		// AncestorField of that node. Children are added first, so a child wins over a leaf of the
		// ancestor with the same name.
		XMLNodeModel node = model;
		List<XmlNamedElement> content = new ArrayList<XmlNamedElement>();
		content.addAll(node.getChildNodes());
		// The walk up stops at the first ancestor whose mapping is checked, so at most one
		// ancestor joins the candidates.
		while (node.getParent() != null) {
			node = node.getParent();
			if (node.isMappingChecked()) {
				content.add(node);
				break;
			}
		}
		for (Object _element : content) {

			XmlNamedElement element = (XmlNamedElement) _element;
			if ((element instanceof XmlTreeNode) && ((XmlTreeNode) element).getName().equals(cloverField))
				return element;
			if (element instanceof XMLNodeModel) {
				for (XmlTreeNode leaf : ((XMLNodeModel) element).getLeafModels())
					if (leaf.getName().equals(cloverField))
						return new XMLNodeModel.AncestorField((XMLNodeModel) element, leaf);
			}
		}
		return null;
	}
	
	/**
	 * Builds the command applying the edited metadata and output ports.
	 * 
	 * @return the command, or null if there is nothing to apply
	 */
	public CompoundCommand buildCommand() { 
	
		// The listener is detached before the commands are built, so from this point graph
		// metadata events no longer reach the registry.
		graph.removePropertyChangeListener("metadata", metadataChangeListener);
		CompoundCommand compound = new CompoundCommand();

		//metadata
		for (GraphMetadata editedMetadata : metadataRegistry.getChanged()) {
			
			// Metadata in the added set are skipped here; the next loop gives them a single add
			// command.
			if (metadataRegistry.containsAdded(editedMetadata))
				continue;
			
			DeleteElementCommand delCmd = new DeleteElementCommand();
			delCmd.setElement(graph.getMetadata(editedMetadata.getId()));
			compound.add(delCmd);
			
			AddElementCommand addCmd = new AddElementCommand();
			addCmd.setElement(editedMetadata);
			addCmd.setGraph(graph);
			compound.add(addCmd);
		}

		// New metadata from resolveNewField or editSelectedMetadata are added to the graph.
		for (GraphMetadata editedMetadata : metadataRegistry.getAdded()) {
			AddElementCommand addCmd = new AddElementCommand();
			addCmd.setElement(editedMetadata);
			addCmd.setGraph(graph);
			compound.add(addCmd);
		}
		
		//output connectors
		compound.add(portGroup.buildCommand());

		// The caller gets null rather than an empty compound when nothing was collected.
		return compound.isEmpty() ? null : compound;
	}
	
	/**
	 * Switches current mapping configuration to the given model.
	 * @param model Mapping model to show.
	 * @param saveFirst Whether to save old mapping settings.
	 * @param showWarning Whether to show a warning for duplicate element names.
	 */
	public void setEditedModel(XMLNodeModel model, boolean saveFirst, boolean showWarning) {
		

		// The flag stays false while the model is swapped and the widgets are filled, so their
		// listeners do not report changes; it is set back to true on both the null and the normal
		// path.
		updatesEnabled = false;
		// Saving first writes the current widget values into the previous currentModel before it
		// is replaced.
		if (saveFirst) {
			saveMetadataSettings();
		}
		currentModel = model; 
		

		// With no model, every control is disabled and the method ends with the flag restored.
		if (model == null) {
			disableControls();
			redraw();
			updatesEnabled = true;
			return;
		}

		// The group title names the model's field through the field name provider, and the same
		// name fills the %s of the duplicate warning.
		mappingGroup.setText(MAPPING_PREFIX + fieldLabels.toCloverFieldName(model));
		if (model.getHasDuplicate() && showWarning) {
			parentDialog.setMessage(String.format(duplicateWarningText.toString(),
					fieldLabels.toCloverFieldName(model)), IStatus.WARNING);
		}
		else {
			parentDialog.setMessage("", IStatus.OK);
		}
		// The selector shows the model's port choice; for a model with an output port,
		// selectPortMetadata then puts that port's metadata into the combo.
		outputPortSelector.showMapping(model);
		
		if (model.hasOutputPort())
			selectPortMetadata();
		
		// A null count is shown as an empty text, and saveMetadataSettings turns an empty text
		// back into null.
		Long skipRecords = model.getSkipRecords();
		skipRecordsText.setText(skipRecords == null ? "" : skipRecords.toString());
		Long numRecords = model.getNumRecords();
		maxRecordCountText.setText(numRecords == null ? "" : numRecords.toString());
		// The input is set, refreshed and fully expanded before the sash is redrawn, so every
		// mapped row exists when its link is painted.
		mappingTreeViewer.setInput(model);
		refreshViews();
		mappingTreeViewer.expandAll();
		mapByNameButton.setSelection(model.isImplicitMapping());
		layout(true);
		mappingComposite.layout(true);
		
		redraw();

		// The flag is restored before the sash is redrawn and the controls are switched.
		updatesEnabled = true;
		sash.redraw();
		// The controls are enabled only for a model that is checked for mapping.
		if (!currentModel.isMappingChecked())
			disableControls();
		else
			enableControls();
	}
	
	public XMLNodeModel getCurrentModel() {
		return currentModel;
	}
	
	MappingTreeViewer getMappingTreeViewer() {
		return mappingTreeViewer;
	}
	
	TableViewer getCloverFieldsViewer() {
		return cloverFieldsViewer;
	}

	/**
	 * @return List of GUI records of input sequential fields
	 */
	public List<FieldMapping> getSequences() {
		// The caller gets a read-only view of the sequence list built in the constructor.
		return Collections.unmodifiableList(sequences);
	}
	
	public ReaderConfig<?> getConfig() {
		return mappingConfig;
	}
	
	CommandStack getCommandStack() {
		return commandStack;
	}
	
	/**
	 * @return the parent's metadata
	 */
	public GraphMetadata getParentMetadata() {

		// Starting from the current model's parent, the walk takes the first ancestor whose output
		// port has metadata in the registry's port entries and returns it resolved, or null when
		// there is no current model or no such ancestor. For example, for model C under B under A,
		// if B's port has no entry and A's port holds M, the result is resolve(M).
		XMLNodeModel parent = currentModel;
		GraphMetadata actualParentMetadata = null;
		if (parent != null) {
			do {
				parent = parent.getParent();
				actualParentMetadata = metadataRegistry.getPorts().get(parent.getOutputPort());
			} while (actualParentMetadata == null && parent.getParent() != null);
			
			if (actualParentMetadata != null)
				actualParentMetadata = metadataRegistry.resolve(actualParentMetadata);
			return actualParentMetadata;
		}
		return actualParentMetadata;
		
		
	}
	
	/**
	 * Disables mapping controls when no element is checked for mapping.
	 */
	private void disableControls() {
		
		skipRecordsLabel.setEnabled(false);
		maxRecordCountLabel.setEnabled(false);
		metadataCombo.setEnabled(false);
		outputPortSelector.setEnabled(false);
		mapByNameButton.setEnabled(false);
		mappingTreeViewer.getTree().setEnabled(false);
		cloverFieldsViewer.getTable().setEnabled(false);
		toolBar.setEnabled(false);
		skipRecordsText.setEnabled(false);
		maxRecordCountText.setEnabled(false);
		
		metadataLabel.setEnabled(false);
		metadataButton.setEnabled(false);
	}
	
	/**
	 * Enables mapping controls when some element is checked for mapping.
	 */
	private void enableControls() {
		
		// Every control is turned on whatever the port choice; the next refreshMetadataItems
		// narrows them again by the selected index.
		skipRecordsLabel.setEnabled(true);
		maxRecordCountLabel.setEnabled(true);
		metadataCombo.setEnabled(true);
		outputPortSelector.setEnabled(true);
		mapByNameButton.setEnabled(true);
		mappingTreeViewer.getTree().setEnabled(true);
		cloverFieldsViewer.getTable().setEnabled(true);
		toolBar.setEnabled(true);
		skipRecordsText.setEnabled(true);
		maxRecordCountText.setEnabled(true);
		
		metadataLabel.setEnabled(true);
		metadataButton.setEnabled(true);
	}
	
	/**
	 * Adds a new field to metadata which is currently
	 * associated to the selected port.
	 * 
	 * @return name of the added field
	 */
	String resolveNewField(String fieldName) {

		// When the combo shows "<new metadata>", a new delimited metadata with one string field is
		// built and selected for the port. Otherwise the field is added to the existing metadata
		// through a command on the local stack.
		if (NEW_METADATA_LABEL.equals(metadataCombo.getText())) {
			
			//definition of new metadata
			
			GraphMetadata metadata = new GraphMetadata(generateMetadataId());
			
			// The field with a null parent is the record: its name is a default derived from the
			// metadata already added, its type is "delimited", its field delimiter is "|", and its
			// record delimiter is the default one.
			FieldMetadata recordField = new FieldMetadata(metadata, null);
			recordField.setName(new ExString(MetadataUtils.getDefaultRecordName(metadataRegistry.getAdded())));
			recordField.setType(new ExString("delimited"));
			recordField.setPropertyValue("fieldDelimiter", new ExString("|"));
			recordField.setPropertyValue("recordDelimiter", new ExString(MetadataUtils.getDefaultRecordDelimiter()));
			
			FieldMetadata childField = new FieldMetadata(metadata, recordField);
			// A name that is not a valid object name is kept as the field's label and normalized
			// into its name; the normalized name is what this method returns.
			if (!StringUtils.isValidObjectName(fieldName)) {
				childField.setLabel(new ExString(fieldName));
				fieldName = StringUtils.normalizeName(fieldName);
			}
			childField.setName(new ExString(fieldName));
			childField.setType(new ExString("string"));
			
			recordField.getChildFields().add(childField);
			metadata.getFields().add(recordField);
			
			// Registering as loaded makes the metadata appear in the combo, and registering as
			// added makes buildCommand add it to the graph.
			try {
				metadataRegistry.addLoaded(metadata);
				metadataRegistry.addAdded(metadata);
			} catch (Exception e) {
				MessageDialog.openError(getShell(), "Error", "Failed to load external metadata:\n\n" + e);
			}
			
			// The refresh rebuilds the combo keys so the new label exists before it is set as the
			// text, and applyMetadataSelection then assigns the new metadata to the selected port.
			refreshViews();
			metadataCombo.setText(getMetadataLabel(metadata));
			
			applyMetadataSelection();
			
		} else {
			// In the nested choice (index -1) the field goes to the parent's metadata; otherwise
			// it goes to the combo's.
			GraphMetadata metadata = null;
			if (outputPortSelector.getSelectedIndex() == -1) {
				metadata = getParentMetadata();
			} else {
				metadata = metadataRegistry.resolve(metadataRegistry.getByKey().get(metadataCombo.getText()));
			}
			if (!StringUtils.isValidObjectName(fieldName))
				fieldName = StringUtils.normalizeName(fieldName);
			
			// The name is made unique within the record field, the first field of the metadata.
			fieldName = uniqueFieldName(metadata.getFields().get(0), fieldName);
			AddFieldToMetadataCommand addCommand = new AddFieldToMetadataCommand(fieldName, fieldName, metadata);
			commandStack.execute(addCommand);
			// Metadata with an id are recorded as changed; buildCommand skips those that are also
			// in the added set.
			if (metadata.getId() != null)
				metadataRegistry.recordChange(metadata);
		}
		
		refreshViews();
		
		// The caller receives the possibly normalized or suffixed name, which may differ from the
		// argument.
		return fieldName;
	}

	/**
	 * Removes metadata fields from the current metadata model
	 * 
	 * @param fieldMetadata
	 */
	void addFields(FieldMetadata[] fieldMetadata) {
		// For each named field, its mapping is removed from the current model and the name is
		// passed to setGeneratedKey, the same pair of calls unmapSelectedCloverField makes. A
		// DeleteFieldsCommand on the local stack then deletes all the given fields, including any
		// without a name, from their metadata.
		String name;
		// The combo's metadata is looked up only to record it as changed once the fields are gone.
		GraphMetadata metadata = metadataRegistry.resolve(metadataRegistry.getByKey().get(metadataCombo.getText()));
		for (FieldMetadata field : fieldMetadata) {
			if (field.getName() != null) {
				name = field.getName().getValue();
				currentModel.removeFieldMapping((name));
				currentModel.setGeneratedKey(name);
			}
		}
		Command addFieldCommand = new DeleteFieldsCommand(fieldMetadata);
		commandStack.execute(addFieldCommand);
		
		if (metadata != null && metadata.getId() != null)
			metadataRegistry.recordChange(metadata);
		refreshViews();
	}
	
	/**
	 * Creates unique name for given field (name argument) in given parent field. 
	 * @param parentField
	 * @param baseName base field name
	 * @return a name not yet used in the parent field
	 */
	private String uniqueFieldName(FieldMetadata parentField, String baseName) {
		
		// The base name is returned unchanged when the parent field has no child of that name.
		if (!MetadataUtils.nameExists(baseName, parentField)) {
			return baseName;
		}
		
		// Suffixes count up from 1 until a free name is found: if "name" and "name1" exist, the
		// result is "name2".
		int index = 1;
		String result;
		do {
			result = baseName + index;
			index++;
		} while (MetadataUtils.nameExists(result, parentField));
		
		return result;
	}
	
	/**
	 * @param metadata
	 * @return label of the given metadata
	 */
	String getMetadataLabel(GraphMetadata metadata) {

		// Labels take the form "recordName (id:ID)" for metadata with an id and "recordName (<new
		// metadata>)" for metadata without one. A MetadataException while reading the record gives
		// plain NEW_METADATA_LABEL, and null metadata gives an empty string. These labels are the
		// keys of the registry's label map.
		if (metadata != null) {
			try {
				DataRecordMetadata recordMetadata = metadata.getMetadata();
				if (metadata.getId() != null)
					return recordMetadata.getName() + " (id:" + metadata.getId() + ")";
				else
					return recordMetadata.getName() + " (" + NEW_METADATA_LABEL + ")";
			} catch (MetadataException e) {
				return NEW_METADATA_LABEL;
			}
		} else {
			return "";
		}
	}
	
	boolean isNewMetadataSelected() {
		// True exactly when the selector reports -1, the nested choice that saveMetadataSettings
		// stores through setNested.
		return outputPortSelector.getSelectedIndex() == -1;
	}
	
	/**
	 * Refills the metadata combo and the output port selector
	 * and updates the controls depending on the selected port.
	 */
	private void refreshMetadataItems() {
		
		// The label map is rebuilt from the loaded metadata, so a renamed metadata gets a new key
		// here.
		metadataRegistry.clearByKey();
		for (GraphMetadata metadata : metadataRegistry.getLoaded())
			metadataRegistry.putByKey(getMetadataLabel(metadata), metadata);
			
		updatesEnabled = false;
		// The previous text is remembered because setItems clears it. It is restored if it is
		// still a key; otherwise "<new metadata>" is shown, unless the text was empty. For
		// example, after a metadata is renamed its old label is no longer a key, so the combo
		// falls back to "<new metadata>".
		String text = metadataCombo.getText();
		Map<String, GraphMetadata> map = metadataRegistry.getByKey();
		metadataCombo.setItems(map.keySet().toArray(new String[map.size()]));
		metadataCombo.add(NEW_METADATA_LABEL, 0);
		
		if (map.containsKey(text))
			metadataCombo.setText(text);
		else if (!StringUtils.isEmpty(text))
			metadataCombo.setText(NEW_METADATA_LABEL);
				
		updatesEnabled = true;
		
		// refill output port selector
		
		List<OutputPortConnector> portRecords = portGroup.getPortRecords();
		
		String[] items = new String[portRecords.size()];
		for (int i = 0; i < portRecords.size(); i++) {
			OutputPortConnector portRecord = portRecords.get(i);

			GraphMetadata metadata = null;			
			String name; 
			if (portRecord.getMetadata() != null) {
				metadata = portRecord.getMetadata();
				if (!metadata.isExternal()) {
					name = metadata.getName();
				} else {
					try {
						metadata.loadExternalMetadata();
						name = metadata.getFields().get(0).getName().toString();
					} catch (Exception e) {
						GuiPlugin.log(new Status(IStatus.WARNING, GuiPlugin.getID(), "Failed to load external metadata.", e));
						name = metadata.getFileURL().toString();
					}
				}
			} else {
				name = "<none>";
			}
			String label = i + " (" + name + ")";
			if (!portRecord.hasConnector())
				label += " (new metadata)";
			// The registry's port entries are updated for each index, so the configuration's
			// metadata provider and getParentMetadata see the current port metadata.
			metadataRegistry.putPort(i, metadata);
			items[i] = label;
		}
	
		// The selected index is saved and reselected around setItems, with the flag off so the
		// selector's own listeners do not report a change.
		int i = outputPortSelector.getSelectedIndex();
		updatesEnabled = false;
		outputPortSelector.setItems(items);
		outputPortSelector.selectIndex(i);
		updatesEnabled = true;
		
		// Enabling follows the index only when there is no model or the model is checked, so an
		// unchecked model keeps its controls disabled. Index -2 hides the metadata row and
		// disables the rest; index -1 keeps the row visible but disables the combo and button,
		// because nested mapping uses the parent's metadata.
		if (currentModel == null || currentModel.isMappingChecked()) {
			metadataLabel.setVisible(i != -2);
			metadataCombo.setVisible(i != -2);
			metadataButton.setVisible(i != -2);
			
			metadataLabel.setEnabled(i != -1);
			metadataCombo.setEnabled(i != -1);
			metadataButton.setEnabled(i != -1);
			mapByNameButton.setEnabled(i != -2);
			skipRecordsLabel.setEnabled(i != -2);
			maxRecordCountLabel.setEnabled(i != -2);
			mappingTreeViewer.getTree().setEnabled(i != -2);
			cloverFieldsViewer.getTable().setEnabled(i != -2);
			toolBar.setEnabled(i != -2);
		}
		
		// The table input follows the index: nothing for -2; the parent's metadata for -1, with
		// the table enabled only when a parent metadata exists; otherwise the combo's metadata, or
		// the NEW_FIELD_LABEL string when the combo text is not a key.
		if (i == -2) {
			cloverFieldsViewer.setInput(null);
		} else if (i == -1) {
			GraphMetadata metadata = getParentMetadata();
			metadataCombo.setText(getMetadataLabel(metadata));
			cloverFieldsViewer.setInput(metadata);
			if (currentModel == null || currentModel.isMappingChecked())
				cloverFieldsViewer.getTable().setEnabled(metadata != null);
		} else {
			GraphMetadata metadata = metadataRegistry.getByKey().get(metadataCombo.getText());
			if (metadata != null)
				cloverFieldsViewer.setInput(metadataRegistry.resolve(metadata));
			else
				cloverFieldsViewer.setInput(NEW_FIELD_LABEL);
		}
		
	}
	
	/**
	 * Updates corresponding output port and nested elements according to currently selected metadata.
	 */
	private void applyMetadataSelection() {
		
		// A change is reported only for selections made by the user, not while the code sets the
		// combo with updatesEnabled set to false.
		if (updatesEnabled) {
			onMappingChanged();
		}
		
		int outputPort = outputPortSelector.getSelectedIndex();
		GraphMetadata graphMetadata = metadataRegistry.resolve(metadataRegistry.getByKey().get(metadataCombo.getText()));

		// Only a real port index has a port record to receive the resolved metadata; the nested
		// and disabled choices leave the ports unchanged.
		if ((outputPort != -2) && (outputPort != -1)) {
			OutputPortConnector portRecord = portGroup.getPortRecords().get(outputPort);
			portRecord.setMetadata(graphMetadata);
		}

		refreshViews();
	}
	
	/**
	 * The combo and ports are rebuilt first because they decide the table input; the viewers and
	 * then the sash links are repainted after that.
	 */
	void refreshViews() {

		refreshMetadataItems();
		mappingTreeViewer.refresh();
		mappingTreeViewer.getTree().redraw();
		cloverFieldsViewer.refresh();
		sash.redraw();
	}
	
	/**
	 * Saves all currently entered/selected values for metadata and nested elements.
	 * Updates details of current mapping with current values.
	 */
	public void saveMetadataSettings() {
		
		if (currentModel != null) {
			
			// The selector index is stored as the output port, and the nested flag is derived from
			// that same index being -1.
			int output = outputPortSelector.getSelectedIndex();
			currentModel.setOutputPort(output);
			currentModel.setImplicitMapping(mapByNameButton.getSelection());
			currentModel.setNested(output == -1);
			
			// Long.valueOf throws NumberFormatException on empty or overflowing text, which stores
			// null: "" gives null, "20" gives 20, and twenty nines give null.
			try {
				currentModel.setSkipRecords(Long.valueOf(skipRecordsText.getText()));
			} catch (NumberFormatException e) {
				currentModel.setSkipRecords((Long) null);
			}
			
			try {
				currentModel.setNumRecords(Long.valueOf(maxRecordCountText.getText()));
			} catch (NumberFormatException e) {
				currentModel.setNumRecords((Long) null);
			}
		}
		
	}
	
	boolean canDelete() {
		
		// Returns false as soon as any selected item is an XMLNodeModel, DataRecordMetadata,
		// MappingEntry2 or ElementTarget; any other selection, including an empty one, returns
		// true.
		for (Iterator<?> it = ((IStructuredSelection) mappingTreeViewer.getSelection()).iterator(); it.hasNext(); ) {
			Object item = it.next();
			if ( (item instanceof XMLNodeModel) 
					|| (item instanceof DataRecordMetadata) 
					|| (item instanceof MappingEntry2) || (item instanceof ElementTarget))
				return false;
		}
		return true;
	}
	
	void editSelectedMetadata() {

		// The combo's metadata is opened in the metadata editor dialog; a non-null result replaces
		// it in the registry.
		GraphMetadata metadataToEdit = metadataRegistry.resolve(metadataRegistry.getByKey().get(metadataCombo.getText()));
		GraphMetadata editedMetadata = EditMetadataAction.editMetadata(metadataToEdit, getShell());

		if (editedMetadata != null) {
		
			// Metadata that is not external keeps the original id, so the edit replaces the graph
			// entry of that id when buildCommand runs.
			if (!metadataToEdit.isExternal())
				editedMetadata.setId(metadataToEdit.getId());

			// Edited metadata with an id is recorded as changed; without an id, it takes the
			// original's place in the added set, but only if the original was in that set.
			if (editedMetadata.getId() != null) {
				metadataRegistry.recordChange(editedMetadata);
			} else if (metadataRegistry.removeAdded(metadataToEdit)) {
				metadataRegistry.addAdded(editedMetadata);
			}
			// The original is swapped out of the loaded set, and the current combo label is
			// pointed at the edited object until the next refresh rebuilds the keys from the new
			// record name.
			metadataRegistry.removeLoaded(metadataToEdit);
			
			try {
				metadataRegistry.addLoaded(editedMetadata);
			} catch (Exception e1) {
				MessageDialog.openError(getShell(), "Error", "Failed to load external metadata:\n\n" + e1);
			}
			metadataRegistry.putByKey(metadataCombo.getText(), editedMetadata);
		}
		
		// The edited metadata is assigned to the port before the combo is set to its new label and
		// the views are rebuilt.
		applyMetadataSelection();
		metadataCombo.setText(getMetadataLabel(editedMetadata));
		refreshViews();
	}
	
	boolean isMappingConsistent(String parentKey, String generatedKey) {

		// The ";"-separated parent and generated keys of the current model are split into sets,
		// and the candidate pair is added. The mapping is consistent when both sets have the same
		// size, or when there are several parent keys and a single generated key. For example,
		// parent "a;b" with generated "x" plus candidates "c" and "x" gives sizes 3 and 1, which
		// is true; parent "a" with generated "x" plus candidates "a" and "y" gives sizes 1 and 2,
		// which is false.
		Set<String> parentKeys = new HashSet<String>();
		if (currentModel.getParentKey() != null) {
			String[] parts = currentModel.getParentKey().split(";");
			for (String part : parts) {
				parentKeys.add(part);
			}
		}
		parentKeys.add(parentKey);
		
		Set<String> generatedKeys = new HashSet<String>();
		if (currentModel.getGeneratedKey() != null) {
			String[] parts = currentModel.getGeneratedKey().split(";");
			for (String part : parts) {
				generatedKeys.add(part);
			}
		}
		generatedKeys.add(generatedKey);
		
        return ((generatedKeys.size() == parentKeys.size()) || (parentKeys.size() > 1 && generatedKeys.size() == 1));
	}
	
	/**
	 * @return unique metadata identifier
	 */
	private String generateMetadataId() {

		// The first call asks the graph for an id; later calls derive the next id from the last
		// one handed out instead of calling createMetadataId again.
		if (generatedMetadataId == null)
			generatedMetadataId = graph.createMetadataId();
		else
			generatedMetadataId = graph.getNextUniqueId(generatedMetadataId);
		
		return generatedMetadataId;
	}

	/**
	 * Maps a dropped field on given Clover field. 
	 * @param droppedObject dropped object
	 * @param cloverField
	 * @return true if a mapping was created, false otherwise
	 */
	boolean mapDroppedField(Object droppedObject, String cloverField) {
		
		// Whether the model accepted the mapping decides the result; only on success is the change
		// reported and the sash redrawn to paint the new link.
		if (currentModel.addMapping(droppedObject, cloverField)) {
			onMappingChanged();
			sash.redraw();
			return true;
		}
		return false;
	}
		
	/**
	 * @return metadata associated with the output port currently selected in output metadata combo box 
	 */
	public GraphMetadata getSelectedMetadata() {
		// The combo text is looked up in the registry's label map and the match is resolved before
		// it is returned.
		String metadataText = metadataCombo.getText();
		if (metadataText != null)
			return metadataRegistry.resolve(metadataRegistry.getByKey().get(metadataText));
		else
			return null;
	}
	
	/**
	 * @return current mapping validator
	 */
	public MappingValidator getValidator() {
		return validator;
	}

	/** 
	 * Shows the metadata of the selected output port in the metadata combo box.
	 */
	void selectPortMetadata() {
		
		// A change is reported only when the port was picked by the user rather than set by
		// setEditedModel.
		if (updatesEnabled) {
			onMappingChanged();
		}
		
		int portIndex = outputPortSelector.getSelectedIndex();
		
		// For a real port, the combo shows that port's metadata label, or "<new metadata>" when
		// the port has none; metadata without a graph is attached to this graph first.
		if ((portIndex != -2) && (portIndex != -1)) {
			OutputPortConnector portRecord = portGroup.getPortRecords().get(portIndex);
			if (portRecord.getMetadata() != null) {
				if (portRecord.getMetadata().getGraph() == null) {
					portRecord.getMetadata().setGraph(graph);
				}
				metadataCombo.setText(getMetadataLabel(portRecord.getMetadata()));
			} else {
				metadataCombo.setText(NEW_METADATA_LABEL);
			}
		}

		// The views are refreshed and the tree expanded so the rows for the newly chosen metadata
		// are visible.
		refreshViews();
		mappingTreeViewer.expandAll();
		
	}
	
	/**
	 * Removes selected field mappings from current XML mapping model.
	 */
	private void unmapSelectedFields() {
		
		// Each selected item is handled by its type. An XmlTreeNode removes the field map key
		// built from its name twice; an AncestorField removes that ancestor mapping; a non-parent
		// FieldModel removes the output field it maps to; a parent FieldModel is handed to
		// setParentKey; a FieldMapping clears the sequence id and field. Items of any other type
		// are ignored.
		for (Iterator<?> it = ((IStructuredSelection) mappingTreeViewer.getSelection()).iterator(); it.hasNext(); ) {
			Object selection = it.next();
			if (selection instanceof XmlTreeNode) {
				final String xmlField = ((XmlTreeNode) selection).getName();
				currentModel.getFieldMap().remove(new XmlFieldKey(xmlField, xmlField));
			} else if (selection instanceof XMLNodeModel.AncestorField) {
				currentModel.removeAncestorMapping((XMLNodeModel.AncestorField) selection);
			} else if (selection instanceof FieldModel) {
				if (!((FieldModel) selection).isParentField())
					currentModel.removeFieldMapping(currentModel.getInputFieldMap().get(selection));
				else
					currentModel.setParentKey((FieldModel) selection);
			} else if (selection instanceof FieldMapping) {
				currentModel.setSequenceId(null);
				currentModel.setSequenceField(null);
			}
		}
		// The change is reported once, after all the selected mappings are removed.
		onMappingChanged();
		refreshViews();
		return;
	}
	
	/* 
	 * Removes selected mappings containing selected Clover field from current mapping model.
	 */	
	private void unmapSelectedCloverField() {
		
		// Only the first selected output field is unmapped: its mapping is removed and its name is
		// passed to setGeneratedKey. The change is reported even when that first item is not a
		// FieldMetadata.
		Object selection = ((IStructuredSelection) cloverFieldsViewer.getSelection()).getFirstElement();
		if (selection instanceof FieldMetadata) {
			currentModel.removeFieldMapping(((FieldMetadata) selection).getName().getValue());
			currentModel.setGeneratedKey(((FieldMetadata) selection).getName().getValue());
		}
		onMappingChanged();
		refreshViews();
		return;
	}

	/**
	 * Removes selected mappings from current mapping model.
	 */
	void unmapSelection() {
		// A selected output field in the table takes precedence; the tree selection is used only
		// when the table has none and the tree selection is not empty.
		if (((IStructuredSelection) cloverFieldsViewer.getSelection()).getFirstElement() instanceof FieldMetadata) 
			unmapSelectedCloverField();
		else if (!((IStructuredSelection) mappingTreeViewer.getSelection()).isEmpty())
			unmapSelectedFields();
	}
	
	/**
	 * Removes all mappings for the current mapping model.
	 */
	void unmapAll() {
		// The change is reported first, and then every mapping of the current model is cleared.
		onMappingChanged();
		currentModel.clear();
		refreshViews();
	}

	/**
	 * Shared by the Unmap all items of both popups; default selection does nothing.
	 */
	class UnmapAllListener implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

		@Override
		public void widgetSelected(SelectionEvent arg0) {
			unmapAll();
		}

	}
	
	/**
	 * Clears the Clover fields selection when XML fields get selected.
	 */
	class TreeSelectionSyncListener implements ISelectionChangedListener {
		
		/**
		 * A non-empty tree selection clears the table selection; the sash is redrawn in both cases
		 * so the highlighted link follows.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			if (selection.isEmpty()) {
				sash.redraw();
				return;
			}
			cloverFieldsViewer.getTable().deselectAll();
			sash.redraw();
		}
	}
	
	/**
	 * Synchronizes XML fields selection with Clover fields selection.
	 */
	private class TableSelectionSyncListener implements ISelectionChangedListener {
		
		/**
		 * The tree selection is cleared, and the output field name is taken from a FieldMetadata
		 * item or a plain String item, such as the NEW_FIELD_LABEL placeholder.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			final IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			if (selection.isEmpty()) {
				sash.redraw();
				return;
			}
			mappingTreeViewer.getTree().deselectAll();

			Object cloverFieldObject = selection.getFirstElement();
			String cloverField = null;
			
			if (cloverFieldObject instanceof FieldMetadata) {
				cloverField = ((FieldMetadata)cloverFieldObject).getName().toString();
			} else if (cloverFieldObject instanceof String) {
				cloverField = (String) cloverFieldObject;
			}
			
			// The first field map entry whose target equals the name decides: its leaf is looked
			// up by resolved name and its tree item selected if found, and the search ends there
			// whether or not an item was found.
			if (currentModel.getFieldMap() != null) {
				for (Map.Entry<XmlFieldKey, String> mapping : currentModel.getFieldMap().entrySet()) {
					if (mapping.getValue().equals(cloverField)) {
						TreeItem mappedItem = mappingTreeViewer.findTreeItem(currentModel.getLeafByName(mapping.getKey().getResolvedName()));
						if (mappedItem != null) {
							mappingTreeViewer.getTree().setSelection(mappedItem);
						}
						sash.redraw();
						return;
					}
				}
			}
			// Without a direct mapping, an ancestor mapping for the name selects the child item of
			// that ancestor whose text equals the ancestor field, but only when the ancestor's
			// item is expanded.
			if (currentModel.hasAncestorMappings()) {
				
				XMLNodeModel.AncestorField af = currentModel.findAncestorMapping(cloverField);
				if (af != null) {
					TreeItem item = mappingTreeViewer.findTreeItem(af.ancestor);
					if (item != null && item.getExpanded()) {
						for (TreeItem i : item.getItems()) {
							if (i.getText().equals(af.ancestorField)) {
								mappingTreeViewer.getTree().setSelection(i);
								sash.redraw();
								return;
							}
						}
					}
				}
			}
			sash.redraw();
		}
	}
	
	/**
	 * Rebuilds the combo and the port selector whenever the port list reports a change.
	 */
	class GroupChangeListener implements PortList.PortListener {

		@Override
		public void onPortsChanged(PortList changedGroup) {
			refreshMetadataItems();
		}
	}
	
	/** Called when the mapping changes; does nothing by default. */
	public void onMappingChanged() {}
	
	
	/**
	 * Verify listener for the two count fields: each inserted character must be a digit or the
	 * whole insertion is refused. Empty text, as sent for deletion, passes, so clearing a field is
	 * allowed. For example, typing "5" is accepted and pasting "1a" is rejected entirely.
	 */
	class DigitsOnlyListener implements Listener {

		@Override
		public void handleEvent(Event e) {
			String string = e.text;
	        char[] chars = new char[string.length()];
	        string.getChars(0, chars.length, chars, 0);
	        for (int i = 0; i < chars.length; i++) {
	        	if (!('0' <= chars[i] && chars[i] <= '9')) {
	        		e.doit = false;
	        		return;
	        	}
	        }
		}
		
	}
	
	/**
	 * Flashes random colors over the controls of the shell for about a second.
	 */
	private class ColorFlashMouseAdapter extends MouseAdapter {

		Timer flashTimer = new Timer();
		
		private Random random = new Random();

		public void mouseDown(MouseEvent event) {

			final TimerTask easterEggTask = new TimerTask() {

				@Override
				public void run() {
					try {
						getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								flashChildren(getShell(), true);
								getShell().redraw();

							}
						});
					} catch (SWTException ex) {
						cancel();
					}

				}
			};

			final TimerTask cancelEggTask = new TimerTask() {

				@Override
				public void run() {
					easterEggTask.cancel();
					cancel();
					try {
						getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								flashChildren(getShell(), false);
								getShell().redraw();
							}
						});
					} catch (SWTException ex) {
					}

				}
			};

			flashTimer.schedule(easterEggTask, 0, 50);
			flashTimer.schedule(cancelEggTask, 1000, 1000);
		}

		private void flashChildren(Composite composite, boolean egg) {
			for (Control child : composite.getChildren()) {
				if ((egg && random.nextBoolean()) || !egg) {
					flashControl(child, egg);
				}
				if (child instanceof Composite) {
					flashChildren((Composite) child, egg);
				}
			}
		}

		private void flashControl(Control control, boolean eggActive) {
			Color background = eggActive ? getDisplay().getSystemColor(2 + random.nextInt(15)) : null;
			Color foreground = eggActive ? getDisplay().getSystemColor(2 + random.nextInt(15)) : null;
			control.setBackground(background);
			control.setForeground(foreground);
		}

	}
	
}
