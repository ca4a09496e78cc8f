/*
 * Edits a hash join key mapping between a component's master input port and its other input ports.
 * openDialogBox treats input port "0" as the master and shows an error dialog, returning null, if
 * it lacks a connector or metadata. It then collects slave ports from the input connectors and
 * aborts if any connector lacks metadata or no slave port remains. The stored key string, optional
 * expected key sizes and any caption overrides set beforehand through the setters are passed to
 * the key dialog. The mapping result is returned on OK and null otherwise.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.jface.dialogs.HashJoinKeyDialog;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.util.string.StringUtils;

/**
 * 
 * Cell editor for hash join key. Shows editable dialog cell editor to edit key.
 * 
 */
public class HashJoinKeyCellEditor extends EditableDialogCellEditor {

	/**
	 * Component whose input ports and connectors are read again each time the dialog opens.
	 */
	private ETLComponent component;
	
	/**
	 * Expected key item counts per slave port; when null, no expected counts are passed to the
	 * dialog.
	 */
	int[] keySize;
	
	/**
	 * Optional caption overrides; a null or empty value means the matching dialog setter is never
	 * called.
	 */
	private String title;
	private String keyMappingLabel;
	private String masterFieldNameLabel;
	private String slaveKeyLabel;
	private String masterFieldTypeLabel;
	private String slaveKeyFieldMappedLabel;
	private String slaveFieldsLabel;
	
	public HashJoinKeyCellEditor(Composite composite, ETLComponent component) {
		super(composite, ExString.class);
		this.component = component;
	}

	/**
	 * Stored as given; openDialogBox may replace the array when it has one element and there are
	 * several slave ports.
	 */
	public void setKeySize(int[] keySize) {
		this.keySize = keySize;
	}

	/**
	 * @param cellEditorWindow
	 * @return value of key (output value)
	 */
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		Port masterPort = null;
		masterPort = component.getInputPort("0");
		if (masterPort == null || masterPort.getConnector() == null) {
			MessageDialog.openError(getControl().getShell(), 
					JFaceViewersMessages.HashJoinKeyCellEditor_error_label.toString(), 
					JFaceViewersMessages.HashJoinKeyCellEditor_error_no_master_connector_message.toString());
			return null;
		}
		
		if (masterPort.getConnector().getMetadata() == null) {
			MessageDialog.openError(getControl().getShell(), 
					JFaceViewersMessages.HashJoinKeyCellEditor_error_label.toString(), 
					JFaceViewersMessages.HashJoinKeyCellEditor_error_no_metadata_message.toString() + ": " + masterPort.getConnector().getId());
			return null;
		}
		
		List<Port> slavePorts = new ArrayList<Port>();
		List<Connector> inputConnectors = component.getInputConnectors();
		for (Iterator<Connector> iterator = inputConnectors.iterator(); iterator.hasNext();) {
			Connector connector = iterator.next();
			// Every input connector is checked, the master's included, so a single connector
			// without metadata blocks the whole dialog.
			if (connector.getMetadata() == null) {
				MessageDialog.openError(getControl().getShell(), 
						JFaceViewersMessages.HashJoinKeyCellEditor_error_label.toString(), 
						JFaceViewersMessages.HashJoinKeyCellEditor_error_no_metadata_message.toString() + ": " + connector.getId());
				return null;
			}
			Port tempPort = connector.getInputPort();
			// The master is excluded by equals, and connectors without an input port are skipped.
			if (tempPort != null && !tempPort.equals(masterPort)) {
				slavePorts.add(tempPort);
			}
		}
		if (slavePorts.size() == 0) {
			MessageDialog.openError(getControl().getShell(), 
					JFaceViewersMessages.HashJoinKeyCellEditor_error_label.toString(), 
					JFaceViewersMessages.HashJoinKeyCellEditor_error_no_slave_connector_message.toString());
			return null;
		}		
		
		// A missing cell value passes null as the initial mapping.
		String keyMapping = getValue() != null ? ((ExString) getValue()).toString() : null;

		Port[] slavePortsArray = slavePorts.toArray(new Port[slavePorts.size()]);
		HashJoinKeyDialog dialog = new HashJoinKeyDialog(getControl().getShell(),
				keyMapping, masterPort, slavePortsArray);
		
		if (keySize != null) {
			// Example: keySize {3} with two slave ports becomes {3, 3}. The field itself is
			// replaced, so later opens reuse the two-element array even if the slave count
			// changes.
			if (keySize.length == 1 && slavePortsArray.length > 1) { //copy elements from the one size keySize to the other ports
				int size = keySize[0];
				keySize = new int[slavePortsArray.length];
				Arrays.fill(keySize, size);
				
			}
			dialog.setExpectedItemCounts(keySize);
		}
		
		if (!StringUtils.isEmpty(title)) {
			dialog.setTitle(title);
		}
		
		if (!StringUtils.isEmpty(slaveKeyLabel)) {
			dialog.setSlaveKeyLabel(slaveKeyLabel);
		}
		
		if (!StringUtils.isEmpty(keyMappingLabel)) {
			dialog.setKeyMappingLabel(keyMappingLabel);
		}
		
		if (!StringUtils.isEmpty(masterFieldNameLabel)) {
			dialog.setMasterFieldNameLabel(masterFieldNameLabel);
		}

		if (!StringUtils.isEmpty(masterFieldTypeLabel)) {
			dialog.setMasterFieldTypeLabel(masterFieldTypeLabel);
		}

		if (!StringUtils.isEmpty(slaveKeyFieldMappedLabel)) {
			dialog.setSlaveKeyFieldMappedLabel(slaveKeyFieldMappedLabel);
		}

		if (!StringUtils.isEmpty(slaveFieldsLabel)) {
			dialog.setSlaveFieldsLabel(slaveFieldsLabel);
		}
		
		dialog.create();
		if (dialog.open() != Window.OK) return null;
		
		return dialog.getMappingResult();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSlaveKeyLabel(String slaveKeyLabel) {
		this.slaveKeyLabel = slaveKeyLabel;
	}
	
	public void setKeyMappingLabel(String keyMappingLabel) {
		this.keyMappingLabel = keyMappingLabel;
	}

	public void setMasterFieldNameLabel(String masterFieldNameLabel) {
		this.masterFieldNameLabel = masterFieldNameLabel;
	}

	public void setMasterFieldTypeLabel(String masterFieldTypeLabel) {
		this.masterFieldTypeLabel = masterFieldTypeLabel;
	}

	public void setSlaveKeyFieldMappedLabel(String slaveKeyFieldMappedLabel) {
		this.slaveKeyFieldMappedLabel = slaveKeyFieldMappedLabel;
	}

	public void setSlaveFieldsLabel(String slaveFieldsLabel) {
		this.slaveFieldsLabel = slaveFieldsLabel;
	}
	
	
}
