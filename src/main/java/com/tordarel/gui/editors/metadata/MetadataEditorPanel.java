/*
 * Builds an editor composite with an optional toolbar, a field tree beside a property pane, and an
 * error panel below, all three sharing one command stack and one FieldErrorMap. setMetadata binds
 * a GraphMetadata and recursively attaches property listeners to every field, so added or removed
 * fields and changed field properties post an asynchronous notification to the modify listeners.
 * The panel's own modify listeners then revalidate all fields into the error map, update undo and
 * redo enablement, refresh the views and update the workbench actions. setMetadata has to be
 * called before other methods, and disposing the panel removes the listeners it attached.
 */
package com.tordarel.gui.editors.metadata;

import com.tordarel.gui.CopyFieldAction;
import com.tordarel.gui.CutFieldAction;
import com.tordarel.gui.PasteFieldsAction;
import com.tordarel.gui.editors.metadata.type.DefaultFieldType;
import com.tordarel.gui.editors.metadata.type.FieldType;
import com.tordarel.gui.editors.metadata.type.TypeRegistry;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.EditorPreferences;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.actions.ActionFactory;
import org.aldetec.util.exec.PlatformUtils;

/**
 * Panel for editing fields metadata. It displays fields metadata in a tree
 * and a property view. If the panel is not constructed with a command stack,
 * it creates a new one. Note: setMetadata must be always called before other
 * methods are called.
 */
public class MetadataEditorPanel extends Composite {

	private GraphMetadata graphMetadata;
	private MetadataFieldsPanel treeView;
	private FieldPropertyComposite textView;
	/**
	 * Shows the errors of the field selected in the tree.
	 */
	private FieldErrorPanel fieldList;
	/**
	 * Created only when the panel has a maximize button, so addToolbarListener does nothing
	 * otherwise.
	 */
	private MaximizeRestoreBar buttonBar;

	/**
	 * Both listeners are created while the layout is built, so they exist before setMetadata
	 * attaches them to any field.
	 */
	private PropertyChangeListener fieldsChangeListener;
	private PropertyChangeListener statusChangeListener;

	private CommandStack commandStack;
	private List<ModifyListener> modifyListeners;

	/** Holds all errors */
	private FieldErrorMap errors;
	
	/**
	 * The tool items are created only with the main toolbar and stay null otherwise, which is why
	 * code touching them checks hasMainToolbar or null first.
	 */
	private ToolItem undoItem;
	private ToolItem redoItem;
	private ToolItem copyItem;
	private ToolItem cutItem;
	private ToolItem pasteItem;
	/**
	 * Returned by getAction for the workbench undo and redo ids.
	 */
	UndoAction2 undoAction;
	RedoAction redoAction;
	
	private Button whitespaceButton;
	/**
	 * Static, so the checkbox state carries over to every panel created later in the same class
	 * loader and is readable through isShowWhitespace.
	 */
	private static boolean showWhitespace = false;
	
	private boolean hasMaximizeButton;
	private boolean hasMainToolbar;
	private boolean viewerHasSiteMenu;
	private boolean hasDragAndDrop;
	private TextChangedListener textModifyListener;

	/**
	 * No maximize button, with the main toolbar and a new command stack.
	 */
	public MetadataEditorPanel(Composite parent) {
		this(parent, false);
	}
	
	public MetadataEditorPanel(Composite parent, boolean hasMaximizeButton) {
		this(parent, hasMaximizeButton, true, null);
	}
	
