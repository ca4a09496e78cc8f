/*
 * Shows a schema as a checkbox tree with a toolbar, letting the user mark which elements are
 * mapped. loadSchema builds a TreeLoader and the schema root, and the viewer pulls children lazily
 * through SchemaTreeContentProvider, which shares that loader; selecting a node that is not loaded
 * also loads it. Check marks live in the node models: listeners copy viewer changes into them, and
 * refreshTree, expansion events and updateCheckState copy them back onto tree items. With schema
 * generation enabled, a root combo narrows the view to one top-level subtree by setting the schema
 * root's parent node. A selected node whose XML type is known can be given a subtype override,
 * which is stored in the loader and makes its subtree load again.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.AbsoluteDepthTerminationCondition;
import com.tordarel.gui.LoadException;
import com.tordarel.gui.MappingsRootNode;
import com.tordarel.gui.RelativeDepthTerminationCondition;
import com.tordarel.gui.SchemaTreeNode;
import com.tordarel.gui.TreeLoader;
import com.tordarel.gui.XMLNodeModel;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.utils.IconRegistry;

import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.aldetec.data.xml.mapping.TypeOverrideDefinition;

/**
 * Composite containing a toolbar and a tree viewer
 * representing the schema structure.
 */
public class SchemaTreeComposite extends Composite {
    
    // toolbar items
    private ToolBar toolBar;
    private ToolItem expandAllItem;
    private ToolItem collapseAllItem;
    private ToolItem filterItem;
    private ToolItem selectSubtypeItem;

    // popup menu items
    private MenuItem selectSubtypeMenuItem;
    
    // toolbar combo box
    private ComboViewer rootCombo;
    
    /**
     * Set by loadSchema; it is null before that, so populateRootCombo returns early and the viewer
     * input is null.
     */
    private MappingsRootNode schemaRoot;
    
    // current selection in the tree
    protected XMLNodeModel selectedNode;
    
    private CheckboxTreeViewer tree;
    private ViewerFilter filter;
    
    private SchemaTreeContentProvider contentProvider;
    
    private final ReaderConfig<?> config;
    
    /**
     * Combo entry recognised by identity, not by label; its index of -1 is never used to look up a
     * child.
     */
    private static final RootItem DISPLAY_ALL_ITEM = new RootItem("<Display All>", -1);
    
    public static final String SUBTYPE_LABEL = "Select subtype";
	
	/**
	 * When set, loadSchema reads this source instead of the configured one.
	 */
	private Object generatedSchemaSource;
	
	/**
	 * Replaced by each loadSchema call and shared with the content provider. It is null until
	 * then, so the subtype and lazy-load paths assume a schema has been loaded.
	 */
	private TreeLoader lazyLoader;
	    
	/**
	 * Configured root element names as a set for QName lookups; null when the configuration lists
	 * none, which turns off both preselection and root checking.
	 */
	private Set<QName> rootElements;
	
