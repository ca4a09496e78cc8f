/*
 * Lets the user draw an edge that already carries a chosen metadata. When exactly one metadata
 * tree item is selected, run wraps its GraphMetadata in a MetadataCreationFactory and installs
 * that factory in the editor palette's connection entry. It then makes a connection tool built
 * from that palette the active tool, so the next edge the user draws gets this metadata. The
 * action is hidden behind an extra licence check in isEnabled, on top of the selection check in
 * calculateEnabled.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.GraphPaletteUtils;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;

import java.util.List;

import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class DrawEdgeWithMetadataAction extends SelectionAction {

	public static final String drawEdgeActionId = "DrawEdgeWithMetadataActionId";
	
	public static final String drawEdgeLabel = "Draw edge";
	
	public static final String drawEdgeTooltip = "Draw edge with this metadata assigned to it.";
	
	/** Icon of the action */
    public static final String iconPath = "icons/connect16.gif"; //$NON-NLS-1$
    	
    public DrawEdgeWithMetadataAction(IWorkbenchPart part) {
		super(part);
		
		setId(drawEdgeActionId);
		setText(drawEdgeLabel);
        setToolTipText(drawEdgeTooltip);
        setImageDescriptor(IconRegistry.getDescriptor(iconPath));
        setDisabledImageDescriptor(IconRegistry.getDescriptor(iconPath));              
	}

    @Override
    protected boolean calculateEnabled() {
        // get selected objects
        final List<?> selected = getSelectedObjects();

        // if exactly one metadata is selected, return true
        if (selected.size() != 1) {
            // Zero or several selected objects disable the action, because run reads only a single
            // metadata.
            return false;
        }

        return selected.get(0) instanceof MetadataTreeEditPart;
    }

    @Override
    public void run() {
        List<?> selected = getSelectedObjects();
        // These asserts restate the precondition that calculateEnabled enforces, so run must only
        // be called while the action is enabled.
        assert selected.size() == 1;
        assert selected.get(0) instanceof MetadataTreeEditPart;
        MetadataTreeEditPart metadataTreeEditPart = (MetadataTreeEditPart) selected.get(0);
        GraphMetadata toolMetadata = ((GraphMetadata) metadataTreeEditPart.getModel());
        
        MetadataCreationFactory factory = new MetadataCreationFactory(toolMetadata);
        
        // The workbench part must be a GraphEditor; its palette and edit domain are where the
        // connection tool lives.
        GraphEditor editor = (GraphEditor) getWorkbenchPart();
        PaletteRoot paletteRoot = editor.getPaletteRoot();
        // The order key of the metadata is passed along with the factory, so the palette entry is
        // tied to this particular metadata.
        GraphPaletteUtils.setConnectionFactory(paletteRoot, factory, toolMetadata.getOrderKey());
        
        // Activating the tool only arms it; the edge itself is created later, when the user clicks
        // its source and target.
        editor.getEditDomain().setActiveTool(GraphPaletteUtils.createConnectionTool(paletteRoot));
    }

    @Override
    public boolean isEnabled() {
        // Even with a valid selection, the action stays disabled when the licence manager reports
        // the community edition of the product.
        return super.isEnabled() && !ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct());
    }

}