	/**
	 * @param commandStack command stack to use, a new one is created if null
	 */
	public MetadataEditorPanel(Composite parent, boolean hasMaximizeButton, boolean hasMainToolbar, CommandStack commandStack) {
		super(parent, SWT.None);
		viewerHasSiteMenu = true;
		hasDragAndDrop = true;
		this.modifyListeners = new ArrayList<ModifyListener>();
		// A fresh stack is created first and replaced below when the caller passes one; either way
		// it is set before initLayout, because the child panels receive the stack during layout.
		this.commandStack = new CommandStack();
		this.errors = new FieldErrorMap();
		this.undoAction = new UndoAction2();
		this.redoAction = new RedoAction();
		
		this.hasMaximizeButton = hasMaximizeButton;
		this.hasMainToolbar = hasMainToolbar;

		if (commandStack != null) {
			this.commandStack = commandStack;
		}
		
		initLayout();
		// The dispose listener removes the property listeners from the current metadata's fields
		// and the text listener, so a disposed panel is no longer notified by model objects.
		addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// clean up listeners
				detachListeners();
				removeModifyListener(textModifyListener);
				textView.detachListener();
			}
		});
	}
	
	/**
	 * Allows disabling the context menu and the drag and drop actions of the fields viewer.
	 * 
	 * @param commandStack command stack to use, a new one is created if null
	 */
	public MetadataEditorPanel(Composite parent, boolean hasMaximizeButton, boolean hasMainToolbar, CommandStack commandStack,
			boolean viewerHasSiteMenu, boolean hasDragAndDrop) {
		// Same setup as the other full constructor, except that the viewer's context menu and drag
		// and drop flags come from the caller instead of both defaulting to true.
		super(parent, SWT.None);
		this.viewerHasSiteMenu = viewerHasSiteMenu;
		this.hasDragAndDrop = hasDragAndDrop;
		this.modifyListeners = new ArrayList<ModifyListener>();
		this.commandStack = new CommandStack();
		this.errors = new FieldErrorMap();
		this.undoAction = new UndoAction2();
		this.redoAction = new RedoAction();
		
		this.hasMaximizeButton = hasMaximizeButton;
		this.hasMainToolbar = hasMainToolbar;

		if (commandStack != null) {
			this.commandStack = commandStack;
		}
		
		initLayout();
		addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// clean up listeners
				detachListeners();
				removeModifyListener(textModifyListener);
				textView.detachListener();
			}
		});
	}

	public static boolean isShowWhitespace() {
		return showWhitespace;
	}
	
	private void initLayout() {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		createLayout();
		
		// The undo and redo shortcut keys are installed only together with the main toolbar.
		if (hasMainToolbar) {
			// keyboard shortcuts for undo and redo
			treeView.getViewer().getControl().addKeyListener(new ShortcutKeyListener());
			textView.getPropertyPane().getControl().addKeyListener(new ShortcutKeyListener());
		}
		
		// Kept in a field so that dispose can remove it; it is added before the refreshActions
		// listener, and the list is walked in insertion order, so validation and the view refresh
		// run before the actions update.
		textModifyListener = new TextChangedListener();
		addModifyListener(textModifyListener);
		
		addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				refreshActions();
			}
		});
	}

	/**
	 * Initializes this panel (must be called).
	 * 
	 * @param metadata
	 *            metadata to edit
	 */
	public void setMetadata(GraphMetadata  metadata) {
		// Detaching from the previous metadata before replacing the reference stops its fields
		// from still notifying this panel.
		detachListeners();
		
		errors.clear();
		this.graphMetadata = metadata;
		treeView.setMetadata(graphMetadata);
		
		// Show key field columns only when the graph nature allows it.
		// If there is no graph assoc. with the metadata we show it as well.
		treeView.setKeyFieldsShown(
				(metadata == null) || (metadata.getGraph() == null) || metadata.getGraph().getNature().getDescriptor().isKeyFieldsShown());
		
		attachListeners();
		
		// With null metadata, validation only clears the errors.
		validateFields();
		refreshViews();
	}

	private void attachListeners() {
		// Listens to the graph's "fields" property for added or removed top-level fields, then
		// attaches to each existing field and its subtree.
		if (graphMetadata != null) {
			graphMetadata.addPropertyChangeListener("fields", fieldsChangeListener); 
			List<FieldMetadata> fields = graphMetadata.getFields();
			for (FieldMetadata fieldMetadata : fields) {
				attachField(fieldMetadata);
			}
		}
	}

	private void detachListeners() {
		if (graphMetadata != null) {
			graphMetadata.removePropertyChangeListener("fields", fieldsChangeListener); 
			List<FieldMetadata> fields = graphMetadata.getFields();
			for (FieldMetadata fieldMetadata : fields) {
				detachField(fieldMetadata);
			}
		}
	}
	
	public void setFields(FieldMetadata[] fields) {
		treeView.setSelectedFields(fields);
	}

	/**
	 * Reflects only the last validation, which runs on setMetadata and on each modify
	 * notification; with null metadata the map is empty, so this returns true.
	 */
	public boolean isValid() {
		return errors.isEmpty();
	}
    
    public boolean isDirty() {
        return commandStack.isDirty();
    }

	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}
	
	public void removeModifyListener(ModifyListener listener) {
		modifyListeners.remove(listener);
	}

	public void addToolbarListener(SelectionListener listener) {
		if (buttonBar != null) {
			buttonBar.addSelectionListener(listener);
		}
	}
	
	/**
	 * Registers the "childFields" listener and the all-properties status listener on the field,
	 * then recurses, so every field in the subtree notifies the panel; detachField mirrors this.
	 */
	private void attachField(FieldMetadata field) {
		field.addPropertyChangeListener("childFields", fieldsChangeListener);
		field.addPropertyChangeListener(statusChangeListener);
		List<FieldMetadata> childFields = field.getChildFields();
		for (FieldMetadata childField : childFields) {
			attachField(childField);
		}
	}
	
	private void detachField(FieldMetadata field) {
		field.removePropertyChangeListener("childFields", fieldsChangeListener);
		field.removePropertyChangeListener(statusChangeListener);
		List<FieldMetadata> childFields = field.getChildFields();
		for (FieldMetadata childField : childFields) {
			detachField(childField);
		}
	}
	
	public GraphMetadata getMetadata() {
		return graphMetadata;
	}

	public CommandStack getCommandStack() {
		return commandStack;
	}

	/**
	 * Only replaces the stack used for undo, redo, dirty state and action enablement; the tree and
	 * property panes keep the stack they were given when the layout was built.
	 */
	public void setCommandStack(CommandStack commandStack) {
		this.commandStack = commandStack;
	}
	
	private void createLayout() {
		// With a maximize button, the toolbar and the button bar share a two-column top row;
		// otherwise the toolbar goes directly into this panel.
		if (hasMaximizeButton) {
			Composite topBar = new Composite(this, SWT.NONE);
			topBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			topBar.setLayout(layout);

			createToolbar(topBar);
			
			buttonBar = new MaximizeRestoreBar(topBar);
			GridData data = new GridData();
			data.horizontalAlignment = SWT.END;
			buttonBar.setLayoutData(data);
		} else {
			createToolbar(this);
		}
		
		Composite composite = new Composite(this, SWT.NONE);
		GridData gd= new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

        SashForm horizontalSash = new SashForm(composite, SWT.SMOOTH | SWT.HORIZONTAL | SWT.BORDER);	
		horizontalSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The tree is created before the property view and the error panel because both are wired
		// to the tree's selection, and the selection forwarder calls textView.
		createTreeView(horizontalSash);
		createTextView(horizontalSash);
        // The tree takes 60 and the property pane 40 parts of the horizontal space.
        horizontalSash.setWeights(new int[] { 60, 40 });
        
		createFieldList(composite);
		
		treeView.addChangeListener(new StateListener() {
			
			@Override
			public void onStateChanged() {
				updateToolbarState();
			}
		});
		
		treeView.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateToolbarState();
			}
		});
		updateToolbarState();
		
		treeView.setFocus();
	}

	/**
	 * Mirrors the enablement of the tree's copy, cut and paste actions onto the tool items, which
	 * exist only with the main toolbar.
	 */
	private void updateToolbarState() {
		if (hasMainToolbar) {
			copyItem.setEnabled(treeView.getCopyAction().isEnabled());
			cutItem.setEnabled(treeView.getCutAction().isEnabled());
			pasteItem.setEnabled(treeView.getPasteAction().isEnabled());
		}
	}

	private void createToolbar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Two columns hold the toolbar and the whitespace checkbox side by side; without the
		// toolbar only the checkbox remains.
		GridLayout layout = new GridLayout(hasMainToolbar ? 2 : 1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		
		if (hasMainToolbar) {
			final ToolBar toolbar = new ToolBar(composite, SWT.FLAT);
			toolbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			undoItem = new ToolItem(toolbar, SWT.PUSH);
			undoItem.setImage(IconRegistry.getImage("icons/undo_edit.gif"));
			undoItem.setToolTipText("Undo");
			undoItem.setEnabled(false);
			undoItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					toolbar.setFocus();
					undo();
				}
			});
			
			redoItem = new ToolItem(toolbar, SWT.PUSH);
			redoItem.setImage(IconRegistry.getImage("icons/redo_edit.gif"));
			redoItem.setToolTipText("Redo");
			redoItem.setEnabled(false);
			redoItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					toolbar.setFocus();
					redo();
				}
			});
			
			// separator
			new ToolItem(toolbar, SWT.SEPARATOR);
		
			copyItem = new ToolItem(toolbar, SWT.PUSH);
			copyItem.setImage(IconRegistry.getImage("icons/copy_edit.gif"));
			copyItem.setToolTipText("Copy fields");
			copyItem.setEnabled(false);
			copyItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					CopyFieldAction copyAction = treeView.getCopyAction();
					// The action's own enablement is checked again when clicked, so a tool item
					// left enabled from an older state does not run a disabled action.
					if (copyAction.isEnabled()) {
						toolbar.setFocus();
						copyAction.run();
					}
				}
			});

			cutItem = new ToolItem(toolbar, SWT.PUSH);
			cutItem.setImage(IconRegistry.getImage("icons/cut_edit.gif"));
			cutItem.setToolTipText("Cut fields");
			cutItem.setEnabled(false);
			cutItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					CutFieldAction cutAction = treeView.getCutAction();
					if (cutAction.isEnabled()) {
						toolbar.setFocus();
						cutAction.run();
					}
				}
			});
		
			pasteItem = new ToolItem(toolbar, SWT.PUSH);
			pasteItem.setImage(IconRegistry.getImage("icons/paste_edit.gif"));
			pasteItem.setToolTipText("Paste fields");
			pasteItem.setEnabled(false);
			pasteItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					PasteFieldsAction pasteAction = treeView.getPasteAction();
					if (pasteAction.isEnabled()) {
						toolbar.setFocus();
						pasteAction.run();
					}
				}
			});
		}

		whitespaceButton = new Button(composite, SWT.CHECK);
		// Without the toolbar, the checkbox is right-aligned in the single column.
		if (!hasMainToolbar) {
			whitespaceButton.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));
		}
		whitespaceButton.setText("Show whitespace chars");
		whitespaceButton.setSelection(showWhitespace);
		whitespaceButton.setToolTipText("Show whitespace characters as special character");
		whitespaceButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stores the choice in the static flag before pushing it to the tree and to the
				// property pane.
				showWhitespace = MetadataEditorPanel.this.whitespaceButton.getSelection();
				treeView.setShowUnprintable(showWhitespace);
				textView.setPaneVisible(showWhitespace);
			}
		});
	}
	
	private void undo() {
		// The canUndo guard turns clicks and shortcuts into no-ops on an empty undo history; redo
		// is guarded the same way.
		if (commandStack.canUndo()) {
			commandStack.undo();
		}
	}
	
	private void redo() {
		if (commandStack.canRedo()) {
			commandStack.redo();
		}
	}

	private void createTreeView(Composite parent) {
		// The tree receives the command stack and the error map here, so both must already be set
		// on this panel.
		treeView = new MetadataFieldsPanel(parent, commandStack, errors, viewerHasSiteMenu, hasDragAndDrop);
        treeView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
		ContentViewer viewer = treeView.getViewer();
        viewer.addSelectionChangedListener(new TreeSelectionForwarder());
        fieldsChangeListener = new FieldsChangeListener();
	}
    
	/**
	 * Passes the tree selection to the property pane so it shows the selected fields.
	 */
	private class TreeSelectionForwarder implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			textView.setSelection((IStructuredSelection) event.getSelection());
		}
	}

	/**
	 * A change with a null old value and a non-null new value is treated as an addition and
	 * attaches the new field or every field in a new list, skipping non-field list items; the
	 * reverse detaches. A change with both values set attaches or detaches nothing, but every
	 * event still notifies the modify listeners.
	 */
	private class FieldsChangeListener implements PropertyChangeListener {
		@SuppressWarnings("unchecked")
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getOldValue() == null && evt.getNewValue() != null) {
				Object obj = evt.getNewValue();
				if (obj instanceof List<?>) {
					for (Object fieldObject : (List<?>) obj) {
						if (fieldObject instanceof FieldMetadata) {
							attachField((FieldMetadata) fieldObject);
						}
					}
				} else {
					FieldMetadata field = (FieldMetadata) obj;
					attachField(field);
				}
			}

			if (evt.getOldValue() != null && evt.getNewValue() == null) {
				Object obj = evt.getOldValue();
				if (obj instanceof List<?>) {
					for (Object fieldObject : (List<?>) obj) {
						if (fieldObject instanceof FieldMetadata) {
							detachField((FieldMetadata) fieldObject);
						}
					}
				} else {
					FieldMetadata field = (FieldMetadata) obj;
					detachField(field);
				}
			}

			notifyModifyListeners();
		}
	}
    
	private class StatusChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Changes to the "confStatus" property are ignored; any other property change on an
			// attached field triggers a notification.
			if (!evt.getPropertyName().equals("confStatus")) {
				notifyModifyListeners();
			}
		}
		
	}
	
    private void notifyModifyListeners() {
    	// asyncExec runs the listeners later on the UI thread, after the current event has
    	// finished, so a command that fires several changes causes one revalidation per change;
    	// listeners receive a null event and must not read it.
    	getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (ModifyListener listener : modifyListeners) {
			        listener.modifyText(null);
				}
			}
    	});
    }

    private void createTextView(Composite parent) {
		// The property pane shares the stack and the error map, so its edits are undoable and it
		// can show the current errors.
		textView = new FieldPropertyComposite(parent, commandStack, errors);
		statusChangeListener = new StatusChangeListener();
    }

    private void createFieldList(Composite parent) {
		fieldList = new FieldErrorPanel(parent);
		fieldList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		fieldList.setErrors(errors);

		// The error panel follows the first selected field, and an empty selection clears it.
		treeView.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) treeView.getViewer().getSelection();
				if (!selection.isEmpty())
					fieldList.setField((FieldMetadata)selection.getFirstElement());
				else
					fieldList.setField((FieldMetadata) null);
			}
		});
		
    }
    
    private class TextChangedListener implements ModifyListener {
    	@Override
    	public void modifyText(ModifyEvent e) {
			// Validation runs first so that the error map is current when refreshViews and
			// textView.refresh read it.
			validateFields();
    		// update undo/redo enablement
    		if (undoItem != null) {
    			undoItem.setEnabled(commandStack.canUndo());
    		}
    		if (redoItem != null) {
    			redoItem.setEnabled(commandStack.canRedo());
    		}
			refreshViews();
    		textView.refresh();
    	}
    }

	/**
	 * Rebuilds the whole map on each call, so errors fixed since the last check disappear; null
	 * metadata leaves the map empty.
	 */
	private void validateFields() {
		errors.clear();
		if (graphMetadata == null) {
			return;
		}

		List<FieldMetadata> fields = graphMetadata.getFields();
		for (FieldMetadata field : fields) {
			validateField(field);
		}
	}

	private void refreshViews() {
		// The error panel and the tree columns refresh at once, while the property tree refresh is
		// deferred with asyncExec, and on macOS the tree is also redrawn explicitly.
		if (!fieldList.isDisposed()) {
			fieldList.updateErrorState();
		}
		
		if (!treeView.isDisposed()) {
			treeView.updateColumns();
		}

	    getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
		        if (!textView.isDisposed()) {
		        	TreeViewer treeViewer = textView.getPropertyPane().getViewer().getTreeViewer();
		        	treeViewer.refresh();
		        	
		        	if (PlatformUtils.isMACPlatform()) {
		        		treeViewer.getTree().redraw();
		        	}
		        }
			}
	    });
	}
	
	/**
	 * Recurses depth-first and returns the field's entry or null; for example, a parent with no
	 * error of its own and a child with error E gets a new FieldErrors holding E in its child
	 * errors, and that entry is passed up so the grandparent gets one too.
	 */
	private FieldErrors validateField(FieldMetadata field) {
		ExString typeProp = field.getType();

		FieldType typeDescriptor = null;
		if (typeProp != null) {
	        String type = typeProp.getValue();
			typeDescriptor = TypeRegistry.getFieldType(type); 
		}
        if (typeProp == null || typeDescriptor == null) {
        	typeDescriptor = new DefaultFieldType(field);
        }
        
        FieldErrors fieldError = typeDescriptor.getErrors(field);
        if (fieldError != null) {
        	errors.getErrors().put(field, fieldError);
        }
        
		List<FieldMetadata> childFields = field.getChildFields();
		for (FieldMetadata childField : childFields) {
			FieldErrors childError = validateField(childField);
			if (childError != null) {
				if (fieldError == null) {
					fieldError = new FieldErrors(); 
					errors.getErrors().put(field, fieldError);
				}
				fieldError.getChildErrors().add(childError);
			}
		}
		
		return fieldError;
	}
	
    /**
     * Handles ctrl-z, ctrl-y (undo & redo) key events in tree and properties view
     */
    private final class ShortcutKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
        	// condition for Ctrl key detection for all OS types
            if (e.stateMask == EditorPreferences.getShortcutModifierMask()) {
                if (e.keyCode == 'z') {
                    undo();
                } else if (e.keyCode == 'y') {
                    redo();
                }
            }
        }
    }
    
	/**
	 * Maps workbench action ids to the tree's clipboard actions and this panel's undo and redo
	 * actions, returning null for any other id.
	 */
	public IAction getAction(String workbenchActionId) {
		if (ActionFactory.COPY.getId().equals(workbenchActionId)) {
			return treeView.getCopyAction();
		}
		
		if (ActionFactory.PASTE.getId().equals(workbenchActionId)) {
			return treeView.getPasteAction();
		}
		
		if (ActionFactory.CUT.getId().equals(workbenchActionId)) {
			return treeView.getCutAction();
		}
		
		if (ActionFactory.UNDO.getId().equals(workbenchActionId)) {
			return undoAction;
		}
		
		if (ActionFactory.REDO.getId().equals(workbenchActionId)) {
			return redoAction;
		}
		
		return null;
	}

	/**
	 * Called after each modify notification, so the contributed actions follow clipboard and
	 * command stack changes.
	 */
	protected void refreshActions() {
		treeView.getCopyAction().updateEnablement();
		treeView.getPasteAction().updateEnablement();
		treeView.getCutAction().updateEnablement();

		undoAction.updateEnabled();
		redoAction.updateEnabled();
	}
	
	class UndoAction2 extends Action {
		public UndoAction2() {
			setEnabled(false);
		}

		@Override
		public boolean isEnabled() {
			// Enablement is read live from the command stack; updateEnabled copies it into the
			// stored state so that menus and buttons bound to the action update.
			return commandStack.canUndo();
		}
		
		@Override
		public void run() {
			undo();
		}
		
		/** Updates this action's {@link #isEnabled()} status to match the result of the {@link #isEnabled()} call */
		public void updateEnabled() {
			setEnabled(isEnabled());
		}

	}
	
	class RedoAction extends Action {
		
		public RedoAction() {
			setEnabled(false);
		}
		
		@Override
		public boolean isEnabled() {
			return commandStack.canRedo();
		}

		@Override
		public void run() {
			redo();
		}
		
		/** Updates this action's {@link #isEnabled()} status to match the result of the {@link #isEnabled()} call */
		public void updateEnabled() {
			setEnabled(isEnabled());
		}

	}
}
