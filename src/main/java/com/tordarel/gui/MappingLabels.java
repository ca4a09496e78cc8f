/*
 * Shows the graph's record metadata and other graph elements in a two-column tree and lets the
 * user move them into an expression editor. The constructor builds the tree and a viewer fed by a
 * content provider over the graph and the metadata array. Double-clicking or pressing Enter on an
 * element serializes it and replaces the editor's selection, using the expression viewer's own
 * serializer or else the default CTL builder. With drag support on, the same elements can be
 * dropped either as objects or as text made by the default serializer.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.Sequence;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * A tree of graph elements (fields, sequences, parameters, lookup tables)
 * that can be dragged or inserted into an expression viewer.
 *
 */
public class MappingLabels {
	
	/**
	 * Used by the two shorter constructors; SWT.SINGLE limits the tree to one selected element.
	 */
	private static final int DEFAULT_STYLE = SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION;
	
	private static final TextResource FIELD_NAME_TEXT = GraphEditor.getResources().createText("GraphElementsViewer.FieldName", "Field");
	private static final TextResource TYPE_TEXT = GraphEditor.getResources().createText("GraphElementsViewer.Type", "Type");

	/**
	 * Column property identifiers, set by the view as the column properties.
	 */
    static final String TYPE_PROPERTY = "type";
    static final String PORT_NAME_PROPERTY = "portName";
    
	private TreeViewer viewer;
	private GraphElementLabelProvider labelProvider;
	private TextEditorPane expressionViewer;
	private DataRecordMetadata[] metadataArray;
	/**
	 * Builds text for an element when the expression viewer has no serializer, and for every text
	 * drag.
	 */
	private EventSerializer defaultSerializer;
	
	public MappingLabels(Composite parent, ETLGraph graph, List<DataRecordMetadata> metadataList, boolean isNewCTL, int style, boolean dragSupport) {
		// Array copy of the list, shared with the serializer and the content provider.
		metadataArray = metadataList.toArray(new DataRecordMetadata[metadataList.size()]);
		defaultSerializer = new CtlExpressionBuilder(metadataArray, isNewCTL);
		
		Tree tree = new Tree(parent, style);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		{
			TreeColumn pnameColumn = new TreeColumn(tree, SWT.LEFT);
			pnameColumn.setText(FIELD_NAME_TEXT.toString());
			pnameColumn.setWidth(200);
			
			TreeColumn pvalueColumn = new TreeColumn(tree, SWT.LEFT);
			pvalueColumn.setText(TYPE_TEXT.toString());
			pvalueColumn.setWidth(200);
		}
		tree.pack();

		// viewer
		viewer = new TreeViewer(tree);
		// Property order matches the column order: name first, then type.
		viewer.setColumnProperties(new String[] { PORT_NAME_PROPERTY, TYPE_PROPERTY });
		viewer.setContentProvider(new MetadataTreeContentProvider(graph, metadataArray));
		labelProvider = new GraphElementLabelProvider();
		viewer.setLabelProvider(labelProvider);
		viewer.setInput(graph);
		viewer.expandAll();
		
		// GraphElementTransfer carries the element object and TextTransfer its serialized text;
		// ElementDragListener fills whichever one the drop target asks for.
		if (dragSupport) {
			int operations = DND.DROP_COPY | DND.DROP_MOVE;
			Transfer[] transfers = new Transfer[] { GraphElementTransfer.getInstance(), TextTransfer.getInstance() };
			viewer.addDragSupport(operations, transfers, new ElementDragListener());
		}
		
		viewer.getTree().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				if (expressionViewer != null) {
					IStructuredSelection selection = ((IStructuredSelection) viewer.getSelection());
					if (!selection.isEmpty()) {
						Object firstElement = selection.getFirstElement();
						EventSerializer targetSerializer = expressionViewer.getSerializer();
						if (targetSerializer == null) {
							targetSerializer = defaultSerializer;
						}
						// A null result means the element can't be serialized, so the editor is
						// left unchanged.
						String serializedElement = targetSerializer.transform(firstElement);
						if (serializedElement != null) {
							expressionViewer.replaceSelection(serializedElement);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Builds everything with isNewCTL false, then swaps in a content provider built with flag and
	 * expands again, since the first provider has already filled the tree.
	 */
	public MappingLabels(Composite parent, ETLGraph graph, List<DataRecordMetadata> metadataList, int flag, int style, boolean dragSupport) {
		this(parent, graph, metadataList, false, style, dragSupport);
		viewer.setContentProvider(new MetadataTreeContentProvider(graph, metadataArray, flag));
		viewer.expandAll();
	}

	public MappingLabels(Composite parent, ETLGraph graph, List<DataRecordMetadata> metadataList, boolean isNewCTL) {
		this(parent, graph, metadataList, isNewCTL, DEFAULT_STYLE, true);
	}

	public MappingLabels(Composite parent, ETLGraph graph, List<DataRecordMetadata> metadataList, int flag) {
		this(parent, graph, metadataList, flag, DEFAULT_STYLE, true);
	}
	
	/**
	 * Class controling {@link Transfer}s when dragging occurs in
	 * {@link MappingLabels}.
	 * 
	 *
	 */
	class ElementDragListener implements DragSourceListener {

		@Override
		public void dragStart(DragSourceEvent event) {
			// The drag is refused unless at least one selected element is a field, sequence,
			// parameter or lookup table, so other tree nodes can't be dragged.
			event.doit = false;
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			for (Iterator<?> it = selection.iterator(); it.hasNext();) {
				Object el = it.next();
				if (
						el instanceof DataFieldMetadata ||
						el instanceof Sequence ||
						el instanceof GraphParameter ||
						el instanceof LookupTable) {
					event.doit = true;
					break;
				}
			}
		}

		@Override
		public void dragSetData(DragSourceEvent event) {
			// Only the first selected element is transferred: as the object itself for
			// GraphElementTransfer, or as default-serialized text for TextTransfer. If that yields
			// null, event.data stays unset.
			if (GraphElementTransfer.getInstance().isSupportedType(event.dataType)) {
				IStructuredSelection selection = ((IStructuredSelection) viewer.getSelection());
				if (!selection.isEmpty()) {
					Object firstElement = selection.getFirstElement();
					if (firstElement != null) {
						event.data = firstElement;
					}
				}
			} else if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
				IStructuredSelection selection = ((IStructuredSelection) viewer.getSelection());
				if (!selection.isEmpty()) {
					Object firstElement = selection.getFirstElement();
					Object serializedElement = defaultSerializer.transform(firstElement);
					if (serializedElement != null) {
						event.data = serializedElement;
					}
				}
			}
		}

		/**
		 * Left empty, so a finished move changes nothing on this side.
		 */
		@Override
		public void dragFinished(DragSourceEvent event) {
		}
		
	}
	
	public void setExpressionViewer(TextEditorPane expressionViewer) {
		this.expressionViewer = expressionViewer;
	}
	
	public Control getControl() {
		return viewer.getControl();
	}
	
	public TreeViewer getViewer() {
		return viewer;
	}
	
	/**
	 * The refresh is needed so existing labels are redrawn with the new setting.
	 */
	public void setShowPortNumbers(boolean showPortNumbers) {
		labelProvider.setShowPortNumbers(showPortNumbers);
		viewer.refresh();
	}

}
