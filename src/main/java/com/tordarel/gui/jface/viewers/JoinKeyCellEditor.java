/*
 * Edits the key mapping between a master input port and its slave input ports. openDialogBox takes
 * the first port as master and collects a slave port from each other connected port. If the master
 * lacks a connector or metadata, any connector lacks metadata, or no slave remains, it shows an
 * error and returns null. Otherwise it opens a merge-key or join-key dialog, applies any labels
 * and key size set beforehand, and returns the dialog's value on OK.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.dialogs.AbstractMappingDialog;
import com.tordarel.gui.jface.dialogs.JoinKeyDialog;
import com.tordarel.gui.jface.dialogs.KeyMappingDialog;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.util.string.StringUtils;

/**
 * Cell editor for key mapping between the master input and the slave inputs.
 *
 */
public class JoinKeyCellEditor extends EditableDialogCellEditor {

	/**
	 * Texts are looked up by key, and the second argument is the default text.
	 */
	private static final TextResource errorTitle = GraphEditor.getResources().createText("JoinKeyCellEditor.Error", "Error");
	private static final TextResource noMetadataMessage = GraphEditor.getResources().createText("JoinKeyCellEditor.NoMetadata", "No metadata on input connector");
	private static final TextResource noMasterConnectorMessage = GraphEditor.getResources().createText("JoinKeyCellEditor.NoMasterConnector", "No master connector");
	private static final TextResource noSlaveConnectorMessage = GraphEditor.getResources().createText("JoinKeyCellEditor.NoSlaveConnector", "No slave connector");

	/**
	 * Ports in input order, and index 0 is the master.
	 */
	private List<Port> ports;
	
	/**
	 * -1 means the dialog's own key size is kept.
	 */
	private int keySize = -1;

	/**
	 * True selects KeyMappingDialog, false selects JoinKeyDialog.
	 */
	private boolean mergeJoinKey;

	/**
	 * This and the label fields below override the dialog's text only when they are non-empty.
	 * Null or "" keeps the dialog default.
	 */
	private String title = null;

	private String masterKeyLabel = null;

	private String slaveKeyLabel = null;

	private String fieldsLabel = null;

	private String slaveFieldsLabel = null;

	private String keyMappingLabel = null;

	private String masterKeyFieldLabel = null;

	private String slaveKeyFieldLabel = null;

	/**
	 * Passed to the dialog on every open, so the default false also takes effect.
	 */
	private boolean order;

	public JoinKeyCellEditor(Composite parent,  List<Port> ports, boolean mergeJoinKey) {
		super(parent, ExString.class);
		this.ports = ports;
		this.mergeJoinKey = mergeJoinKey;
	}

	/**
	 * Uses the component's input ports, so the component's first input becomes the master.
	 */
	public JoinKeyCellEditor(Composite parent,  ETLComponent component, boolean mergeJoinKey) {
		this(parent, component.getInputPorts(), mergeJoinKey);
	}
    
	/**
	 * Defaults to a join-key dialog rather than a merge-key dialog.
	 */
	public JoinKeyCellEditor(Composite parent,  ETLComponent component) {
		this(parent, component, false);
	}
	
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		Port masterPort = null;
		// The list must hold at least one entry, because get(0) on an empty list throws.
		masterPort = ports.get(0);
		//prepare inputs
		
		if (masterPort == null || masterPort.getConnector() == null) {
			MessageDialog.openError(getControl().getShell(), errorTitle.toString(), noMasterConnectorMessage.toString());
			return null;
		}

		if (masterPort.getConnector().getMetadata() == null) {
			MessageDialog.openError(getControl().getShell(), errorTitle.toString(), noMetadataMessage.toString() + ": " + masterPort.getConnector().getId());
			return null;
		}

