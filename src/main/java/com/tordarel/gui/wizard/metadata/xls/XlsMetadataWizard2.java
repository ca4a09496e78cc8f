package com.tordarel.gui.wizard.metadata.xls;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.wizard.DataSourceWizard;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;
import com.tordarel.gui.wizard.metadata.MetadataWizard;

import org.apache.log4j.Logger;

import org.eclipse.ui.INewWizard;

public class XlsMetadataWizard2 extends MetadataWizard implements DataSourceWizard, INewWizard {
	
    protected XlsSheetPropertiesWizardPage sourcePage; /// source page of this wizard.
    
    protected ETLGraph graph;
	
	private static final Logger logger = Logger.getLogger(XlsMetadataWizard.class);

    /**
     * Constructor of this wizard.
     * @param useFinish see {@link MetadataWizard#MetadataWizard(boolean)}
     */
    public XlsMetadataWizard2(boolean useFinish, ETLGraph graph) {
        super(useFinish);
        this.graph = graph;
    }

    /**
     * Default constructor of this wizard.
     */
    public XlsMetadataWizard2() {
        super();
    }

    /**
     * Adds all wizard pages to this wizard.
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    @Override
    public void addPages() {    	
        // create and initialize the source page
        sourcePage = new XlsSheetPropertiesWizardPage(graph);
        
        // create and initialize the metadata page
        metadataPage = new MetadataEditorWizardPage();
        
        // Pages appear in the order added, so the sheet source page comes before the metadata
        // editor.
        addPage(sourcePage);
        addPage(metadataPage);
        
        // The save page is added last, and only when saveResult is set.
        if (saveResult) {
        	addSavePage();
        }
    }


    /**
     * Call only after addPages, which assigns sourcePage. Only a String is passed on as the file
     * path; anything else is just logged.
     */
    public void setDataSource(Object datasource) {
        if (datasource instanceof String) {
            sourcePage.setFilePath((String) datasource);
        } else {
            logger.warn("Datasource (" + ") is not supported");
        }
    }

}
