package com.tordarel.gui;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * TreeContentProvider for metadata records and fields.
 * Providing support for showing/hiding graph sequences, parameters and lookups.
 */
public class MetadataTreeContentProvider implements ITreeContentProvider {
	private static final Object[] emptyElements = new Object[0];
	
	/**
	 * Maps each field, lookup table, graph parameter and sequence to its parent tree node for
	 * getParent. ElementGroup objects themselves are never keys, so getParent returns null for
	 * groups.
	 */
	private Map<Object, Object> parentMap;
	private ElementGroup sequencesGroup;
	private ElementGroup lookupTablesGroup;
	private ElementGroup graphParametersGroup;
	/**
	 * Flags, which parts of tree (sequences, lookups, parameters) should be visible.
	 */
	private int visibilityFlags;
	
	/**
	 * Bit flags combined with OR. SHOW_ALL is 0x0F, which sets all four bits.
	 */
	public static final int SHOW_RECORDS = 0x02;
	public static final int SHOW_LOOKUP_TABLES = 0x04;
	public static final int SHOW_GRAPH_PARAMETERS = 0x08;
	public static final int SHOW_SEQUENCES = 0x01;
	public static final int SHOW_ALL = 0x0F;

	private PortNode[] portNodes;
	
	public MetadataTreeContentProvider(ETLGraph graph, DataRecordMetadata[] portMetadata) {
		// One PortNode is created for every index, including indexes whose metadata is null, so
		// port numbering is kept.
		portNodes = new PortNode[portMetadata.length];
		for (int i = 0; i < portMetadata.length; i++) {
			portNodes[i] = new PortNode(portMetadata[i], i); 
		}
		visibilityFlags = SHOW_ALL;
		
		parentMap = new HashMap<Object, Object>();
		lookupTablesGroup = new ElementGroup("Lookup Tables", graph.getLookupTables());
		graphParametersGroup = new ElementGroup("Graph Parameters", graph.getGraphParameters());
		sequencesGroup = new ElementGroup("Sequences", graph.getSequences());
		
		for (int i = 0; i < portMetadata.length; i++) {
			if (portMetadata[i] != null) {
				DataFieldMetadata[] dataFields = portMetadata[i].getFields();
				// Field metadata objects are used as keys. If two ports share one metadata
				// instance, the later port wins as parent.
				for (int j = 0; j < dataFields.length; j++) {
					parentMap.put(dataFields[j], portNodes[i]);
				}	
			}
		}
		
		for (Iterator<? extends ElementBase> iterator = lookupTablesGroup.getGraphElements().iterator(); iterator.hasNext();) {
			Object table = (ElementBase) iterator.next();
			parentMap.put(table, lookupTablesGroup);
		}
		for (Iterator<? extends ElementBase> iterator = graphParametersGroup.getGraphElements().iterator(); iterator.hasNext();) {
			Object parameter = (ElementBase) iterator.next();
			parentMap.put(parameter, graphParametersGroup);
		}
		for (Iterator<? extends ElementBase> iterator = sequencesGroup.getGraphElements().iterator(); iterator.hasNext();) {
			Object sequence = (ElementBase) iterator.next();
			parentMap.put(sequence, sequencesGroup);
		}
	}
	
	/**
	 * Constructor, allowing to specify which parts of tree should be visible.
	 * @param graph Graph which provides all the data.
	 * @param portMetadata Ports metadata (left part of tree).
	 * @param comFlag Flags addressing which parts of tree will be visible. Possible flags: SHOW_RECORDS,
	 *                SHOW_LOOKUP_TABLES, SHOW_GRAPH_PARAMETERS, SHOW_SEQUENCES, SHOW_ALL
	 */
	public MetadataTreeContentProvider(ETLGraph graph, DataRecordMetadata[] portMetadata, int comFlag){
		this(graph, portMetadata);
		visibilityFlags = comFlag;
	}
	
	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * {@inheritDoc}
	 * Is called on the very beginning (when it is being made visible).
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		List<Object> elements = new ArrayList<Object>();
		if ((visibilityFlags & SHOW_RECORDS) == SHOW_RECORDS) {
			for (PortNode m : portNodes) {
				elements.add(m);
			}
		}
		// A group is listed only when its flag is set and it has at least one element. Port nodes
		// are listed even when their metadata is null.
		if (sequencesGroup.getGraphElements().size() > 0 && (visibilityFlags & SHOW_SEQUENCES) == SHOW_SEQUENCES) {
			elements.add(sequencesGroup);
		}
		if (lookupTablesGroup.getGraphElements().size() > 0 && (visibilityFlags & SHOW_LOOKUP_TABLES) == SHOW_LOOKUP_TABLES) {
			elements.add(lookupTablesGroup);
		}
		if (graphParametersGroup.getGraphElements().size() > 0 && (visibilityFlags & SHOW_GRAPH_PARAMETERS) == SHOW_GRAPH_PARAMETERS) {
			elements.add(graphParametersGroup);
		}
		return elements.toArray(new Object[elements.size()]);
	}

	/**
	 * {@inheritDoc}
	 * Is called when any node in tree is expanded.
	 */
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof PortNode) {
			DataRecordMetadata m = ((PortNode)parentElement).getMetadata();
			// Returns null, not an empty array, for a port without metadata. hasChildren reports
			// false for such ports, so the tree does not normally ask for their children.
			return m != null ? m.getFields() : null;
		}
		if (parentElement instanceof ElementGroup) {
			return ((ElementGroup) parentElement).getGraphElements().toArray();
		}
		return emptyElements;
	}

	public Object getParent(Object element) {
		if (element instanceof DataFieldMetadata) {
			return parentMap.get((DataFieldMetadata)element);
		}
		if (element instanceof ElementGroup) {
			return parentMap.get((ElementGroup)element);
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 * Is called whenever any node in tree is created.
	 * If a port node has no child fields, the tree gets a leaf, and does not show expand pluses.
	 */
	public boolean hasChildren(Object element) {
		// Consistent with getChildren, so no expand marker is shown for ports or groups that are
		// empty or have no metadata.
		return element instanceof PortNode && ((PortNode) element).getMetadata() != null && ((PortNode)element).getMetadata().getFields().length > 0
				|| element instanceof ElementGroup && ((ElementGroup) element).getGraphElements().size() > 0;
	}

    public static class PortNode {
         DataRecordMetadata metadata;
         Integer portIndex;

        public PortNode(DataRecordMetadata metadata, Integer port) {
            super();
            this.metadata = metadata;
            this.portIndex = port;
        }

        public DataRecordMetadata getMetadata() {
            return metadata;
        }

        public Integer getPortIndex() {
            return portIndex;
        }
    }

}
