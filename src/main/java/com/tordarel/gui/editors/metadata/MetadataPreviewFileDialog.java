/*
 * Shows a FlatFileMetadataSelector in a plain JFace dialog so the user can pick a file to attach
 * to metadata as a preview. The selector is built in createDialogArea from the graph given to the
 * constructor, and its change events are passed to onFileChanged. setMetadataModel then hands the
 * caller's model to that selector.
 */
package com.tordarel.gui.editors.metadata;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataModel;
import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataSelector;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog for selecting a file that should be attached to the metadata as a
 * preview.
 * 
 */
public class MetadataPreviewFileDialog extends Dialog {

	private static final int minWidth = 700;
	private static final int minHeight = 500;

	FlatFileMetadataSelector selector;
	private ETLGraph etlGraph;

	protected MetadataPreviewFileDialog(Shell parentShell, ETLGraph graph) {
		super(parentShell);
		// The graph is kept only so it can be handed to the selector when the dialog area is
		// built.
		this.etlGraph = graph;
	}

	private static final TextResource titleResource = GraphEditor.getResources().createText(
			"MetadataPreviewFileDialog.Title", "Choose preview file for metadata");
	String title;

	@Override
	protected Control createDialogArea(Composite parent) {

		getShell().setText(titleResource.toString());
		// Stops the shell from being shrunk below 700 by 500 pixels.
		getShell().setMinimumSize(minWidth, minHeight);

		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

		selector = new FlatFileMetadataSelector(composite, SWT.NONE, false, etlGraph);

		selector.addChangeListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				onFileChanged();
			}
		});

		return composite;
	}

	/**
	 * Call only after create(). The selector is assigned in createDialogArea, so an earlier call
	 * would use a null selector.
	 */
	public void setMetadataModel(FlatFileMetadataModel importedMetadata) {
		selector.setMetadataModel(importedMetadata);
	}

	private void onFileChanged() {
		// Intentionally empty.
	}
}
