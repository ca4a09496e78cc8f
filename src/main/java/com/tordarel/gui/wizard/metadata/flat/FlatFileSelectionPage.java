/*
 * Wizard page that hosts a flat-file selector bound to the flat-file metadata model it shares with
 * the next page. Edits in the selector push the selector's error message and validity onto the
 * page. The page counts as complete whenever no error message is set. Each time the wizard asks
 * for the next page, the chosen record type, file expression, charset and a field name taken from
 * the file are written into the model. The model is then handed to the metadata editor page.
 */
package com.tordarel.gui.wizard.metadata.flat;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataSelector;
import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataModel;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.metadata.MetadataEditorPage;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;
import com.tordarel.gui.wizard.metadata.MetadataWizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.util.string.StringUtils;

/**
 * This page is used to select a file which structure will be used for
 * determining of metadata.
 * 
 */
class FlatFileSelectionPage extends WizardPage {

	private static final TextResource titleResource = GraphEditor.getResources()
			.createText("FileSelectionPage.Title", "Flat file");
	private static final TextResource descriptionResource = GraphEditor.getResources().createText("FileSelectionPage.Description",
			"Select flat file to import from");

	/**
	 * Uses the resolved title text, so the page name depends on the resource text.
	 */
	public static final String pageName = titleResource.toString();

	private FlatFileMetadataSelector selectionPanel;

	/**
	 * Model instance shared with the wizard's editor page; this page writes file settings into it.
	 */
	private FlatFileMetadataModel metadataModel;

	// We need reference to the graph...
	private ETLGraph graph;

	public FlatFileSelectionPage(FlatFileMetadataModel importedMetadata, ETLGraph graph) {
		super(pageName);
		setTitle(titleResource.toString());
		setDescription(descriptionResource.toString());

		metadataModel = importedMetadata;
		this.graph = graph;
	}

	/**
	 * Must run before setSourcePath or setFilePath, because selectionPanel is created only here.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;

		container.setLayout(layout);
		setControl(container);

		selectionPanel = new FlatFileMetadataSelector(container, SWT.NONE, true, graph);
		selectionPanel.setMetadataModel(metadataModel);
		selectionPanel.addChangeListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				updatePageStatus();
			}
		});
	}

	public void setSourcePath(String path) {
		selectionPanel.setFilePath(path);
	}

	/**
	 * setPageComplete stores the selector's validity, but the overridden isPageComplete reports
	 * completeness from the error message alone.
	 */
	private void updatePageStatus() {
		setErrorMessage(selectionPanel.getErrorMessage());
		setPageComplete(selectionPanel.isValid());
	}

	@Override
	public boolean isPageComplete() {
		// compute page completeness
		return getErrorMessage() == null;
	}

	/**
	 * Returns true only if the page is complete, it is attached to a wizard, and the wizard has a
	 * page after it.
	 */
	@Override
	public boolean canFlipToNextPage() {
		if (!isPageComplete()) {
			return false;
		}

		IWizard wizard = getWizard();
		if (wizard == null) {
			return false;
		}

		return wizard.getNextPage(this) != null;
	}

	/**
	 * JFace also calls this from the Next button, so every call rewrites the model before
	 * returning the editor page.
	 */
	@Override
	public IWizardPage getNextPage() {
		if (!isPageComplete()) {
			// if this page is not complete, return null
			return null;
		}

		// transfer the selected file settings into the metadata model
		applyFileToMetadata();

		// Assumes the owning wizard is a MetadataWizard; the found page is then cast to
		// MetadataEditorPage.
		MetadataWizard wizard = (MetadataWizard) getWizard();
		if (wizard == null) {
			return null;
		}

		IWizardPage nextPage = null;
		nextPage = wizard.getPage(MetadataEditorWizardPage.NAME.toString());
		((MetadataEditorPage) nextPage).updateContents(metadataModel);

		return nextPage;
	}

	private void applyFileToMetadata() {
		String text = selectionPanel.getRecordType();
		// The match ignores case, so "DELIMITED" gives 'D'; any other type, such as "Fixed", gives
		// 'F'.
		if (text.compareToIgnoreCase("Delimited") == 0)
			metadataModel.setMetadataType('D');
		else
			metadataModel.setMetadataType('F');
		metadataModel.setOriginName(selectionPanel.getFileNameExpression());
		metadataModel.setRecordCharsetName(selectionPanel.getCharsetName());
		// The file expression's value is resolved against the graph; the resource must exist,
		// since its name is read without a null check.
		String filePath = selectionPanel.getFileNameExpression().getValue();
		ICommonResource resource = ResourceUtil.getResource(graph, filePath);
		// Expects the model to hold at least one field; only the first one is renamed.
		FieldMetadata fieldMetadata = metadataModel.getMetadataModel().getFields().get(0);
		String originalName = resource.getName();
		String normalizedName = StringUtils.normalizeName(originalName);
		fieldMetadata.setName(new ExString(normalizedName));
		// Example: if normalizing changes "My File.txt", the normalized form becomes the name and
		// "My File.txt" is kept as the label; an unchanged name leaves the label as it was.
		if (!originalName.equals(normalizedName)) {
			fieldMetadata.setLabel(new ExString(originalName));
		}
	}

	/**
	 * Goes to the selector's setFileName, whereas setSourcePath goes to setFilePath.
	 */
	public void setFilePath(String string) {
		selectionPanel.setFileName(string);

	}

}
