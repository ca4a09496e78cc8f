/*
 * Shows the transformations of a mapping model as rows of a one-column SWT table and keeps that
 * table in step with the sibling panes of the owning TransformMappingViewer (input ports, output
 * ports, variables, sequences and graph parameters). When the user selects rows, the related
 * fields, variables, sequences and parameters are pushed to those panes. In the other direction,
 * the select* methods called from the panes work out which transforms use a given item, record
 * them in selectedTransforms and scroll them into view. Transforms change through cell editing,
 * drag and drop, and the add, delete and move methods. All of these mutate the shared TransformsTE
 * and then call refreshAfterChange or redrawMappings so the curves and rows match the model.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GraphElementTransfer;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.ctl.CTLUtils;
import com.tordarel.gui.editors.transform.DndData.DndSourceType;
import com.tordarel.gui.editors.transform.model.FieldTE;
import com.tordarel.gui.editors.transform.model.GraphParameterTE;
import com.tordarel.gui.editors.transform.model.PresentableItem;
import com.tordarel.gui.editors.transform.model.SequenceTE;
import com.tordarel.gui.editors.transform.model.SubexpressionTE;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.editors.transform.model.TransformMappingModelTE;
import com.tordarel.gui.editors.transform.model.TransformTE;
import com.tordarel.gui.editors.transform.model.TransformVariable;
import com.tordarel.gui.editors.transform.model.TransformsTE;
import com.tordarel.gui.jface.viewers.EditableDialogCellEditor;
import com.tordarel.gui.jface.viewers.FilterCellEditor;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.aldetec.interpreter.TransformLangParser;
import org.aldetec.util.string.StringUtils;

/**
 * Transforms view.
 */
public class TransformsViewer {
	
	/** Resources for internationalization of messages and texts */
	private static final TextResource res = GraphEditor.getResources();
	
	/**
	 * Column property key; it must equal the string passed to setColumnProperties, because the
	 * cell modifier compares the incoming property against it before reading or writing a value.
	 */
	private static final String TRANSFORMS_PROPERTY = "transforms";
	private TableViewer tableViewer;
	/**
	 * Holds one editor, at index 0 for the single column: the expression editor in CTL mode,
	 * otherwise a plain text editor; applyCellEditorValue reads this index.
	 */
	private CellEditor[] cellEditors;
	/**
	 * Built in every mode, but it is only installed in the table when the configuration is CTL.
	 */
	private CellEditor expressionCellEditor;
	
	/**
	 * Transforms marked on behalf of the other panes, kept apart from the table's own SWT
	 * selection. setSelectedTransforms may replace this with the caller's list object, and
	 * addSelectedTransforms then appends to that same object.
	 */
	private List<TransformTE> selectedTransforms;
	/**
	 * Fields last given to selectInputFields. Wildcard transforms are filtered by these names in
	 * refreshOutputFields, and selectOutputFields clears this list.
	 */
	private List<FieldTE> selectedInputFields = new ArrayList<FieldTE>();
	/**
	 * Fields last given to selectOutputFields. refreshInputFields uses their names for wildcard
	 * transforms, and selectInputFields clears this list.
	 */
	private List<FieldTE> selectedOutputFields = new ArrayList<FieldTE>();
	private TransformsTE transforms;
	private TransformMappingViewer mappingViewer;
	/**
	 * Row positions recorded through selectIndex and tested by isTransformSelected. They are
	 * indices, so after a reorder they refer to whichever transform now sits at that position.
	 */
	private Set<Integer> selectedIndices;
	
	/**
	 * Parser handed to the expression cell editor when it is built.
	 */
	private TransformLangParser parser;
	/**
	 * Package-visible; its CTL flags choose editor type and value format, and its engine graph
	 * wraps the refresh in setTransforms.
	 */
	TransformEditorConfiguration configuration;
	
	/** Caption for the viewer */
	private static final TextResource COLUMN_NAME = res.createText("TransformsViewer.ColumnName", "Transformations");
	private static final String EXPRESSION_EDITOR_TITLE = "Expression editor";
	
