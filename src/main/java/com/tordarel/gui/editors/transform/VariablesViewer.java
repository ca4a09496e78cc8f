/*
 * Shows a transform script's variables in an editable three-column table (name, type,
 * initializer), with a vertical toolbar beside it for adding, removing and reordering them. Cell
 * edits, toolbar actions, the Delete key and drops all change the shared TransformScript, then
 * call onChanged and refresh the viewer. Selecting a row highlights the input fields and links
 * tied to that variable in the owning mapping viewer. Dropping DndData from an input field or from
 * another variable creates a variable or extends an initializer. Two selection records are kept
 * apart from the table's own selection: a variable list set by setSelection and an index set fed
 * by selectIndex.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.transform.DndData.DndSourceType;
import com.tordarel.gui.editors.transform.model.FieldTE;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.editors.transform.model.TransformMappingModelTE;
import com.tordarel.gui.editors.transform.model.TransformScript;
import com.tordarel.gui.editors.transform.model.TransformVariable;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TableDropTargetEffect;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.aldetec.util.string.StringUtils;

/**
 * Viewer of transform variables including a toolbar for some actions (such as
 * add, remove, move up and down...)
 * 
 */
public class VariablesViewer {

	private static final TextResource columnNameTitle 		 = GraphEditor.getResources().createText("VariablesViewer.ColumnNameTitle", "Name");//NON-NLS-1
	private static final TextResource columnTypeTitle 		 = GraphEditor.getResources().createText("VariablesViewer.ColumnTypeTitle", "Type");//NON-NLS-1
	private static final TextResource columnTransformTitle   = GraphEditor.getResources().createText("VariablesViewer.ColumnTransformTitle", "Initializer");//NON-NLS-1
	
	private static final TextResource addTooltip 			 = GraphEditor.getResources().createText("TransformMappingViewer.PlusTooltip", "Add");//NON-NLS-1
	private static final TextResource removeTooltip 		 = GraphEditor.getResources().createText("TransformMappingViewer.MinusTooltip", "Remove");//NON-NLS-1
	private static final TextResource topTooltip 			 = GraphEditor.getResources().createText("TransformMappingViewer.TopTooltip", "Move top");//NON-NLS-1
	private static final TextResource upTooltip 			 = GraphEditor.getResources().createText("TransformMappingViewer.UpTooltip", "Move up");//NON-NLS-1
	private static final TextResource downTooltip 			 = GraphEditor.getResources().createText("TransformMappingViewer.DownTooltip", "Move down");//NON-NLS-1
	private static final TextResource floorTooltip 			 = GraphEditor.getResources().createText("TransformMappingViewer.FloorTooltip", "Move floor");//NON-NLS-1

	private final TableViewer tableViewer;
	/**
	 * Table input; setVariables swaps it and resets the input.
	 */
	private TransformScript variables;
	/**
	 * Row indices checked by isSelected. Only selectIndex fills it, and it does not follow the
	 * table selection or selectedVariables.
	 */
	private Set<Integer> selectedIndices;
	
	/**
	 * Column property keys, in column order; the cell modifier decides which value to read or
	 * write by comparing against them.
	 */
	private static final String NAME_PROPERTY = "name";//NON-NLS-1
	private static final String TYPE_PROPERTY = "type";//NON-NLS-1
	private static final String TRANSFORM_PROPERTY = "transform";//NON-NLS-1
	
	/**
	 * Owning mapping viewer, used to reach the input ports viewer, the transforms viewer and the
	 * model.
	 */
	private TransformMappingViewer editor;

	// LOCAL VARIABLES LINKS
	private List<TransformVariable> selectedVariables;
	
	private TransformEditorConfiguration configuration;
	
	private Composite composite;
	
