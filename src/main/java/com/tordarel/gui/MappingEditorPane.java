/*
 * Builds a split editing pane: a metadata tree of the input ports on the left, a draggable sash,
 * and on the right a toolbar, an optional root-element generator and a text mapping editor. Tree
 * items are dragged through the local selection transfer and dropped into the editor when the
 * configuration supplies a drop adapter. The mappingEditor field, set in createControl, is shared
 * by the listeners, the toolbar actions and the public accessors, so createControl must run before
 * getText, setText, isDirty or setFocus.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.actions.AddCloverNamespaceAction;
import com.tordarel.gui.utils.IconRegistry;

import java.util.List;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.actions.ActionFactory;
import org.aldetec.metadata.DataRecordMetadata;

public class MappingEditorPane {
	
	private ETLComponent component;
	/**
	 * Array positions are used directly as combo selection indexes when a mapping is generated, so
	 * the combo must list these elements in the same order.
	 */
	private SchemaGlobalElement[] globalElements;
	private List<DataRecordMetadata> inputPorts;
	
	private Composite container;
	private Combo generateCombo;
	private Button generateButton;
	private ExpressionEditor mappingEditor; 
	private MappingViewerFactory configuration;
	/**
	 * Created in addToolbarActions; its enabled state follows the editor's modified flag.
	 */
	private IAction mappingAction;
	
	/**
	 * @param globalElements may be null if schema is unavailable for root node selection (use instead: struct viewer configuration)
	 */
	public MappingEditorPane(SchemaGlobalElement[] globalElements, List<DataRecordMetadata> inputPorts, 
			ETLComponent component, MappingViewerFactory configuration) {
		this.globalElements = globalElements;
		this.inputPorts = inputPorts;
		this.component = component;
		this.configuration = configuration;
	}

	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new FormLayout());
		
		// The sash starts at 35% of the container width; the tree and the right-hand widgets
		// attach to it, so moving it resizes both sides.
		final Sash sash = new Sash(container, SWT.VERTICAL);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 0);
		formData.bottom = new FormAttachment(100, 0);
		formData.left = new FormAttachment(35, 0);
		sash.setLayoutData(formData);
		sash.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				((FormData) sash.getLayoutData()).left = new FormAttachment(0, event.x);
				sash.getParent().layout();
			}
		});
		
		// The flag and style arguments are passed to MappingLabels unchanged.
		MappingLabels inputPortsViewer = new MappingLabels(container, component.getGraph(), inputPorts, MetadataTreeContentProvider.SHOW_RECORDS, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION, false);
        
        // These operations and the transfer type are the same ones the editor's drop target is
        // given in installDropTarget, so both ends of a drag agree.
        int operations = DND.DROP_MOVE | DND.DROP_COPY;
		Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() }; 
		TreeViewer treeViewer = inputPortsViewer.getViewer();
		treeViewer.addDragSupport(operations, transfers, new TreeDragSourceListener(treeViewer));
	        
		formData = new FormData();
		formData.top = new FormAttachment(0, 0);
		formData.bottom = new FormAttachment(100, 0);
		formData.left = new FormAttachment(0, 0);
		formData.right = new FormAttachment(sash, 0);
		inputPortsViewer.getControl().setLayoutData(formData);
		
		Composite toolbarComposite = new Composite(container, SWT.NONE);
		formData = new FormData();
		// The toolbar sits 5 pixels below the top and 10 pixels right of the sash.
		formData.top = new FormAttachment(0, 5);
		formData.left = new FormAttachment(sash, 10);
		formData.right = new FormAttachment(100, 0);
		toolbarComposite.setLayoutData(formData);
		ToolBar toolBar = new ToolBar(toolbarComposite, SWT.FLAT | SWT.RIGHT);
		ToolBarManager toolBarManager = new ToolBarManager(toolBar);
		
		Composite sourceViewerComposite = new Composite(container, SWT.NONE);
		formData = new FormData();
		// The editor area starts at the toolbar's bottom edge, so the toolbar's packed height
		// decides where the text begins.
		formData.top = new FormAttachment(toolbarComposite, 0);
		formData.bottom = new FormAttachment(100, 0);
		formData.left = new FormAttachment(sash, 0);
		formData.right = new FormAttachment(100, 0);
		sourceViewerComposite.setLayoutData(formData);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		sourceViewerComposite.setLayout(layout);
		
		// When globalElements is null the combo and button are never created and stay null; the
		// rest of the pane is built either way.
		if (globalElements != null && !configuration.isMappingEnabled()) { // only if mapping generation is required
			Composite generateComposite = new Composite(sourceViewerComposite, SWT.NONE);
			generateComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			GridLayout layoutInner = new GridLayout(3, false);
			layout.marginHeight = 0;
			layout.marginWidth = 10;
			generateComposite.setLayout(layoutInner);
			
			generateCombo = SchemaRootWidgets.createRootElementCombo(generateComposite, globalElements);
			generateCombo.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A selection index of -1 means nothing is chosen, which keeps the button
					// disabled.
					generateButton.setEnabled(generateCombo.getSelectionIndex() >= 0);
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			
			generateButton = SchemaRootWidgets.createChangeRootButton(generateComposite);
			generateButton.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Confirmation is asked only when the editor already holds text; an empty
					// editor is overwritten without asking. mappingEditor is assigned later in
					// this method, before any click can reach this listener.
					if (!mappingEditor.getText().isEmpty() && !MessageDialog.openQuestion(container.getShell(), "Mapping generation", "Current mapping will be lost. Continue anyway?")) {
						return;
					}
					// Checked again so a press with no selection generates nothing.
					int selectionIndex = generateCombo.getSelectionIndex();
					if (selectionIndex >= 0) {
						String result = MappingGenerator.generate(globalElements[selectionIndex], inputPorts);
						mappingEditor.setOption(result, true);
					}
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}
		
        // The editor is obtained from the viewer registry by key for this component, and its
        // editability comes from the configuration.
        mappingEditor = ViewerRegistry.create("xmlWriterMapping", component);
        mappingEditor.createControl(sourceViewerComposite);
        mappingEditor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mappingEditor.getViewer().setEditable(configuration.isEditable());
        // Every text change re-evaluates whether the namespace action is enabled.
        mappingEditor.getViewer().addTextListener(new ITextListener() {
			@Override
			public void textChanged(TextEvent event) {
				updateActionState();
			}
		});
		
        // The actions must be added before updateActionState, which reads mappingAction;
        // update(true) then builds the tool items and pack sizes the toolbar to them.
        addToolbarActions(toolBarManager);
		updateActionState();
		toolBarManager.update(true);			
		toolBar.pack();
		
		// Installed last, once the editor's text widget exists.
		installDropTarget();
	}

    private void addToolbarActions(ToolBarManager manager) {
    	// Undo and redo are the editor's own actions given toolbar icons; a separator then sets
    	// them apart from the namespace action.
    	IAction action = mappingEditor.getAction(ActionFactory.UNDO.getId());
		action.setImageDescriptor(IconRegistry.getDescriptor("icons/undo_edit.gif"));
		manager.add(action);
		action = mappingEditor.getAction(ActionFactory.REDO.getId());
		action.setImageDescriptor(IconRegistry.getDescriptor("icons/redo_edit.gif"));
		manager.add(action);
		manager.add(new Separator());	
		mappingAction = new AddCloverNamespaceAction(mappingEditor);
		manager.add(mappingAction);
    }
    
    /**
     * Enabled only while the editor reports modifications.
     */
    private void updateActionState() {
		mappingAction.setEnabled(mappingEditor.isModified());
	}
    
	public Control getControl() {
		return container;
	}

    private void installDropTarget() {
        DropTargetAdapter dropAdapter = configuration.createTextDropAdapter(mappingEditor.getViewer(), inputPorts);
        // A null adapter means the configuration offers no dropping, and the editor gets no drop
        // target.
        if (dropAdapter != null) {
        	int dndOperations = DND.DROP_MOVE | DND.DROP_COPY;
    		Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() }; 
    		
    		DropTarget dropTarget = new DropTarget(mappingEditor.getViewer().getTextWidget(), dndOperations);
    		dropTarget.setTransfer(transfers); 
    		dropTarget.addDropListener(dropAdapter);
        }
    }

	public String getText() {
		return mappingEditor.getText();
	}
	
	public void setText(String value) {
		mappingEditor.setOption(value, false);
	}
	
	/**
	 * Dirty state is the editor's modified flag, the same flag that enables the namespace action.
	 */
	public boolean isDirty() {
		return mappingEditor.isModified();
	}

	/**
	 * Focus goes to the editor's underlying text widget itself.
	 */
	public void setFocus() {
		mappingEditor.getViewer().getTextWidget().setFocus();
	}

}