    public SchemaTreeComposite(Composite parent, ETLComponent component, int style, ReaderConfig<?> config, final TitleAreaDialog parentDialog) {
        super(parent,style);
        this.config = config;
        
        // copy the root element definitions from the configuration (if any)
        List<QName> configRootElements = config.getRootElements();
        if (configRootElements != null && !configRootElements.isEmpty()) {
        	rootElements = new HashSet<QName>(configRootElements.size());
        	for (QName qName : configRootElements) {
				rootElements.add(qName);
			}
        }
        
        setLayout(new GridLayout(1, false));
        
        // composite for the toolbar - the toolbar should be on the whole width
        Composite toolBarComposite = new Composite(this, SWT.NONE);
        toolBarComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        toolBarComposite.setLayout(new GridLayout(3, false));
        
        // toolbar
        toolBar = new ToolBar(toolBarComposite, SWT.HORIZONTAL);
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // Depth passed to expandToLevel and shown in the tooltip, so both change together.
        final int expandAllItemMaxLevel = 100;
        
        expandAllItem = new ToolItem(toolBar, SWT.PUSH);
        expandAllItem.setImage(IconRegistry.getImage("icons/expandall.gif"));
        expandAllItem.setToolTipText("Expand To Level " + expandAllItemMaxLevel);
        expandAllItem.setEnabled(true);
        expandAllItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				tree.expandToLevel(expandAllItemMaxLevel);
			}	                	
        });

        collapseAllItem = new ToolItem(toolBar, SWT.PUSH);
        collapseAllItem.setImage(IconRegistry.getImage("icons/collapseall.gif"));
        collapseAllItem.setToolTipText("Collapse All");
        collapseAllItem.setEnabled(true);
        collapseAllItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				tree.collapseAll();
			}	                	
        });
        
        // A CHECK tool item acts as a toggle: while it is pressed, the viewer hides nodes that are
        // neither checked nor above a checked node.
        filterItem = new ToolItem(toolBar, SWT.CHECK);
        filterItem.setImage(IconRegistry.getImage("icons/completetask.gif"));
        filterItem.setToolTipText("Filter Selected");
        filterItem.setEnabled(true);
        filterItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(filterItem.getSelection()) {
					tree.addFilter(filter);
				} else {
					tree.removeFilter(filter);
				}
			}	                	
        });

        // Stays disabled until setSelectedNode finds a schema type for the selected node.
        selectSubtypeItem = new ToolItem(toolBar, SWT.PUSH);
        selectSubtypeItem.setImage(IconRegistry.getImage("icons/sub_co.gif"));
        selectSubtypeItem.setToolTipText(SUBTYPE_LABEL);
        selectSubtypeItem.setEnabled(false);
        selectSubtypeItem.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		selectSubtype();
        	}
        });
        
        if ((config.isSchemaGenerationEnabled())) {
        	Label rootLable = new Label(toolBarComposite, SWT.CENTER);
        	rootLable.setText(" Select root: ");
        	rootLable.setData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
        	
        	rootCombo = new ComboViewer(toolBarComposite, SWT.READ_ONLY);
        	rootCombo.getControl().setData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
        	rootCombo.setContentProvider(new ArrayContentProvider());
        	rootCombo.setLabelProvider(new LabelProvider() {
        		@Override
        		public String getText(Object element) {
        			return ((RootItem)element).getLabel();
        		}
        	});
        	
        	rootCombo.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					IStructuredSelection selection = (IStructuredSelection)event.getSelection();
					if (selection.isEmpty())
						return;
					
					RootItem item = (RootItem) selection.getFirstElement();
					// Each RootItem keeps the position its node had in schemaRoot's child list
					// before the combo was sorted, so getIndex still finds the right node.
					// Choosing a root makes getElements return only that subtree. Choosing Display
					// All clears the parent node, so all roots show again.
					if (item != DISPLAY_ALL_ITEM) {
						//don't display whole tree, just one subtree
						schemaRoot.setParentNode(schemaRoot.getChildNodes().get(item.getIndex()));
					} else {
						//display all subtrees
						schemaRoot.setParentNode(null);
					}
					refreshTree();
				}
        	});
        	        	        	
	        // At construction schemaRoot is not loaded yet, so this call returns at its guard;
	        // loadSchema fills the combo later.
	        populateRootCombo();
        }
		
		// tree & its content and label providers
		tree = new CheckboxTreeViewer(this);
		tree.setUseHashlookup(true);
		tree.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		contentProvider = new SchemaTreeContentProvider();
		tree.setContentProvider(contentProvider);
		// lazyLoader is still null here; loadSchema hands its new loader to the provider once it
		// exists.
		contentProvider.setLazyLoader(lazyLoader);
		tree.setLabelProvider(config.getLabelProvider());
        ColumnViewerToolTipSupport.enableFor(tree);
        
        // Before a schema is loaded this sets a null input, which leaves the tree empty.
        refreshTree();
		
		// filter for schema tree
		filter = new ViewerFilter() {
            // Keeps checked nodes and nodes with a checked descendant, so the path down to each
            // mapped node stays visible. Elements that are not node models always pass.
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if(element instanceof XMLNodeModel) {
                    return (((XMLNodeModel)element).isMappingChecked() || 
                    		((XMLNodeModel)element).hasMappedDescendant());
                } 
                
                return true;
            }
        };

        
        // Items for children are created only when a node is expanded, so their check boxes are
        // synced from the models at that moment. refreshTree alone reaches only items that already
        // exist.
        tree.getTree().addTreeListener(new TreeListener() {
			@Override
			public void treeCollapsed(TreeEvent e) {}
			
			@Override
			public void treeExpanded(TreeEvent e) {
				updateCheckState((TreeItem)e.item);
			}
		});
        
        // listen to check state changes
        tree.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
            	Object element = event.getElement();

                if(element instanceof XMLNodeModel) {
                	XMLNodeModel node = (XMLNodeModel)element;
                    node.setMappingChecked(event.getChecked());  // setting check state
                   
                    // Checking a node also checks its ancestors and expands it. Unchecking clears
                    // only this node and leaves its ancestors and descendants as they are.
                    if (event.getChecked()) {
                    	checkAncestors(node);
                    	expandNode(node);
                    }                    
                }                                
            }
        });
        
        // listen to selection changes
        tree.addSelectionChangedListener(new ISelectionChangedListener() {
        @Override
			public void selectionChanged(SelectionChangedEvent event) {
			    final ISelection selection = event.getSelection();
			    if(selection instanceof TreeSelection) {
			    	Object newObject = ((TreeSelection)selection).getFirstElement();
			    	
			    	if (newObject instanceof XMLNodeModel) {
			    		XMLNodeModel newNode = (XMLNodeModel) newObject;
			    		
			    		// Selecting the same node again does nothing. A node that is not fully
			    		// loaded is expanded before it becomes the selection. If that load fails,
			    		// the error is shown and the node is still selected.
			    		if (newNode != selectedNode) {
			    			if (!newNode.isFullyLoaded()) {
			    				// lazy load subtree
			    				try {
			    					lazyLoader.expandNode(newNode);
			    				} catch (LoadException e) {
			    					MessageDialog.openError(getParent().getShell(), "Unexpected Error", "Failed to load XSD subtree for selected element.\n\n" + e);
			    				}
			    			}
			    			setSelectedNode(newNode);			 
			    		}
			    	}
			    }
			}
		});

        
		// create popup menu
        Menu popupMenu = new Menu(tree.getTree().getShell(), SWT.POP_UP);
        tree.getTree().setMenu(popupMenu);
        selectSubtypeMenuItem = new MenuItem(popupMenu, SWT.CASCADE);
        selectSubtypeMenuItem.setImage(IconRegistry.getImage("icons/sub_co.gif"));
        selectSubtypeMenuItem.setText(SUBTYPE_LABEL);
        selectSubtypeMenuItem.setEnabled(false);
        // This menu entry and the toolbar button both lead to selectSubtype, and setSelectedNode
        // enables them together.
        selectSubtypeMenuItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectSubtype();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
    }

    
    /**
     * Resets the viewer input. It then runs a step without forking inside a progress dialog, so
     * the step stays on the UI thread and may touch widgets. That step re-expands each node on a
     * path to a checked node and copies model check states onto the existing items.
     */
    public void refreshTree() {
    	if (tree == null)
    		return;
    	
        Shell shell = tree.getControl().getShell();
		
		tree.setInput(schemaRoot); // sets new schema root
		
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);
		try {
			progressDialog.run(false, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			        monitor.beginTask("Processing schema...", IProgressMonitor.UNKNOWN);

					// restore the expanded state
					restoreExpandedState();

					for(TreeItem item : tree.getTree().getItems()) {
						updateCheckState(item);
					}					
					
			        monitor.done();
				}
			});
		} catch (Exception e) {
			MessageDialog.openError(shell, "Unexpected Error", "Failed to refresh XSD tree viewer.\n\n" + e);
		}
    }
    
    public void addCheckStateListener(ICheckStateListener listener) {
    	tree.addCheckStateListener(listener);
    }
    
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
    	tree.addSelectionChangedListener(listener);
    }
    
    public void addTreeListener(TreeListener listener) {
    	tree.getTree().addTreeListener(listener);
    }
    
    /*
     * Sets the check state for a tree item and for all its children.
     */
    private void updateCheckState(TreeItem item) {
		// Items whose data is not a node model are skipped, but their children are still visited.
		if(item.getData() instanceof XMLNodeModel) {
			item.setChecked(((XMLNodeModel)item.getData()).isMappingChecked());
		}
		
		for(TreeItem child : item.getItems()) {
			updateCheckState(child);
		}		
	}
    
	/**
     * Restores the expanded state of the tree.
     * 
     * It is achieved by collecting elements to be expanded in the whole tree.
     */
    public void restoreExpandedState() {
    	if (tree == null || tree.getTree() == null)
    		return;
    	
    	Set<Object> elementsToBeExpanded = new HashSet<Object>();
    	// Starts from the root so that each node on a path to a checked node is expanded.
    	// setExpandedElements replaces the previous expansion state rather than adding to it.
    	collectExpanded(new Object[] {schemaRoot}, elementsToBeExpanded);	
		
    	Object[] elementsToBeExpandedArr = elementsToBeExpanded.toArray();
    	tree.setExpandedElements(elementsToBeExpandedArr);
    }
    
    
    /**
     * Fill toolbar root combo and pre-select item if one is given.
     * 
     */
    public void populateRootCombo()
    {
    	// Runs only with schema generation enabled, where rootCombo exists, and only after a
    	// schema is loaded.
    	if (!config.isSchemaGenerationEnabled() || schemaRoot == null) {
    		return;
    	}

    	QName preselectedName = null;
    	RootItem preselectedItem = null;
    	
        // select precofigured root element to be used if only one is configured
    	if (rootElements != null && rootElements.size() == 1) {
    		preselectedName = rootElements.iterator().next();
    	}
    	
		List<XMLNodeModel> nodes = schemaRoot.getChildNodes();
		// Slot 0 holds the Display All entry, so node i goes to slot i+1 with index i. Example:
		// roots [order, invoice] give [Display All, order(0), invoice(1)], and sorting turns this
		// into [Display All, invoice(1), order(0)].
		RootItem[] comboItems = new RootItem[nodes.size() + 1];
		comboItems[0] = DISPLAY_ALL_ITEM;
		
		for (int i = 0; i < nodes.size(); i++) {
			XMLNodeModel node = nodes.get(i);
			comboItems[i+1] = new RootItem(node.getLabel(), i);
			// Takes the first node whose QName equals the single configured root.
			if (preselectedName != null && preselectedItem == null &&
					preselectedName.equals(node.getQName())) 
				preselectedItem = comboItems[i+1];
		}
		// Orders by label, ignoring case, with the Display All entry first.
		Arrays.sort(comboItems, new Comparator<RootItem>() {
			@Override
			public int compare(RootItem i1, RootItem i2) {
				if(i1 == DISPLAY_ALL_ITEM)
					return -1;
				if(i2 == DISPLAY_ALL_ITEM)
					return 1;
				return i1.getLabel().compareToIgnoreCase(i2.getLabel());
			}
			
		});
		
        rootCombo.setInput(comboItems);
                
        // Without exactly one matching configured root, the combo starts on Display All.
        if (preselectedItem != null)
        	rootCombo.setSelection(new StructuredSelection(preselectedItem));
        else
        	rootCombo.setSelection(new StructuredSelection(DISPLAY_ALL_ITEM));
    }
    
	/**
	 * Opens the subtype dialog for the selected node's type, showing its current override. On OK
	 * the chosen type is stored in the loader's override map under the node's path, replacing any
	 * earlier entry for that path. The node is then marked not fully loaded, so the content
	 * provider loads its children again on the next refresh. onSchemaRefresh and a refresh run
	 * even when the dialog was cancelled or never opened.
	 */
	private void selectSubtype() {
		// find the schema type of the selected node
		SchemaTreeNode typeTree =  findSchemaType();
		// open dialog
		
		if(typeTree != null) {
			SubtypeSelectionDialog dialog = new SubtypeSelectionDialog(Display.getDefault().getActiveShell(), typeTree,
					selectedNode != null ? selectedNode.getOverridingSchemaType() : null);
		
			if(dialog.open() == Window.OK) {
				SchemaTreeNode overridingSchemaType = dialog.getSelectedType();
				// add override definition
				TypeOverrideDefinition typeOverrideDefinition = new TypeOverrideDefinition();
				typeOverrideDefinition.setElementPath(selectedNode.getPath());
				typeOverrideDefinition.setOverridingType(overridingSchemaType.getName());
				
				lazyLoader.getTypeOverrides().put(selectedNode.getPath(), typeOverrideDefinition);
				
				// force subtree to be reloaded
				selectedNode.setFullyLoaded(false);
				tree.refresh();
			}			
		}
		
		onSchemaRefresh();
		tree.refresh();
	}
	
	
	/**
	 * Looks the node's XML type up, by its string form, in the type references of the loader's
	 * schema context. It returns null when nothing is selected, the node has no XML type or there
	 * is no entry; any of these keeps subtype selection disabled.
	 */
	private SchemaTreeNode findSchemaType() {
		if (selectedNode != null && selectedNode.getXmlType() != null) {
			Map<String, SchemaTreeNode> schemas = lazyLoader.getSchemaContext().getTypeReferences();
			return schemas.get(selectedNode.getXmlType().toString());
		}
		return null;
	}
	
	
	/**
	 * Walks upward, checking each node in both model and viewer. The loop stops at the node whose
	 * parent is null, so that top node is left unchanged. Example: for root > a > b, checking b
	 * checks b and a only.
	 */
	private void checkAncestors(XMLNodeModel node) {
		while(node.getParent() != null) {			
			node.setMappingChecked(true);
			tree.setChecked(node, true);
			node = node.getParent();			
		}		
	}    

	/**
	 * Appends the node to the elements already expanded, so earlier expansions are kept.
	 */
	private void expandNode(XMLNodeModel node)
	{
		// add node to already expanded nodes
		Object[] expanded = tree.getExpandedElements();
		int N = expanded.length;
		Object[] newExpanded = Arrays.copyOf(expanded, N+1);
		newExpanded[N] = node;
		tree.setExpandedElements(newExpanded);		
	}

	
	/**
	 * Depth-first. A node is added when it is checked or anything below it is, and the return
	 * value tells the caller whether any item in this array qualified. Example: with a unchecked
	 * and its child b checked, b is added, then a, because b's call returned true.
	 */
	private boolean collectExpanded(Object[] items, Set<Object> elementsToBeExpanded) {
		boolean shouldBeExpanded = false;
		
		for(Object item : items) {
			if(item instanceof XMLNodeModel) {
				XMLNodeModel node = (XMLNodeModel)item;

				boolean childContainsMapping = collectExpanded(((XMLNodeModel)item).getChildren().toArray(), elementsToBeExpanded);
				
				// remember expanded elements to be able to restore expanded tree state
				if(node.isMappingChecked() || childContainsMapping) {
					shouldBeExpanded = true;
					elementsToBeExpanded.add(node);
				}
			}			
		}
		
		return shouldBeExpanded;
	}
	
	/*
	 * This is called at the end of SchemaTreeComposite.selectSubtype() to notify listeners that changes in schema occured.
	 */
	public void onSchemaRefresh() {}
	
	/**
	 * Builds a new loader from the bindings, the configured root element names and the source: the
	 * generated one if set, otherwise the configured one. It then loads the root. Nodes left not
	 * fully loaded are filled in later through expandNode, which is why the content provider gets
	 * the same loader. This may run off the UI thread, as in SchemaReaderDialog's forked load, so
	 * the combo is filled through asyncExec and updates only after this method returns.
	 */
	public void loadSchema(Map<String, String> namespaceBindings) throws LoadException {
		Object actualSchemaSource;

		if (generatedSchemaSource != null) {
			actualSchemaSource = generatedSchemaSource;
		} else {
			actualSchemaSource = config.getSchemaSource();
		}
		
		ReaderSettings lazyLoadingConfiguration = new ReaderSettings();
		lazyLoadingConfiguration.setNamespaceBindings(namespaceBindings);
		lazyLoadingConfiguration.setRootElements(config.getRootElements());
		lazyLoadingConfiguration.setSchemaSource(actualSchemaSource);
		lazyLoadingConfiguration.setInitTerminationCondition(new AbsoluteDepthTerminationCondition(0));
		lazyLoadingConfiguration.setTerminationCondition(new RelativeDepthTerminationCondition(1));
		lazyLoader = new TreeLoader(lazyLoadingConfiguration);
		
		if (contentProvider != null)
			contentProvider.setLazyLoader(lazyLoader);

		schemaRoot = lazyLoader.load();
 
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				populateRootCombo();
			}
		});
	}
	
	public TreeLoader getLazyLoader() {
		return lazyLoader;
	}

	
	public MappingsRootNode getSchemaRoot() {
		return schemaRoot;
	}
	
	
	public String getSchemaLocation() {
		// Serializes the loaded model root to XML; the configuration decides whether element names
		// are used.
		return schemaRoot.toXml(config.usesElementNames());
	}

	/**
	 * Checks all root elements pre-configured.
	 */
	public void checkRootElements() {		
		// Only top-level nodes are compared, so a configured name that matches only a nested
		// element checks nothing.
		if (rootElements != null) {
			for (XMLNodeModel root : schemaRoot.getChildNodes()) {
				if (rootElements.contains(root.getQName())) {
					root.setMappingChecked(true);
				}
			}
		}
	}

	/**
	 * Recursively checks the nodes starting from the schema root.
	 */
	public void expandRootElements() {
		expandRecursively(schemaRoot);
	}
	
	/**
	 * Checks all nodes recursively for given root node. Stops recursion at nodes with minOccured=0 or when cycle detected.
	 * @param root
	 */
	public void expandRecursively(XMLNodeModel root) {
		LinkedList<XMLNodeModel> nodes = new LinkedList<XMLNodeModel>();
		nodes.add(root);
		
		// Breadth-first over a queue. A node is checked, and its children queued, only when no
		// ancestor has the same name and its minOccurs is unset or positive. A child with
		// minOccurs 1 is checked; one with minOccurs 0 is skipped together with its whole subtree.
		while (!nodes.isEmpty()) {
			XMLNodeModel node = nodes.poll();
			if (!hasCheckedAncestor(node) 
					&& (node.getMinOccurs() == null || node.getMinOccurs().compareTo(BigInteger.ZERO) > 0)) 
			{
				node.setMappingChecked(true);
				nodes.addAll(node.getChildNodes());
			}
		}
	}

	private boolean hasCheckedAncestor(XMLNodeModel node) {
		// True when any ancestor has the same name as the node, whatever its check state.
		// expandRecursively uses this to stop where a structure repeats inside itself.
		XMLNodeModel parent = node.getParent();
		while (parent != null && !parent.getName().equals(node.getName())) {
			parent = parent.getParent();
		}
		return (parent != null);
	}
	
	/**
	 * Selects in view tree element specified by path.
	 * 
	 * @param selection
	 */
	public void selectByName(String selection) {
		// A null path does nothing. The path is resolved from the currently selected node, so a
		// node must already be selected. A path that matches nothing leaves the selection
		// unchanged; a match is selected and revealed, then the tree is refreshed.
		if (selection != null) {
			XMLNodeModel model = selectedNode.findNodeByPath(selection);
			if (model != null) {
				tree.setSelection(new StructuredSelection(Collections.singletonList(model)), true);
				tree.refresh();
			}
		}
	}

	public ISelection getSelection() {
		return tree.getSelection();
	}

	
	public XMLNodeModel getSelectedNode() {
		return selectedNode;
	}
	
	public void setSelectedNode(XMLNodeModel currentSelection) {
		this.selectedNode = currentSelection;
		
		// Both subtype controls are enabled only when the new node's XML type is found in the
		// loader's type references.
		boolean treatAsPossible = findSchemaType() != null;
		selectSubtypeItem.setEnabled(treatAsPossible);
		selectSubtypeMenuItem.setEnabled(treatAsPossible);
	}


	public void setGeneratedSchemaSource(Object generatedSchemaSource) {
		this.generatedSchemaSource = generatedSchemaSource;
	}
	
	
	/**
	 * Combo entry holding the label shown and the position of its node in schemaRoot's children
	 * when the combo was filled.
	 */
	private static class RootItem {
		private String label;
		private int index;
		
		public RootItem(String name, int index) {
			this.label = name;
			this.index = index;
		}
				
		@Override
		public String toString() {
			return label;
		}		
		
		public String getLabel() {
			return label;
		}
		
		public int getIndex() {
			return index;
		}
		
	}
	
}
