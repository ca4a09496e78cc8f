package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.jface.OrderedKeyEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Dialog for displaying and editing a composite key.
 * 
 */
public class MultiPortKeyEditorDialog extends KeyEditorDialog {

	private static final String PORT_SEPARATOR = "#";

	private String initialValue;
	private List<OrderedKeyEditor> viewers;
	private boolean verifyOrder;
	private List<DataRecordMetadata> metadataList;

	/**
	 * Initializes the dialog.
	 * 
	 * @param parentShell
	 *            parent shell
	 * @param dialogTitle
	 *            the dialog title, or <code>null</code> if none
	 * @param initialValue
	 *            the initial input value
	 * @param metadata
	 *            metadata record
	 * @param validator
	 *            an input validator to use to validate the input string, or
	 *            <code>null</code> if none
	 */
	public MultiPortKeyEditorDialog(Shell parentShell, String dialogTitle, String initialValue,
			DataRecordMetadata metadata, IInputValidator validator) {
		super(parentShell, dialogTitle, initialValue, metadata, validator);
		// Single-port form. createDialogArea then shows one editor without tabs.
		metadataList = Arrays.asList(metadata);
		this.initialValue = initialValue;
	}

	/**
	 * Initializes the dialog.
	 * 
	 * @param parentShell
	 *            parent shell
	 * @param dialogTitle
	 *            the dialog title, or <code>null</code> if none
	 * @param initialValue
	 *            the initial input value, port values separated by '#'
	 * @param metadataList
	 *            list of metadata records
	 * @param validator
	 *            an input validator to use to validate the input string, or
	 *            <code>null</code> if none
	 */
	public MultiPortKeyEditorDialog(Shell parentShell, String dialogTitle, String initialValue,
			List<DataRecordMetadata> metadataList, IInputValidator validator) {
		// The base dialog receives the first port's metadata, so the list must not be empty.
		super(parentShell, dialogTitle, initialValue, metadataList.get(0), validator);
		this.metadataList = metadataList;
		this.initialValue = initialValue;
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		if (metadataList.size() == 1) {
			OrderedKeyEditor viewer = new OrderedKeyEditor(parent, SWT.NONE, initialValue, metadataList.get(0), verifyOrder);
			viewer.createContents(parent);
			viewers = Arrays.asList(viewer);

			applyDialogFont(viewer);
			return viewer;
		}

		CTabFolder tabFolder = new CTabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		viewers = new ArrayList<OrderedKeyEditor>(metadataList.size());
		// One value per port, split on '#'. Ports beyond the split values start with an empty key.
		String[] values = initialValue.split(PORT_SEPARATOR);
		for (int i = 0; i < metadataList.size(); i++) {
			CTabItem item = new CTabItem(tabFolder, SWT.NONE);
			item.setText("Port " + i + " [" + metadataList.get(i).getName() + "]");
			OrderedKeyEditor viewer = new OrderedKeyEditor(tabFolder, SWT.NONE, (i >= values.length) ? "" : values[i], metadataList.get(i), verifyOrder);
			// Contents are created with the outer parent, while the editor itself belongs to the
			// tab folder.
			viewer.createContents(parent);
			viewers.add(viewer);
			item.setControl(viewer);
		}

		applyDialogFont(tabFolder);
		return tabFolder;
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected void okPressed() {
		// Closes directly, without the validation or value capture a superclass okPressed might
		// perform. The value is read later from the live editors.
		setReturnCode(OK);
		close();
	}

	/**
	 * Returns the key entered in the dialog; values of several ports are
	 * separated by '#'.
	 * 
	 * @return the key string
	 */
	@Override
	public String getValue() {
		if (viewers.size() == 1) {
			return viewers.get(0).getValue();
		}
		
		StringBuilder sb = new StringBuilder();
		for (OrderedKeyEditor viewer : viewers) {
			sb.append(viewer.getValue());
			sb.append(PORT_SEPARATOR);
		}
		// If every port is empty, only separators were appended, so "" is returned instead of
		// "##".
		if (sb.length() == viewers.size() * PORT_SEPARATOR.length()) {
			return "";
		}
		// Removes the trailing separator. For example, "a#b#" becomes "a#b".
		sb.setLength(sb.length() - PORT_SEPARATOR.length());
		return sb.toString();
	}

	/**
	 * This must be called before the dialog area is created, because it is read only when the
	 * editors are built.
	 */
	public void setOrderVerification(boolean orderVerification) {
		this.verifyOrder = orderVerification;
	}

}
