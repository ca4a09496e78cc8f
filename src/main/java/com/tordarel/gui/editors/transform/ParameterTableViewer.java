/*
 * Shows the model's parameter registry as a two-column name/value tree with single selection.
 * Selecting a parameter row clears the stored parameter selection, asks the mapping viewer's
 * transforms viewer to select that graph parameter and redraws its curves. Dragging a row hands
 * the drop target a DndData holding a ready-made getParamValue expression and the bare name. The
 * selectedParameters list is shared state: the label provider is given this viewer, and every
 * change to the list is followed by a viewer refresh.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.transform.model.ParameterRegistry;
import com.tordarel.gui.editors.transform.model.ParameterTE;
import com.tordarel.gui.editors.transform.model.TransformMappingModelTE;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeColumn;

public class ParameterTableViewer {

	private TreeViewer viewer;
	
	private final ParameterRegistry parameters;
	private TransformMappingViewer editor;

	/**
	 * Holds the parameters marked as selected. A null argument to setSelectedParameters clears
	 * this list in place. A non-null one replaces the reference with the caller's own list, which
	 * is kept rather than copied.
	 */
	private List selectedParameters;
	
	private static final TextResource nameColumnTitle = GraphEditor.getResources().createText(
			"InputPortsViewer.Name", "Name");
	private static final TextResource valueColumnTitle = GraphEditor.getResources().createText(
			"InputPortsViewer.Value", "Value");
	
	final static String NAME_PROPERTY = "name";
	final static String VALUE_PROPERTY = "value";
	/**
	 * The prefix and suffix wrap a parameter name into the text of a drop. For a parameter named
	 * timeout the drop text is getParamValue("timeout").
	 */
	final static String PARAM_PREFIX = "getParamValue(\"";
	final static String PARAM_SUFFIX = "\")";
	
	public ParameterTableViewer(Composite parent, TransformMappingModelTE model, TransformMappingViewer editor) {
		this.parameters = model.getParameters();
		this.editor = editor;
		
		selectedParameters = new ArrayList();

		// SWT.SINGLE allows at most one selected row, so getFirstElement in the listeners below
		// sees the whole selection.
		Tree tableTree = new Tree(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		Tree table = tableTree;
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Weights 40 and 60 split the table width in that ratio, with minimum widths of 130 and
		// 310 pixels. The column data is added in column order so each entry matches its column.
		TableLayout tl = new TableLayout();
		table.setLayout(tl);
		TreeColumn pnameColumn = new TreeColumn(table, SWT.LEFT);
		pnameColumn.setText(nameColumnTitle.toString());
		tl.addColumnData(new ColumnWeightData(40, 130, true));
		pnameColumn.pack();

		TreeColumn pvalueColumn = new TreeColumn(table, SWT.LEFT);
		pvalueColumn.setText(valueColumnTitle.toString());
		tl.addColumnData(new ColumnWeightData(60, 310, true));
		pvalueColumn.pack();
		table.pack();

		// The viewer wraps the Tree built above, so the two columns created there become the
		// viewer's columns. The property names are given in the same order as the columns.
		viewer = new TreeViewer(tableTree);
		viewer.setColumnProperties(new String[] { NAME_PROPERTY, VALUE_PROPERTY });
		viewer.setContentProvider(new ParameterTreeContentProvider());
		viewer.setLabelProvider(new VariableLabelProvider(this));
		// The input must be set before expandAll, which can only expand elements the content
		// provider has already returned.
		viewer.setInput(parameters);
		viewer.expandAll();
		
		viewer.addSelectionChangedListener(new ParameterSelectionListener());
		
		// Only TemplateTransfer is offered, so drop targets receive the DndData object built in
		// dragSetData.
		DragSource source = new DragSource(viewer.getTree(), DND.DROP_COPY | DND.DROP_MOVE);
		source.setTransfer(new Transfer[] { TemplateTransfer.getInstance() });
		source.addDragListener(new ParameterDragListener());

		
	}

	class ParameterSelectionListener implements ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			// Runs on every selection change, even when the new selection holds no parameter.
			// Clearing the list also triggers a refresh.
			setSelectedParameters(null);
			IStructuredSelection selection  = (IStructuredSelection) event.getSelection();
			Object param = selection.getFirstElement();
			if(param != null && param instanceof ParameterTE) {
				editor.transformsViewer.selectGraphParameter((ParameterTE)param);
				editor.redrawCurves();
			}
		}
	}


	/**
	 * Listener class enabling to "drag" parameters and use them in CTL expressions.
	 * 
	 */
	class ParameterDragListener implements DragSourceListener {
		
		/**
		 * Every drag is allowed to start. When the first selected element is not a ParameterTE,
		 * dragSetData leaves event.data unset.
		 */
		public void dragStart(DragSourceEvent event) {
			event.doit = true;
		}
				
		public void dragSetData(DragSourceEvent event) {
			if(TemplateTransfer.getInstance().isSupportedType(event.dataType)) {
				IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();

				Object firstSelectedObject = selection.getFirstElement();
				if(firstSelectedObject instanceof ParameterTE) {			
					ParameterTE selectedParam = (ParameterTE)firstSelectedObject;
					String paramName = selectedParam.getName();
					String dndParamForm = PARAM_PREFIX + paramName + PARAM_SUFFIX;
					// Index 0 of the payload is the full expression and index 1 is the plain
					// parameter name.
					DndData dndData = new DndData(DndData.DndSourceType.PARAMETER,new String[] {dndParamForm, paramName});
					event.data = dndData;
				}
			}
		}
		
		public void dragFinished(DragSourceEvent event) {
		}
	}
	
	public Control getControl() {
		return viewer.getControl();
	}
	
	public TreeViewer  getViewer() {
		return viewer;
	}
	
	public void setSelectedParameters(List selectedParameters) {
		if (selectedParameters == null) {
			this.selectedParameters.clear();
		} else {
			this.selectedParameters = selectedParameters;
		}
		// The refresh makes the label provider read the new selection state.
		viewer.refresh();
	}
	
	/**
	 * Returns the live list, so changes made through it skip the refresh done by
	 * setSelectedParameters.
	 */
	public List getSelectedParameters() {
		return selectedParameters;
	}
}
