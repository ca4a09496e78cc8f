/*
 * Builds a wizard whose first page selects and previews a DBF file and whose second page edits the
 * metadata derived from it, adding a save page when saveResult is set. Both pages are created in
 * addPages, so setDataSource can forward a path only after that call and after the selection
 * page's control exists.
 */
package com.tordarel.gui.wizard.metadata.dbf;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.wizard.DataSourceWizard;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;
import com.tordarel.gui.wizard.metadata.MetadataWizard;

import org.apache.log4j.Logger;

import org.eclipse.ui.INewWizard;

public class DbfMetadataWizard extends MetadataWizard implements DataSourceWizard, INewWizard {
    
    private DbfFileSelectionPage page;
    private ETLGraph graph;

	private static final Logger LOGGER = Logger.getLogger(DbfMetadataWizard.class);

    public DbfMetadataWizard(boolean saveResult, ETLGraph graph) {
    	super(saveResult);
    	this.graph = graph;
    }

    // needed by common wizards infrastructure
    public DbfMetadataWizard() {
	}

    @Override
    public void addPages() {
    	this.page = new DbfFileSelectionPage(graph);
    	this.metadataPage = new MetadataEditorWizardPage();
    	
    	// add pages
    	addPage(page);
        addPage(metadataPage);
        
        if (saveResult) {
        	addSavePage();
        }
    }

    /**
     * Only a String is taken as a file path; any other data source is logged and ignored.
     */
    public void setDataSource(Object datasource) {
    	if (datasource instanceof String) {
    		page.setFilePath((String)datasource);
    	} else {
    		LOGGER.warn("Datasource () is not supported");
    	}
    }


}
