/*
 * Builds a visual editor for a tree-writer mapping. Input-record metadata sits on the left, a
 * canvas draws connection lines between fields and mapping nodes, a three-column mapping tree sits
 * on the right, and a property sheet sits below a horizontal sash. The constructor builds the
 * validator, tagger and field collector, all sharing one port map keyed by list position.
 * createControl must run before setMappingXml, which parses the XML, switches the stack layout
 * between the message placeholder and the editor, and passes the new mapping to every helper. Cell
 * edits and mapping loads go through onChange, which revalidates, retags, recollects connections,
 * refreshes every view and notifies modify listeners.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.PropertyEntry;
import com.tordarel.gui.jface.PropertySheetBase;
import com.tordarel.gui.model.ETLComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.stream.XMLStreamException;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.eclipse.jface.action.AbstractGroupMarker;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.Namespace;
import org.aldetec.component.tree.writer.model.design.TemplateEntry;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;
import org.aldetec.component.tree.writer.model.design.WildcardNode;
import org.aldetec.component.tree.writer.util.AbstractMappingValidator;
import org.aldetec.component.tree.writer.util.MappingError;
import org.aldetec.component.tree.writer.util.MappingTagger;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * 
 * Visual editor of a tree writer mapping.
 * The mapping can be replaced at any time by calling setMappingXml.
 * 
 */
public class MappingViewer implements ModelListener {
    
	/**
	 * Width in pixels of the connection canvas between the two trees. It is also passed to the
	 * line painter and subtracted when the right sash is dragged.
	 */
	private static final int SIDE_PANEL_WIDTH = 90;
	/**
	 * Horizontal step in the status column: the error image is drawn at x and the processing image
	 * at x + 16, so both fit in the column's 34-pixel minimum width.
	 */
	private static final int ICON_SIZE = 16;
	/**
	 * Used as the initial placeholder text, and again in setMappingXml with the parse exception
	 * message appended.
	 */
	private static final TextResource UNABLE_TO_EDIT_MESSAGE = GraphEditor.getResources()
    				.createText("TransformMappingViewer.UnableToEditAsMappingMessage"
    				, "Warning:\n  This XML mapping cannot be edited in visual mapping editor.\n\n");
	/**
	 * Shown after schema-based generation when setMappingXml leaves the viewer without a loaded
	 * mapping.
	 */
	private static final TextResource SCHEMA_ERROR_MESSAGE = GraphEditor.getResources()
					.createText("XmlWriterMappingViewer.XmlScheamIOErrorMessage"
					, "Error during schema generation.");
	/**
	 * Shown when serialising the mapping fails, followed by the exception message on a new line.
	 */
	private static final TextResource MAPPING_ERROR_MESSAGE = GraphEditor.getResources()
					.createText("XmlWriterMappingViewer.XmlMappingErrorMessage"
					, "Error during mapping generation.");
	private static final TextResource NODE_LABEL = GraphEditor.getResources()
					.createText("XmlWriterMappingViewer.FieldNode"
					, "Node");	
	private static final TextResource CONTENT_LABEL = GraphEditor.getResources()
					.createText("XmlWriterMappingViewer.Content"
					, "Content");	
	
	public static final int MARGIN = 5;
	/**
	 * Each listener receives a null event from fireModified, so listeners may use the call only as
	 * a signal, not read the event.
	 */
	private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>(); 
	
	/** The main model. */
	private TreeWriterMapping mapping; 
	/** Helper object to validate mapping. */
	private AbstractMappingValidator mappingValidator;	
	/** Helper object to tag mapping. */
	private MappingTagger mappingTagger;
	/** Helper object to find connected fields. */
	private MappingFieldCollector connections;
	
	/**
	 * When non-null, and the context does not enable mapping, a root-element combo is offered; its
	 * selection index indexes this array directly.
	 */
	private SchemaGlobalElement[] globalElements;
	/**
	 * A record's position in this list is its port number for the validator, tagger and collector
	 * (see indexPortsById).
	 */
	private List<DataRecordMetadata> inputMetadata;
	
	/**
	 * Created in attachListeners, so it exists only after createControl; onChange feeds it the tag
	 * map and the collected field connections.
	 */
	private MappingLinePainter connectionPainter;
	private Composite connectionCanvas;
	
	/**
	 * Supplies the graph that the source metadata tree is built from.
	 */
	private ETLComponent component;
	
	/** The main layout selector - switches between the editor and the message placeholder. */
	private StackLayout stackLayout;
	/** Main composite - contains {@link #splitComposite} or {@link #placeholderComposite}. */
	private Composite cardComposite;
	/** Contains the mapping editor. */
	private Composite splitComposite;
	/** Shows a message when the mapping cannot be edited. */
	private Composite placeholderComposite;
	private Label messageLabel;

	private Combo generateCombo;
	private Button generateButton;
    private MappingTreeViewer modelViewer;
    private PropertySheetBase propertiesPanel;
    private MappingLabels sourceViewer;
    private MappingPropertySourceProvider propertyModel;
    private ToolBarManager toolBarManager;
    private MappingViewerFactory editorContext;
    
    /** Map of error warning images. */    
    private Map<Object, MappingEntry> statusImages = new HashMap<Object, MappingEntry>();

    /** True if mapping is set and the editor is shown. */
	private boolean mappingLoaded = false;
	/** True if modified, but the command stack is not modified. */
	private boolean dirty = false;
    
