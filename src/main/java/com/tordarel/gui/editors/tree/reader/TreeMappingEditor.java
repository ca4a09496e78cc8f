/*
 * Builds and runs the tree-mapping editor UI, which has two panels. A warning panel is shown while
 * no schema is loaded. A split panel holds a schema tree on the left and an XmlMappingViewer on
 * the right, divided by a draggable sash. createControl must run first: it builds every widget
 * and, when the config supplies a schema source, loads the schema in a progress dialog through
 * SchemaInitOperation, which then applies the stored mapping with loadMapping on the UI thread.
 * The schemaLoaded flag decides which panel getControl returns. Checking or selecting a tree node
 * makes the viewer edit that node. A generated schema replaces the tree's source, is reloaded, and
 * notifies the registered listeners.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.Pair;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.LoadException;
import com.tordarel.gui.XMLNodeModel;
import com.tordarel.gui.XmlMappingLoader;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.utils.ErrorDialogs;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.xmlbeans.XmlException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.aldetec.exception.XMLConfigurationException;
import org.aldetec.util.string.StringUtils;

/**
 * Editor of mapping used in tree like metadata specifying form of input or output data.
 * Combines a tree with the structure of the XML schema and an {@link XmlMappingViewer},
 * and has a panel for displaying a message if mapping could not be visually edited.
 */
public class TreeMappingEditor {
    /** Text on button for generating tree structure */
    public static final String GENERATE_TREE_BUTTON_LABEL = "Generate tree structure";
    
    /** Shown message, when mapping can not be visually edited */
    private static final TextResource UNABLE_TO_EDIT_MESSAGE = GraphEditor.getResources().createText("TransformMappingViewer.UnableToEditAsMappingMessage", "Warning:\n  This tree mapping cannot be edited in visual mapping editor.  You must specify valid input tree structure to use visual editor.");
    
    /** Tree displaying input XML schema. */
    private SchemaTreeComposite mappingTree;

    /** Main mapping view. */
    private XmlMappingViewer mappingViewer;

    /**
     * Holds the tree, the sash and the mapping viewer. getControl returns it once a schema is
     * loaded.
     */
    private Composite splitComposite;
    
    /**
     * Holds the warning label and the optional generate button. getControl returns it while
     * schemaLoaded is false.
     */
    private Composite warningComposite;
    
    private Label warningLabel;
    
    /**
     * Set true only after SchemaInitOperation finishes without error, and reset to false on any
     * load failure.
     */
    private boolean schemaLoaded;
    
    /**
     * Copied from the operation's success flag, which is the result of loadMapping. It starts as
     * true.
     */
    private boolean schemaValid = true;

    /**
     * Listeners are ordered by identity hash instead of equals, so notification order follows hash
     * order, not insertion order.
     */
    private Set<Listener> listeners = new TreeSet<Listener>(
    		new Comparator<Listener>() {
				@Override
				public int compare(Listener o1, Listener o2) {
					return System.identityHashCode(o1) - System.identityHashCode(o2);
				}
			});

    /**
     * Becomes true once a generated schema with a non-null name has been applied.
     */
    private boolean schemaSpecified;

    private String generatedSchemaName;

	private ReaderConfig<?> config;

	/**
	 * The mapping text that SchemaInitOperation applies after loading the schema. loadMapping
	 * overwrites it with each value it loads.
	 */
	private String treeMapping;

	/**
	 * Passed to the schema tree each time it loads the schema.
	 */
	private Map<String, String> namespaceBindings;

	private boolean reloadMapping;
    
    public TreeMappingEditor(ReaderConfig<?> config, String treeMapping,
			Map<String, String> namespaceBindings) {
		this.config = config;
		this.treeMapping = treeMapping;
		this.namespaceBindings = namespaceBindings;
	}

