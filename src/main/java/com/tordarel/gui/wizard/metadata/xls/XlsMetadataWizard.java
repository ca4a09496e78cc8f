/*
 * Builds a metadata wizard for spreadsheet sources with a sheet-properties page bound to the
 * graph, the inherited metadata editor page, and a save page when saveResult is set. setDataSource
 * hands a string source to the sheet page's loadFile, so it works only after addPages has created
 * that page.
 */
package com.tordarel.gui.wizard.metadata.xls;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.wizard.DataSourceWizard;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;
import com.tordarel.gui.wizard.metadata.MetadataWizard;

import org.apache.log4j.Logger;

import org.eclipse.ui.INewWizard;

public class XlsMetadataWizard extends MetadataWizard implements DataSourceWizard, INewWizard {
	
	protected SpreadsheetMetadataWizardPage sheetPropertiesPage;
	protected ETLGraph graph;
	
	private static final Logger logger = Logger.getLogger(XlsMetadataWizard.class);

	public XlsMetadataWizard(boolean saveResult, ETLGraph graph) {
		super(saveResult);
		this.graph = graph;
	}
	
	public XlsMetadataWizard() {
		
	}

	@Override
	public void addPages() {
		sheetPropertiesPage = new SpreadsheetMetadataWizardPage(graph);
		metadataPage = new MetadataEditorWizardPage();
		addPage(sheetPropertiesPage);
		addPage(metadataPage);
		if(saveResult)
			addSavePage();
	}	
	
	@Override
	public void setDataSource(Object datasource) {
		if (datasource instanceof String) {
			// Only string sources are loaded; any other type is logged as a warning and the sheet
			// page stays unchanged.
			sheetPropertiesPage.loadFile((String) datasource);
		} else {
			logger.warn("Datasource (" + ") is not supported");
		}
	}

}
