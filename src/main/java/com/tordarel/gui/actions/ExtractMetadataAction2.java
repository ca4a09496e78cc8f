/*
 * Creates graph metadata with a wizard supplied by an extract-wizard plugin and optionally assigns
 * it to selected edges. run finds the graph of the first selected edit part and opens the plugin's
 * wizard modally. It adds each metadata the wizard returns to the graph. If at least one was
 * added, the last one is assigned to every selected connector. Each plugin gets its own instance,
 * and that instance's id is derived from the plugin id.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.ConnectorMetadataCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeGroupEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.plugin.metadata.ExtractWizardDescriptor;
import com.tordarel.gui.plugin.metadata.MetadataExtractWizard;
import com.tordarel.gui.plugin.metadata.MetadataExtractWizardFactory;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.MetadataExtractWizardDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.aldetec.metadata.DataRecordMetadata;

public class ExtractMetadataAction2 extends EditPartSelectionAction {
    private static final TextResource iconText = GraphEditor.getResources().createText(
            "AddMetadataPluginAction.InternalIcon", "icons/metadata-16.png");
    private static final String actionIdPrefix = "AddMetadataPluginAction";
    private static final TextResource titleText = GraphEditor.getResources().createText(
            "AddMetadataPluginAction.Title", "Add metadata");
    
    /**
     * Factory from the plugin descriptor; it creates a new wizard for each run.
     */
    private final MetadataExtractWizardFactory wizardFactory;
    /**
     * Held in a field and returned by getId, because the constructor never calls setId.
     */
    private final String id;
    
	public ExtractMetadataAction2(IWorkbenchPart part, ExtractWizardDescriptor plugin, boolean dialog) {
		super(part);
		wizardFactory = plugin.getFactory();
		
		id = buildActionId(plugin, dialog);
		
		setText("Extract from " + plugin.getSourceTitle());
        setToolTipText("Extract from " + plugin.getSourceTitle());
		setImageDescriptor(IconRegistry.getDescriptor(iconText.toString()));
        setDisabledImageDescriptor(IconRegistry.getDescriptor(iconText.toString()));
	}
	
	/**
	 * Beyond the inherited check that only metadata or connection edit parts are selected, the
	 * first selected item must be a metadata group, a metadata item, or one of the two connector
	 * edit part kinds.
	 */
	@Override
	protected boolean calculateEnabled() {
        if (!justMetadataOrConnectionEditPartsSelected()) {
            return false;
        }
        final List<?> selected = getSelectedObjects();
        return selected.get(0) instanceof MetadataTreeGroupEditPart
        		|| selected.get(0) instanceof ConnectorEditPart2
        		|| selected.get(0) instanceof MetadataTreeEditPart
        		|| selected.get(0) instanceof ConnectorEditPart;
	}
	
    @Override
	public String getId() {
		return id;
	}

    /**
     * The first selected model is either an ElementBase, such as a metadata or connector, or a
     * TreeGroup; both expose the owning graph. Any other model type would fail the cast.
     */
    protected ETLGraph getSelectedGraph() {
    	EditPart selectedTmp = (EditPart) getSelectedObjects().get(0);
        Object model = selectedTmp.getModel();
        ETLGraph graph;
        if(model instanceof ElementBase) {
        	graph = ((ElementBase) model).getGraph();
        } else {
        	graph = ((TreeGroup) model).getGraph();
        }
        return graph;
    }
    
    private List<DataRecordMetadata> extractMetadata(ETLGraph graph) {
    	MetadataExtractWizard wiz = wizardFactory.createWizard(graph);
        WizardDialog dialog = new MetadataExtractWizardDialog(PlatformUI.getWorkbench().
        		getActiveWorkbenchWindow().getShell(), wiz);
        // On cancel, an empty list is returned, so run adds nothing and leaves connectors
        // unchanged.
        if(dialog.open() == WizardDialog.OK) {
        	return wiz.getMetadataList();
        }
        return new ArrayList<DataRecordMetadata>(0);
    }
    
    /**
     * Each metadata is executed as its own compound command, so every added metadata is a separate
     * undo step. A fresh id is drawn from the graph for each one. The method returns the last
     * metadata added, or null for an empty list.
     */
    private GraphMetadata addMetadataElements(ETLGraph graph, List<DataRecordMetadata> metadataList) {
    	GraphMetadata last = null;
    	for(DataRecordMetadata metadata : metadataList) {
			CompoundCommand compCmd = new CompoundCommand(titleText.toString());
	        AddElementCommand addCmd = new AddElementCommand();
	        
	        GraphMetadata gm = new GraphMetadata(graph.createMetadataId(), metadata);
	        addCmd.setElement(gm);
	        addCmd.setGraph(graph);
	        compCmd.add(addCmd);
	        execute(compCmd);
	        last = gm; // remember the metadata that was added last
		}
    	return last;
    }
    
    /**
     * Only selected items whose model is a Connector are collected; metadata tree items in the
     * same selection are skipped. All collected connectors get the metadata in one command, and
     * none is issued if no connector was selected.
     */
    private void addMetadataToConnectors(GraphMetadata metadata) {
        Iterator<?> selectedItems = getSelectedObjects().iterator();
        List<Connector> selectedConnectors = new ArrayList<Connector>();
        while(selectedItems.hasNext()) {
        	EditPart selected = (EditPart) selectedItems.next();
	        Object modelTmp = selected.getModel();
	        if(modelTmp instanceof Connector) {
	        	selectedConnectors.add((Connector) modelTmp);
	        }
        }
        if(selectedConnectors.size() > 0) {
            execute(new ConnectorMetadataCommand(selectedConnectors.toArray(new Connector[selectedConnectors.size()]), metadata));
        }
    }
    
    @Override
	public void run() {	
    	ETLGraph graph = getSelectedGraph();
    	List<DataRecordMetadata> metadataList = extractMetadata(graph);
    	GraphMetadata last = addMetadataElements(graph, metadataList);
    	// With several extracted metadata, only the last one is assigned to the selected edges.
    	if(last != null) {
    		addMetadataToConnectors(last);
    	}
	}

    @Override
	public List getSelectedObjects() {
		return super.getSelectedObjects();
	}

    /**
     * Joins the fixed prefix and the plugin id with a dot, so a plugin with id db gives
     * AddMetadataPluginAction.db. The dialog flag does not change the result.
     */
    public static String buildActionId(ExtractWizardDescriptor plugin, boolean dialog) {
        return actionIdPrefix + "." + plugin.getId();
    }
}
