/*
 * Runs a two-page wizard: merge selection first, then an editor for the merged metadata. Finish
 * can be pressed on either page; which page is current decides both whether Finish is allowed and
 * where the result is taken from.
 */
package com.tordarel.gui.wizard.metadata.merge;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard used for merging metadata.
 *
 */
public class MergeWizard extends Wizard {

	private MergeSelectionPage selectionPage;
	private MetadataEditorWizardPage metadataPage;
	private Collection<GraphMetadata> initialSelection = new HashSet<GraphMetadata>();
	private ETLGraph graph;
	
	private GraphMetadata resultMetadata = null;
	
    /**
     * The selection is copied into the wizard's own set; null means nothing is preselected.
     */
    public MergeWizard(ETLGraph g, Collection<GraphMetadata> selection) {
    	graph = g;
    	if (selection != null) { 
    		initialSelection.addAll(selection);
    	}
    	setWindowTitle("");
    }

    /**
     * On the selection page the result comes straight from the merger; on the editor page it is
     * the edited model. Otherwise it stays null.
     */
    public boolean performFinish() {
    	resultMetadata = null;
        
        IWizardPage p = getContainer().getCurrentPage();        
        if (p == selectionPage) {
        	// get metadata from merger
        	resultMetadata = selectionPage.getResultMetadata();
        } else if (p == metadataPage) {
        	// get metadata from editor
        	resultMetadata = metadataPage.getMetadataModel();         	
        }         
        
        return true;
    }

    @Override
    public boolean canFinish() {
    	// Finish is allowed on the selection page once problems are resolved, and on the editor
    	// page once that page is complete.
    	boolean result = false;
        
        IWizardPage p = getContainer().getCurrentPage();        
        if (p == selectionPage) {            	
        	result = selectionPage.canMerge();
        } else if (p == metadataPage) {
        	result = metadataPage.isPageComplete();
        }         
        
        return result;
    }
    
    public GraphMetadata getResultMetadata()  {
    	return resultMetadata;
    }

    @Override
    public void addPages() {      	
    	// With more than one item selected, only those items are offered; otherwise the page lists
    	// every metadata item in the graph.
    	selectionPage = new MergeSelectionPage(graph, initialSelection, initialSelection.size() > 1 ? initialSelection : null);
    	
    	metadataPage = new MetadataEditorWizardPage();
    	
        addPage(selectionPage); 
        addPage(metadataPage);
    }

}