	/**
	 * Create the viewer with all its parts.
	 */
	public TransformsViewer(Composite parent, TransformEditorConfiguration conf, TransformMappingModelTE model, TransformMappingViewer editor, TransformLangParser parentParser) {
		// The model's transform list becomes the table input; the mapping viewer is the hub
		// through which every other pane is reached.
		transforms = model.getTransforms();
		mappingViewer = editor;
		selectedTransforms = new ArrayList<TransformTE>();
		parser = parentParser;
		selectedIndices = new HashSet<Integer>();
		this.configuration = conf;
		
		// MULTI lets several rows be selected at once, which the delete and move methods iterate
		// over; FULL_SELECTION makes a click anywhere on the row select it.
		Table table = new Table(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
        TableLayout tl = new TableLayout(); 
        table.setLayout(tl); 
        TableColumn column = new TableColumn(table, SWT.LEFT);
        column.setText(COLUMN_NAME.toString());
        // Weight 100 with a 400-pixel minimum and no resizing, so the only column takes the full
        // table width.
        tl.addColumnData(new ColumnWeightData(100, 400, false));
        
		tableViewer = new TableViewer(table);
		tableViewer.setColumnProperties(new String[] { TRANSFORMS_PROPERTY });
		tableViewer.setContentProvider(new TransformsContentProvider());
		tableViewer.setLabelProvider(new TransformLabelProvider(TransformsViewer.this));
		// Rows come from the content provider. Besides the TransformTE rows, the table can hold a
		// PresentableItem row that stands for adding a new transform.
		tableViewer.setInput(transforms);
		// On focus the cross-pane marks are dropped, so the table shows only its own selection;
		// the dispose check avoids refreshing a widget that is being torn down.
		tableViewer.getTable().addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				selectedTransforms.clear();
				if(!tableViewer.getControl().isDisposed())
					tableViewer.refresh();
			}
		});
		
		tableViewer.addSelectionChangedListener(new TransformSelectionListener());
		
		// Fires on key release of Delete. The same listener is also attached to the expression
		// editor, so Delete from there removes the selected rows too.
		KeyListener deleteKeyListener = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if(e.keyCode == SWT.DEL) deleteSelectedTransforms();
			}
		};
		
		tableViewer.getTable().addKeyListener(deleteKeyListener);
		
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		// The same three transfer types serve both dropping and dragging. TemplateTransfer carries
		// DndData objects between panes, TextTransfer carries plain strings, and performDrop sorts
		// out every payload by its Java type.
		Transfer[] transfers = new Transfer[] { TemplateTransfer.getInstance(),TextTransfer.getInstance(), GraphElementTransfer.getInstance() };
		// The drop target is created directly on the table widget. The table effect gives row
		// insertion feedback, and the listener is told whether CTL field lookup rules apply.
		final DropTarget dropTarget = new DropTarget(table, operations);
		dropTarget.setDropTargetEffect(new TableDropTargetEffect(table));
		dropTarget.setTransfer(transfers);
		dropTarget.addDropListener(new TransformDropAdapter(tableViewer, conf.isCTL()));
		tableViewer.addDragSupport(operations, transfers, new TransformDragListener());
		
		// Expression editor bound to the graph, the component provider and the shared parser; the
		// new-CTL flag is passed along as well.
		FilterCellEditor cellEditor = new FilterCellEditor(tableViewer.getTable(), 
				null, conf.getGraph(), conf.getComponentProvider(), parser, null, conf.isNewCTL());
		cellEditor.setWindowTitle(EXPRESSION_EDITOR_TITLE);
		cellEditor.addKeyListener(deleteKeyListener);
		expressionCellEditor = cellEditor;
		
		tableViewer.setCellModifier(new TransformCellModifier());
		
		if (conf.isCTL()){
			cellEditors = new CellEditor[] { expressionCellEditor };			
		}else{
		    cellEditors = new CellEditor[] { 
				new TextCellEditor(tableViewer.getTable()) 
	        };
		}
        tableViewer.setCellEditors(cellEditors);
        

	}
	
	/**
	 * Delegates to the mapping viewer so the connection curves follow model changes.
	 */
	public void redrawMappings() {
		mappingViewer.redrawCurves();
	}
	
	/**
	 * Runs whenever the user changes the table selection. It gathers the input and output fields
	 * of every selected transform; wildcard transforms contribute only their fields, not
	 * variables, sequences or parameters. The results replace each pane's selection, so an empty
	 * selection clears all of the panes.
	 */
	class TransformSelectionListener implements ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			List<FieldTE> inputFields = new ArrayList<FieldTE>();
			List<FieldTE> outputFields = new ArrayList<FieldTE>();
			List<TransformVariable> variables = new ArrayList<TransformVariable>();
			List<SequenceTE> sequences = new ArrayList<SequenceTE>();
			List<GraphParameterTE> graphParameters = new ArrayList<GraphParameterTE>();
			
			for (Object object : selection.toList()) {
				if (object instanceof TransformTE) {
					TransformTE trans = (TransformTE) object;
					inputFields.addAll(trans.getInputFieldsAsList());
					outputFields.addAll(trans.getOutputFieldsAsList());
					if (trans.isWildcard())
						continue;
					variables.addAll(trans.getVariablesAsList());
					sequences.addAll(trans.getSequenceAsList());
					graphParameters.addAll(trans.getGraphParametersAsList());
				}
			}
			
			mappingViewer.inputPortsViewer.setSelectedFields(inputFields.toArray(new FieldTE[0]));
			mappingViewer.outputPortsViewer.updateSelection(outputFields.toArray(new FieldTE[0]));
			mappingViewer.variablesTab.setSelection(variables);
			mappingViewer.variablesTab.transferSelectedFields(true);
			mappingViewer.sequencesTab.setSelectedSequences(sequences);
			mappingViewer.parametersTab.setSelectedParameters(graphParameters);
			mappingViewer.redrawCurves();
		}
	}
	
	/**
	 * canModify is always true, so both the placeholder row and transform rows open the editor.
	 */
	class TransformCellModifier implements ICellModifier {
		public boolean canModify(Object element, String property) {
            return true;
        }
		
		public Object getValue(Object element, String property) {
        	// The placeholder row seeds the editor. In CTL mode it builds a SubexpressionTE from
        	// three pieces: an optional "//CTL2" header (new CTL only) followed by the transform
        	// function prefix and an if-statement opening, the placeholder's description, and a
        	// closing skeleton. In non-CTL mode the editor starts empty.
        	if(property.equals(TRANSFORMS_PROPERTY) && (element instanceof PresentableItem)) {
        		return configuration.isCTL() ? new SubexpressionTE((configuration.isNewCTL() ? "//CTL2\n\n" : "") + transforms.getTransformFunctionPrefix() + "\n\tif(", ((PresentableItem) element).getDescription(), " == null) {}\n}") : "";
        	} else if (property.equals(TRANSFORMS_PROPERTY) && element instanceof TransformTE) {
	    		// An existing transform is edited as its stored subexpression in CTL mode, and as
	    		// its string form otherwise.
	    		return configuration.isCTL() ? ((TransformTE) element).getSubexpression() : element.toString();
	    	}
	        return null;
        }
		
		/**
		 * JFace passes the TableItem here, not the model element, so the row object is read
		 * through getData.
		 */
		public void modify(Object element, String property, Object value) {
			TableItem tableItem = (TableItem) element;
			if (tableItem.getData() instanceof PresentableItem) {
				// Text on the placeholder row is trimmed. A null, empty or all-blank value creates
				// nothing; any other text appends a new transform at the end through addTransform.
				String newValue = value != null ? String.valueOf(value).trim() : null;
				if(!StringUtils.isEmpty(newValue)) {
					if(property.equals(TRANSFORMS_PROPERTY)){
						TransformTE trans = TransformsViewer.this.addTransform(newValue);
						TransformsViewer.this.redrawMappings();
						TransformsViewer.this.tableViewer.update(trans, null);
					}
				}
				
			}else{
				TransformTE trans = (TransformTE) tableItem.getData();
				
				if (property.equals(TRANSFORMS_PROPERTY)) {
					if(configuration.isCTL()){
					        // The cast requires the CTL editor to hand back an ExString; its
					        // string form becomes the transform's model.
					        trans.setModel(((ExString) value).toString());						
					}else{
						trans.setModel((value.toString()));
					}
				}
				TransformsViewer.this.redrawMappings();
	            TransformsViewer.this.tableViewer.update(trans, null);
			}
		}
		
	};
	
	/**
	 * Handles drops onto the table. It decides from the payload and the drop position whether to
	 * create transforms or to change the row under the cursor.
	 */
	class TransformDropAdapter extends ViewerDropAdapter {
		
		 private boolean ctl;

		 /**
		  * Computed in validateDrop and written into event.detail on every dragOver. The cursor
		  * shows copy when a new transform would be created (no target, or a position between
		  * rows) and the default effect otherwise.
		  */
		 private int dropEffect = DND.DROP_DEFAULT;

		 protected TransformDropAdapter(Viewer viewer, boolean isCTL) {
            super(viewer);
            this.ctl = isCTL;
        }

        @Override
        public void dragOver(DropTargetEvent event) {
        	event.detail = dropEffect;
        	super.dragOver(event);
        }
        
        @Override
        protected Object determineTarget(DropTargetEvent event) {
        	Object target =  super.determineTarget(event);
        	//do not allow to drop on 'add new transform' item
        	return (target instanceof PresentableItem) ? null : target;
        }
        
        /**
         * Creates count empty transforms at the drop point, or appends them when there is no
         * target. BEFORE uses delta 0. For example, with the target at index 2, the first insert
         * goes to 2 and pushes the target to 3; the next indexOf finds 3, so the order is kept.
         * AFTER starts at delta 1 and raises it each time, giving positions 3, 4 and so on.
         */
        private List<TransformTE> createTransforms(int count) {
        	List<TransformTE> result = new ArrayList<TransformTE>();
        	TransformTE currentTarget = (TransformTE)getCurrentTarget();
        	int location = getCurrentLocation();
        	int delta = (location == LOCATION_BEFORE ? 0 : 1);
        	
        	for(int i=0; i<count; i++) {
        		result.add(currentTarget == null ? addTransform("") : addTransformAt("", currentTarget, delta));
        		if (location == LOCATION_AFTER) delta++; //each next transform has to be added at next position
        	}
        	
        	return result;
        }
        
        /**
         * Creates one transform per string and uses that string as its model text. Each new
         * transform is then marked and its fields are highlighted through refreshTransform.
         */
        private List<TransformTE> createTransformsFromData(String[] data) {
        	List<TransformTE> transforms = createTransforms(data.length);
        	
        	for(int i=0; i<data.length; i++) {
        		TransformTE trans = transforms.get(i);
        		trans.setModel(data[i]);
        		refreshTransform(trans);
        	}
        	
			TableViewer viewer = (TableViewer)this.getViewer();
            // Refreshes structure only, without updating labels of rows already shown.
            viewer.refresh(false);
            
        	return transforms;
        }
        
		/**
		 * Dispatches on the payload. Plain strings and dictionary entries are handled first, then
		 * DndData by its source pane. The method returns true when the drop was taken, including
		 * some cases where the target row refused the change.
		 */
		public boolean performDrop(Object data) {
			Object currentTarget = this.getCurrentTarget();
			int location = this.getCurrentLocation();
			// Only a drop ON an existing transform row edits that row; no target (including the
			// placeholder) or a position before or after a row means a new transform.
			boolean addNew = currentTarget == null || location == LOCATION_AFTER || location == LOCATION_BEFORE;
			TableViewer viewer = (TableViewer)this.getViewer();
			TransformTE trans = null;
			
			if (data instanceof GraphDictEntry) {
				// A dictionary entry becomes the expression text "dictionary.<name>" and then
				// follows the plain string path.
				data = "dictionary." + ((GraphDictEntry) data).getName();
			}
			
			if (data instanceof String) {
				if (addNew) {
					createTransformsFromData(new String[] {(String)data});
					return true;
				}
				if (currentTarget instanceof TransformTE) {
					trans = (TransformTE)currentTarget;
					// Rows that are not accepting fields ignore the string, and the drop then
					// falls through to the DndData check, which rejects it. When the current model
					// is non-blank, a plus sign is appended first, so the existing text and the
					// dropped text are joined as a sum.
					if(trans.isAcceptingFields()) {
						if (trans.getModel() != null && !StringUtils.isEmpty(trans.getModel().toString().trim()))
							trans.append("+");
						trans.append((String)data);
						
						refreshTransform(trans);
						TransformsViewer.this.redrawMappings();
						viewer.update(trans, null);
						return true;
					}
				}
			}
			
			if (!(data instanceof DndData)) 
				return false;
			
			//find out where the data was dragged from and do the appropriate action
			DndData dndData = (DndData) data;
			DndSourceType dndSource = dndData.getSourceType();
			String[] aData = dndData.getData();
			
			// A payload with no entries is always rejected.
			if (aData.length == 0) 
				return false;

			// An output field can only land ON a row. Only the first name is used, looked up with
			// the CTL flag; any other names are ignored.
			if(dndSource == DndSourceType.OUTPUT) {
				if ((currentTarget instanceof TransformTE) && (location == LOCATION_ON)) {
					trans = (TransformTE)currentTarget;
					
					if(trans.isAcceptingFields()) {
						trans.setOutputField(TransformsViewer.this.mappingViewer.getModel().getOutputPorts().getFieldByNameEx(aData[0], ctl));
						refreshTransform(trans);
						TransformsViewer.this.redrawMappings();
						TransformsViewer.this.tableViewer.refresh();
						return true;
					}
				}
				return false;
			}
			
			// Input fields either become new transforms, one per name, or are added to an
			// accepting row. Each field is registered as an input and appended to the expression
			// with the plus join. The drop reports success even when the row does not accept
			// fields.
			if(dndSource == DndSourceType.INPUT) {
				if (addNew) {
					createTransformsFromData(aData);
				} else if (currentTarget instanceof TransformTE) {
					trans = (TransformTE)currentTarget;
					
					if(trans.isAcceptingFields()) {
						for(String value : aData) {
							trans.addInputField(TransformsViewer.this.mappingViewer.getModel().getInputPorts().getInputField(value));
							if (trans.getModel() != null && !StringUtils.isEmpty(trans.getModel().toString().trim()))
								trans.append("+");
							trans.append(value);
						}
						
						viewer.update(trans, null);
						refreshTransform(trans);
					}
				}
				TransformsViewer.this.redrawMappings();
				TransformsViewer.this.tableViewer.refresh();
				return true;
			}
			
			// Output ports only apply ON an accepting row. Each name is set in turn, so the last
			// one wins; the method returns true even when nothing was applied.
			if(dndSource == DndSourceType.OUTPUT_PORT) {
				if ((currentTarget instanceof TransformTE) && (location == LOCATION_ON)) {
					trans = (TransformTE)currentTarget;

					if(trans.isAcceptingPorts()) {
						for(String value : aData) {
							trans.setOutputPort(TransformsViewer.this.mappingViewer.getModel().getOutputPorts().getPort(value));
						}
						viewer.update(trans, null);
						refreshTransform(trans);
					}
				}
				TransformsViewer.this.redrawMappings();
				TransformsViewer.this.tableViewer.refresh();
				return true;
			}
			
			// Input ports create new transforms from the raw strings. On an accepting row, each
			// expression is resolved and set as the input port in turn, so the last one wins.
			if(dndSource == DndSourceType.INPUT_PORT) {
				if (addNew) {
					createTransformsFromData(aData);
				} else if (currentTarget instanceof TransformTE) {
					trans = (TransformTE)currentTarget;
						
					if(trans.isAcceptingPorts()) {
						for(String value : aData) {
							trans.setInputPort(TransformsViewer.this.mappingViewer.getModel().getInputPorts().getPortByExpression(value));
						}
						viewer.update(trans, null);
						refreshTransform(trans);
					}
				}
				TransformsViewer.this.redrawMappings();
				TransformsViewer.this.tableViewer.refresh();
				return true;
			}
			
			// Variables, sequences and parameters below share one pattern: only the first name is
			// used and wildcard rows are left unchanged. The method returns false only when no
			// transform was created or targeted. A new transform gets the name as its text; an
			// existing row also gets the name appended and the object linked.
			if(dndSource == DndSourceType.VARIABLE) {
				if (addNew) {
					trans = createTransformsFromData(new String[] {aData[0]}).get(0);
				} else if (currentTarget instanceof TransformTE) {
					trans = (TransformTE)currentTarget;
					
					if(!trans.isWildcard()) {
						if (trans.getModel() != null && !StringUtils.isEmpty(trans.getModel().toString().trim()))
							trans.append("+");
						trans.append(aData[0]);
						trans.addVariable(TransformsViewer.this.mappingViewer.getModel().getVariables().getVariable(aData[0]));
						viewer.update(trans, null);
					}
				}
				if(trans != null) {
					refreshTransform(trans);
					TransformsViewer.this.redrawMappings();
					TransformsViewer.this.tableViewer.refresh();
					return true;
				}
				return false;
			}
			
			if(dndSource == DndSourceType.SEQUENCE) {
				if (addNew) {
					trans = createTransformsFromData(new String[] {aData[0]}).get(0);
				} else if (currentTarget instanceof TransformTE) {
					trans = (TransformTE)currentTarget;
					
					if(!trans.isWildcard()) {
						if (trans.getModel() != null && !StringUtils.isEmpty(trans.getModel().toString().trim()))
							trans.append("+");
						trans.append(aData[0]);
						trans.addSequence(TransformsViewer.this.mappingViewer.getModel().getSequences().findSequenceByName(aData[0]));
						viewer.update(trans, null);
					}
				}
				if(trans != null) {
					refreshTransform(trans);
					TransformsViewer.this.redrawMappings();
					TransformsViewer.this.tableViewer.refresh();
					return true;
				}
				return false;
			}
			
			if(dndSource == DndSourceType.PARAMETER) {
				if (addNew) {
					trans = createTransformsFromData(new String[] {aData[0]}).get(0);
				} else if (currentTarget instanceof TransformTE) {
					trans = (TransformTE)currentTarget;
					
					if(!trans.isWildcard()) {
						if (trans.getModel() != null && !StringUtils.isEmpty(trans.getModel().toString().trim()))
							trans.append("+");
						trans.append(aData[0]);
						trans.addGraphParameter(TransformsViewer.this.mappingViewer.getModel().getParameters().findParameter(aData[0]));
						viewer.update(trans, null);
					}
				}
				if(trans != null) {
					refreshTransform(trans);
					TransformsViewer.this.redrawMappings();
					TransformsViewer.this.tableViewer.refresh();
					return true;
				}
				return false;
			}
			
			// Reorders rows. aData[0] is the source index written by dragSetData. A drop on a row
			// moves the source to that row's index; if the row is not found, or there is no target
			// at all, the source goes to the bottom. An index that cannot be parsed rejects the
			// drop.
			if(dndSource == DndSourceType.TRANSFORM) {
				if(currentTarget != null) {
					try {
						int oldPlace = Integer.valueOf(aData[0]);
						int newPlace = -1;
						trans = (TransformTE) currentTarget;
						// The target row is marked before the move.
						refreshTransform(trans);
						for(int i = 0; i < transforms.getTransforms().length; i++){
		        			if(transforms.getTransforms()[i].equals(trans)){
		        				newPlace = i;
		        				break;
		        			}		        				
		        		}
						if(newPlace == -1)
		        			transforms.moveFloor(transforms.getTransforms()[oldPlace]);
		        		else
		        			transforms.move(transforms.getTransforms()[oldPlace], newPlace);
					} catch (NumberFormatException e){
						return false;
					}
	        	}else{
					try {
						int transformIndex = Integer.valueOf(aData[0]);
						transforms.moveFloor(transforms.getTransforms()[transformIndex]);
						// After moveFloor the moved transform is the last one, so that element is
						// the one marked.
						refreshTransform(transforms.getTransforms()[transforms.getTransforms().length - 1]);
					} catch (NumberFormatException e){
						return false;
					}
					viewer.refresh(false);
	        	}
				viewer.refresh();
	        	TransformsViewer.this.redrawMappings();
				TransformsViewer.this.tableViewer.refresh();
				return true;
			}
			return false;
		}

		/**
		 * Sets the feedback effect for dragOver and accepts any of the three transfer types,
		 * whatever the target; the real checks happen in performDrop.
		 */
		public boolean validateDrop(Object target, int operation, TransferData transferType) {
			if ((target == null) || ((target instanceof TransformTE) && (getCurrentLocation() != LOCATION_ON))) {
				dropEffect = DND.DROP_COPY;
			} else
				dropEffect = DND.DROP_DEFAULT;
            return TemplateTransfer.getInstance().isSupportedType(transferType) || 
            		TextTransfer.getInstance().isSupportedType(transferType) ||
                	GraphElementTransfer.getInstance().isSupportedType(transferType);
		}
		
		/**
		 * Adds the transform to the marks, which refreshes the table, then adds its input and
		 * output fields to the port panes without clearing what is already highlighted there, and
		 * redraws the curves.
		 */
		private void refreshTransform(TransformTE trans) {
			List<TransformTE> translist = new ArrayList<TransformTE>();
			translist.add(trans);
			TransformsViewer.this.addSelectedTransforms(translist);
			TransformsViewer.this.mappingViewer.inputPortsViewer.addSelectedFields(trans.getInputFieldsAsList());
			TransformsViewer.this.mappingViewer.outputPortsViewer.addAllToSelection(trans.getOutputFieldsAsList());
			TransformsViewer.this.mappingViewer.redrawCurves();
		}
        
    }
	
	/**
	 * Drags rows so they can be reordered by dropping inside this same table.
	 */
	class TransformDragListener implements DragSourceListener {

		/**
		 * Dragging is cancelled when the first selected row is the placeholder.
		 */
		public void dragStart(DragSourceEvent event) {
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			if(selection.getFirstElement() instanceof PresentableItem) {
				event.doit = false;
			}else{
				event.doit = true;
			}
		}

		/**
		 * Only TemplateTransfer gets data: a TRANSFORM payload holding the list index of the first
		 * selected row, so only one row is moved per drag.
		 */
		public void dragSetData(DragSourceEvent event) {
			if (TemplateTransfer.getInstance().isSupportedType(event.dataType)) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
	        	event.data = new DndData(DndSourceType.TRANSFORM, new String[] {
	        			Integer.toString(transforms.getTransformsAsList().indexOf(selection.getFirstElement()))});
	        }
		}

		public void dragFinished(DragSourceEvent event) {
		}
		
	}

	public Control getControl() {
		return tableViewer.getControl();
	}
	
	public Table getTable() {
		return tableViewer.getTable();
	}

	/**
	 * Replaces the marks with the transforms that read this field, then syncs the other panes.
	 * selectedInputFields is left as it was, so the wildcard filtering in refreshOutputFields uses
	 * the list from the last selectInputFields call.
	 */
	public void selectInputField(FieldTE field) {
		setSelectedTransforms(getTransformsWithInput(field));
		refreshOutputFields();
		refreshVariables();
		refreshSequences();
		refreshGraphParameters();
	}
	
	public void selectInputFields(List<FieldTE> fieldList) {
		// The caller's list is kept as is, not copied, and selectOutputFields later calls clear on
		// it.
		selectedInputFields = fieldList;
		selectedOutputFields.clear();
		// The set drops duplicates when one transform reads several of the chosen fields; the
		// resulting list follows hash order, not table order.
		Set<TransformTE> transList = new HashSet<TransformTE>();
		for (FieldTE fieldTE : fieldList) {
			transList.addAll(getTransformsWithInput(fieldTE));
		}
		setSelectedTransforms(new ArrayList<TransformTE>(transList));
		refreshOutputFields();
		refreshVariables();
		refreshSequences();
		refreshGraphParameters();
	}
	
	/**
	 * Scans in table order; membership is tested with equals on the transform's input field list.
	 */
	private List<TransformTE> getTransformsWithInput(FieldTE field) {
		TransformTE[] trans = transforms.getTransforms();
		List<TransformTE> ret = new ArrayList<TransformTE>();
		for(int i = 0; i < trans.length; i++) {
			if(trans[i].getInputFieldsAsList().contains(field))
				ret.add(trans[i]);
		}
		return ret;
	}

	public void selectOutputField(FieldTE field) {
		setSelectedTransforms(getTransformsWithOutput(field));
		// Passing false replaces the input pane's selection rather than adding to it.
		refreshInputFields(false);
		refreshVariables();
		refreshSequences();
		refreshGraphParameters();
	}
	
	public void selectOutputFields(List<FieldTE> fieldList) {
		selectedOutputFields = fieldList;
		selectedInputFields.clear();
		Set<TransformTE> transList = new HashSet<TransformTE>();
		for (FieldTE fieldTE : fieldList) {
			transList.addAll(getTransformsWithOutput(fieldTE));
		}
		setSelectedTransforms(new ArrayList<TransformTE>(transList));
		refreshInputFields(false);
		refreshVariables();
		refreshSequences();
		refreshGraphParameters();
	}
	
	private List<TransformTE> getTransformsWithOutput(FieldTE field) {
		TransformTE[] trans = transforms.getTransforms();
		List<TransformTE> ret = new ArrayList<TransformTE>();
		for(int i = 0; i < trans.length; i++) {
			if(trans[i].getOutputFieldsAsList().contains(field))
				ret.add(trans[i]);
		}
		return ret;
	}

	public void selectVariable(TransformVariable variable) {
		setSelectedTransforms(getTransformsWithVariable(variable));
		// Passing true adds to the input pane's current selection instead of replacing it.
		refreshInputFields(true);
		refreshOutputFields();
		refreshSequences();
		refreshGraphParameters();
	}

	/**
	 * Appends the transforms that use the variable to the marks and recomputes only the output
	 * fields.
	 */
	public void deselectVariable(TransformVariable variable) {
		addSelectedTransforms(getTransformsWithVariable(variable));
		refreshOutputFields();
	}
	
	/**
	 * Wildcard transforms are skipped, matching the selection listener, which never collects
	 * variables from them.
	 */
	private List<TransformTE> getTransformsWithVariable(TransformVariable variable) {
		TransformTE[] trans = transforms.getTransforms();
		List<TransformTE> ret = new ArrayList<TransformTE>();
		for(int i = 0; i < trans.length; i++) {
			if(trans[i].isWildcard())
				continue;
			if(trans[i].getVariablesAsList().contains(variable))
				ret.add(trans[i]);
		}
		return ret;
	}

	public void selectSequence(SequenceTE sequence) {
		setSelectedTransforms(getTransformsWithSequence(sequence));
		refreshInputFields(false);
		refreshOutputFields();
		refreshVariables();
		refreshGraphParameters();
	}
	
	private List<TransformTE> getTransformsWithSequence(SequenceTE sequence) {
		TransformTE[] trans = transforms.getTransforms();
		List<TransformTE> ret = new ArrayList<TransformTE>();
		for(int i = 0; i < trans.length; i++) {
			if(trans[i].isWildcard())
				continue;
			if(trans[i].getSequenceAsList().contains(sequence))
				ret.add(trans[i]);
		}
		return ret;
	}

	public void selectGraphParameter(GraphParameterTE parameter) {
		setSelectedTransforms(getTransformsWithGraphParameter(parameter));
		refreshInputFields(false);
		refreshOutputFields();
		refreshVariables();
		refreshSequences();
	}
	
	private List<TransformTE> getTransformsWithGraphParameter(GraphParameterTE parameter) {
		TransformTE[] trans = transforms.getTransforms();
		List<TransformTE> ret = new ArrayList<TransformTE>();
		for(int i = 0; i < trans.length; i++) {
			if(trans[i].isWildcard())
				continue;
			if(trans[i].getGraphParametersAsList().contains(parameter))
				ret.add(trans[i]);
		}
		return ret;
	}

	/**
	 * Computes the output fields to highlight from the marked transforms. Normal transforms give
	 * all their outputs. A wildcard gives only outputs whose name matches a selected input field:
	 * with outputs a, b, c and selected inputs {b}, only b is added. Rows with a null list are
	 * skipped.
	 */
	private void refreshOutputFields() {
		List<FieldTE> outputFields = new ArrayList<FieldTE>();
		for(TransformTE t : selectedTransforms) {
			if(t.getOutputFieldsAsList() == null)
				continue;
			if(t.isWildcard()) {
				FieldTE [] f_tmp = t.getOutputFieldsAsList().toArray(new FieldTE[0]);
				for(FieldTE outputField : f_tmp) {
					for(FieldTE inputField : selectedInputFields) {
						if(inputField.getName().equals(outputField.getName())) {
							outputFields.add(outputField);
							break;
						}
					}
				}
			} else {
				outputFields.addAll(t.getOutputFieldsAsList());
			}
			
		}
		mappingViewer.outputPortsViewer.updateSelection(outputFields.toArray(new FieldTE[0]));
	}
	
	/**
	 * Mirror of refreshOutputFields, with wildcard inputs filtered by the names of
	 * selectedOutputFields. The flag chooses whether the input pane's selection is extended or
	 * replaced.
	 */
	private void refreshInputFields(boolean add) {
		List<FieldTE> inputFields = new ArrayList<FieldTE>();
		for(TransformTE t : selectedTransforms) {
			if(t.getInputFieldsAsList() == null)
				continue;
			if(t.isWildcard()) {
				FieldTE [] f_tmp = t.getInputFieldsAsList().toArray(new FieldTE[0]);
				for(FieldTE inputField : f_tmp) {
					for(FieldTE outputField : selectedOutputFields) {
						if(outputField.getName().equals(inputField.getName())) {
							inputFields.add(inputField);
							break;
						}
					}
				}
			} else {
				inputFields.addAll(t.getInputFieldsAsList());
			}
			
		} 
		if(add)
			mappingViewer.inputPortsViewer.addSelectedFields(inputFields);
		else
			mappingViewer.inputPortsViewer.setSelectedFields(inputFields.toArray(new FieldTE[0]));
	}

	/**
	 * Non-wildcard transforms only. The collected variables replace the variables tab's selection.
	 */
	private void refreshVariables() {
		List<TransformVariable> variables = new ArrayList<TransformVariable>();
		for(TransformTE t : selectedTransforms) {
			if(!t.isWildcard() && (t.getVariablesAsList() != null))
				variables.addAll(t.getVariablesAsList());
		}
		mappingViewer.variablesTab.setSelection(variables);
		mappingViewer.variablesTab.transferSelectedFields(true);
	}

	/**
	 * Same rule as refreshVariables, applied to sequences.
	 */
	private void refreshSequences() {
		List<SequenceTE> sequences = new ArrayList<SequenceTE>();
		for(TransformTE t : selectedTransforms) {
			if(!t.isWildcard() && (t.getSequenceAsList() != null))
				sequences.addAll(t.getSequenceAsList());
		}
		mappingViewer.sequencesTab.setSelectedSequences(sequences);
	}

	/**
	 * Same rule, applied to graph parameters.
	 */
	private void refreshGraphParameters() {
		List<GraphParameterTE> parameters = new ArrayList<GraphParameterTE>();
		for(TransformTE t : selectedTransforms) {
			if(!t.isWildcard() && (t.getGraphParametersAsList() != null))
				parameters.addAll(t.getGraphParametersAsList());
		}
		mappingViewer.parametersTab.setSelectedParameters(parameters);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<TransformTE> getSelectedTransforms() {
		return selectedTransforms;
	}

	/**
	 * A null argument clears the current list in place; otherwise the caller's list becomes the
	 * mark list. The SWT selection is then emptied and the table scrolled. For example, with top
	 * 0, 200 pixels of rows and 20-pixel items, 10 rows are visible and bottom is 10; marks on
	 * rows 14 to 16 fit, so the top index becomes 16 - 10 + 1 = 7, showing rows 7 to 16.
	 */
	public void setSelectedTransforms(List<TransformTE> selection) {
		if(selection == null)
			selectedTransforms.clear();
		else
			selectedTransforms = selection;
		
		//select no items in table	
		//scroll necessary to ensure that first selected item is displayed
		tableViewer.getTable().setSelection(new TableItem[0]);
		int top = tableViewer.getTable().getTopIndex();
		int itemHeight = 0;
		// The first row's real height is preferred; when the table is empty the default item
		// height is used.
		if(tableViewer.getTable().getItemCount() > 0)
			itemHeight = tableViewer.getTable().getItems()[0].getBounds().height;
		else
			itemHeight = tableViewer.getTable().getItemHeight();
		
		int scrollableHeight = tableViewer.getTable().getClientArea().height - tableViewer.getTable().getHeaderHeight();
		
		// A zero height skips scrolling, which keeps the division below from dividing by zero.
		if(itemHeight > 0) {
			int bottom = top + scrollableHeight/itemHeight;
			
			int selectionBottom = -1;
			int selectionTop = Integer.MAX_VALUE;
			for(int i = 0; i < tableViewer.getTable().getItemCount(); i++) {
				if(selectedTransforms.contains(tableViewer.getTable().getItems()[i].getData())) {
					if(i < selectionTop) selectionTop = i;
					if(i > selectionBottom) selectionBottom = i;
				}
			}
			// With no marked rows, selectionBottom stays -1 and the scroll position is kept. A
			// span longer than the view, or a first mark above the view, puts the first mark at
			// the top.
			if(selectionBottom > -1) {
				if((selectionBottom < bottom) || (selectionTop > top - 1)) {
					if((selectionBottom - selectionTop) > (bottom - top)) {
						tableViewer.getTable().setTopIndex(selectionTop);
					} else if(selectionTop < top) {
						tableViewer.getTable().setTopIndex(selectionTop);
					} else {
						tableViewer.getTable().setTopIndex(selectionBottom-(bottom-top)+1);
					}
				}
			}
		}

		tableViewer.refresh();
	}

	/**
	 * Appends without a duplicate check and refreshes the rows.
	 */
	public void addSelectedTransforms(List<TransformTE> selection) {
		selectedTransforms.addAll(selection);
		tableViewer.refresh();
	}

	public TableViewer getViewer() {
		return tableViewer;
	}
	
	/**
	 * Curves are redrawn through redrawMappings and again through redrawCurves directly, and then
	 * the table is refreshed so the rows reflect the model.
	 */
	private void refreshAfterChange() {
		redrawMappings();
		mappingViewer.redrawCurves();
		tableViewer.refresh();
	}

	/**
	 * Appends a transform and binds it to the output port at the given index of the ports array.
	 */
	public TransformTE addTransformForOutputPort(int outputPortIndex, String s) {
		TransformTE trans = addTransformAt(s, null, null);
		trans.setOutputPort(mappingViewer.getModel().getOutputPorts().getPorts()[outputPortIndex]);
		refreshAfterChange();
		return trans;
	}
	
	public TransformTE addTransform(String s) {
		return addTransformAt(s, null, null);
	}

	/**
	 * With no current transform the new one is appended and delta is ignored. Otherwise it is
	 * inserted at indexOf(current) plus delta, where a null delta means before current. Selecting
	 * the new row through the viewer lets the selection listener push its fields to the panes.
	 */
	public TransformTE addTransformAt(String s, TransformTE current, Integer delta) {
		TransformTE ret;
		if (current == null) {
			ret = transforms.addTransform(s);
		} else {
			int position = transforms.indexOf(current);
			if(delta != null) position += delta;
			ret = transforms.addTransform(s, position);
		} 
		
		refreshAfterChange();
		tableViewer.setSelection(new StructuredSelection(ret));
		return ret;
	}
	
	/**
	 * Does nothing on an empty selection and skips the placeholder row. It tracks the lowest index
	 * among removed rows and afterwards selects the row above it, or the first row. For example,
	 * removing rows 3 and 5 leaves row 2 selected, whatever order they are removed in.
	 */
	public void deleteSelectedTransforms() {
		IStructuredSelection s = (IStructuredSelection)tableViewer.getSelection();
		if (s.isEmpty()) {
			return;
		}
		int minIndex = Integer.MAX_VALUE;
		List<?> list = s.toList();
		for (Object el : list) {
			if (el instanceof TransformTE) {
				TransformTE transform = (TransformTE) el;
				minIndex = Math.min(minIndex, transforms.indexOf(transform));
				transforms.removeTransform(transform);
			}
		}
		refreshAfterChange();
		if(minIndex > 0) {
			tableViewer.getTable().select(minIndex - 1);
		} else if(transforms.getTransforms().length > 0) {
			tableViewer.getTable().select(0);
		}
	}
	
	/**
	 * Walks the selection from last to first; nothing is refreshed when the selection is empty.
	 */
	public void moveSelectedTransformsToTop() {
		IStructuredSelection s = (IStructuredSelection) tableViewer.getSelection();
		final Object[] elementsArray = s.toArray();
		for (int i = elementsArray.length - 1; i >= 0; i--) {
			Object el = elementsArray[i];
			if (el instanceof TransformTE) {
				transforms.moveTop((TransformTE) el);
			}
		}
		if (!s.isEmpty()) {
			refreshAfterChange();
		}
	}
	
	/**
	 * Walks the selection in order, the opposite direction from moveSelectedTransformsDown.
	 */
	public void moveSelectedTransformsUp() {
		IStructuredSelection s = (IStructuredSelection) tableViewer.getSelection();
		for (Object el : s.toList()) {
			if (el instanceof TransformTE) {
				transforms.moveUp((TransformTE) el);
			}
		}
		if (!s.isEmpty()) {
			refreshAfterChange();
		}
	}
	
	/**
	 * Walks the selection from last to first.
	 */
	public void moveSelectedTransformsDown() {
		IStructuredSelection s = (IStructuredSelection) tableViewer.getSelection();
		final Object[] elementsArray = s.toArray();
		for (int i = elementsArray.length - 1; i >= 0; i--) {
			Object el = elementsArray[i];
			if (el instanceof TransformTE) {
				transforms.moveDown((TransformTE) el);
			}
		}
		if (!s.isEmpty()) {
			refreshAfterChange();
		}
	}
	
	/**
	 * Walks the selection in order; the placeholder row is skipped by the type check.
	 */
	public void moveSelectedTransformsToBottom() {
		IStructuredSelection s = (IStructuredSelection) tableViewer.getSelection();
		for (Object el : s.toList()) {
			if (el instanceof TransformTE) {
				transforms.moveFloor((TransformTE) el);
			}
		}
		if (!s.isEmpty()) {
			refreshAfterChange();
		}
	}
	
	/**
	 * Swaps in a new model and input. The existing marks are not cleared, and the refresh runs
	 * inside CTLUtils.runWithGraph with the configuration's engine graph.
	 */
	public void setTransforms(TransformsTE trans) {
		transforms = trans;
		tableViewer.setInput(transforms);
		CTLUtils.runWithGraph(configuration.getEngineGraph(), new Runnable() {
			
			@Override
			public void run() {
				refreshAfterChange();
			}
		});
	}
	
	/**
	 * 
	 * @param element
	 * @return index of the given {@link TransformTE} element
	 */
	public int indexOfTransform(TransformTE element) {
		return transforms.indexOf(element);
	}
	
	/**
	 * 
	 * @param element
	 * @return true if the index of the given element is stored as selected
	 */
	public boolean isTransformSelected(TransformTE element) {
		return selectedIndices.contains(indexOfTransform(element));
	}
	
	/**
	 * Stores the index of selected {@link TransformTE} in the list of all transforms.
	 * A negative index clears all stored indices.
	 * @param i Index of the selected item on the list
	 */
	public void selectIndex(int i) {
		// A negative value clears every stored index; repeated indices collapse because the store
		// is a set.
		if(i < 0)
			selectedIndices.clear();
		else
			selectedIndices.add(i);
	}
	 
	/**
	 * Pushes the pending value of the editor at index 0 through applyEditorValue. This happens
	 * only when that editor is activated and is an EditableDialogCellEditor; otherwise nothing is
	 * done.
	 */
	public void applyCellEditorValue() {
		if (cellEditors != null && cellEditors.length > 0 && cellEditors[0].isActivated()) {
			if (cellEditors[0] instanceof EditableDialogCellEditor) {
				((EditableDialogCellEditor) cellEditors[0]).applyEditorValue();
			}
		}
	}
	
}
