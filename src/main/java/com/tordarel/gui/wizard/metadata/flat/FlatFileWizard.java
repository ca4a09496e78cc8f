/*
 * Wizard that imports metadata from a flat file. A selection page and a metadata editor page share
 * one new FlatFileMetadataModel, and a save page is appended when the result is to be saved.
 * Finishing needs every added page to be complete. performFinish builds the metadata first and
 * asks the user to confirm before saving metadata that fails to build or validate. A data source
 * given as a String path is passed on to the selection page.
 */
package com.tordarel.gui.wizard.metadata.flat;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.metadata.MetadataEditorPanel;
import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataModel;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.wizard.DataSourceWizard;
import com.tordarel.gui.wizard.metadata.MetadataEditorPage;
import com.tordarel.gui.wizard.metadata.MetadataWizard;

import org.apache.log4j.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.aldetec.exception.InvalidGraphObjectNameException;

/**
 * This wizard can be used for importing metadata from flat file.
 * 
 * 
 */
public class FlatFileWizard extends MetadataWizard implements DataSourceWizard, INewWizard {
	private static final TextResource metadataInvalidQuestion = GraphEditor.getResources().createText(
			"EditMetadataDialog.MetadataInvalidQuestion", "The metadata are invalid, save them anyway?");
	private static final TextResource invalidMetadataTitle = GraphEditor.getResources().createText(
			"EditMetadataDialog.InvalidMetadata", "Invalid metadata");
	/**
	 * Handed to both pages; the no-argument constructor leaves it null.
	 */
	private ETLGraph graph;
	// selection page for flat file
	private FlatFileSelectionPage filePage;

	private static final Logger logger = Logger.getLogger(FlatFileWizard.class);

	private static final int PREVIEW_HEIGHT = 900;
	private static final int PREVIEW_WIDTH = 1200;

	public FlatFileWizard(boolean saveResult, ETLGraph graph) {
		super(saveResult);
		this.graph = graph;
	}

	public FlatFileWizard() {

	}

	/**
	 * The file page is added first so it opens first; it finds the editor page later by name.
	 */
	@Override
	public void addPages() {

		FlatFileMetadataModel importedMetadata = new FlatFileMetadataModel();

		filePage = new FlatFileSelectionPage(importedMetadata, graph);
		metadataPage = new MetadataEditorPage(importedMetadata, true, graph);

		addPage(filePage);
		addPage(metadataPage);

		if (saveResult) {
			addSavePage();
		}
	}

	public void setDataSource(String path) {
		filePage.setSourcePath(path);
	}

	@Override
	public boolean canFinish() {
		boolean isOK = filePage.isPageComplete();
		isOK = isOK && metadataPage.isPageComplete();
		// The save page counts only when it exists, which happens only when addPages added it.
		isOK = savePage != null ? isOK && savePage.isPageComplete() : isOK;

		return isOK;
	}

	/**
	 * Centering uses the larger of the computed size and the preview size. Example: a 1920x1080
	 * client area with computed size 800x600 gives x=(1920-1200)/2=360 and y=(1080-900)/2=90, then
	 * the size is set to 1200x900.
	 */
	public void centerWithPreview(Shell shell) {
		Rectangle bounds = shell.getMonitor().getClientArea();
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);

		// take into account also the desired size for preview
		bounds.x = (bounds.width - Math.max(size.x, PREVIEW_WIDTH)) / 2;
		bounds.y = (bounds.height - Math.max(size.y, PREVIEW_HEIGHT)) / 2;
		bounds.width = size.x;
		bounds.height = size.y;
		shell.setBounds(bounds);
		shell.setSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
	}

	/**
	 * Both exceptions lead to the same question; answering no returns false, which keeps the
	 * wizard open.
	 */
	@Override
	public boolean performFinish() {
		MetadataEditorPanel editor = ((MetadataEditorPage) metadataPage).getMetadataEditor();
		// we must generate the metadata before test validity
		try {
			// Called for its side effect of generating the metadata, which may throw
			// InvalidGraphObjectNameException.
			getMetadata().getMetadata();

			if (!editor.isValid()) {
				throw new MetadataException();
			}
		} catch (InvalidGraphObjectNameException e) {
			boolean confirm = MessageDialog.openQuestion(getShell(), invalidMetadataTitle.toString(),
					metadataInvalidQuestion.toString());
			if (!confirm) {
				return false;
			}
		} catch (MetadataException e) {
			boolean confirm = MessageDialog.openQuestion(getShell(), invalidMetadataTitle.toString(),
					metadataInvalidQuestion.toString());
			if (!confirm) {
				return false;
			}
		}

		return super.performFinish();
	}

	/**
	 * Only String data sources are accepted; any other type is logged as a warning and ignored.
	 */
	public void setDataSource(Object datasource) {
		if (datasource instanceof String) {
			filePage.setSourcePath((String) datasource);
		} else {
			logger.warn("Datasource () is not supported");
		}
	}

}
