/*
 * Runs a modal, resizable editor for a filter expression: an ExpressionEditor2 sits above a status
 * row that holds an icon, a message and a status label. The editor reports problems through
 * onError. An empty report runs the optional IInputValidator, and both paths end in
 * setErrorMessage, which sets hasErrors. hasErrors decides whether OK asks before accepting, and
 * only an accepted OK copies the editor text into value, which getValue returns. Closing the
 * window compares the editor text with the starting value and offers to save, discard or stay.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.ExpressionEditor2;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.editors.transform.model.SubexpressionTE;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.interpreter.TransformLangParser;

public class FilterEditorDialog extends TrayDialog {

	/**
	 * Header placed in an empty new filter; isCtlExpression looks for its marker text when no flag
	 * is given.
	 */
	public final static String INITIAL_VALUE = "//#CTL2\n";

	private final static TextResource validLabel = GraphEditor.getResources().createText("FilterEditorDialog.ExpressionIsValidLabel", "Expression is valid"); //$NON-NLS-1$ //$NON-NLS-2$
	private final static TextResource errorTitle = GraphEditor.getResources().createText("FilterEditorDialog.ExpressionErrorTitle", "Expression errors"); //$NON-NLS-1$ //$NON-NLS-2$
	private final static TextResource errorQuestion = GraphEditor.getResources().createText("FilterEditorDialog.ExpressionErrorQuestion", "Expression contains errors! Accept it anyway?"); //$NON-NLS-1$ //$NON-NLS-2$

	private static final int MAX_ERROR_LINES = 5;
	private String title;
	private String value = "";	
	/**
	 * Starting text after the default header is applied; handleShellCloseEvent compares the editor
	 * text with it to decide whether there are unsaved changes.
	 */
	private String originalValue;
	private IInputValidator validator;
	private Button okButton;
	
	private Label errorIcon;	
	private Text errorText;
	
	private ExpressionEditor2 editor;
	private TransformLangParser parser;
	private SubexpressionTE subexpressionModel;
	private Label lineNumberLabel;
	
	/**
	 * Set only by setErrorMessage; true means the last message shown was an error, so OK asks for
	 * confirmation first.
	 */
	private boolean hasErrors;
	private boolean isNewCTL;

	private IMetadataProvider metadataProvider;
	private ETLGraph graph;
	
	private final ETLComponent component;

	private boolean showPortNumbers;
	
	/**
	 * Delegates with no component, so help uses the generic context, and port numbers are shown.
	 */
	public FilterEditorDialog(Shell parentShell, String dialogTitle, String initialValue, IInputValidator validator, ETLGraph graph, IMetadataProvider metadataProvider, TransformLangParser parser, SubexpressionTE subexpressionModel, Boolean isNewCTL) {
		this(parentShell, dialogTitle, initialValue, validator, graph, metadataProvider, parser, subexpressionModel, isNewCTL, null);
	}
	
	/**
	 * Delegates with port numbers shown.
	 */
	public FilterEditorDialog(Shell parentShell, String dialogTitle, String initialValue, IInputValidator validator, ETLGraph graph, IMetadataProvider metadataProvider, TransformLangParser parser, SubexpressionTE subexpressionModel, Boolean isNewCTL, ETLComponent component) {
		this(parentShell, dialogTitle, initialValue, validator, graph, metadataProvider, parser, subexpressionModel, isNewCTL, component, true);
	}
		
	public FilterEditorDialog(Shell parentShell, String dialogTitle, String initialValue, IInputValidator validator, ETLGraph graph, IMetadataProvider metadataProvider, TransformLangParser parser, SubexpressionTE subexpressionModel, Boolean isNewCTL, ETLComponent component, boolean showPortNumbers) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		title = dialogTitle;
		// An empty start with no subexpression model gets the CTL2 header; with a model, the given
		// value is kept as is, even when it is empty or null.
		if (StringUtils.isEmpty(initialValue) && subexpressionModel == null) {
			value = INITIAL_VALUE;
		} else {
			value = initialValue;
		}
		originalValue = value;
		this.validator = validator;
		this.parser = parser;
		this.subexpressionModel = subexpressionModel;
		hasErrors = false;
		// A null flag means the language is detected from the value. With a subexpression model
		// and a null initial value, the expression is treated as not CTL2.
		this.isNewCTL = isCtlExpression(isNewCTL, value);
		this.graph = graph;
		this.metadataProvider = metadataProvider;
		this.component = component;
		this.showPortNumbers = showPortNumbers;
	}

	/**
	 * Uses the explicit flag when given, otherwise detects the CTL2 header in the expression.
	 */
	private static boolean isCtlExpression(Boolean isNewCTL, String filterExpression) {
		if(isNewCTL != null) {
			return isNewCTL;
		} else {
			return filterExpression != null && filterExpression.contains("//#CTL2");
		}
	}
	
	/**
	 * For OK in an error state the user is asked first, and answering no returns without closing
	 * or touching value. Other buttons go straight to the superclass, so Cancel leaves value at
	 * its starting text.
	 */
	protected void buttonPressed (int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			if(hasErrors && !MessageDialog.openQuestion(null, errorTitle.toString(), errorQuestion.toString())) {
				return;
			} else {
				// Copied only here, before the superclass closes the dialog, so getValue reflects
				// the editor only after an accepted OK.
				value = editor.getExpression();
			}
		}
		super.buttonPressed(buttonId);
	}
	
	protected void configureShell (Shell shell) {
		super.configureShell(shell);

		if (title != null) {
			shell.setText(title);
		}
	}
	
	@Override
	protected void handleShellCloseEvent() {
		boolean textChanged;
		
		// Both sides empty counts as unchanged, even when one is null and the other an empty
		// string.
		if (StringUtils.isEmpty(editor.getExpression()) && StringUtils.isEmpty(originalValue)) {
			textChanged = false;
		} else if (editor.getExpression().equals(originalValue)) {
			textChanged = false;
		} else {
			textChanged = true;
		}
		
		if (!textChanged) {
			super.handleShellCloseEvent();
		} else {
			// Indexes follow the label array: 0 Save, 1 Don't Save, 2 Cancel, which is also the
			// default button.
			MessageDialog confirm = new MessageDialog(getShell(), "Unsaved Changes", null, "There are unsaved changes in the filter. Do you want to save them?", MessageDialog.QUESTION, 
					new String[] { "Save", "Don't Save", "Cancel"}, 2);
			int result = confirm.open();
			
			if (result == 1) { //don't save
				super.handleShellCloseEvent();
			} else if (result == 0) { //save
				// Index 0 equals IDialogConstants.OK_ID, so saving goes through the same error
				// confirmation and value copy as pressing OK. Any other result, Cancel included,
				// leaves the dialog open.
				buttonPressed(0);
			}
		}
	}
	
	protected void createButtonsForButtonBar (Composite parent) {
		// OK and CANCEL are the Window return codes and match the button IDs buttonPressed checks;
		// neither button is made the default.
		okButton = createButton(parent, OK, IDialogConstants.OK_LABEL, false);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}
	
	protected Control createDialogArea (Composite parent) {
		Composite composite = ( Composite ) super.createDialogArea(parent);
		
		// The anonymous subclass routes editor reports: an empty message hands over to
		// validateExpression, and a non-empty one is shown as an error.
		editor = new ExpressionEditor2(graph, metadataProvider, parser, subexpressionModel, value, isNewCTL) {
			public void onError(String msg) {
				super.onError(msg);
				
				if (StringUtils.isEmpty(msg)) {
					FilterEditorDialog.this.validateExpression();
				} else {
					FilterEditorDialog.this.setErrorMessage(msg);
				}
			}
		};
		editor.setShowPortNumbers(showPortNumbers);
		editor.createControl(composite);
		
		// Status row under the editor: a FormLayout with the icon at the left, the position label
		// at the right and the message text stretched between them.
		Composite errorLine = new Composite(composite, SWT.NONE);
		errorLine.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		errorLine.setLayout(new FormLayout());

		
		errorIcon = new Label(errorLine, SWT.CENTER);
		Color background = errorIcon.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		errorIcon.setBackground(background);

		errorText = new Text(errorLine, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | 1);
		errorText.setBackground(background);
		
		FormData messageImageData = new FormData();
		messageImageData.top = new FormAttachment(0, 0);
		messageImageData.left = new FormAttachment(0, 5);
		// Fixes the icon column to the error image's width before any image is set.
		messageImageData.width = JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR).getBounds().width;
		errorIcon.setLayoutData(messageImageData);
		
		lineNumberLabel = new Label(errorLine, SWT.RIGHT);
		// Placeholder text used to measure the label; the width and height computed below stay
		// fixed in its layout data.
		lineNumberLabel.setText("000 : 000");
		
		FormData lineNumberData = new FormData();
		lineNumberData.top = new FormAttachment(0, 0);
		lineNumberData.right = new FormAttachment(100, -10);
		lineNumberData.height = lineNumberLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		lineNumberData.width = lineNumberLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		lineNumberLabel.setLayoutData(lineNumberData);
		
		FormData messageLabelData = new FormData();
		messageLabelData.top = new FormAttachment(0, 0);
		messageLabelData.left = new FormAttachment(errorIcon, 5);
		// Attached to both the icon and the position label, so the message takes whatever width is
		// left between them.
		messageLabelData.right = new FormAttachment(lineNumberLabel, 0);
		// Height is measured while the text is still empty; the tooltip set in setErrorMessage
		// carries the full message.
		messageLabelData.height = errorText.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		errorText.setLayoutData(messageLabelData);
		
		editor.setStatusLabel(lineNumberLabel);
		applyDialogFont(composite); 
		
		// Help context is per component type when a component is given, as
		// FilterEditorDialog#<type>, otherwise the generic FilterEditorDialog context.
		if(component != null) {
			ExString type = component.getType();
			HelpSupport.setHelp(composite, "FilterEditorDialog#" + type.toString());
		} else {
			HelpSupport.setHelp(composite, "FilterEditorDialog");
		}
		
		return composite;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Runs the validator on the value of an ExString built from the editor text and graph. With no
	 * validator the message stays null and the expression is shown as valid.
	 */
	protected void validateExpression() {
		String errorMessage = null;
		
		if(validator != null) {
		    errorMessage = validator.isValid(new ExString(editor.getExpression(), graph).getValue());
		}
		
		setErrorMessage(errorMessage);
	}
	
	public void setErrorMessage(String errorMessage) {
		setErrorMessage(errorMessage, false);
	}
	
	/**
	 * With validated true, a non-empty message shows with the info icon and does not mark errors.
	 * A null or empty message always shows the valid label. This needs createDialogArea to have
	 * run, since it writes to errorText and errorIcon.
	 */
	public void setErrorMessage(String errorMessage, boolean validated) {
		if (errorMessage != null && !errorMessage.equals("")) {
			errorText.setText(errorMessage);
			errorText.setToolTipText(errorMessage);
			if(validated) {
				errorIcon.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
				hasErrors = false;
			} else {
				errorIcon.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR));
				hasErrors = true;
			}
		} else {
			errorText.setText(validLabel.toString());
			errorText.setToolTipText(validLabel.toString());
			errorIcon.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
			hasErrors = false;
		}
		
		// Repaints the status row at once rather than waiting for the next paint event.
		errorText.getParent().update();		
	}
	
}
