package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.transform.ITransformConvertNotifier;
import com.tordarel.gui.editors.transform.TransformEditor;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog is simply a wrapper around {@link TransformEditor}.
 * For most part, it simply delegates methods from the dialog to the editor.
 */
public class TransformEditorDialog extends TrayDialog implements ITransformConvertNotifier {
	
	private static final TextResource errorTitle = GraphEditor.getResources().createText(
			"TransformEditorDialog.TransformErrorTitle", "Transformation errors");
	private static final TextResource errorQuestion = GraphEditor.getResources().createText(
			"TransformEditorDialog.TransformErrorQuestion", "Transformation contains syntax errors! Accept it anyway?");
	
	/**
	 * Dialog's title.
	 * */
	private String title;

	/** Value of the transform. */
	private String value = ""; //$NON-NLS-1$

	/**
	 * Value of transform passed to the editor (to decide if it has been modified)
	 */
	private String originalValue;
	
	/** Input validator, or <code>null</code> if none. */
	private IInputValidator validator;

	private Label iconLabel;
	
	/** Message display widget. */
	private Text messageText;
	
	/** The transform editor that creates the dialog's content. */
	private TransformEditor editor;

	private String defaultErrorMessage;
	
	private int defaultSeverity;
	
	/** Element for displaying the status in the status bar. */
	private Label statusLabel;
	
	/** Whether an error is being displayed. */
	private boolean hasError;
	
	/** Initial attribute value. */
	private String defaultInitialValue;
	
	/** Value of the editor right after it was created. */
	private String editorValue;
	
	/** Parameters for the editor. */
	private TransformEditorConfiguration configuration;

