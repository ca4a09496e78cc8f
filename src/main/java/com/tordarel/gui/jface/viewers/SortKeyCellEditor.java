/*
 * Edits a sort hint key over all input ports of a component. openDialogBox shows an error dialog
 * and returns null when the component has no input connectors. It does the same when the number of
 * input metadata differs from the number of connectors. Otherwise it opens a multi-port key dialog
 * on the current string; OK returns the edited key, while cancel returns the old value rather than
 * null.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.MultiPortKeyEditorDialog;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Sort key editor
 * 
 */
public class SortKeyCellEditor extends EditableDialogCellEditor {
	
	/**
	 * Localized captions created once for the class through the graph editor's resources, with
	 * English fallback text.
	 */
	private static final TextResource errorTitle = GraphEditor.getResources().createText("SortKeyCellEditor.Error", "Error");
	
	private static final TextResource noMetadataMessage = GraphEditor.getResources().createText("SortKeyCellEditor.NoMetadata", "Missing metadata on input connectors");
	
	private static final TextResource noConnectorsMessage = GraphEditor.getResources().createText("SortKeyCellEditor.NoMasterConnector", "No connectors");
	
	private ETLComponent component;

	public SortKeyCellEditor(Composite composite, ETLComponent component) {
		super(composite, ExString.class);
		this.component = component;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		List<Connector> connectors = component.getInputConnectors();
		if (connectors.isEmpty()) {
			MessageDialog.openError(getControl().getShell(), errorTitle.toString(), noConnectorsMessage.toString());
			return null;
		}
		
		List<DataRecordMetadata> metadata = component.getInMetadata();
		// A count mismatch is taken to mean that some connector has no metadata, so the dialog is
		// not opened.
		if (metadata.size() != connectors.size()) {
			MessageDialog.openError(getControl().getShell(), errorTitle.toString(), noMetadataMessage.toString());
			return null;
		}
		
		String value = null;
		if (getValue() != null) {
			value = ((ExString) getValue()).toString();
		}
		
		MultiPortKeyEditorDialog dialog = new MultiPortKeyEditorDialog(getControl().getShell(), "Sort hint", value, metadata, null);
		dialog.create();
		// Centring comes after create, because the dialog's shell exists only from then on.
		ShellUtils.centerMedium(dialog.getShell());
		if (dialog.open() != Window.OK) {
			return value;
		}
		return dialog.getValue();
	}

}
