/*
 * Builds and runs the output side of a transform mapping editor: a two-column SWT tree (name,
 * type) that lists the model's output ports and their fields. Selection changes are passed to the
 * editor's transforms viewer and make the editor redraw its curves. Drops from the editor's other
 * views create transforms, and drops from this tree move or copy fields. Two selections are kept
 * apart: the tree widget's own selection and the `selectedFields` highlight array, which the
 * editor fills through `setSelectedFields`, `addToSelection` and `addAllToSelection`. When output
 * metadata editing is on, the `PropertyFilterHandler` callbacks driven by the toolbar and the
 * Delete key act on the selected fields: delete and move to top, up, down or bottom.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.FieldFilterTreePanel;
import com.tordarel.gui.GraphElementTransfer;
import com.tordarel.gui.editors.metadata.type.attribute.type.DataTypeNameType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.editors.transform.DndData.DndSourceType;
import com.tordarel.gui.editors.transform.model.FieldTE;
import com.tordarel.gui.editors.transform.model.OutputPortsTE;
import com.tordarel.gui.editors.transform.model.PortTE;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.editors.transform.model.TransformMappingModelTE;
import com.tordarel.gui.editors.transform.model.TransformTE;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.model.descriptors.PortDescriptor;
import com.tordarel.gui.jface.PropertyFilterHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.aldetec.util.string.StringUtils;

public class OutputPortsViewer implements FieldsSelectable, PropertyFilterHandler {

	/**
	 * Property names passed to `viewer.update` after a type or name edit, so that the label
	 * provider can tell which column changed.
	 */
	static final String TYPE_PROPERTY = "type";
	static final String PORT_NAME_PROPERTY = "portName";
	
	/**
	 * Column header texts, loaded from the message bundle once when the class is loaded.
	 */
	private static final String FIELD_TITLE = TransformMessages.getString("OutputPortsViewer.field");
	private static String TYPE_TITLE = TransformMessages.getString("OutputPortsViewer.type");
	
	private Composite panel;

	private TreeViewer viewer;
	private FieldFilterTreePanel footer;
	
	private final OutputPortsTE outputPorts;

	private TransformMappingViewer editor;
    /**
     * Fields highlighted on the editor's behalf. This is separate from the tree widget's
     * selection, and the setters here never leave it null (the constructor and `setSelectedFields`
     * fall back to `FieldTE.EMPTY`).
     */
    private FieldTE[] selectedFields;
    private TransformEditorConfiguration configuration;
    /**
     * Stays null unless output metadata editing is enabled, so every use must check for null
     * first.
     */
    private ToolBar toolBar;
    
	/**
	 * Builds the whole panel. Steps that depend on order: the label provider is set before the
	 * column label providers wrap it, the input is set before `expandAll`, and the empty-ports
	 * check at the end adjusts widgets created earlier.
	 */
	public OutputPortsViewer(Composite parent,TransformEditorConfiguration conf,
			TransformMappingModelTE model, TransformMappingViewer editor) {
    	this.outputPorts = model.getOutputPorts();
		this.editor = editor;
		selectedFields = FieldTE.EMPTY;
		// `configuration` must be assigned before `hasRequiredTargetPort()` is called just below,
		// because that method reads it.
		configuration = conf;
        
		panel = new Composite(parent,SWT.NONE);
        // Two-column grid. Row one holds the warning label and a spacer, row two holds the tree
        // and the optional toolbar, and the footer row spans both columns.
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.verticalSpacing = 0;
        panel.setLayout(gl);
        
        // The warning tells the user that no output is connected; `hasRequiredTargetPort` decides
        // its required variant. Its visibility and height are changed at the end of the
        // constructor when there are no ports.
        Label noOutputLabel = ConnectWarningFactory.createConnectWarning(panel, false /*is input*/,
        		 hasRequiredTargetPort());
        
        // Fills the second cell of the first row so that the tree composite starts on the next
        // row.
        Label placeholder = new Label(panel, SWT.TOP); // zero-height spacer
        GridData placeholderLayoutData = new GridData();
        placeholderLayoutData.heightHint = 0;
        placeholder.setLayoutData(placeholderLayoutData);
        
        Composite treeViewerComposite = new Composite(panel, SWT.NONE);
        treeViewerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        viewer = new TreeViewer(treeViewerComposite, SWT.V_SCROLL |SWT.H_SCROLL | SWT.FULL_SELECTION
        		| SWT.MULTI | SWT.BORDER | SWT.HIDE_SELECTION);
                     
        Tree tree = viewer.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);         

        // The configuration may supply its own content provider. `PortsTreeContentProvider` is
        // used when there is no provider factory or when the factory returns null.
        ITreeContentProvider contentProvider = null;
        PortTreeContentProviderProvider contentProviderProvider = conf.getPortTreeContentProviderProvider();
        if (contentProviderProvider != null) {
        	contentProvider = contentProviderProvider.getOutputPortViewerContentProvider(outputPorts);
        }
        
        if (contentProvider != null) {
        	viewer.setContentProvider(contentProvider);
        } else {
            viewer.setContentProvider(new PortsTreeContentProvider(outputPorts));
        }

        // The same fallback applies to labels: `PortsLabelProvider` is used unless the configured
        // factory gives a non-null provider.
        IBaseLabelProvider labelProvider = null;
        PortTreeLabelProviderProvider labelProviderProvider = conf.getPortTreeLabelProviderProvider();
        if (labelProviderProvider != null) {
        	labelProvider = labelProviderProvider.getOutputPortViewerLabelProvider(viewer, this);
        }
        if (labelProvider != null) {
        	viewer.setLabelProvider(labelProvider);
        } else {
	        viewer.setLabelProvider(new PortsLabelProvider(viewer, this));
        }
        
        // `RECREATE` builds a new tooltip for every hovered cell, so per-field tooltip text from
        // the label provider is shown.
        ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.RECREATE);

        TreeViewerColumn fieldNameColumn = new TreeViewerColumn(viewer, SWT.LEFT);
        // Column 0 delegates to the viewer's label provider set above, so this line must stay
        // after `setLabelProvider`.
        fieldNameColumn.setLabelProvider(new ColumnDelegatingLabelProvider(0, viewer.getLabelProvider()));
        if (conf.isOutputMetadataEditingEnabled()) {
            fieldNameColumn.setEditingSupport(new NameEditingSupport(viewer)); 
        }
        TreeColumn column = fieldNameColumn.getColumn();
        column.setText(FIELD_TITLE.toString());
        column.setResizable(true);
      
        TreeViewerColumn fieldTypeColumn = new TreeViewerColumn(viewer, SWT.LEFT);
        fieldTypeColumn.setLabelProvider(new ColumnDelegatingLabelProvider(1, viewer.getLabelProvider()));
        if (conf.isOutputMetadataEditingEnabled()) {
            fieldTypeColumn.setEditingSupport(new TypeEditingSupport(viewer));
        }
        column = fieldTypeColumn.getColumn();
        column.setText(TYPE_TITLE.toString());
        column.setResizable(true);
      
        // Weight 100 with a 100-pixel minimum lets the name column take all the spare width.
        // Weight 0 with a 150-pixel minimum keeps the type column at 150 pixels.
        TreeColumnLayout columnLayout = new TreeColumnLayout();
        columnLayout.setColumnData(fieldNameColumn.getColumn(), new ColumnWeightData(100, 100, true));
        columnLayout.setColumnData(fieldTypeColumn.getColumn(), new ColumnWeightData(0, 150, true));
        treeViewerComposite.setLayout(columnLayout);
        
        viewer.setInput(outputPorts);

        // before expanding, on collapse or expand redraw port curves
        viewer.addTreeListener(new ITreeViewerListener() { 
			@Override
			public void treeCollapsed(TreeExpansionEvent event) { 
				editor.redrawCurves(); 
			}
			@Override
			public void treeExpanded(TreeExpansionEvent event) { 
				editor.redrawCurves(); 
			}
        });
        // Expands every port so that all fields are visible at start. Later additions call
        // `expandAll` again for the same reason.
        viewer.expandAll();
        viewer.addSelectionChangedListener(new SelectionListener2());
        
        if (conf.isOutputMetadataEditingEnabled()) {
			// The Delete key runs `enableFilter`, which this class uses to remove the selected
			// fields. The listener is registered only when editing is allowed.
			viewer.getTree().addKeyListener(new KeyAdapter() {
				// Delete removes the selected fields
				public void keyReleased(KeyEvent e) {
					if (e.keyCode == SWT.DEL) {
						enableFilter();
					}
				}
			});
        }
        
		// Drag and drop use the same three transfer types. As a drag source, this tree only fills
		// in the template transfer (see `dragSetData`).
		int operations = DND.DROP_MOVE | DND.DROP_COPY;
		Transfer[] transfers = new Transfer[] { TemplateTransfer.getInstance(), TextTransfer.getInstance(), GraphElementTransfer.getInstance() };
		viewer.addDragSupport(operations, transfers, new DragListener());
		viewer.addDropSupport(operations, transfers, new DropListener(viewer));
		
		// A null or zero-length port array both count as no ports. This hides the tree, disables
		// the toolbar items and disables the footer.
		boolean isEmptyPorts = outputPorts.getPorts() == null || outputPorts.getPorts().length == 0;
		if (conf.isOutputMetadataEditingEnabled()) {
			toolBar = ToolBarFactory.createToolBar(panel, this, ToolBarFactory.ToolBarType.ADD_REMOVE_MOVE);
			toolBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, true));
			if (isEmptyPorts) {
				// With no ports there is nothing for the add, remove or move buttons to act on, so
				// each toolbar item is disabled.
				for (ToolItem item: toolBar.getItems()) {
					item.setEnabled(false);
				}
			}
		}
		
		// Sets an anonymous selection that always reports itself empty, so the tree starts with
		// nothing selected.
		viewer.setSelection(new ISelection() {
			@Override
			public boolean isEmpty() {
				return true;
			}
		});
		
		// panel that serves as footer of the viewer
		Composite bottomRow = new Composite(panel, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		bottomRow.setLayoutData(gd);
		bottomRow.setLayout(new GridLayout());
		// The footer filter panel is bound to this tree viewer.
		footer = new FieldFilterTreePanel(bottomRow, viewer);
				        
        // Shows the warning at its natural height by resetting `heightHint` to `SWT.DEFAULT`, and
        // hides the tree in its place.
        if (isEmptyPorts) {
        	noOutputLabel.setVisible(true);
        	treeViewerComposite.setVisible(false);
        	((GridData)noOutputLabel.getLayoutData()).heightHint = SWT.DEFAULT;
        }
        footer.setEnabled(!isEmptyPorts);
	}

	/**
	 * A field's editability follows its parent port's lock state. A field with no parent port is
	 * treated as editable.
	 */
	private static boolean isFieldEditable(FieldTE field) {
		if (field.getParentPort() != null) {
			PortTE port = field.getParentPort();
			return port.isEditable();
		}
		return true;
	}
	
	/**
	 * Edits the name column. For a port it renames the port's metadata, and for a field it renames
	 * the field. `canEdit` returns true for anything that is not a field, so ports are always
	 * renameable here.
	 */
	private class NameEditingSupport extends EditingSupport {
		private CellEditor cellEditor;

		public NameEditingSupport(TreeViewer viewer) {
			super(viewer);
			cellEditor = new TextCellEditor(viewer.getTree());
		}

		@Override
		protected boolean canEdit(Object element) {
			if (element instanceof FieldTE) {
				return isFieldEditable((FieldTE) element);
			}
			return true;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return cellEditor;
		}

		@Override
		protected Object getValue(Object element) {
			if (element instanceof PortTE) {
				return ((PortTE) element).getVisualName();
			}
			return ((FieldTE) element).getName();
		}

		@Override
		protected void setValue(Object element, Object value) 
		{
			if (element instanceof PortTE) {
				PortTE port = (PortTE) element;
				// Marks the metadata dirty before the rename so that the change is recorded
				// against the port.
				port.setMetadataDirty(true);
				port.setMetadataName((String) value);
			} else {
				FieldTE field = (FieldTE) element;
				field.getParentPort().setMetadataDirty(true);
				field.setName((String) value);
			}
			
			// After the model change, the editor redraws the output curves, then the edited
			// element is updated for the name property, and finally the whole tree is refreshed.
			refreshViews();
			editor.redrawOutputCurves();
			viewer.update(element, new String[] { PORT_NAME_PROPERTY });
			viewer.refresh();
		}
	}

	/**
	 * Edits the type column of fields only, since `canEdit` returns false for ports. A single cell
	 * editor is created once from the `DECIMAL` data type entry and attached to the tree.
	 */
	private class TypeEditingSupport extends EditingSupport {
		private CellEditor cellEditor;

		public TypeEditingSupport(TreeViewer viewer) {
			super(viewer);
			cellEditor = ((DataTypeNameType) TypeCellEditors.DECIMAL).createCellEditor(null, true);
			cellEditor.create(viewer.getTree());
		}

		@Override
		protected boolean canEdit(Object element) {
			if (element instanceof FieldTE) {
				return isFieldEditable((FieldTE) element);
			}
			return false;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return cellEditor;
		}

		/**
		 * The cell editor works on the field's own `FieldMetadata` object. `setValue` then copies
		 * whatever metadata comes back into that same model.
		 */
		protected FieldMetadata getMetadata(Object element) {
			FieldTE field = (FieldTE) element;
			return field.getModel();
		}

		@Override
		protected Object getValue(Object element) {
			return getMetadata(element);
		}

		@Override
		protected void setValue(Object element, Object value) {
			// Values that are not a `FieldMetadata`, and elements that are not fields, are ignored
			// and leave the model unchanged.
			if (element instanceof FieldTE) {
				FieldTE field = (FieldTE) element;
				if (value instanceof FieldMetadata) {
					FieldMetadata metadata = (FieldMetadata) value;
					// `copyTo` writes the edited metadata into the field's existing model object
					// rather than swapping in a new one.
					metadata.copyTo(field.getModel());
					//grab dirty state
					field.getParentPort().setMetadataDirty(true);
					
					refreshViews();
					editor.redrawOutputCurves();
					viewer.update(element, new String[] { TYPE_PROPERTY });
					viewer.refresh();
				}
			}
		}

		@Override
		protected void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
			super.initializeCellEditorValue(cellEditor, cell);
		}
	}

	/**
	 * Rebuilds selection state on each tree selection change. It clears the highlight array,
	 * collects the selected fields, decides whether the toolbar is enabled, hands the fields to
	 * the transforms viewer and redraws the curves.
	 */
	class SelectionListener2 implements ISelectionChangedListener {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            // Clears the highlight array; from now on the tree's own selection carries what is
            // selected.
            selectedFields = FieldTE.EMPTY;
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            List<FieldTE> fieldList = new ArrayList<FieldTE>();
            boolean editable = configuration.isOutputMetadataEditingEnabled();
            // Example: with two ports, one of them locked, an empty selection disables the toolbar
            // even though editing is enabled in the configuration.
            if (selection.size() == 0) { // nothing selected, so every port has to be editable
            	for (PortTE port: outputPorts.getPortsAsList()) {
            		if (!port.isEditable()) {
            			editable = false;
            		}
            	}
            }
            // Ports in the selection are skipped; only fields are collected and checked for
            // editability.
            for (Object fieldObject : selection.toList()) {
                if (fieldObject != null && fieldObject instanceof FieldTE) {
                    // deselect all rows of the transforms table
                    editor.transformsViewer.getTable().deselectAll();
                    FieldTE field = (FieldTE) fieldObject;
                    if (field.getParentPort() != null) {
                		PortTE port = field.getParentPort();
                    	if (!port.isEditable()) {
                    		editable = false;
                    	}
                    }
                    fieldList.add(field);
                }
            }
            if (toolBar != null) {
            	toolBar.setEnabled(editable);
            }
            editor.transformsViewer.selectOutputFields(fieldList);
            editor.redrawCurves();
        }
    }	

	/**
	 * Starts drags from the tree. The selection is encoded with `configuration.toString` into a
	 * `DndData` labelled `OUTPUT`, or `OUTPUT_PORT` when a port is included.
	 */
	class DragListener implements DragSourceListener {

		private DndData dragData;

		@Override
		public void dragStart(DragSourceEvent event) {
			// The drag is cancelled unless at least one selected element is a field or a port.
			// Entries for other element types stay null in `values`.
			event.doit = false;
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			List<?> list = selection.toList();
			String[] values = new String[list.size()];
			DndSourceType source = DndSourceType.OUTPUT;
			for (int i = 0; i < list.size(); i++) {
				Object el = list.get(i);
				if (el instanceof FieldTE) {
					event.doit = true;
					values[i] = configuration.toString(el);
				} else if (el instanceof PortTE) {
					// Any port in the selection switches the source type to `OUTPUT_PORT`. The
					// check below then allows the drag only when exactly one element is selected.
					// Example: a port plus one field gives a size of 2, so the drag is cancelled.
					source = DndSourceType.OUTPUT_PORT;
					event.doit = true;
					values[i] = configuration.toString(el);
				}
			}
			if (source == DndSourceType.OUTPUT_PORT && list.size() != 1) {
				event.doit = false; // do not allow to drag more ports
			}
			dragData = new DndData(source, values);
		}

		@Override
		public void dragFinished(DragSourceEvent event) {
		}

		@Override
		public void dragSetData(DragSourceEvent event) {
			// Only the template transfer receives the prepared `DndData`.
			if (TemplateTransfer.getInstance().isSupportedType(event.dataType)) {
				event.data = dragData;
			}
		}
	}

	/**
	 * Handles drops onto the tree. `performDrop` branches first on the payload type (dictionary
	 * entry, text or `DndData`), then on the `DndData` source type, and then on the target and its
	 * location.
	 */
	class DropListener extends ViewerDropAdapter {
		
		/**
		 * Chosen by `validateDrop` from the target kind and forced onto the event in `dragOver`.
		 */
		private int dropOperation = DND.DROP_MOVE;
		
		protected DropListener(Viewer viewer) {
			super(viewer);
		}

		@Override
		public void dragOver(DropTargetEvent event) {
			// Replaces the operation the user requested with the one `validateDrop` last chose.
			// The superclass then validates against this value, which may update `dropOperation`
			// for the next event.
			event.detail = dropOperation;
			super.dragOver(event);
		}
		
		@Override
		public boolean performDrop(Object data) {
			Object target = getCurrentTarget();
			int location = getCurrentLocation();
			
			// A dictionary entry becomes the text "dictionary." followed by its name and then
			// takes the plain-text path below.
			if (data instanceof GraphDictEntry) {
				data = "dictionary." + ((GraphDictEntry)data).getName();
			}
			
			if (data instanceof String) {
				// add the dropped text as a new transformation
				if (target instanceof FieldTE && location == ViewerDropAdapter.LOCATION_ON) {
					FieldTE targetField = ((FieldTE) target);
					TransformTE trans = editor.transformsViewer.addTransform((String) data);
					trans.setOutputField(targetField);
					appendTransform(trans);
					refreshViews();
					return true;
				}
				return false;
			}
			
			if (!(data instanceof DndData)) {
				return false;
			}
			DndData dndData = (DndData) data;
			DndSourceType dndSource = dndData.getSourceType();
			String[] aData = dndData.getData();
			// An empty payload is rejected before any branch reads `aData[0]`.
			if (aData.length == 0) {
				return false; // no data
			}
			// For transforms, `aData[0]` is the decimal index into the model's transform array, so
			// "2" means the third transform. It is bound to a field or a port only if the
			// transform accepts that kind of target.
			if (dndSource == DndSourceType.TRANSFORM) {
				if (target instanceof FieldTE) {
					FieldTE field = ((FieldTE) target);
			    	TransformTE transform = editor.getModel().getTransforms().getTransforms()[Integer.valueOf(aData[0])];
			    	if (transform.isAcceptingFields()) {
						transform.setOutputField(field);
						appendTransform(transform);
						refreshViews();
				        return true;
			    	}
				} else if (target instanceof PortTE) {
					PortTE port = (PortTE) target;
			    	TransformTE transform = editor.getModel().getTransforms().getTransforms()[Integer.valueOf(aData[0])];
			    	if (transform.isAcceptingPorts()) {
						transform.setOutputPort(port);
						appendTransform(transform);
						refreshViews();
				        return true;
			    	}
				}
				return false;
			} else if (dndSource == DndSourceType.VARIABLE || 
					dndSource == DndSourceType.SEQUENCE || 
					dndSource == DndSourceType.PARAMETER) { // drop on an existing field
				// Variables, sequences and parameters must be dropped on a field. Each becomes a
				// transform whose expression is `aData[0]`. A parameter is looked up by
				// `aData[1]`, while variables and sequences are looked up by `aData[0]`.
				if (target instanceof FieldTE && location == ViewerDropAdapter.LOCATION_ON) {
					FieldTE targetField = ((FieldTE) target);
					TransformTE trans = editor.transformsViewer.addTransform(aData[0]);
					switch (dndSource) {
						case VARIABLE:
							trans.addVariable(editor.getModel().getVariables().getVariable(aData[0]));
							break;
						case SEQUENCE:
							trans.addSequence(editor.getModel().getSequences().findSequenceByName(aData[0]));
							break;
						case PARAMETER:
							trans.addGraphParameter(editor.getModel().getParameters().findParameter(aData[1]));
							break;
						default:
							break;
					}
					trans.setOutputField(targetField);
					appendTransform(trans);
					refreshViews();
					return true;
				}
				return false;
			} else if (dndSource == DndSourceType.INPUT) {
	        	if (configuration.hasValidInputRecords()) {
                    // Dropping several input fields on one output field builds a single transform.
                    // Each field is registered as an input, and the names are joined with "+", so
                    // dropping a and b yields "a+b".
                    if (target instanceof FieldTE && location == ViewerDropAdapter.LOCATION_ON) {
						FieldTE targetField = (FieldTE) target;
						// we need to create a single transfor with complex formula
		    			TransformTE trans = editor.transformsViewer.addTransform(""); // empty expression
		    			trans.setOutputField(targetField);
						for (String value: aData) {
							trans.addInputField(editor.getModel().getInputPorts().getInputField(value));							
							if (trans.getModel() != null && !StringUtils.isEmpty(trans.getModel().toString().trim())) {
								trans.append("+");
							}
							trans.append(value);
						}
						appendTransform(trans);
						refreshViews();
				        return true;
					} else if (target == null && configuration.isOutputMetadataEditingEnabled()) { 
				        // dropped onto an empty area
						List<FieldMetadata> newFields = new ArrayList<FieldMetadata>();
						for (String value: aData) {
							newFields.add(
									editor.getModel().getInputPorts().getInputField(value).getModel().createCopy());
						}
						List<FieldTE> addedFields = addFieldsToDefaultPort(newFields);
						List<TransformTE> addedTransforms = new ArrayList<TransformTE>(addedFields.size());
						
						int addedTransformsCount = Math.min(aData.length, addedFields.size());
						for (int i = 0; i < addedTransformsCount; i++) {
			    			TransformTE trans = editor.transformsViewer.addTransform("");
			    			addedTransforms.add(trans);
							trans.setOutputField(addedFields.get(i));
							trans.addInputField(editor.getModel().getInputPorts().getInputField(aData[i]));
							trans.append(aData[i]);
						}
						applyTransforms(addedTransforms);
						refreshViews();
				        return true;
					} else if (configuration.isOutputMetadataEditingEnabled()) { // drop on a port or a field
						PortTE targetPort = target instanceof PortTE ? (PortTE) target : ((FieldTE) target).getParentPort();
					    if (targetPort.isEditable()) {
						    int targetField = target instanceof PortTE ? targetPort.getFields().length : targetPort.getFieldsAsList().indexOf(target);
						    if (target instanceof FieldTE && location == ViewerDropAdapter.LOCATION_AFTER) {
						        targetField++;
						    }
						    // first add the fields
							List<FieldMetadata> newFields = new ArrayList<FieldMetadata>();
							for (String value: aData) {
								newFields.add(editor.getModel().getInputPorts().getInputField(value).getModel().createCopy());
							}
							// The port index is found by position in the output port list, which
							// is the form `addFields` expects.
							List<FieldTE> addedFields = addFields(newFields, outputPorts.getPortsAsList().indexOf(targetPort), targetField);
							List<TransformTE> addedTransforms = new ArrayList<TransformTE>(addedFields.size());
							// Pairs the i-th dropped name with the i-th created field, giving one
							// transform per dropped input field.
							for (int i = 0; i < aData.length; i++) {
				    			TransformTE trans = editor.transformsViewer.addTransform("");
				    			addedTransforms.add(trans);
								trans.setOutputField(addedFields.get(i));
								trans.addInputField(editor.getModel().getInputPorts().getInputField(aData[i]));
								trans.append(aData[i]);
							}
							applyTransforms(addedTransforms);
							refreshViews();
	                        return true;
					    }
					}
	        	} else {
	        		// Without valid input records, only a drop on a field is accepted. The names
	        		// are joined with "+" into one expression, and no input fields are registered
	        		// on the transform.
	        		if (target instanceof FieldTE && location == ViewerDropAdapter.LOCATION_ON) {
	        			FieldTE targetField = ((FieldTE) target);
				    	// we need to create a single transfor with complex formula
				    	TransformTE trans = editor.transformsViewer.addTransform("");
		        		trans.setOutputField(targetField);
						for (String value: aData) {
							if (trans.getModel() != null && !StringUtils.isEmpty(trans.getModel().toString().trim())) {
								trans.append("+");
							}
							trans.append(value);
						}
						appendTransform(trans);
						refreshViews();
				        return true;
	        		}
	        	}
				return false; 
			} else if (dndSource == DndSourceType.INPUT_PORT) {
	        	if (configuration.hasValidInputRecords()) {
                    // An input port must be dropped directly on an output port, and only when
                    // input records are valid. Each dragged value becomes a transform expression
                    // bound to that port.
                    if (target instanceof PortTE && location == ViewerDropAdapter.LOCATION_ON) {
						PortTE targetPort = target instanceof PortTE ? (PortTE) target : ((FieldTE) target).getParentPort();
						for (String value: aData) {
			    			TransformTE trans = editor.transformsViewer.addTransform(value);
			    			trans.setOutputPort(targetPort);
							appendTransform(trans);
						}
						refreshViews();
				        return true;
					}
                    return false;
	        	} else {
	        		return false;
	        	}
			} else if (dndSource == DndSourceType.OUTPUT) {
				// An internal drag is either a reorder within one port or a copy into another
				// port. When editing is disabled it is always rejected.
				if (configuration.isOutputMetadataEditingEnabled()) { // do intra-DnD (either fields or ports and move or copy)
					PortTE[] ports = outputPorts.getPorts();
					PortTE targetPort = null; 
					// A drop on empty space is treated as a drop on the first port, provided any
					// ports exist.
					if (target == null && ports.length > 0) {
						location = ViewerDropAdapter.LOCATION_ON;
						target = ports[0];
					} 
					if (target instanceof PortTE) {
						targetPort = (PortTE) target;
					} else if (target instanceof FieldTE) {
						FieldTE targetField = (FieldTE) target;
						targetPort = targetField.getParentPort();
					}
					// A drop after a port means before its first field, or on the port itself when
					// it has no fields. This rewrite happens only for editable ports.
					if (target instanceof PortTE && location == ViewerDropAdapter.LOCATION_AFTER) {
						if (!((PortTE) target).isEditable()) { // the port is locked, so ignore the DnD
							return false;
						}
						FieldTE[] targetFields = targetPort.getFields();
						if (targetFields.length > 0) {
							location = ViewerDropAdapter.LOCATION_BEFORE;
							target = targetFields[0];
						} else {
							location = ViewerDropAdapter.LOCATION_ON;
						}
					}
					if (targetPort == null) {
						return false;
					}
					if (!targetPort.isEditable()) {
						return false;
					}
					// This local list of selected fields comes from the tree selection and hides
					// the `selectedFields` field of the same name.
					List<FieldTE> selectedFields = getSelectedFields();
					// `move` is true when every selected field already belongs to the target port,
					// and `copy` when none do. A mixed selection leaves both false and the drop
					// fails. An empty field selection sets both to true, and `move` is checked
					// first.
					boolean move = true;
					for (FieldTE selectedField: selectedFields) {
						if (!selectedField.getParentPort().equals(targetPort)) {
							move = false;
							break;
						}
					}
					boolean copy = true;
					for (FieldTE selectedField: selectedFields) {
						if (selectedField.getParentPort().equals(targetPort)) {
							copy = false;
							break;
						}
					}
					if (move) {
						// Reorder within a port. A drop on a field means before it, and after a
						// field means before the next one. Selected fields are skipped because
						// nothing can be moved before itself. Example: with fields [a,b,c,d] and
						// b,c selected, a drop after a skips b and c and moves them before d.
						if (target instanceof FieldTE && location != ViewerDropAdapter.LOCATION_NONE) {
							if (location == ViewerDropAdapter.LOCATION_ON) { 
								location = ViewerDropAdapter.LOCATION_BEFORE; // dropping on a field inserts before it
							}
							List<FieldTE> targetFields = Arrays.asList(targetPort.getFields());
							int targetFieldIndex = targetFields.indexOf(target);
							if (location == ViewerDropAdapter.LOCATION_AFTER) { // after causes postponing from current
								targetFieldIndex++;
							}
							while (targetFieldIndex < targetFields.size() && selectedFields.indexOf(targetFields.get(targetFieldIndex)) >= 0) { // try to skip all selected
								targetFieldIndex++;
							}
							if (targetFieldIndex < targetFields.size()) {
								FieldTE targetField = targetFields.get(targetFieldIndex);
								targetPort.moveBefore(selectedFields, targetField);
								viewer.refresh();
								editor.redrawOutputCurves();
								return true;
							} else { // no good field as destination, so pass it to onto the port itself
								target = targetPort;
								location = ViewerDropAdapter.LOCATION_ON;
							}
						}
						if (target instanceof PortTE && location == ViewerDropAdapter.LOCATION_ON) {
							for (FieldTE selectedField: selectedFields) {
								// Each field is moved to the bottom in selection order, so the
								// last one selected ends up last.
								targetPort.moveFloor(selectedField);
							}
							viewer.refresh();
							editor.redrawOutputCurves();
							return true;
						}
					} else if (copy) {
						// Copying into another port inserts copies of the metadata before the
						// target field. A drop after that port's last field falls through to
						// appending at the end of the port.
						if (target instanceof FieldTE && location != ViewerDropAdapter.LOCATION_NONE) {
							if (location == ViewerDropAdapter.LOCATION_ON) {
								location = ViewerDropAdapter.LOCATION_BEFORE;
							}
							List<FieldTE> targetFields = Arrays.asList(targetPort.getFields());
							int targetFieldIndex = targetFields.indexOf(target);
							if (location == ViewerDropAdapter.LOCATION_AFTER) {
								targetFieldIndex++;
							}
							if (targetFieldIndex < targetFields.size()) {  
								FieldTE targetField = targetFields.get(targetFieldIndex);
								for (FieldTE f: selectedFields) {
									targetPort.addField(targetField, f.getModel().createCopy());
								}
								viewer.refresh();
								editor.redrawOutputCurves();
								return true;
							}
							target = targetPort;
							location = ViewerDropAdapter.LOCATION_ON;
						} 
						if (target instanceof PortTE && location == ViewerDropAdapter.LOCATION_ON) {
							List<FieldMetadata> newFields = new ArrayList<FieldMetadata>(selectedFields.size());
							for (FieldTE selectedField: selectedFields) {
								newFields.add(selectedField.getModel().createCopy());
							}
							targetPort.addFields(newFields);
							viewer.refresh();
							editor.redrawOutputCurves();
							return true;
						}
					}
					return false;
				}
				return false;
			}
			return false;
		}

		@Override
		public boolean validateDrop(Object target, int operation, TransferData transferType) {
			if (target != null) {
				viewer.reveal(target);
			}
			if (target == null || (target instanceof FieldTE && getCurrentLocation() != ViewerDropAdapter.LOCATION_ON)) {
				dropOperation = DND.DROP_COPY;
			} else {
				dropOperation = DND.DROP_MOVE;
			}

			return TemplateTransfer.getInstance().isSupportedType(transferType)
					|| TextTransfer.getInstance().isSupportedType(transferType) 
					|| GraphElementTransfer.getInstance().isSupportedType(transferType);
		}

		/**
		 * Wraps a single transform so that it goes through the same selection and redraw path as a
		 * batch.
		 */
		private void appendTransform(TransformTE trans) {
        	List<TransformTE> translist = new ArrayList<TransformTE>();
        	translist.add(trans);
        	applyTransforms(translist);
		}

		/**
		 * Clears this viewer's highlight, then selects the new transforms in the table. It also
		 * highlights each transform's input fields in the input viewer and its output fields in
		 * the editor's output viewer, refreshes the tree and redraws all curves.
		 */
		private void applyTransforms(List<TransformTE> translist) {
        	// clear output selection
        	updateSelection(new FieldTE[0]);
        	// add transform to the table
        	editor.transformsViewer.addSelectedTransforms(translist);
        	// select input/output according to the selected transformation => redraw curves
            for (TransformTE trans : translist) {
	            editor.inputPortsViewer.addSelectedFields(trans.getInputFieldsAsList());
	            editor.outputPortsViewer.addAllToSelection(trans.getOutputFieldsAsList());
            }
        	viewer.refresh();
            editor.redrawCurves();
		}
	}
	
    public Control getControl() {
		return panel;
	}

	public Tree getTree() {
	    return viewer.getTree();
	}
	
	public TreeViewer getViewer() {
		return viewer;
	}
	
	public FieldFilterTreePanel getFooter() {
		return footer;
	}
	
	/**
	 * Replaces the highlight array, turning null into the empty array, and clears the tree
	 * widget's selection. It does not refresh; `updateSelection` adds the refresh.
	 */
	public void setSelectedFields(FieldTE[] fields) {
        if (fields == null) {
            selectedFields = FieldTE.EMPTY;
        } else {
            selectedFields = fields;
        }
        viewer.getTree().setSelection(new TreeItem[0]); 
    }
    
    /** Sets the selected fields and refreshes the viewer. */
	public void updateSelection(FieldTE[] fields) {
        setSelectedFields(fields);
        viewer.refresh();
    }
    
	public void selectField(FieldTE selectedField) {
    	updateSelection(new FieldTE[]{selectedField});
    }

	/**
	 * Appends to the highlight without checking for duplicates, then refreshes so that the labels
	 * reflect it.
	 */
	public void addToSelection(FieldTE selectedField) {
        List<FieldTE> selection = new ArrayList<FieldTE>();
        selection.addAll(Arrays.asList(selectedFields));
        selection.add(selectedField);
        selectedFields = selection.toArray(new FieldTE[0]);
        viewer.refresh();
    }

	/**
	 * The new fields come first and are followed by the existing highlight. Duplicates are kept.
	 */
	public void addAllToSelection(List<FieldTE> fields) {
    	List<FieldTE> res = new ArrayList<FieldTE>();
    	res.addAll(fields);
        res.addAll(Arrays.asList(selectedFields));
        selectedFields = res.toArray(new FieldTE[0]);
        viewer.refresh();
    }
    
	@Override
	public FieldTE[] getSelection() {
		return selectedFields;
	}

	/**
	 * Adds a set of fields after position targetPortIdx and targetFieldIdx.
	 * 
	 * @param dataFields
	 * @param targetPortIdx
	 * @param targetFieldIdx
	 */
	public List<FieldTE> addFields(List<FieldMetadata> dataFields, int targetPortIdx, int targetFieldIdx) {
		// The model interprets the indexes. The tree is refreshed and expanded so that the new
		// fields are visible, and the created fields are returned so that transforms can be
		// attached to them.
		List<FieldTE> result = outputPorts.addFields(dataFields, targetPortIdx, targetFieldIdx);
		refreshViews();
		viewer.refresh();
		viewer.expandAll();
		return result;
    }

	/**
	 * Adds a set of fields to the port at position targetPortIdx.
	 * 
	 * @param dataFields
	 * @param targetPortIdx
	 */
	public void addFieldsToPort(List<FieldMetadata> dataFields, int targetPortIdx) {
		// Unlike `addFields`, this also redraws the output curves and returns nothing.
		outputPorts.addFields(dataFields, targetPortIdx);
		refreshViews();
		editor.redrawOutputCurves();
		viewer.refresh();
		viewer.expandAll();
    }
	
	/**
	 * Adds a set of fields and returns the created ones.
	 */
	public List<FieldTE> addFieldsToDefaultPort(List<FieldMetadata> dataFields) {
		// The model chooses the default port. The returned list is paired index by index with the
		// dropped names in `performDrop`.
		List<FieldTE> result = outputPorts.addFields(dataFields);
		refreshViews();
		editor.redrawOutputCurves();
		viewer.refresh();
		viewer.expandAll();
		return result;
    }
	
	/**
	 * Adds a new field according to the current selection.
	 */
	public void refresh() {
		// Only the first selected element counts. With nothing selected the field goes to the
		// first port, or nothing happens when there are no ports. A selected field becomes the
		// anchor within its parent port.
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		Object o = selection.getFirstElement();
		if (o == null) {
			if (outputPorts.getPorts().length <= 0) {
				return;
			}
			outputPorts.addNewField(outputPorts.getPorts()[0], null);
		} else if (o instanceof PortTE) {
			outputPorts.addNewField((PortTE) o, null);
		} else {
			outputPorts.addNewField(((FieldTE)o).getParentPort(), (FieldTE)o);
		}
		refreshViews();
		editor.redrawOutputCurves();
		viewer.refresh();
		viewer.expandAll();
	}
	
	@Override
	public void addItem() {
		refresh();
	}

	/**
	 * Keeps only fields from the tree selection, in selection order. Selected ports are ignored.
	 */
	private List<FieldTE> getSelectedFields() {
		IStructuredSelection s = (IStructuredSelection) viewer.getSelection();
		List<FieldTE> selectedFields = new ArrayList<FieldTE>();
		for (Object o: s.toList()) {
			if (o instanceof FieldTE) {
				selectedFields.add((FieldTE) o);
			}
		}
		return selectedFields;
	}
	
	@Override
	public void clearFilters() {
	}

	@Override
	public void enableFilter() {
		// removes the selected fields
		List<FieldTE> fieldsToDelete = getSelectedFields();
		if (!fieldsToDelete.isEmpty()) {
			boolean editable = true;
			for (FieldTE field: fieldsToDelete) {
				if (!isFieldEditable(field)) {
					editable = false;
				}
			}
			if (editable) {
				// Finds the earliest deleted position, first by port index and then by field index
				// within that port, so that a nearby field can be selected after the removal.
				// `MAX_VALUE` is the starting value, and the first field always replaces it.
				int minPortIndex = Integer.MAX_VALUE;
				int minFieldIndex = Integer.MAX_VALUE;
				for (FieldTE f: fieldsToDelete) {
					PortTE parentPort = f.getParentPort();
					int portIndex = outputPorts.getPortsAsList().indexOf(parentPort);
					if (portIndex < minPortIndex) {
						minFieldIndex = f.getParentPort().getFieldsAsList().indexOf(f);
						minPortIndex = portIndex;
					} else if (portIndex == minPortIndex) {
						minFieldIndex = Math.min(minFieldIndex, f.getParentPort().getFieldsAsList().indexOf(f));
					}
				}
				outputPorts.removeFields(fieldsToDelete);
				refreshViews();
				editor.redrawOutputCurves();
				viewer.refresh();
				// Uses the port index computed before removal; only fields are removed, so the
				// port keeps its index.
				PortTE firstSelectedPort = outputPorts.getPortsAsList().get(minPortIndex);
				FieldTE selectField = null;
				// Example: deleting fields 3 and 5 of a port selects the field now at index 2, the
				// one just before the first gap. If the first deleted field was at index 0, the
				// new first field is selected, if there is one.
				if (minFieldIndex > 0) {
					selectField = firstSelectedPort.getFieldsAsList().get(minFieldIndex - 1);
				} else if (!firstSelectedPort.getFieldsAsList().isEmpty()) {
					selectField = firstSelectedPort.getFieldsAsList().get(0);
				}
				if (selectField != null) {
					viewer.setSelection(new StructuredSelection(selectField));
				}
			}
		}
	}

	@Override
	public void disableFilter() {
		// moves the selected fields to the top
		List<FieldTE> fieldsToTop = getSelectedFields();
		// The model is asked to move fields even when the list is empty, but the views refresh
		// only when something was selected.
		outputPorts.moveTop(fieldsToTop);
		if (!fieldsToTop.isEmpty()) {
			refreshViews();
			editor.redrawOutputCurves();
			viewer.refresh();
		}
	}
	
	@Override
	public void showAll() {
	}

	@Override
	public void selectAll() {
		// moves the selected fields up
		List<FieldTE> fieldsToUp = getSelectedFields();
		// Same pattern as moving to the top: the model moves the fields up one step, and the
		// refresh happens only for a non-empty selection.
		outputPorts.moveUp(fieldsToUp);
		if (!fieldsToUp.isEmpty()) {
			refreshViews();
			editor.redrawOutputCurves();
			viewer.refresh();
		}
	}

	@Override
	public void deselectAll() {
		// moves the selected fields down
		List<FieldTE> fieldsToDown = getSelectedFields();
		// Moves the selected fields down one step; the refresh and curve redraw are skipped for an
		// empty selection.
		outputPorts.moveDown(fieldsToDown);
		if (!fieldsToDown.isEmpty()) {
			refreshViews();
			editor.redrawOutputCurves();
			viewer.refresh();
		}
	}

	public void expandAll() {
		// moves the selected fields to the bottom
		List<FieldTE> fieldsToFloor = getSelectedFields();
		// Moves the selected fields to the bottom of their ports, as the toolbar's last move
		// action.
		outputPorts.moveFloor(fieldsToFloor);
		if (!fieldsToFloor.isEmpty()) {
			refreshViews();
			editor.redrawOutputCurves();
			viewer.refresh();
		}
	}

	@Override
	public void collapseAll() {
	}

	@Override
	public void reset() {
	}

	public void refreshViews() {
		
	}
	
	/**
	 * Looks up this component in the configured graph by its ID and returns true as soon as any
	 * target port in its descriptor is marked required. With no target ports it returns false.
	 */
	private boolean hasRequiredTargetPort() {
		for (PortDescriptor port : configuration.getGraph().getComponent(configuration.getComponentId()).getComponentDescriptor().getTargetPorts()) {
			if (port.isRequired()) {
				return true;
			}
		}
		return false;
	}
	
}