	/**
	 * A dialog used for editing transform or other attributes.
	 * @param parentShell
	 * @param dialogTitle
	 * @param initialValue
	 * @param defaultInitialValue
	 * @param validator
	 * @param conf
	 */
	public TransformEditorDialog(Shell parentShell, String dialogTitle, String initialValue,
			String defaultInitialValue, IInputValidator validator, TransformEditorConfiguration conf) {
		super(parentShell);
		// to make dialog resizable and minimizable
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX); 
		this.title = dialogTitle;
		if (initialValue == null) {
			this.value = ""; //$NON-NLS-1$
		} else {
			this.value = initialValue;
		}
		// Kept to detect unsaved edits when the shell is closed.
		this.originalValue = value;
		this.validator = validator;
		this.defaultInitialValue = defaultInitialValue;
		hasError = false;
		this.configuration = conf;
	}

	/**
	 * Called when one of the buttons is pressed.
	 */
    @Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Only CTL transforms with a shown error need confirmation; declining keeps the dialog
			// open.
			if (configuration.isCTL() && hasError) {
				if (!MessageDialog.openQuestion(null, errorTitle.toString(), errorQuestion.toString())) {
					return;
				}
			}
			value = editor.getValue();
			// If saving metadata fails, the dialog stays open and value already holds the editor
			// text.
			if (!editor.saveMetadata()) {
				return;
			}
		} else {
			// Any button other than OK clears the value, so getValue returns null after cancel.
			value = null;
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Callback after a transform conversion; stores the converted transform
	 * and closes the dialog with the given return code.
	 */
	@Override
	public void notifyConversion(String convertedResult, int convertedCode) {
		// The conversion path closes the dialog itself, bypassing buttonPressed and its error
		// confirmation.
		value = convertedResult;
		editor.saveMetadata();
		setReturnCode(convertedCode);
		close();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// create composite
		Composite composite = (Composite) super.createDialogArea(parent);
		
		try {
			// The anonymous override routes every editor message into this dialog's message line;
			// an empty message becomes null so the default message is restored.
			editor = new TransformEditor(value, defaultInitialValue, configuration, this) {
				@Override
				public void reportMessage(String msg, int severity) {
					super.reportMessage(msg, severity);
					if (StringUtils.isEmpty(msg)) {
						msg = null;
					}
					TransformEditorDialog.this.setErrorMessage(msg, severity);
				}
			};
		} catch (MetadataException e) {
			// After this error the editor stays null, so the next line throws.
			MessageDialog.openError(null, "Metadata error", "Error opening transform editor: " + e.getMessage());
		}
		editor.createControl(composite);
		
		Composite errorComposite = new Composite(composite, SWT.NONE);
		errorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		errorComposite.setLayout(new GridLayout(3, false));
		// The message text's style also carries bit 1, which no SWT style constant names.
		iconLabel = new Label(errorComposite, SWT.SHADOW_OUT);
		iconLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		iconLabel.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
		messageText = new Text(errorComposite, SWT.MULTI | SWT.READ_ONLY | 1);
		messageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		messageText.setBackground(messageText.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		statusLabel = new Label(errorComposite, SWT.END);
		// Blank text reserves width for the status label before any status is set.
		statusLabel.setText("                ");
		statusLabel.setLayoutData(new GridData(SWT.END, SWT.FILL, false, true));
		defaultErrorMessage = editor.getWarningText();
		defaultSeverity = editor.getDefaultSeverity();
		// A default message with severity NONE is shown as plain text without an icon or error
		// state.
		if (defaultSeverity != IMessageProvider.NONE) {
			setErrorMessage(defaultErrorMessage, defaultSeverity);
		} else {
			if (defaultErrorMessage != null) {
				messageText.setText(defaultErrorMessage);
			}
			messageText.setToolTipText(defaultErrorMessage);
		}
		editor.updateStatusLabel(statusLabel);
		
		// Snapshot of the editor text right after creation, which may differ from the raw value,
		// used to detect later changes.
		editorValue = editor.getValue();
		
		applyDialogFont(composite);
		
		composite.layout();
		
		ExString type = configuration.getGraph().getComponent(configuration.getComponentId()).getType();
		// The help context is keyed by the type of the component being edited.
		HelpSupport.setHelp(composite, "TransformEditorDialog#" + type.toString()); //$NON-NLS-1$
		
		return composite;
	}

	/**
	 * Returns the value entered into the transformation editor widget.
	 * 
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Validates the input.
	 * <p>
	 * The default implementation of this framework method delegates the request
	 * to the supplied input validator object; if it finds the input invalid,
	 * the error message is displayed in the dialog's message line.
	 * </p>
	 */
	protected void validate() {
		String errorMessage = null;
		if (validator != null) {
			errorMessage = validator.isValid(editor.getValue());
		}
		// A null result from the validator falls back to the default message and severity.
		setErrorMessage(errorMessage, IMessageProvider.ERROR);
	}

	/**
	 * A null message restores the default message and severity; only ERROR and unknown severities
	 * mark the dialog as having an error.
	 */
	public void setErrorMessage(String errorMessage, int severity) {
		if (errorMessage == null) {
			severity = defaultSeverity;
			errorMessage = defaultErrorMessage;
		}
		hasError = !(severity == IMessageProvider.NONE || severity == IMessageProvider.INFORMATION || severity == IMessageProvider.WARNING);
		Image newImage = null;
		switch(severity) {
		case IMessageProvider.NONE:
			newImage = null;
			break;
		case IMessageProvider.INFORMATION:
			newImage = JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO);
			break;
		case IMessageProvider.WARNING:
			newImage = JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_WARNING);
			break;
		case IMessageProvider.ERROR:
			newImage = JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR);
			break;
		default:
			newImage = null;
			break;
		}
		
		iconLabel.setImage(newImage);
		messageText.getParent().update();

		String firstLine = null;
		if (errorMessage != null) {
			try {
			    // The line shows only the first line of a multi-line message; the full text goes
			    // to the tooltip.
			    firstLine = new LineNumberReader(new StringReader(errorMessage)).readLine();
			} catch(IOException e) {
			    firstLine = errorMessage;
			}
		}
		messageText.setText((errorMessage == null) ? "" : firstLine); //$NON-NLS-1$
		messageText.setToolTipText((errorMessage == null) ? "" : errorMessage); //$NON-NLS-1$
	}
	
	public void setStatusText(String statusText) {
		statusLabel.setText(statusText);
	}
	
	/**
	 * Check whether transform has been edited (compared to the old one in the editor,
	 * or prefilled from the graph property).
	 */
	@Override
	protected void handleShellCloseEvent() {
		String newValue = editor.getValue();
		// Both empty means unchanged; otherwise equal to either the original or the value just
		// after creation also means unchanged. Requires newValue to be non-null when not empty.
		boolean textChanged = StringUtils.isEmpty(newValue) && StringUtils.isEmpty(originalValue) ? false :
			(newValue.equals(originalValue)) || newValue.equals(editorValue) ? false: true;
		// button index: 0 = Save, 1 = Don't Save, 2 = Cancel
		int result = 1;
		if (textChanged) {
			String[] labels = { "Save", "Don't Save", "Cancel" };
			MessageDialog confirm = new MessageDialog(
					getShell(), "Unsaved Changes", null,
					"There are unsaved changes in the transformation. Do you want to save them?",
					MessageDialog.QUESTION, labels, 2);
			result = confirm.open();
		}

		// Cancel, or closing the question with Escape, matches neither branch and leaves the
		// dialog open.
		if (result == 1) {
			super.handleShellCloseEvent();
		} else if (result == 0) {
			// Saving goes through the OK path, so it may still be refused by the error question or
			// a failed metadata save.
			buttonPressed(IDialogConstants.OK_ID);
		}
	}

	/**
	 * Called when the transform wizard completes.
	 * 
	 * @param className name of transform class
	 */
	@Override
	public void notifyWizardComplete(String className) {
		ETLComponent component = (ETLComponent) configuration.getPropertySource().getEditableValue();
		PropertyDescriptor descriptor = component.getComponentDescriptor().getProperty(
				configuration.getXformAttrName());
		// The class name is written only if the component declares the transform attribute; the
		// dialog is then cancelled, so getValue returns null.
		if (descriptor != null) {
			configuration.getPropertySource().setPropertyValue(configuration.getXformAttrName(), new ExString(className));
		}
		cancelPressed();
	}

}