	public VariablesViewer(Composite parent, TransformMappingModelTE model, TransformEditorConfiguration conf,
			TransformMappingViewer editor) {
		this.variables = model.getVariables();
		this.editor = editor;
		this.selectedVariables = new ArrayList<TransformVariable>();
		this.selectedIndices = new HashSet<Integer>();
		configuration = conf;

		composite = new Composite(parent, SWT.NONE);

		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;

		composite.setLayout(gl);

		// MULTI allows several rows to be selected at once; removeSelected and the move actions
		// act on all of them.
		final Table table = new Table(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableLayout tl = new TableLayout();
		table.setLayout(tl);

		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(columnNameTitle.toString());
		// Weights of 20/20/60 share out spare width, and each column keeps its given minimum pixel
		// width.
		tl.addColumnData(new ColumnWeightData(20, 100, true));

		TableColumn column1 = new TableColumn(table, SWT.LEFT);
		column1.setText(columnTypeTitle.toString());
		tl.addColumnData(new ColumnWeightData(20, 120, true));

		TableColumn column2 = new TableColumn(table, SWT.LEFT);
		column2.setText(columnTransformTitle.toString());
		tl.addColumnData(new ColumnWeightData(60, 200, true));

		tableViewer = new TableViewer(table);
		tableViewer.setColumnProperties(new String[] { NAME_PROPERTY, TYPE_PROPERTY, TRANSFORM_PROPERTY });

		tableViewer.setContentProvider(new VariablesContentProvider());
		tableViewer.setLabelProvider(new VariablesLabelProvider(this));
		tableViewer.setInput(variables);
		
		tableViewer.getTable().addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Focusing the table drops the list selection by clearing the held list.
				setSelection((List) null);
			}
		});
		
		tableViewer.addSelectionChangedListener(new VariableSelectionListener());
			
		tableViewer.getTable().addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Delete acts on key release and removes every selected variable.
				if (e.keyCode == SWT.DEL) {
					removeSelected();
				}
			}
			
		});
		
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		Transfer[] transfers = new Transfer[]{TemplateTransfer.getInstance()};
		// The drop target and the drag source both use TemplateTransfer, so a row dragged out of
		// this table can be dropped back onto it.
		DropTarget dropTarget = new DropTarget(table, operations);
		dropTarget.setDropTargetEffect(new TableDropTargetEffect(table));
		dropTarget.setTransfer(transfers);
		dropTarget.addDropListener(new VariableDropAdapter(tableViewer));
		tableViewer.addDragSupport(operations, transfers, new VariableDragListener());

		// Metadata stays null when there is no configuration or graph, and then only the built-in
		// type names are offered.
		List<GraphMetadata> metadata = null;
		if (conf != null && conf.getGraph() != null) {
		    metadata = conf.getGraph().getMetadata();
		}
		
		// Which built-in names are listed depends on whether the configuration is in CTL mode.
		String[] typesArray = TransformVariable.getCloverTypeNames(conf != null && conf.isCTL());
        
        int count = typesArray.length;
        if (metadata != null) count += metadata.size();
        
        String[] types = new String[count];
        
        // Built-in names come first, then metadata names. With 3 built-ins and 2 metadata, count
        // is 5: slots 0 to 2 copy the built-ins, and slots 3 and 4 take metadata 0 and 1.
        for (int i = 0; i < count; i++) {
            if (i < typesArray.length) {
                types[i] = typesArray[i];
            } else {
                types[i] = metadata.get(i - typesArray.length).getName();
            }
        }
		
		tableViewer.setCellModifier(new VariableCellModifier());
		// Editors are listed in column order: text for the name, a combo of type names for the
		// type, and text for the initializer.
		tableViewer.setCellEditors(new CellEditor[]{new TextCellEditor(tableViewer.getTable()), new ComboCellEditor(tableViewer.getTable(), 
				types, SWT.NONE), new TextCellEditor(tableViewer.getTable())});

		ToolBar toolbar = new ToolBar(composite, SWT.VERTICAL | SWT.FLAT);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, true));
		
		ToolBarManager toolBarManager = new ToolBarManager(toolbar);
		Action plusAction = new Action() {
			public void run() {
				// Adds a variable created from an empty string.
				addVariable("");
			}
		};
		plusAction.setImageDescriptor(IconRegistry.getDescriptor("icons/addField.gif"));
		plusAction.setAccelerator('+');
		plusAction.setToolTipText(addTooltip.toString());
		toolBarManager.add(plusAction);

		Action minusAction = new Action() {
			public void run() {
				removeSelected();
			}
		};
		minusAction.setImageDescriptor(IconRegistry.getDescriptor("icons/removeField.gif"));
		minusAction.setAccelerator('-');
		minusAction.setToolTipText(removeTooltip.toString());
		toolBarManager.add(minusAction);

		toolBarManager.add(new Separator());

		Action topAction = new Action() {
			public void run() {
				moveToTop();
			}
		};
		topAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navTop.png"));
		topAction.setToolTipText(topTooltip.toString());
		toolBarManager.add(topAction);

		Action upAction = new Action() {
			public void run() {
				moveUp();
			}
		};
		upAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navUp.png"));
		upAction.setToolTipText(upTooltip.toString());
		toolBarManager.add(upAction);

		Action downAction = new Action() {
			public void run() {
				moveDown();
			}
		};
		downAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navDown.png"));
		downAction.setToolTipText(downTooltip.toString());
		toolBarManager.add(downAction);

		Action floorAction = new Action() {
			public void run() {
				moveToFloor();
			}
		};
		floorAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navFloor.png"));
		floorAction.setToolTipText(floorTooltip.toString());
		toolBarManager.add(floorAction);

		// Builds the toolbar items once all actions have been added.
		toolBarManager.update(true);
	}
	
    protected ETLGraph getGraph() {
        // Null when no configuration was given.
        return configuration != null  ? configuration.getGraph() : null;
    }

	class VariablesContentProvider implements IStructuredContentProvider {
		// does nothing special - just returns model list of variables
		public Object[] getElements(Object inputElement) {
			return ((TransformScript) inputElement).getVariableArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	class VariableSelectionListener implements ISelectionChangedListener {

		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			// Only the first selected variable drives the highlighting; an empty selection leaves
			// the other viewers unchanged.
			TransformVariable var = (TransformVariable) selection.getFirstElement();
			
			if (var != null) {
				// select fields that belong to selected variable
				editor.inputPortsViewer.setSelectedFields(var.getFieldArray());
				
				// select variables links belonging to selected variable
				editor.transformsViewer.selectVariable(var);
				editor.redrawCurves();
			}
		}

	}
	
	class VariableCellModifier implements ICellModifier {

		public boolean canModify(Object element, String property) {
			// Every cell of every row is editable.
			return true;
		}

		public Object getValue(Object element, String property) {
			TransformVariable var = (TransformVariable) element;
			if (property.equals(NAME_PROPERTY)) {
				return var.getName();
			}
			if (property.equals(TYPE_PROPERTY)) {
				return var.getTypeName();
			}
			if (property.equals(TRANSFORM_PROPERTY)) {
				// The initializer is edited as the string form of the transform.
				return var.getTransform().toString();
			}
			return null;
		}

		public void modify(Object element, String property, Object value) {
			// JFace passes the TableItem here, not the model element, so the variable is read from
			// the item's data.
			TableItem tableItem = (TableItem) element;
			TransformVariable var = (TransformVariable) tableItem.getData();
			// A rename is applied only if the value is a valid object name and isVariableNameFree
			// accepts it. Otherwise the old name stays without notice, but onChanged and update
			// still run.
			if (property.equals(NAME_PROPERTY) && 
					StringUtils.isValidObjectName((String)value) && 
					variables.isVariableNameFree(value.toString())) {
				var.setName(value.toString());
			}
			if (property.equals(TYPE_PROPERTY)) {
				var.setTypeName((String) value);
			}
			if (property.equals(TRANSFORM_PROPERTY)) {
				var.setTransform((String)value);
			}
			// Runs after every edit, including a rejected rename.
			onChanged();
			tableViewer.update(var, null);
		}

	}
	
	class VariableDropAdapter extends ViewerDropAdapter {

		protected VariableDropAdapter(Viewer viewer) {
			super(viewer);
		}

		@Override
		public boolean performDrop(Object data) {
			// Anything other than DndData, or DndData with no strings, is refused.
			if (!(data instanceof DndData)) {
				return false;
			}
			
			DndData dndData = (DndData) data;
			DndSourceType dndSource = dndData.getSourceType();
			String[] aData = dndData.getData();
			
			if (aData.length == 0) {
				return false;
			}
			
			TableViewer viewer = (TableViewer) getViewer();
			// Input field dropped on empty space: a new variable is created from the dropped
			// string and the table refreshed. Dropped on a row: the string is appended to that
			// variable's initializer. In both cases the named input field is then linked to the
			// variable.
			if (dndSource == DndSourceType.INPUT) {
				TransformVariable var;
				if (getCurrentTarget() == null) {
					var = addVariable(aData[0]);
					viewer.refresh(false);
				} else {
					var = (TransformVariable) getCurrentTarget();
					var.appendTransform(aData[0]);
					viewer.update(var, null);
				}
				var.addField(editor.getModel().getInputPorts().getInputField(aData[0]));
		
				onChanged();
				return true;
			}
			
			// Same flow for a dragged variable, except that the named variable is recorded as used
			// by the target or new variable.
			if (dndSource == DndSourceType.VARIABLE) {
				TransformVariable var;
				if (getCurrentTarget() == null) {
					var = addVariable(aData[0]);
					viewer.refresh(false);
				} else {
					var = (TransformVariable) getCurrentTarget();
					var.appendTransform(aData[0]);
					viewer.update(var, null);
				}
				var.addUsedVariable(editor.getModel().getVariables().getVariable(aData[0]));
		
				onChanged();
				return true;
			}
			
			return false;
		}

		@Override
		public boolean validateDrop(Object target, int operation, TransferData transferType) {
			// Any target, including empty space, is accepted as long as the payload type is
			// TemplateTransfer.
			return TemplateTransfer.getInstance().isSupportedType(transferType);
		}
		
	}
	
	class VariableDragListener implements DragSourceListener {

		public void dragStart(DragSourceEvent event) {
			// A drag starts only when exactly one row is selected.
			event.doit = ((IStructuredSelection) tableViewer.getSelection()).size() == 1;
		}

		public void dragSetData(DragSourceEvent event) {
			if (TemplateTransfer.getInstance().isSupportedType(event.dataType)) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
				// The payload is the variable's string form, tagged as a VARIABLE source.
				event.data = new DndData(DndSourceType.VARIABLE, new String[]{selection.getFirstElement().toString()});
			}
		}

		public void dragFinished(DragSourceEvent event) {
		}

	}
	

	public Control getComposite() {
		return composite;
	}

	public Control getTableControl() {
		return tableViewer.getTable();
	}
	
	public void selectVariablesFor(FieldTE field) {
		// Replaces the list selection with every variable whose fields include the given field,
		// then runs redrawSelectedLinks.
		setSelection(findVariablesUsing(field));
		redrawSelectedLinks();
	}
	

	public void selectVariablesForFields(List<FieldTE> fieldList) {
		// A set merges variables that use several of the fields, so each appears once, but script
		// order is lost in the resulting list.
		Set<TransformVariable> transList = new HashSet<TransformVariable>();
		
		for (FieldTE fieldTE : fieldList) {
			transList.addAll(findVariablesUsing(fieldTE));
		}
		
		setSelection(new ArrayList<TransformVariable>(transList));
		redrawSelectedLinks();
	}

	private List<TransformVariable> findVariablesUsing(FieldTE field) {
		// Scans all variables in script order and returns an empty list when none uses the field.
		TransformVariable[] vars = variables.getVariableArray();
		List<TransformVariable> ret = new ArrayList<TransformVariable>();
		for (int i = 0; i < vars.length; i++) {
			if (vars[i].getFields().contains(field)) {
				ret.add(vars[i]);
			}
		}
		return ret;
	}

	private void redrawSelectedLinks() {
		// Calls deselectVariable on the transforms viewer for each variable in the current list
		// selection.
		for (TransformVariable var : selectedVariables) {
			editor.transformsViewer.deselectVariable(var);
		}
	}

	public List<TransformVariable> getSelection() {
		return selectedVariables;
	}

	public void setSelection(List<TransformVariable> selection) {
		// A non-null list is kept as given, not copied. Null clears the held list in place. The
		// table is refreshed in both cases.
		if (selection == null) {
			selectedVariables.clear();
		} else {
			selectedVariables = selection;
		}
		tableViewer.refresh();
	}

	public void transferSelectedFields(boolean add) {
		// Collects the input fields of every variable in the list selection, skipping null field
		// lists. With add they join the input ports selection; otherwise they replace it.
		// Duplicates are not removed.
		List<FieldTE> inputFields = new ArrayList<FieldTE>();
		for (TransformVariable v : selectedVariables) {
			if (v.getFields() != null) {
				inputFields.addAll(v.getFields());
			}
		}
		if (add) {
			editor.inputPortsViewer.addSelectedFields(inputFields);
		} else {
			editor.inputPortsViewer.setSelectedFields(inputFields.toArray(new FieldTE[0]));
		}

	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}
	
    public TransformVariable addVariable(String s) {
    	// Returns the created variable so drop handling can link a field or used variable to it.
    	TransformVariable ret = variables.createVariable(s);
    	onChanged();
    	tableViewer.refresh();
    	return ret;
    }
	
    @SuppressWarnings("unchecked")
	public void removeSelected() {
    	// Removes every selected row that is a variable; onChanged and refresh run only when
    	// something was selected.
    	IStructuredSelection s = (IStructuredSelection) tableViewer.getSelection();
		for (Object el : s.toList()) {
			if (el instanceof TransformVariable) {
				variables.removeVariable((TransformVariable) el);
			}
		}
		if (!s.isEmpty()) {
			onChanged();
			tableViewer.refresh();
		}
    }
    
    @SuppressWarnings("unchecked")
	public void moveToTop() {
    	IStructuredSelection s = (IStructuredSelection) tableViewer.getSelection();
		final Object[] elementsArray = s.toArray();
		// Walks the selection backwards, so the first selected variable is the last one moved to
		// the front.
		for (int i = elementsArray.length - 1; i >= 0; i--) {
			Object el = elementsArray[i];
			if (el instanceof TransformVariable) {
				variables.moveVariableToFront((TransformVariable) el);
			}
		}
		if (!s.isEmpty()) {
			onChanged();
			tableViewer.refresh();
		}
    }
    
    @SuppressWarnings("unchecked")
	public void moveUp() {
    	IStructuredSelection s = (IStructuredSelection) tableViewer.getSelection();
		// Moves each selected variable in selection order; nothing is notified when the selection
		// is empty.
		for (Object el : s.toList()) {
			if (el instanceof TransformVariable) {
				variables.moveVariableUp((TransformVariable) el);
			}
		}
		if (!s.isEmpty()) {
			onChanged();
			tableViewer.refresh();
		}
    }
    
    @SuppressWarnings("unchecked")
	public void moveDown() {
    	IStructuredSelection s = (IStructuredSelection) tableViewer.getSelection();
		for (Object el : s.toList()) {
			if (el instanceof TransformVariable) {
				variables.moveVariableDown((TransformVariable) el);
			}
		}
		if (!s.isEmpty()) {
			onChanged();
			tableViewer.refresh();
		}
    }
    
    @SuppressWarnings("unchecked")
	public void moveToFloor() {
    	IStructuredSelection s = (IStructuredSelection) tableViewer.getSelection();
		// Moves in selection order, so the last selected variable is the last one moved to the
		// end.
		for (Object el : s.toList()) {
			if (el instanceof TransformVariable) {
				variables.moveVariableToEnd((TransformVariable) el);
			}
		}
		if (!s.isEmpty()) {
			onChanged();
			tableViewer.refresh();
		}
    }
    
    public void setVariables(TransformScript vars) {
    	// Swaps the script, resets the table input, then notifies and refreshes.
    	this.variables = vars;
    	tableViewer.setInput(this.variables);
    	onChanged();
    	tableViewer.refresh();
    }
    
    /**
     * Empty hook that runs after every model change made here; override it to react to edits.
     */
    public void onChanged() {
    	
    }

	public int indexOf(TransformVariable element) {
		return variables.indexOfVariable(element);
	}

	public boolean isSelected(TransformVariable element) {
		// Looks up the element's current index, so reordering variables changes which ones count
		// as selected.
		return selectedIndices.contains(indexOf(element));
	}
	
	public void selectIndex(int i) {
		// A negative index clears all stored indices; any other index is added, and the set
		// ignores duplicates.
		if (i < 0) {
			selectedIndices.clear();
		} else {
			selectedIndices.add(i);
		}
	}
}