		// For each port with a connector, the connector's own input port is used. It is added only
		// if it differs from the master, so the master never appears among the slaves. The master
		// passes through this loop again, and its metadata has already been checked above.
		List<Port> slavePorts = new ArrayList<Port>();
		for (Port port : ports) {
			if (port.getConnector() != null) {
				Connector connector = port.getConnector();
				if (connector.getMetadata() == null) {
					MessageDialog.openError(getControl().getShell(), errorTitle.toString(), noMetadataMessage.toString() + ": " + connector.getId());
					return null;
				}
				Port tempPort = connector.getInputPort();
				if (tempPort != null && !tempPort.equals(masterPort)) {
					slavePorts.add(tempPort);
				}
			}
		}

		// With only the master connected the mapping has nothing to pair with, so the editor stops
		// here.
		if (slavePorts.size() == 0) {
			MessageDialog.openError(getControl().getShell(), errorTitle.toString(), noSlaveConnectorMessage.toString());
			return null;
		}
		// A missing value reaches the dialog as null, not "".
		String keyMapping = getValue() != null ? ((ExString) getValue()).toString() : null;
		Port[] slavePortsArray = slavePorts.toArray(new Port[slavePorts.size()]);
		AbstractMappingDialog dialog;
		if (mergeJoinKey) {
			dialog = new KeyMappingDialog(getControl().getShell(), keyMapping, masterPort, slavePortsArray);
		} else {
			dialog = new JoinKeyDialog(getControl().getShell(), keyMapping, masterPort, slavePortsArray);
		}
		// The key size is applied only if a caller set it.
		if (keySize != -1) {
			dialog.setKeySize(keySize);
		}
		if (!StringUtils.isEmpty(title)) {
			dialog.setDialogTitle(title);
		}
		if (!StringUtils.isEmpty(masterKeyLabel)) {
			dialog.setMasterKeyLabel(masterKeyLabel);
		}
		if (!StringUtils.isEmpty(slaveKeyLabel)) {
			dialog.setSlaveKeyLabel(slaveKeyLabel);
		}
		if (!StringUtils.isEmpty(fieldsLabel)) {
			dialog.setFieldsLabel(fieldsLabel);
		}
		if (!StringUtils.isEmpty(slaveFieldsLabel)) {
			dialog.setSlaveFieldsLabel(slaveFieldsLabel);
		}
		if (!StringUtils.isEmpty(keyMappingLabel)) {
			dialog.setKeyMappingLabel(keyMappingLabel);
		}
		if (!StringUtils.isEmpty(masterKeyFieldLabel)) {
			dialog.setMasterKeyFieldLabel(masterKeyFieldLabel);
		}
		if (!StringUtils.isEmpty(slaveKeyFieldLabel)) {
			dialog.setSlaveKeyFieldLabel(slaveKeyFieldLabel);
		}
		// order is set before create(), as are all other settings, so the dialog is built with
		// them.
		dialog.setOrder(order);
		dialog.create();
		// Cancel, like each error path above, returns null.
		if (dialog.open() == Dialog.OK) {
			return dialog.getValue();
		}
		return null;
	}
	
	public int getKeySize() {
		return keySize;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMasterKeyLabel(String masterKeyLabel) {
		this.masterKeyLabel = masterKeyLabel;
	}

	public void setSlaveKeyLabel(String slaveKeyLabel) {
		this.slaveKeyLabel = slaveKeyLabel;
	}

	public void setFieldsLabel(String fieldsLabel) {
		this.fieldsLabel = fieldsLabel;
	}

	public void setSlaveFieldsLabel(String slaveFieldsLabel) {
		this.slaveFieldsLabel = slaveFieldsLabel;
	}

	public void setKeyMappingLabel(String keyMappingLabel) {
		this.keyMappingLabel = keyMappingLabel;
	}

	public void setMasterKeyFieldLabel(String masterKeyFieldLabel) {
		this.masterKeyFieldLabel = masterKeyFieldLabel;
	}

	public void setSlaveKeyFieldLabel(String slaveKeyFieldLabel) {
		this.slaveKeyFieldLabel = slaveKeyFieldLabel;
	}

	public void setOrder(boolean order) {
		this.order = order;
	}

}
