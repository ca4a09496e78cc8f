/*
 * A menu action bound to one metadata object, or to none, that switches the editor to a connection
 * tool. When run, it puts a MetadataCreationFactory for that metadata into the palette root and
 * activates a connection tool created from that palette root.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.GraphPaletteUtils;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.jface.action.Action;

public class SelectMetadataEdgeAction extends Action {

	public static final String ID = "SelectEdgeToolMetadataAction";

	public final static String DESCRIPTION = "Select edge with this metadata assigned to it.";
	public final static String ICON_PATH = "icons/connect16.gif";

	private GraphMetadata metadata;
	private PaletteRoot paletteRoot;
	private GraphEditor editor;
	
	/**
	 * Constructs an edge action bound to the given metadata.
	 * 
	 * @param metadata
	 */
	public SelectMetadataEdgeAction(GraphMetadata metadata, PaletteRoot paletteRoot, GraphEditor editor) {
		this.metadata = metadata;
		this.paletteRoot = paletteRoot;
		this.editor = editor;
		
		// The label shows the metadata's order key and id, or a fixed text when no metadata is
		// given.
		String name = metadata != null 
						? "Edge: " + metadata.getOrderKey() + " (id:" + metadata.getId() + ")"
						: "Edge (no metadata)";
		
		// The id gets the metadata id as a suffix, so each metadata has its own action id. For
		// example, an id of M1 gives "SelectEdgeToolMetadataActionM1", while null metadata leaves
		// the plain ID.
		String id = ID + (metadata != null ? metadata.getId() : "");
		
		this.setId(id);
		this.setText(name);
		this.setToolTipText(DESCRIPTION.toString());
		this.setImageDescriptor(IconRegistry.getDescriptor(ICON_PATH.toString()));
		this.setDisabledImageDescriptor(IconRegistry.getDescriptor(ICON_PATH.toString()));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		MetadataCreationFactory factory = new MetadataCreationFactory(metadata);
		// The factory is installed in the palette root before the tool is created from that same
		// root. An empty string is passed in place of the order key when there is no metadata.
		GraphPaletteUtils.setConnectionFactory(paletteRoot, factory, metadata != null ? metadata.getOrderKey() : "");
		editor.getEditDomain().setActiveTool(GraphPaletteUtils.createConnectionTool(paletteRoot));
	}

}
