/*
 * Edits a component's XSLT field mapping, held as an ExString, through a MappingDialog.
 * openDialogBox checks the first input connector and then the first output connector: each must
 * exist, carry metadata, and have metadata that resolves. The first check to fail shows an error
 * dialog and returns null. The current mapping text is then parsed, and entries naming a field
 * missing from the input or output metadata are dropped. The dialog opens on what remains, and its
 * mapping value is returned only when the user confirms with OK.
 */
package com.tordarel.gui.jface;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.viewers.EditableDialogCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.component.transform.XSLTMappingTransition;
import org.aldetec.metadata.DataRecordMetadata;

public class XSLTMappingCellEditor extends EditableDialogCellEditor {
	
	private static final TextResource errorTitle = GraphEditor.getResources()
		.createText("XSLTOutputMappingCellEditor.Error", "Error");

	private static final TextResource noInputConnectorsMessage = GraphEditor.getResources()
		.createText("XSLTOutputMappingCellEditor.NoInputConnectors", "No connectors on input");
	
	private static final TextResource noInputMetadataMessage = GraphEditor.getResources()
		.createText("XSLTOutputMappingCellEditor.NoInputMetadata", "No metadata on input connector");
	
	private static final TextResource invalidInputMetadataMessage = GraphEditor.getResources()
		.createText("XSLTOutputMappingCellEditor.InvalidInputMetadata", "Invalid input metadata");

	private static final TextResource invalidMappingMessage = GraphEditor.getResources()
		.createText("XSLTOutputMappingCellEditor.InvalidMapping", "Invalid mapping");

	private static final TextResource noOutputConnectorsMessage = GraphEditor.getResources()
		.createText("XSLTOutputMappingCellEditor.NoOutputConnectors", "No connectors on output");
	
	private static final TextResource noOutputMetadataMessage = GraphEditor.getResources()
		.createText("XSLTOutputMappingCellEditor.NoOutputMetadata", "No metadata on output connector");
	
	private static final TextResource invalidOutputMetadataMessage = GraphEditor.getResources()
		.createText("XSLTOutputMappingCellEditor.InvalidOutputMetadata", "Invalid output metadata");
	
	private ETLComponent component;

	/**
	 * This is the only way to build the editor, because the constructor is private.
	 */
	public static final XSLTMappingCellEditor create(ETLComponent component, Composite parent, ILabelProvider labelProvider) {
		return new XSLTMappingCellEditor(component, parent);
	}

	private XSLTMappingCellEditor(ETLComponent component, Composite composite) {
		// Passes ExString as the value class; openDialogBox casts getValue to that type.
		super(composite, ExString.class);
		
		this.component = component;
	}
	
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		List<Connector> inputConnectors = component.getInputConnectors();
		List<Connector> outputConnectors = component.getOutputConnectors();
		
		DataRecordMetadata inputMetadata = null;
		// The checks run in order. hasMetadata is reached only once hasNoConnectors has ruled out
		// an empty list, since it reads the first connector.
		if (hasNoConnectors(inputConnectors)) {
			MessageDialog.openError(getControl().getShell(), errorTitle.toString(), noInputConnectorsMessage.toString());
			return null;
		} else if (!hasMetadata(inputConnectors)) {
			MessageDialog.openError(getControl().getShell(), errorTitle.toString(), noInputMetadataMessage.toString());
			return null;
		} else {
			try {
				inputMetadata = getConnectorMetadata(inputConnectors);
			} catch (MetadataException e) {
				MessageDialog.openError(getControl().getShell(), errorTitle.toString(),
						invalidInputMetadataMessage.toString() + ":\n" + e.getMessage());
				return null;
			}
		}
		
		DataRecordMetadata outputMetadata = null;
		if (hasNoConnectors(outputConnectors)) {
			MessageDialog.openError(getControl().getShell(), errorTitle.toString(), noOutputConnectorsMessage.toString());
			return null;
		} else if (!hasMetadata(outputConnectors)) {
			MessageDialog.openError(getControl().getShell(), errorTitle.toString(), noOutputMetadataMessage.toString());
			return null;
		} else {
			try {
				outputMetadata = getConnectorMetadata(outputConnectors);
			} catch (Exception e) {
				MessageDialog.openError(getControl().getShell(), errorTitle.toString(),
						invalidOutputMetadataMessage.toString() + ":\n" + e.getMessage());
				return null;
			}
		}
		
		// With no current value, the iterator is built from null. A failure in init is shown as an
		// invalid mapping.
		String mapping = getValue() == null ? null : ((ExString)getValue()).toString();
		XSLTMappingTransition.MappingItarator mappingIterator = new XSLTMappingTransition.MappingItarator(mapping);
		try {
			mappingIterator.init();
		} catch (Exception e) {
			MessageDialog.openError(getControl().getShell(), errorTitle.toString(),
					invalidMappingMessage.toString() + ":\n" + e.getMessage());
			return null;
		}
		
		// fix assignments if necessary (remove assignments to fields not existing in metadata)
		Iterator<XSLTMappingTransition.Mapping> it = mappingIterator.iterator();
		// After each removal, iteration restarts on a fresh iterator, so the kept entries are
		// checked again. For example, with a→x and b→y where b is absent from the input, b is
		// removed, the loop restarts, and a is kept.
		while (it.hasNext()) {
			XSLTMappingTransition.Mapping mapping2 = it.next();
			// A field position of -1 is taken to mean the field is absent from that metadata.
			if (inputMetadata.getFieldPosition(mapping2.getInputFieldName()) == -1 ||
					outputMetadata.getFieldPosition(mapping2.getOutputFieldName()) == -1) {
				it.remove();
				it = mappingIterator.iterator();
			}
		}
		
		MappingDialog dialog = new MappingDialog(getControl().getShell(),
				mappingIterator, inputMetadata, outputMetadata);
		// The dialog is created before opening and receives the pruned mapping together with both
		// metadata.
		dialog.create();
		int ret = dialog.open();
		// Any result other than OK returns null, as the error paths do.
		if (ret != Dialog.OK) {
			return null;
		}
		
    	return dialog.getMappingValue();
	}

    private boolean hasNoConnectors(List<Connector> connectors) {
    	return connectors.isEmpty();
    }
    
    /**
     * Reads only the first connector, so callers must first rule out an empty list.
     */
    private boolean hasMetadata(List<Connector> connectors) {
    	return connectors.get(0).getMetadata() != null;
    }
    
	/**
	 * Only the first connector's metadata is used, and resolving it may throw MetadataException.
	 */
	private DataRecordMetadata getConnectorMetadata(List<Connector> connectors) throws MetadataException {
		return connectors.get(0).getMetadata().getMetadata();
	}
}