    /**
     * Creates a new instance.
     * 
     * @param globalElements list of all {@link SchemaGlobalElement}s found within schema file; or <code>null</code> if not available
     * @param inputMetadata input port metadata
     * @param component current component
     * @param sortHints sort hints passed to the mapping tagger
     * @param partition whether the "partition" option is enabled
     * @param oneRecordPerFile whether the "oneRecordPerFile" option is enabled
     * @param oneMaxRecord whether the "one max record per group" option is enabled 
     */
    public MappingViewer(SchemaGlobalElement[] globalElements,
    		List<DataRecordMetadata> inputMetadata, ETLComponent component,
    		String sortHints, boolean partition,
    	    boolean oneRecordPerFile, boolean oneMaxRecord, MappingViewerFactory configuration) {
    	this.globalElements = globalElements;
    	this.inputMetadata = inputMetadata;
    	this.component = component;
    	
    	// One map is shared by the validator, collector and tagger, so all three resolve a port
    	// number to the same record.
    	Map<Integer,DataRecordMetadata> inPorts = indexPortsById(inputMetadata);

		// The validator's boolean flag is true when either oneRecordPerFile or oneMaxRecord is
		// set. For example, true and false gives true.
		mappingValidator = configuration.createMappingValidator(inPorts, oneRecordPerFile || oneMaxRecord);
    	connections = new MappingFieldCollector(inPorts);
		mappingTagger = new MappingTagger(inPorts, sortHints, oneMaxRecord);
		// Partition handling is configured separately from the tagger's constructor arguments.
		mappingTagger.setResolvePartition(partition);
		this.editorContext = configuration;
	}

    /**
     * Returns null until createControl has built the tree.
     */
    public TreeViewer getModelViewer() {
    	return modelViewer;
    }
    
