package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.wizard.GraphPropertyEditor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.component.BulkLoader;

/**
 * A PropertiesDialog asks the user for some property values. The
 * values can be retrieved using <code>getValue()</code> after
 * the dialog is closed.
 */
public class PropertiesDialog extends Dialog {

	private String title;

	private Button okButton;

	private boolean editable;

	private GraphPropertyEditor propertyEditor;
	
	/**
	 * Never null; a null initial value becomes the empty string.
	 */
	String value;

	private ETLGraph graph = null;
	
	/**
	 * When set, the value is read in BulkLoader parameter form and each key is always shown, with
	 * an empty value if missing.
	 */
	String[] keys = null;
	
	Properties properties = null;
	
	private static final String emptyValue = "";

	/**
	 * Creates an input dialog with OK and Cancel buttons. Note that the dialog
	 * will have no visual representation (no widgets) until it is told to open.
	 * <p>
	 * Note that the <code>open</code> method blocks for input dialogs.
	 * </p>
	 * 
	 * @param parentShell
	 *            the parent shell
	 * @param dialogTitle
	 *            the dialog title, or <code>null</code> if none
	 * @param initialValue
	 *            the initial input value, or <code>null</code> if none
	 *            (equivalent to the empty string)
	 */
	public PropertiesDialog(Shell parentShell, String dialogTitle, String initialValue) {
		this(parentShell, dialogTitle, initialValue, true);
	}

	/**
	 * keys is assigned after the delegate constructor runs; createDialogArea reads it only when
	 * the dialog opens.
	 */
	public PropertiesDialog(Shell parentShell, String dialogTitle, String initialValue, boolean editable, String[] keys) {
		this(parentShell, dialogTitle, initialValue, editable);
		this.keys = keys;
	}

	public PropertiesDialog(Shell parentShell, String dialogTitle, String initialValue, boolean editable) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
        this.title = dialogTitle;
        this.editable = editable;
        if (initialValue == null) {
			value = emptyValue;
		} else {
			value = initialValue;
		}
	}

	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}
	
	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// A non-editable dialog always reports an empty value, even when closed with its only
		// button.
		if (editable && buttonId == IDialogConstants.OK_ID) {
            value = propertyEditor.getPropertiesString();
            if (keys != null) {
            	Properties guiProperties = propertyEditor.getProperties();
                // Properties left blank in the editor are dropped, so the keys pre-filled with ""
                // do not come back as empty entries.
                properties = removeEmptyValues(guiProperties);
			}
        } else {
        	value = emptyValue;
        	if (keys != null) {
            	// Cancel gives an empty Properties instead of null, but only in key mode;
            	// otherwise getProperties stays null.
            	properties = new Properties();
			}
		}
		// The only button of a read-only dialog has CLOSE_ID, which the base class does not treat
		// as cancel, so the dialog is closed here.
		if (IDialogConstants.CLOSE_ID == buttonId) {
			cancelPressed();
		}
		super.buttonPressed(buttonId);
	}

	private static Properties removeEmptyValues(Properties oldProp) {
		Properties prop = new Properties();
		for (@SuppressWarnings("rawtypes") Iterator iterator = oldProp.entrySet().iterator(); iterator.hasNext();) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> element = (Map.Entry<String, String>) iterator.next();
			if (!emptyValue.equals(element.getValue())) {
				prop.put(element.getKey(), element.getValue());
			}
		}
		return prop;
	}

	/*
	 * (non-Javadoc) Method declared on Window.
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (editable) {
			okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		} else {
			createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
		}
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		Properties internalProperties = new Properties();
		if (keys == null) {
			try {
				// Properties.load reads the bytes as ISO 8859-1, so characters outside that set in
				// the platform encoding can change on load.
				internalProperties.load(new ByteArrayInputStream(value.getBytes()));
			} catch (IOException e) {
				throw new RuntimeException("Unexpected IO exception in byte array reading.");
			}
		} else {
			internalProperties = BulkLoader.parseParameters(value);
			for (String key : keys) {
				if (!internalProperties.containsKey(key)) {
					internalProperties.put(key, "");
				}
			}
		}
		// The last argument is true only without keys, which separates free-form editing from the
		// fixed key list.
		propertyEditor = new GraphPropertyEditor(composite, graph, internalProperties, true, (keys == null));

		Composite propertyViewerComposite = (Composite) propertyEditor.getControl();
		propertyViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		return propertyViewerComposite;
	}

	protected Button getOkButton() {
		return okButton;
	}

	public String getValue() {
		return value;
	}
	
	public Properties getProperties() {
		return properties;
	}
	
}
