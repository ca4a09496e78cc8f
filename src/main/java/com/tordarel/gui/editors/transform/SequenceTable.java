/*
 * Builds a single-column table of the model's sequences and ties it to the mapping viewer.
 * Selecting a row makes the transforms viewer select that sequence and then redraws the mapping
 * curves. When the table gains focus, the highlighted-sequences list is cleared and the rows are
 * refreshed. Rows can be dragged out as DndData of kind SEQUENCE, which carries the sequence's
 * text.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.transform.model.SequenceRegistry;
import com.tordarel.gui.editors.transform.model.SequenceTE;
import com.tordarel.gui.editors.transform.model.TransformMappingModelTE;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SequenceTable {
	private static final TextResource NAME_TITLE = GraphEditor.getResources().createText("VariablesViewer.ColumnNameTitle", "Name");
	
	private final TableViewer viewer;
	private static final String NAME_PROPERTY = "name";
	
	private TransformMappingViewer mappingViewer;
	/**
	 * Holds the sequences to highlight. setSelectedSequences replaces it, or empties it in place
	 * when given null.
	 */
	private List<SequenceTE> selectedSequences;

    /**
	 * Sequences table
	 * 
	 * @param parent
	 *            parent
	 * @param model
	 *            transform model
	 */
	public SequenceTable(Composite parent, TransformMappingModelTE model, TransformMappingViewer editor) {		
		mappingViewer = editor;
		
		selectedSequences = new ArrayList<SequenceTE>();

		// SWT.SINGLE allows at most one selected row, so the selection and drag handlers only look
		// at the first element.
		Table table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableLayout tl = new TableLayout();
		table.setLayout(tl);

		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(NAME_TITLE.toString());
		// Weight 100 and a minimum width of 200 pixels; being the only column, it takes all the
		// width and can be resized.
		tl.addColumnData(new ColumnWeightData(100, 200, true));

		viewer = new TableViewer(table);
		viewer.setColumnProperties(new String[] { NAME_PROPERTY });
		viewer.setContentProvider(new SequenceContentProvider());
		viewer.setLabelProvider(new SequenceLabelProvider(this));
		// The input has to be a SequenceRegistry, because SequenceContentProvider casts it to one.
		viewer.setInput(model.getSequences());
		viewer.getTable().addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				// Passing null clears the highlight list in place and refreshes the rows, so
				// earlier highlights disappear when the table takes focus.
				setSelectedSequences(null);
			}
			
		});
		viewer.addSelectionChangedListener(new SequenceSelectionListener());
		
		
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		// TemplateTransfer is the only transfer type, so it is the only type dragSetData fills.
		Transfer[] transfers = new Transfer[] { TemplateTransfer.getInstance() };
		viewer.addDragSupport(operations, transfers, new SequenceDragListener());
	}

    class SequenceContentProvider implements IStructuredContentProvider {

        public Object[] getElements(Object inputElement) {
            // The cast is unchecked, so any other input type throws ClassCastException.
            return ((SequenceRegistry) inputElement).getSequenceArray();
        }
        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }
    
    class SequenceSelectionListener implements ISelectionChangedListener {
    
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			// An emptied selection yields null, and then nothing is selected or redrawn.
			SequenceTE seq = (SequenceTE) selection.getFirstElement();
			if(seq != null) {
				mappingViewer.transformsViewer.selectSequence(seq);

				// Curves are redrawn after the transforms viewer has changed its selection, so
				// they are drawn for the new one.
				mappingViewer.redrawCurves();
			}
		}
	    
	}
    
    class SequenceDragListener implements DragSourceListener {

		@Override
		public void dragStart(DragSourceEvent event) {
			// Every drag is allowed to start; the row is not checked here.
			event.doit = true;
		}

		@Override
		public void dragSetData(DragSourceEvent event) {
			if (TemplateTransfer.getInstance().isSupportedType(event.dataType)) {
				IStructuredSelection selection = (IStructuredSelection) viewer.getSelection(); 
				// The payload holds a single string, the toString of the first selected sequence.
				event.data = new DndData(DndData.DndSourceType.SEQUENCE, new String[] { selection.getFirstElement().toString() });
			}
		}

		@Override
		public void dragFinished(DragSourceEvent event) {
		}
    	
    }
	
	public Control getControl() {
		return viewer.getControl();
	}
	
	public List<SequenceTE> getSelectedSequences() {
		return selectedSequences;
	}
	
	/**
	 * Null empties the current list in place. Any other list replaces it and is kept by reference
	 * without a copy, so the caller's later changes show through. The viewer refreshes in both
	 * cases.
	 */
	public void setSelectedSequences(List<SequenceTE> selection) {
		if(selection == null) {
			this.selectedSequences.clear();
		} else {
			this.selectedSequences = selection;
		}
		
		viewer.refresh();
	}
	
	public TableViewer getViewer() {
		return viewer;
	}
}
