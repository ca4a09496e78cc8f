package com.tordarel.gui.wizard.metadata;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.MetadataException;

import org.eclipse.ui.INewWizard;

public class MetadataByHandWizard extends MetadataWizard implements INewWizard {
    protected ETLGraph graph; //source graph for context information
	/**
	 * Creates a wizard for the given graph.
	 * 
	 * @param saveResultToFile whether the result is saved to a file
	 */
    public MetadataByHandWizard(ETLGraph graph, boolean saveResultToFile) {
		super(saveResultToFile);
		this.graph = graph;		
	}
	
    public MetadataByHandWizard(ETLGraph graph) {
		this.graph = graph;		
	}
	
	/**
	 * Creates a new metadata without a source
	 * 
	 */
	public MetadataByHandWizard() {
	}

	@Override
	public void addPages() {
		// No imported model is passed in, so the page builds its own default record. Preview is
		// off, so the pipe field delimiter is set.
		metadataPage = new MetadataEditorPage(null, false, graph);
		addPage(metadataPage);
		
		if (saveResult) {
			addSavePage();
		}		
	}
		
	@Override
	public boolean performFinish() {			
		if (saveResult) {
			return super.performFinish();
		} else {
		    // Without a save page, finishing only checks that the edited model builds. A
		    // MetadataException keeps the wizard open and shows its message.
		    try {
		        metadataPage.getMetadataModel()
		                .getMetadata();
		        return true;
		    } catch (MetadataException e) {
		    	metadataPage.setErrorMessage(e.getMessage());
		    	return false;
		    }
		}
	}
}
