/*
 * Wraps a read-only dictionary viewer for the transform editor's graph, shows only entries whose
 * dictionary type has a TL type, and lets those entries be dragged out as graph elements. The
 * constructor builds everything, and the drag listener reads the viewer's current selection when a
 * drop asks for data.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.GraphElementTransfer;
import com.tordarel.gui.editors.dictionary.DictionaryViewer;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.model.GraphDictEntry;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.graph.dictionary.DictionaryTypeFactory;
import org.aldetec.graph.dictionary.IDictionaryType;

/**
 * Shows the dictionary entries of the graph that have a TL type.
 * 
 * Dictionary entries can be dragged out of the viewer.
 *
 */
public class DictionaryPanel {
	
	private DictionaryViewer dictionaryView;
	
	public DictionaryPanel(Composite parent, TransformEditorConfiguration conf, TransformMappingViewer editor) {
		dictionaryView = new DictionaryViewer(parent, DictionaryViewer.STYLE_READ_ONLY | DictionaryViewer.STYLE_SIMPLE | DictionaryViewer.STYLE_EMBEDDED);
		dictionaryView.setGraph(conf.getGraph());
		// The graph is set before loadModel, so the model is loaded for this graph.
		dictionaryView.loadModel();
		
		int operations = DND.DROP_COPY | DND.DROP_MOVE ;
		Transfer[] transfers = new Transfer[]{GraphElementTransfer.getInstance()};
		// Copy and move drags carry one GraphElementTransfer payload, which the listener below
		// fills in.
		dictionaryView.getViewer().addDragSupport(operations, transfers, new DictionaryDragListener());
		
		
		// A row is kept only if it is a GraphDictEntry whose type name resolves to a dictionary
		// type with a non-null TL type; every other element is hidden.
		dictionaryView.getViewer().addFilter(new ViewerFilter() {
			
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof GraphDictEntry){
					GraphDictEntry dictEntry = (GraphDictEntry)element;
					String typeName = dictEntry.getType();
					IDictionaryType type = DictionaryTypeFactory.getDictionaryType(typeName);
					if (type.getTLType() != null) {
						return true;
					}
					return false;
				}
				return false;
			}
		});
	}
	
	public Control getControl() {
		return dictionaryView;
	}
	
	class DictionaryDragListener implements DragSourceListener {
		
		public void dragStart(DragSourceEvent event) {
			// A drag is never vetoed, even when nothing is selected.
			event.doit = true;
		}

		public void dragSetData(DragSourceEvent event) {
			if (GraphElementTransfer.getInstance().isSupportedType(event.dataType)) {
				IStructuredSelection selection = (IStructuredSelection) dictionaryView.getViewer().getSelection();
				// Only the first selected entry is transferred, even when several are selected.
				event.data = selection.getFirstElement();
			}
		}

		public void dragFinished(DragSourceEvent event) {
			// do nothing
		}
	}
	
}