    /**
     * Creates main components of the control.
     * @param parent
     */
	public void createControl(Composite parent) {
		// The wrapper is bound before the mapping tree exists. The tree is plugged in once
		// createModelViewer has run, so anything bound here tracks its selection from then on.
		DelegatingSelectionProvider selectionProviderWrapper = new DelegatingSelectionProvider();
		editorContext.bindSelection(mappingTagger, selectionProviderWrapper);
		
		/*
		 * The first (top) composite either contains a placeholder with a message,
		 * or split composite which contains the editor.
		 */
		createPlaceholder(parent);

		// Second child of cardComposite; the stack layout keeps the placeholder on top until
		// setMappingXml loads a mapping.
		splitComposite = new Composite(cardComposite, SWT.NONE);
    	splitComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        splitComposite.setLayout(new FormLayout());
        
        // Starts at 75% of the height: both trees and the canvas sit above it, and the property
        // sheet sits below.
        final Sash horizontalSash = new Sash(splitComposite, SWT.HORIZONTAL);
        FormData formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        formData.bottom = new FormAttachment(75, 0);
        horizontalSash.setLayoutData(formData);
        horizontalSash.addSelectionListener(new SelectionAdapter() {
 
            @Override
            public void widgetSelected(SelectionEvent e) {
            	((FormData) horizontalSash.getLayoutData()).bottom = new FormAttachment(0, e.y);
                horizontalSash.getParent().layout();
            }
        });
        
        // The left sash starts at 30% of the width. The right sash is attached to the canvas's
        // right edge, so it always sits one canvas width after the left sash.
        final Sash leftVerticalSash = new Sash(splitComposite, SWT.VERTICAL);
        final Sash rightVerticalSash = new Sash(splitComposite, SWT.VERTICAL);
        connectionCanvas = new Composite(splitComposite, SWT.DOUBLE_BUFFERED);
        
        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
   		formData.bottom = new FormAttachment(horizontalSash, 0);
        formData.left = new FormAttachment(30, 0);
        leftVerticalSash.setLayoutData(formData);
        leftVerticalSash.addSelectionListener(new SelectionAdapter() {
 
            @Override
            public void widgetSelected(SelectionEvent e) {
                FormData data = (FormData) leftVerticalSash.getLayoutData();
                // Keeps the position as a fraction of the parent width so it scales on resize. For
                // example, e.x=240 in an 800-pixel parent gives 240/800, or 30%.
                data.left.numerator = e.x;
                data.left.denominator = leftVerticalSash.getParent().getBounds().width;
                leftVerticalSash.getParent().layout();
            }
        });
       
        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
   		formData.bottom = new FormAttachment(horizontalSash, 0);
        formData.left = new FormAttachment(connectionCanvas, 0);
        rightVerticalSash.setLayoutData(formData);
        rightVerticalSash.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Dragging the right sash moves the left sash instead, because the canvas has a
                // fixed width and the right sash hangs off it. For example, e.x=500 with 3-pixel
                // sashes puts the left sash at 500−90−6=404, so the right sash lands back near
                // 500.
                FormData data = (FormData) leftVerticalSash.getLayoutData();
                data.left.numerator = e.x - SIDE_PANEL_WIDTH - 2 * rightVerticalSash.getBounds().width; 
                data.left.denominator = leftVerticalSash.getParent().getBounds().width;
                rightVerticalSash.getParent().layout();
            }
        });
        
        sourceViewer = new MappingLabels(splitComposite, component.getGraph(), inputMetadata, 
        		MetadataTreeContentProvider.SHOW_RECORDS, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION, false);
        // Field metadata is compared by reference, so two fields with equal values in different
        // records stay separate tree items. All other elements use their own equals and hashCode.
        sourceViewer.getViewer().setComparer(new IElementComparer() {
			@Override
			public int hashCode(Object element) {
				if(element instanceof DataFieldMetadata)
					return System.identityHashCode(element); // DataFieldMetadata;
				else
					return element.hashCode();
			}
			@Override
			public boolean equals(Object a, Object b) {
				if(a instanceof DataFieldMetadata && b instanceof DataFieldMetadata)
					return a == b; // DataFieldMetadata;
				else 
					return a.equals(b);
			}
		});
        
        // Source fields are dragged through the local selection transfer; the property sheet and
        // the mapping tree accept the same transfer and operations.
        int operations = DND.DROP_COPY| DND.DROP_MOVE;
        Transfer[] transfers = new Transfer[] {LocalSelectionTransfer.getTransfer()};
        TreeViewer treeViewer = sourceViewer.getViewer(); 
        treeViewer.addDragSupport(operations, transfers, new TreeDragSourceListener(treeViewer));
        // Wraps the tree's existing label provider so that fields taking part in a connection get
        // a different font; onChange refreshes which fields those are.
        treeViewer.setLabelProvider(new ConnectedFieldLabelProvider((ITableLabelProvider) treeViewer.getLabelProvider(), sourceViewer.getControl()));
        
        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
   		formData.bottom = new FormAttachment(horizontalSash, 0);
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(leftVerticalSash, 0);
        sourceViewer.getControl().setLayoutData(formData);

        // The canvas has a fixed width of SIDE_PANEL_WIDTH and starts at the left sash, which is
        // what lets the right sash follow it.
        formData = new FormData(SIDE_PANEL_WIDTH, SWT.DEFAULT);
        formData.top = new FormAttachment(0, 0);
   		formData.bottom = new FormAttachment(horizontalSash, 0);
        formData.left = new FormAttachment(leftVerticalSash, 0);
        connectionCanvas.setLayoutData(formData);
        
        final Composite toolbarComposite = new Composite(splitComposite, SWT.NONE);
        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(rightVerticalSash, 0);
        formData.right = new FormAttachment(100, MARGIN);
        toolbarComposite.setLayoutData(formData);
        createToolBar(toolbarComposite);

        Composite c = new Composite(splitComposite, SWT.NONE);
        formData = new FormData();
        // The main composite's edges reach MARGIN pixels past the toolbar, the sash, the right
        // sash and the right border.
        formData.top = new FormAttachment(toolbarComposite, -MARGIN);
        formData.bottom = new FormAttachment(horizontalSash, MARGIN);
        formData.left = new FormAttachment(rightVerticalSash, -MARGIN);
        formData.right = new FormAttachment(100, MARGIN);
        c.setLayoutData(formData);
        c.setLayout(new GridLayout(1, false));
        
        // If we know the global elements contained in schema, PROVIDE SCHEMA generation combo box
        if (globalElements != null && !editorContext.isMappingEnabled()) {
	        	Composite genComposite = new Composite(c, SWT.NONE);
	        	genComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	        	genComposite.setLayout(new GridLayout(3, false));
	    		generateCombo = SchemaRootWidgets.createRootElementCombo(genComposite, globalElements);
	    		generateCombo.addSelectionListener(new SelectionListener() {
	    			public void widgetSelected(SelectionEvent e) {
	    				// The generate button is enabled only while a root element is selected in
	    				// the combo.
	    				generateButton.setEnabled(generateCombo.getSelectionIndex() >= 0);
	    			}
	    			public void widgetDefaultSelected(SelectionEvent e) {
	    			}
	    		});
	    		generateButton = SchemaRootWidgets.createChangeRootButton(genComposite);
	    		generateButton.addSelectionListener(new SelectionListener() {
	    			@Override
	    			public void widgetDefaultSelected(SelectionEvent e) {
	    			}
	    			@Override
	    			public void widgetSelected(SelectionEvent e) {
	    				// Asks for confirmation first; declining leaves the current mapping
	    				// untouched.
	    				if (!MessageDialog.openQuestion(splitComposite.getShell(), "Mapping generation",
	    						"Current mapping will be lost. Continue anyway?")) {
	    					return;
	    				}
	        			int selected = generateCombo.getSelectionIndex();
	    				if (selected >= 0) {
	    	    			// Builds mapping XML from the chosen schema element and the input
	    	    			// records, then loads it. The dirty flag is set even if the load
	    	    			// fails.
	    	    			String result = MappingGenerator.generate(globalElements[selected], inputMetadata);
	    	    			setMappingXml(result);
	    	    			dirty = true;
	    	    			// setMappingXml clears mappingLoaded when parsing fails, so this error
	    	    			// also appears when a mapping was showing before.
	    	    			if (!mappingLoaded) {
	    	    				MessageDialog.openError(splitComposite.getShell()
	    	    						, MappingEditorComposite.ERROR_TITLE.toString()
	    	    						, SCHEMA_ERROR_MESSAGE.toString());
	    	    				return;
	    	    			}
	    				}
	    			}
	    		});
        }

	        
		// Model viewer...
        final Composite c2 = new Composite(c, SWT.NONE);
        c2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // Must come before the property wiring and attachListeners, because both use modelViewer.
        createModelViewer(c2);
        selectionProviderWrapper.setSelectionProvider(modelViewer);

		// Properties panel
        propertiesPanel = new PropertySheetBase();
		propertiesPanel.createControl(splitComposite);
		// Receives the mapping field as it is now; setMappingXml later passes each newly loaded
		// mapping on through setMapping.
		propertyModel = editorContext.createPropertySourceProvider(mappingValidator, mappingTagger, inputMetadata, mapping);
		propertiesPanel.setPropertySourceProvider(propertyModel);
		propertiesPanel.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Any selection change in the property sheet notifies the modify listeners.
				fireModified();//XXX only if changed?
			}
		});
		TreeViewer propertiesTreeViewer = propertiesPanel.getViewer().getTreeViewer();
		
		// Drops onto property rows are checked and performed by PropertyDropAdapter against the
		// row's descriptor.
		propertiesTreeViewer.addDropSupport(operations, transfers, new PropertyDropAdapter(propertiesTreeViewer));
        formData = new FormData();
        formData.top = new FormAttachment(horizontalSash, 0);
   		formData.bottom = new FormAttachment(100, 0);
   		formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        propertiesPanel.getControl().setLayoutData(formData);
        
        modelViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Only the first selected node is shown in the property sheet, even when several
				// are selected.
				ITreeSelection selection = (ITreeSelection) modelViewer.getSelection();
				propertiesPanel.setInput(new Object[] {selection.getFirstElement()});
				fireModified();//XXX only if changed? 
				updateActions();
				// The connection canvas is repainted after every selection change in the mapping
				// tree.
				connectionCanvas.redraw();	
			}
		});
        
        // The same listener goes on both the mapping tree and the property tree. Both pass the
        // mapping tree's selection, so a key pressed in the property sheet acts on the selected
        // node.
        KeyListener keyListener = new KeyAdapter() {
        	public void keyPressed(KeyEvent e) {
        		editorContext.handleKey(e, modelViewer.getSelection());
        	}
        };
        modelViewer.getControl().addKeyListener(keyListener);
        propertiesPanel.getViewer().getTreeViewer().getControl().addKeyListener(keyListener);
        
        // Comes last because it needs the source tree, the mapping tree and the canvas to exist.
        attachListeners();
        
        editorContext.addListener(this);
    }

	/**
	 * Tool items come from the editor context. The "More actions" drop-down is added only when
	 * editorContext.isDirty() returns true.
	 */
	private void createToolBar(Composite c2) {
		ToolBar toolBar = new ToolBar(c2, SWT.FLAT | SWT.RIGHT);
		toolBarManager = new ToolBarManager(toolBar);
		editorContext.contributeToolBar(toolBarManager);
		if (editorContext.isDirty()) {
			final MenuManager moreActionsMenuManager = new MenuManager();
			// The menu is emptied and refilled each time it opens: the context fills it, then
			// pruneMenu strips disabled and empty entries.
			moreActionsMenuManager.setRemoveAllWhenShown(true);
			moreActionsMenuManager.addMenuListener(new IMenuListener() {
				public void menuAboutToShow(IMenuManager manager) {
					updateActions();
					editorContext.updateMenu(manager, modelViewer.getSelection());
					pruneMenu(manager);
				}
			});
			ContextMenuAction action = new ContextMenuAction("More actions", moreActionsMenuManager) {
				public void runWithEvent(Event event) {
					if (event.widget instanceof ToolItem) {
						ToolItem item = (ToolItem) event.widget;
						Menu menu = moreActionsMenuManager.createContextMenu(item.getParent());
						Rectangle rect = item.getBounds();
						// Places the menu under the clicked tool item. The item's x and height are
						// mapped from toolbar coordinates to display coordinates.
						Point pt = toolBar.toDisplay(new Point(rect.x, rect.height));
						menu.setLocation(pt.x, pt.y);
						menu.setVisible(true);
					}
				}
			};

			toolBarManager.add(action);
		} 
		toolBarManager.update(true);
		// Packs the toolbar to the size of the items just contributed.
		toolBar.pack();
	}
	
	private void updateActions() {
		// Lets the context enable or disable tool items for the current selection, then forces the
		// toolbar to repaint them.
		editorContext.updateToolBar(modelViewer.getSelection(),toolBarManager);
		toolBarManager.update(true);
	}

	private void createModelViewer(Composite c2){
		// Redrawing the tree also redraws the connection canvas, so the lines follow the tree.
		// checkSubclass is emptied because SWT otherwise rejects subclasses of its widgets.
		Tree tree = new Tree(c2, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION) {
			@Override
			public void redraw() {
				super.redraw();
				connectionCanvas.redraw();
			}
			@Override
			protected void checkSubclass() {
			}
		};
		modelViewer = new MappingTreeViewer(tree);
		modelViewer.setContentProvider(editorContext.createContentProvider());
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tree.setHeaderVisible(true);
		
		// Node column
		tree.setLinesVisible(true);
		// Column 0 shows node labels; name editing is attached only when
		// editorContext.isReadOnly() returns true.
		TreeViewerColumn nodeColumn = new TreeViewerColumn(modelViewer, SWT.LEFT);
		nodeColumn.setLabelProvider(editorContext.createLabelProvider(mappingValidator, mappingTagger));
		if (editorContext.isReadOnly()) { //XXX review condition 
			nodeColumn.setEditingSupport(new NameEditingSupport(modelViewer));
		}
		TreeColumn c = nodeColumn.getColumn();
		c.setText(NODE_LABEL.toString());
		c.setResizable(true);
	
		// Warnings and errors column
		TreeViewerColumn statusColumn = new TreeViewerColumn(modelViewer, SWT.LEFT);
		statusColumn.setLabelProvider(editorContext.createLabelProvider(mappingValidator, mappingTagger, statusImages));
		c = statusColumn.getColumn();
		c.setResizable(false);

		Listener paintListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Only status-column cells are painted here. The error and processing images of
				// the item's entry are drawn side by side at the cell origin.
				if (event.type == SWT.PaintItem && event.index == 1) {
					int x = event.x, y = event.y;

					TreeItem item = (TreeItem) event.item;
					
					MappingEntry toPaint = statusImages.get(item.getData());
					if (toPaint != null) {
						if (toPaint.getErrorImage() != null) {
							event.gc.drawImage(toPaint.getErrorImage(), x, y);
						}
						if (toPaint.getProcessingImage() != null) {
							event.gc.drawImage(toPaint.getProcessingImage(), x + ICON_SIZE, y);
						}
					}
				}
			}
		};
		tree.addListener(SWT.PaintItem, paintListener);
		
		// Content column
		TreeViewerColumn contentColumn = new TreeViewerColumn(modelViewer, SWT.LEFT);
		contentColumn.setLabelProvider(editorContext.createEditLabelProvider(mappingValidator, mappingTagger));
		contentColumn.setEditingSupport(new ValueEditingSupport(modelViewer));
		c = contentColumn.getColumn();
		c.setText(CONTENT_LABEL.toString());
		c.setResizable(false);
		
		// The node and content columns share the spare width equally, each at least 150 px. The
		// status column has weight 0 and a minimum of 34 px.
		TreeColumnLayout layout = new TreeColumnLayout();
		layout.setColumnData(nodeColumn.getColumn(), new ColumnWeightData(50, 150, true));
		layout.setColumnData(statusColumn.getColumn(), new ColumnWeightData(0, 34, false));
		layout.setColumnData(contentColumn.getColumn(), new ColumnWeightData(50, 150, false));
		
		c2.setLayout(layout);
		ColumnViewerToolTipSupport.enableFor(modelViewer, ToolTip.NO_RECREATE); 

		ColumnViewerEditorActivationStrategy actSupport = 
				new ColumnViewerEditorActivationStrategy(
			modelViewer) {
					@Override
					protected boolean isEditorActivationEvent(
							ColumnViewerEditorActivationEvent event) {
						// Accepts only double click and the raw activation event type code 3. Any other
						// event, such as programmatic activation, does not open a cell editor.
						return event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
								|| event.eventType == 3
								;
					}
		};

		// No focus cell manager is passed, so only the activation strategy above decides when a
		// cell editor opens.
		TreeViewerEditor.create(modelViewer,
				null, actSupport, ColumnViewerEditor.DEFAULT);

		final MenuManager menuMgr = new MenuManager();
		// The context menu is rebuilt on every opening from the current selection, then pruned.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				updateActions();
				editorContext.contributeMenu(manager, modelViewer.getSelection());
				pruneMenu(manager);
			}
		});

		Menu menu = menuMgr.createContextMenu(tree);
		tree.setMenu(menu);
		
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };
		modelViewer.addDragSupport(operations, transfers, new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				// Fills the local selection transfer with the mapping tree's selection only when
				// that transfer is the requested data type.
				if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
					LocalSelectionTransfer.getTransfer().setSelection(modelViewer.getSelection());
				}
			}
		});
		// The context supplies the drop adapter for the mapping tree, which gets the tagger and
		// the input records.
		ViewerDropAdapter dropAdapter = editorContext.createDropAdapter(modelViewer, mappingTagger, inputMetadata);
		
		modelViewer.addDropSupport(operations, transfers, dropAdapter);
	}

    /**
     * Removes every item that isKeepItem rejects, except the item whose id is "group.undo", then
     * tidies the separators. It returns true when nothing is left, which lets isKeepItem drop
     * submenus that end up empty.
     */
    private static boolean pruneMenu(IMenuManager manager) {
		for (IContributionItem item : manager.getItems()) {
			if (item.getId() != "group.undo" && !isKeepItem(item)) {
     			manager.remove(item);
			}
      	}
    	removeRedundantSeparators(manager);
    	return manager.getItems().length == 0;
	}

	/**
	 * Keeps enabled actions, submenus that still hold items after being pruned (pruning happens as
	 * a side effect), and group markers. Separators are group markers, so they survive here and
	 * are thinned afterwards.
	 */
	private static boolean isKeepItem(IContributionItem item) {
		//XXX we may want to hide items that can not be run
		return (item instanceof ActionContributionItem && ((ActionContributionItem) item).isEnabled()
				|| item instanceof IMenuManager && !pruneMenu((IMenuManager) item)
				|| item instanceof AbstractGroupMarker);
	}
	
	/**
	 * Removes group delimiters, which delimit only deleted items from previous phase. 
	 * @param manager
	 */
	private static void removeRedundantSeparators(IMenuManager manager) {
		// Starts as true so leading separators go, and any separator directly after another is
		// dropped. For example, [Sep, A, Sep, Sep, B, Sep] becomes [A, Sep, B, Sep].
		boolean removeNext = true;
		for (IContributionItem item : manager.getItems()) {
			if (item instanceof Separator) {
				if (removeNext) {
					manager.remove(item); //remove group delimiter, which is redundant
				} else {
					removeNext = true;
				}
			} else {
				removeNext = false;
			}
		}
    }


	/**
	 * Attaches listeners for line painting. Mostly repaint the line painter
	 * on change.
	 */
	private void attachListeners() {
		// The line endpoints depend on item positions in both trees. So resizing, selection,
		// scrollbar movement, expanding or collapsing, and mouse wheel events on either tree all
		// repaint the canvas.
		connectionPainter = new MappingLinePainter(SIDE_PANEL_WIDTH, sourceViewer.getViewer(), modelViewer);
        connectionCanvas.addPaintListener(connectionPainter);

        connectionCanvas.addControlListener(new ControlListener() {
			public void controlResized(ControlEvent e) {
				connectionCanvas.redraw();
			}
			public void controlMoved(ControlEvent e) {
			}
		});
        sourceViewer.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				connectionCanvas.redraw();
			}
		});


        SelectionListener scrollbarListener = new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				connectionCanvas.redraw();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		};
        modelViewer.getTree().getVerticalBar().addSelectionListener( scrollbarListener );
        sourceViewer.getViewer().getTree().getVerticalBar().addSelectionListener( scrollbarListener );  
        
        ITreeViewerListener treeListener = new ITreeViewerListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				connectionCanvas.redraw();
			}
			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				connectionCanvas.redraw();
			}
		};
		modelViewer.addTreeListener(treeListener);
        sourceViewer.getViewer().addTreeListener(treeListener);
        
        Listener mouseWheelListener = new Listener() {
			@Override
			public void handleEvent(Event ev) {
				connectionCanvas.redraw();
			}
		};
        modelViewer.getTree().addListener(SWT.MouseWheel, mouseWheelListener);
        sourceViewer.getViewer().getTree().addListener(SWT.MouseWheel, mouseWheelListener);
    }

	/**
	 * Creates "placeholder" and puts it in stack layout.
	 * The placeholder is used for informing the user that editing
	 * is not possible due to some error in mapping.
	 * @param c
	 */
	private void createPlaceholder(Composite c) {
		// cardComposite is the control returned by getControl. The placeholder starts on top, so
		// nothing editable shows before a mapping loads.
		cardComposite = new Composite(c, SWT.NONE);
		stackLayout = new StackLayout();
		cardComposite.setLayout(stackLayout);
		
		placeholderComposite = new Composite(cardComposite, SWT.BORDER);
		placeholderComposite.setLayout(new FillLayout());
		stackLayout.topControl = placeholderComposite;
		
		messageLabel = new Label(placeholderComposite, SWT.NONE);
		messageLabel.setBackground(placeholderComposite.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		messageLabel.setText(UNABLE_TO_EDIT_MESSAGE.toString());
	}
	
	public Control getControl() {
		return cardComposite;
	}

	public boolean isMappingLoaded() {
		return mappingLoaded;
	}

	/**
	 * Returns XML representation of the mapping. This method is not invoked
	 * automatically when mapping changes in the editor.
	 * @return mapping XML representation
	 */
	public String getMappingXml() {
		// If serialising fails, an error dialog is shown and whatever had been written before the
		// failure is still returned.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		try { 
			mapping.toXml(stream);
		} catch (XMLStreamException e) {
			MessageDialog.openError(splitComposite.getShell()
					, MappingEditorComposite.ERROR_TITLE.toString()
					, MAPPING_ERROR_MESSAGE.toString() + "\n " + e.getMessage());
		}
		
		try {
			// Decodes the bytes as UTF-8; if that charset is unavailable, a warning is shown and
			// the platform default is used.
			return stream.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			MessageDialog.openWarning(cardComposite.getShell(), "Invalid encoding"
					, "Error occured during writing of mapping. Charater encoding UTF-8 is not supported. " +
							"Platform default will be used.\n\n" + e.getMessage());
			return stream.toString();
		}
	}

	/**
	 * Set mapping based on given string. Tries to parse mapping
	 * XML.
	 * @param s the mapping XML representation
	 */
	public void setMappingXml(String s) {
		try {
			// For an empty input a minimal default document, with a root and one child element, is
			// parsed instead. The viewer is marked dirty because the stored mapping then differs
			// from the input.
			if(!StringUtils.isEmpty(s)) {
				mapping = TreeWriterMapping.fromXml(new ByteArrayInputStream(s.getBytes("UTF-8")));
			} else {
				mapping = TreeWriterMapping.fromXml(new ByteArrayInputStream(
						"<root xmlns:clover=\"http://www.tordarel.com/ns/xmlmapping\">\n  <element0/>\n</root>".getBytes("UTF-8")));
				dirty = true;
			}
		} catch (Exception ex) {
			// On a parse failure the editor switches to the placeholder only if it was showing.
			// The mapping field and every helper keep the previous mapping, and the label shows
			// the exception message.
			if (mappingLoaded) {
				mappingLoaded = false;
				stackLayout.topControl = placeholderComposite;
				cardComposite.layout();
			}
			messageLabel.setText(UNABLE_TO_EDIT_MESSAGE.toString() + ex.getMessage());
			return;
		}
		if (!mappingLoaded) {
			mappingLoaded = true;
			stackLayout.topControl = splitComposite;
			cardComposite.layout();
		}

		// The new mapping must reach the property provider, viewer, validator, tagger and
		// collector before onChange, which reads results from all of them.
		propertyModel.setMapping(mapping);
		modelViewer.setInput(mapping);
		mappingValidator.setMapping(mapping);
		mappingTagger.setMapping(mapping);
		connections.setMapping(mapping);
		onChange();
		modelViewer.expandAll();
		// Flushing the command stack stops undo from reaching commands recorded against the
		// previous mapping.
		editorContext.getCommandStack().flush();
	}
	
	/**
	 * Clears internal dirty flag.
	 */
	public void markSaved() {
		// Records the save point in the command stack and clears the local flag. isDirty stays
		// false until either one changes again.
		editorContext.getCommandStack().markSaveLocation();
		dirty  = false;
	}

	/**
	 * @return true if the the mapping or command stack have been changed
	 */
	public boolean isDirty() {
		return editorContext.getCommandStack().isDirty() || dirty;
	}

    /**
     * Should be called every time the model is modified. Refreshes
     * any interested components.
     */
	public void onChange() {
		// Validation runs first and tagging second, and the collector reads the tagger's map. A
		// tagging exception is discarded, so collection and painting use whatever getTagMap
		// returns after the failed attempt.
		mappingValidator.validate();
		try {
			mappingTagger.tag();
		} catch (AldetecRuntimeException e) {
			// tagging errors are ignored here
		}
        connections.collectMappings(mappingTagger.getTagMap());
        
        connectionPainter.setTagMap(mappingTagger.getTagMap());
        connectionPainter.setFieldConnections(connections.getCollectedFields());
        connectionCanvas.redraw();
        modelViewer.refresh();
        propertiesPanel.refresh();

        ((ConnectedFieldLabelProvider)sourceViewer.getViewer().getLabelProvider()).refreshConnections();
        sourceViewer.getViewer().refresh();
        updateActions();		
		fireModified();
	}
	
	/**
	 * Retrieves a status message describing the first error found in model or selected node or property.
	 * @return null if there is no error in the mapping
	 */
	public String getStatusMessage() {
		// Reports on the selected node first and falls back to the first problem anywhere in the
		// mapping. Messages look like "<error> at <node path>".
		ITreeSelection selection = (ITreeSelection) modelViewer.getSelection();
		String message;
		
		if (!selection.isEmpty()) {
			AbstractNode firstElement = (AbstractNode) selection.getFirstElement();
			
			// For a simple container with exactly one child, that child's errors are reported
			// instead of the container's.
			if (firstElement instanceof ContainerNode && ((ContainerNode) firstElement).isSimple()) {
				ContainerNode c = (ContainerNode) firstElement;
				if (c.getChildren().size() == 1) {
					firstElement = c.getChildren().get(0);
				}
			}
			
			Map<MappingProperty,SortedSet<MappingError>> error = mappingValidator.getErrorsMap().get(firstElement);
			if (error != null) {
				ITreeSelection propSelection = (ITreeSelection) propertiesPanel.getViewer().getSelection();
				// When the selected property row has errors of its own, the first of those is
				// reported ahead of the node's other errors.
				if (!propSelection.isEmpty() && propSelection.getFirstElement() instanceof ErrorPropertyDescriptor) {
					ErrorPropertyDescriptor d = (ErrorPropertyDescriptor) propSelection.getFirstElement();
					SortedSet<MappingError> eitem = error.get(d.getId());
					if (eitem != null) {
						return eitem.first().toString() + " at " + firstElement.getPath();
					}
				}
				
				message = describeFirstError(error);
				return message + " at " + firstElement.getPath();
			}
		} 
		
		return findFirstErrorMessage();
	}

	/**
	 * Returns the first ERROR-severity problem as soon as one is found, otherwise the first
	 * warning seen, or null when the map is empty. The result follows the errors map's iteration
	 * order.
	 */
	private String findFirstErrorMessage() {
		String warningMessage = null;
		for (Map.Entry<AbstractNode, Map<MappingProperty, SortedSet<MappingError>>> e : mappingValidator.getErrorsMap().entrySet()) {
			MappingError error = firstErrorIn(e.getValue()); 
			if (error.getSeverity() == ConfigurationStatus.Severity.ERROR) {
				return error.toString() + " at " + e.getKey().getPath();
			}
			if (warningMessage == null) {
				warningMessage = error.toString() + " at " + e.getKey().getPath();
			}
		}

		return warningMessage;
	}

	/**
	 * Takes the first element of each sorted set. The first ERROR-severity element wins; otherwise
	 * the first set's first element is returned, or null for an empty map.
	 */
	private MappingError firstErrorIn( 
			Map<MappingProperty, SortedSet<MappingError>> error) {
		MappingError warning = null;
		for (SortedSet<MappingError> se : error.values()) {
			MappingError me = se.first();
			if (me.getSeverity() == ConfigurationStatus.Severity.ERROR) {
				return me;
			}
			if (warning == null) { //we found only warning by now
				warning = me;
			}
		}
		return warning;
	}
	
	
	/**
	 * Returns null when the node's error map is empty.
	 */
	private String describeFirstError(Map<MappingProperty, SortedSet<MappingError>> error) {
	    MappingError firstError = firstErrorIn(error);
		return firstError == null ? null : firstError.toString();
	}
	
	/**
	 * Numbers the ports by list position. For example, [A, B] becomes {0: A, 1: B}.
	 */
	private Map<Integer, DataRecordMetadata> indexPortsById(
			List<DataRecordMetadata> inputPorts) {
		Map<Integer,DataRecordMetadata> toReturn = new HashMap<Integer, DataRecordMetadata>(inputPorts.size());
		int i = 0;
		for (DataRecordMetadata dataRecordMetadata : inputPorts) {
			toReturn.put(i++, dataRecordMetadata);
		}
		return toReturn;
	}
	
	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}
	
	public void removeModifyListener(ModifyListener listener) {
		modifyListeners.remove(listener);
	}
	
	/**
	 * Sends a null event to each listener in registration order.
	 */
	private void fireModified() {
		for (ModifyListener l : modifyListeners) {
			l.modifyText(null);
		}
	}

	/**
	 * Edits the NAME property of attributes, namespaces and container nodes, using a fresh text
	 * cell editor created on the mapping tree for each edit. setValue calls onChange even when the
	 * element is not a node.
	 */
	private class NameEditingSupport extends EditingSupport {

		public NameEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		protected CellEditor getCellEditor(Object element) {
			CellEditor editor = new NullToEmptyTextCellEditor();
			editor.create(modelViewer.getTree());
			return editor;
		}

		protected boolean canEdit(Object element) {
			return element instanceof Attribute
					|| element instanceof Namespace
					|| element instanceof ContainerNode;
		}

		protected Object getValue(Object element) {
			if (element instanceof AbstractNode) {
				AbstractNode typedElement = (AbstractNode) element;
				return typedElement.getProperty(MappingProperty.NAME);
			}
			return null;
		}

		protected void setValue(Object element, Object value) {
			String resolvedValue = (String) value;
			if (element instanceof AbstractNode) {
				AbstractNode typedElement = (AbstractNode) element;
				typedElement.setProperty(MappingProperty.NAME, resolvedValue);
			}
			onChange();
		}
	}

	/**
	 * Template entries are edited by name, picked from an editor listing the mapping's template
	 * names. Other nodes are edited through their VALUE property. Non-simple containers and
	 * wildcard nodes are not editable.
	 */
	private class ValueEditingSupport extends EditingSupport {

		public ValueEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		protected CellEditor getCellEditor(Object element) {
			CellEditor editor = null;
			if (element instanceof TemplateEntry) {
				Set<String> keySet = mapping.getTemplates().keySet();
				StringTemplateType templateType = new StringTemplateType(keySet.toArray(new String[keySet.size()]));
				editor = templateType.getCellEditor();
			} else {
				editor = new NullToEmptyTextCellEditor();
			}
			editor.create(modelViewer.getTree());
			return editor;
		}

		protected boolean canEdit(Object element) {
			if (element instanceof ContainerNode && !((ContainerNode) element).isSimple()) {
				return false;
			}
			if (element instanceof WildcardNode) {
				return false;
			}
			return true;
		}

		protected Object getValue(Object element) {
			if (element instanceof TemplateEntry) { //template name
				return ((TemplateEntry) element).getProperty(MappingProperty.NAME);
			} else if (element instanceof AbstractNode) {
				return ((AbstractNode) element).getProperty(MappingProperty.VALUE);
			}
			return null;
		}

		protected void setValue(Object element, Object value) {
			if (element instanceof TemplateEntry) { //template name
				((TemplateEntry) element).setProperty(MappingProperty.NAME, (String) value);
			} else if (element instanceof AbstractNode) {
				((AbstractNode) element).setProperty(MappingProperty.VALUE, (String) value);
			}
			onChange();
		}
	}

	/**
	 * Membership uses a TreeSet ordered by identity hash, so fields are matched by reference like
	 * the source tree's comparer. refreshConnections rebuilds the set from the collector's latest
	 * fields.
	 */
	private class ConnectedFieldLabelProvider extends BoldTableLabelProvider {

		private final Comparator<DataFieldMetadata> identityComparator =  new Comparator<DataFieldMetadata>() {
			@Override
			public int compare(DataFieldMetadata f1, DataFieldMetadata f2) {
				return (System.identityHashCode(f1) - System.identityHashCode(f2));
			}
		};
		
		private Set<DataFieldMetadata> connectedFields = new TreeSet<DataFieldMetadata>(identityComparator);
		
		public ConnectedFieldLabelProvider(ITableLabelProvider delegate, Control widget) {
			super(delegate, widget);
		}

		public void refreshConnections() {
			List<MappingFieldCollector.MappingFieldReference> fieldReferences = connections.getCollectedFields();
			connectedFields.clear();
			for (MappingFieldCollector.MappingFieldReference conn : fieldReferences) {
				DataFieldMetadata f = conn.getField().getDataFieldMetadata();
				connectedFields.add(f);
			}
		}

		@Override
		public Font getFont(Object element) {
			// Connected fields get the font chosen by the superclass; every other element returns
			// null and keeps the tree's default font.
			if (element instanceof DataFieldMetadata && connectedFields.contains(element)) {
				return super.getFont(element);
			}
			return null;
		}
	}

	/**
	 * Adapter for drop events on tree property sheet.
 	 */
	private class PropertyDropAdapter extends ViewerDropAdapter {

		protected PropertyDropAdapter(Viewer viewer) {
			super(viewer);
		}

		/**
		 * The result of performDrop is the descriptor's canDropSelection answer for the dragged
		 * selection.
		 */
		@Override
		public boolean performDrop(Object data) {
			IStructuredSelection selection = (IStructuredSelection) data;
			if (selection.isEmpty()) {
				return false;
			}
			
			// validateDrop has already required a PropertyEntry target whose descriptor is an
			// ErrorPropertyDescriptor.
			PropertyEntry propertyEntry = (PropertyEntry) getCurrentTarget();
			return ((ErrorPropertyDescriptor) propertyEntry.getDescriptor()).canDropSelection(selection);
		}

		@Override
		public boolean validateDrop(Object target, int operation,
				TransferData transferType) {
			// A drop is refused unless it uses the local selection transfer, lands on an item, and
			// hits a property row with an ErrorPropertyDescriptor; that descriptor then decides.
			if (!LocalSelectionTransfer.getTransfer().isSupportedType(transferType)) {
				return false;
			}
			if (getCurrentLocation() == LOCATION_NONE) {
				return false;
			}
			if (!(target instanceof PropertyEntry)) {
				return false;
			}
			PropertyEntry propertyEntry = (PropertyEntry) target;
			if (!(propertyEntry.getDescriptor() instanceof ErrorPropertyDescriptor)) {
				return false;
			}
			ErrorPropertyDescriptor descriptor = (ErrorPropertyDescriptor) propertyEntry.getDescriptor();
			
			return descriptor.canDrop(target, operation, transferType);
		}
	}


}
