/*
 * Provides a read-only combo cell editor listing the graph's metadata, labelled by a
 * graph-metadata label provider.
 */
package com.tordarel.gui;

import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.propertytoolkit.GraphMetadataLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GraphMetadataChooser extends ObjectComboCellEditor {

	public GraphMetadataChooser(Composite parent, ETLGraph graph) {
		super(parent, new GraphMetadataLabelProvider(), toItems(graph), GraphMetadata.class, SWT.READ_ONLY);
	}
	
	private static Object[] toItems(ETLGraph graph) {
		List<GraphMetadata> items = new ArrayList<GraphMetadata>(graph.getMetadata());
		// A null entry at the top lets the user choose no metadata; the items are a copy, so the
		// graph's own list stays unchanged.
		items.add(0, null);
		return items.toArray();
	}
}