	/**
	 * Builds both panels under the same parent, and the caller shows the one getControl returns.
	 * parentDialog is handed to both the tree and the viewer.
	 */
	public Control createControl(Composite parent, final TitleAreaDialog parentDialog) {
		final Color unableToEditBackground = parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
		
		warningComposite = new Composite(parent, SWT.BORDER);
		warningComposite.setLayout(new GridLayout(1, false));
		warningComposite.setBackground(unableToEditBackground);
		
		warningLabel = new Label(warningComposite, SWT.NONE);
		warningLabel.setBackground(unableToEditBackground);
		warningLabel.setText(UNABLE_TO_EDIT_MESSAGE.toString());
		warningLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));

		// The generate button exists only when the config supports visual mapping.
		if (config.isVisualMappingSupported()) {
			Button generateXsdButton = new Button(warningComposite, SWT.PUSH);
			generateXsdButton.setText(GENERATE_TREE_BUTTON_LABEL);
			generateXsdButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// create() runs before centering so that the dialog's shell exists to be
						// sized. The result is used only on OK with a non-null schema.
						SchemaGeneratorDialog<?> schemaGeneratorDialog = config.createGenerator(warningComposite.getShell());
						schemaGeneratorDialog.create();
						ShellUtils.center(schemaGeneratorDialog.getShell(),
								config.getInitialGeneratorWidth(), config.getInitialGeneratorHeight());
						int dialogResult = schemaGeneratorDialog.open();
						if (dialogResult == Dialog.OK) {
							Pair<String, ?> result = schemaGeneratorDialog.getGeneratedSchema();
							if (result != null) {
								applyGeneratedSchema(result);
							}
						}
					}	catch (Throwable t) {
						// Any failure during generation, including an Error, is reported in a
						// dialog showing its message and cause.
						MessageDialog.openError(warningComposite.getShell(), "Unexpected Exception", t.getMessage() + "\n\n" + t.getCause());
					}
				}
			});
		}
			
		splitComposite = new Composite(parent, SWT.NONE);
		splitComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		splitComposite.setLayout(new FormLayout());
		
		// The sash starts at 35% of the width. The tree is attached to its left and the viewer to
		// its right.
		final Sash sash = new Sash(splitComposite, SWT.VERTICAL);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(35, 0);
		sash.setLayoutData(data);

		sash.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				((FormData) sash.getLayoutData()).left = new FormAttachment(0, e.x);
				sash.getParent().layout();
			}
		});

		// A schema refresh also refreshes the viewer. This relies on mappingViewer having been
		// assigned further down before any refresh happens.
		mappingTree = new SchemaTreeComposite(splitComposite, config.getComponent(), SWT.NONE, config, parentDialog) {
			@Override
			public void onSchemaRefresh() {
				mappingViewer.refreshViews();
			}
		};
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(sash, 0);
		mappingTree.setLayoutData(data);

		mappingTree.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// This runs on every check-state change, before the confirmation below.
				onMappingChanged();
				Object element = event.getElement();
				if (element instanceof XMLNodeModel) {
					XMLNodeModel node = (XMLNodeModel) element;

					// Unchecking a node that has descendants asks for confirmation. Declining
					// checks the node again and returns without touching the viewer.
					if (!event.getChecked() && node.hasDescendants()) {
						if (!MessageDialog.openQuestion(splitComposite.getShell(), "Confirmation",
								"You are about to exclude element <" 
									+ (config.usesElementNames() ? node.getName() : node.getLocalName()) 
									+ "> from mapping. "
									+ "There is at least one descendant element mapping which references datarecord field of this node. "
									+ "All such references will be deleted."
									+ "\n\nDo you realy want to exclude the element from mapping?")) {
							event.getCheckable().setChecked(node, true);
							return;
						}
					}

					mappingViewer.setEditedModel((XMLNodeModel) element, true, reloadMapping);
					mappingViewer.refreshViews();
				}

			}
		});

		mappingTree.addSelectionChangedListener(new ISelectionChangedListener() {
			// Remembers the last node so that selecting the same node again does not reset the
			// viewer's edited model.
			private XMLNodeModel lastSelectedNode;

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				if (selection instanceof TreeSelection) {
					Object newObject = ((TreeSelection) selection).getFirstElement();
					if (newObject instanceof XMLNodeModel)  {
						XMLNodeModel newNode = (XMLNodeModel) newObject;
						if (newNode != lastSelectedNode) {
							lastSelectedNode = newNode;
							mappingViewer.setEditedModel(newNode, true, reloadMapping);
						}
					}
				}
			}
		});

		// The viewer's change callback is forwarded to this editor's own onMappingChanged hook.
		mappingViewer = new XmlMappingViewer(splitComposite, config.getComponent(), SWT.NONE, config, parentDialog) {
			@Override
			public void onMappingChanged() {
				TreeMappingEditor.this.onMappingChanged();
			};
		};
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(sash, 0);
		data.right = new FormAttachment(100,0);
		mappingViewer.setLayoutData(data);

		// With a schema source, the schema loads at once with preselect true, so an empty mapping
		// gets its root elements checked. Without one, the warning panel becomes the control.
		if (config.getSchemaSource() != null) { 
			loadSchema(parent.getShell(), true);
		} else {
			schemaLoaded = false;
		}
		
		return splitComposite;
	}

	/**
	 * The pair's second element is the schema source given to the tree, and its first element is
	 * the schema name.
	 */
	private void applyGeneratedSchema(Pair<String, ?> generatedSchema) {
		mappingTree.setGeneratedSchemaSource(generatedSchema.getSecond());
		MessageDialog.openWarning(warningComposite.getShell(), "Warning",
				"With new schema, it may not be possible to fully preserve current mapping." +
				"\nYou may restore your original mapping by canceling following mapping editor.");
		// The schema is reloaded without preselect. Refreshing, notifying listeners and recording
		// the name happen only if the load succeeded.
		loadSchema(warningComposite.getShell(), false);
		if (schemaLoaded) {
			mappingTree.refreshTree();
			notifyListeners();
			generatedSchemaName = generatedSchema.getFirst();
			schemaSpecified = generatedSchemaName != null;
		}
	}

	private void loadSchema(Shell shell, boolean preselect) {
		String errorMessage = null;
		String errorTitle = null;
		// run(true, false, ...) executes the operation on a worker thread without a cancel button.
		// The operation stores its errors, and they are rethrown here so the catch blocks below
		// classify them.
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);
		SchemaInitOperation schemaInitOperation = new SchemaInitOperation(preselect);
		Exception ex = null;
		try {
			progressDialog.run(true, false, schemaInitOperation);
			ex = schemaInitOperation.getError();
			if (ex != null) {
				throw ex;
			}
			schemaLoaded = true;
			schemaValid = schemaInitOperation.isSuccessful();
		} catch (IOException e) {
			errorMessage = "I/O Error occured during schema reading: " + e.getMessage();
			errorTitle = "I/O Error";
			GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), errorMessage, e));
		} catch (XmlException e) {
			errorMessage = "XML parse error in schema: " + e.getMessage();
			errorTitle = "XML Schema not valid";
			GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), errorMessage, e));
		} catch (XMLConfigurationException e) {
			errorMessage = "XML parse error in mapping: " + e.getMessage();
			errorTitle = "XML mapping not valid";
			GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), errorMessage, e));
		} catch (Exception e) {
			errorMessage = "Error occured during schema reading.";
			errorTitle = "Error";
			GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), errorMessage, e));
			ex = e;
		}
		// Any failure clears schemaLoaded, even if an earlier load had succeeded, so getControl
		// falls back to the warning panel.
		if (errorMessage != null) {
			schemaLoaded = false;
			ErrorDialogs.showErrorDialogDetailed(Display.getCurrent().getActiveShell(), errorTitle, errorMessage, ex, true);
		}
	}
	
    /**
     * Returns null for any widget other than a Tree or a TreeItem.
     */
    protected Item[] getChildItems(Widget o) {
        if (o instanceof TreeItem) return ((TreeItem)o).getItems();
        else if (o instanceof Tree) return ((Tree)o).getItems();
        else return null;
    }
    
    /**
     * Loads without preselecting root elements.
     */
    public boolean setMapping(String value, boolean reload) throws XMLConfigurationException, LoadException {
		return loadMapping(value, false, reload);
    }
    
    /**
     * Settings are saved from the viewer first, and then the tree's schema location is returned.
     */
    public String getMapping() {
    	mappingViewer.saveMetadataSettings();
    	return mappingTree.getSchemaLocation();
    }
    
    /**
     * Returns null until createControl has built the viewer.
     */
    public Command getCommand() {
    	if (mappingViewer != null) {
    		return mappingViewer.buildCommand();
    	}
    	return null;
    }
    
    public Control getControl() {
    	if (schemaLoaded) {
    		return splitComposite;
    	} else {
    		return warningComposite;
    	}
    }

	public boolean isSchemaLoaded() {
		return schemaLoaded;
	}

	/**
     * Does any action when mapping of XML document changes.
     */
	public void onMappingChanged() {
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Each listener receives a null event.
	 */
	protected void notifyListeners() {
		for (Listener listener : listeners) {
			listener.handleEvent(null);
		}
	}

	public boolean isSchemaValid() {
		return schemaValid;
	}

	public boolean isSchemaSpecified() {
		return schemaSpecified; 
	}

	public String getGeneratedSchemaName() {
		return generatedSchemaName;
	}

	public ISelection getSelection() {
		return mappingTree.getSelection();
	}

	public void selectElement(String selection) {
		if (selection != null) {
			mappingTree.selectByName(selection);
		}
	}

	/**
	 * Loads XML Mapping to editor. 
	 * If tree mapping is empty, reloads the schema and applies an empty mapping,
	 * optionally checking the root elements.
	 * 
	 * @param value xml mapping definition
	 * @throws XMLConfigurationException when mapping is invalid.
	 * @throws LoadException when mapping cannot be loaded
	 */
	public boolean loadMapping(String value, boolean preselect, boolean reload) throws XMLConfigurationException, LoadException {
		boolean result;
		ETLGraph graph = config.getComponent().getGraph();
		// A value counts as empty when it is null or empty, or when it holds only an empty
		// Mappings element surrounded by whitespace. For example, "\n<Mappings>\n</Mappings>\n"
		// takes the else branch.
		if (!StringUtils.isEmpty(value) && !value.matches("(\\s|\\n|\\r\\n|\\r)*<Mappings>(\\s|\\n|\\r\\n|\\r)*</Mappings>(\\s|\\n|\\r\\n|\\r)*")) {
			mappingTree.refreshTree();
			// A non-empty mapping is applied to the current schema root without reloading the
			// schema.
			result = XmlMappingLoader.applyXmlMapping(value, mappingTree.getSchemaRoot(), graph, config.usesElementNames(), mappingTree.getLazyLoader(), reload);
			mappingTree.restoreExpandedState();
		} else {
			// For an empty mapping, the schema is reloaded with the namespace bindings before the
			// empty mapping is applied. The result is then forced to true.
			mappingTree.loadSchema(namespaceBindings);
			mappingTree.refreshTree();
			result = XmlMappingLoader.applyXmlMapping("<Mappings></Mappings>", mappingTree.getSchemaRoot(), graph, config.usesElementNames(), mappingTree.getLazyLoader(), reload);
			mappingTree.restoreExpandedState();
			if (preselect) {
				mappingTree.checkRootElements();
			}
			result = true;
		}
		// The viewer is pointed at the tree's selected node only when both the viewer and a
		// selected node exist.
		if (mappingViewer != null && mappingTree.getSelectedNode() != null) {
			mappingViewer.setEditedModel(mappingTree.getSelectedNode(), false, reloadMapping);
		}

		// Stored so that a later schema load in SchemaInitOperation applies this value.
		treeMapping = value;
		mappingTree.refreshTree();
		return result;
	}

	/**
	 * Runs inside the progress dialog's worker thread. The schema loads off the UI thread, and the
	 * mapping is applied through syncExec because it touches widgets. Failures are stored in error
	 * rather than thrown.
	 */
	private class SchemaInitOperation implements IRunnableWithProgress {
		private boolean preselect;
		private Exception error;
		private boolean success = true;
		
		public SchemaInitOperation(boolean preselect) {
			this.preselect = preselect;
		}
		
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			monitor.beginTask("Loading schema...", IProgressMonitor.UNKNOWN);
			try {
				//Load schema in background
				mappingTree.loadSchema(namespaceBindings);
				
				//Set mapping in UI thread
				if (!StringUtils.isEmpty(treeMapping) || preselect) {
					// Runs only when there is stored mapping text or preselect was requested;
					// otherwise success stays true. syncExec blocks the worker until loadMapping
					// returns.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							try {
								// Mapping errors are captured into error, and loadSchema rethrows
								// them.
								success = loadMapping(treeMapping, preselect, false);
							} catch (XMLConfigurationException e) {
								error = e;
							} catch (LoadException e) {
								error = e;
							}
						}
					});
				}
			} catch (Exception e) {
				// Any other failure while loading the schema is recorded as well and printed to
				// standard error.
				error = e;
				e.printStackTrace();
			}
			monitor.done();
		}

		public Exception getError() {
			return error;
		}

		public boolean isSuccessful() {
			return success;
		}
	}
}
