/*
 * Lets the user describe one email attachment in one of three ways and returns that description as
 * a string. The constructor parses the initial string into an AttachmentConfig. createDialogArea
 * builds three options, each a radio button followed by its input page, then applyAttachment
 * copies the parsed config into those widgets. The radios share no SWT radio group, so selectType
 * keeps exactly one selected by hand and records its id in selectedType; focusing any widget on a
 * page selects that page's option. On OK, getAttachment writes the selected page's inputs back
 * into the config, and its toString becomes the value; any other button clears the value to null.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.dialog.url.URLDialog;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.wizard.AttachmentsEditor.AttachmentConfig;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Dialog allowing to select attachment for email message.
 */
public class AttachmentDialog extends TrayDialog {

	/**
	 * Applied to the shell in configureShell only when non-null.
	 */
	private String title;

	/**
	 * The input value, or <code>null</code> if the dialog was not confirmed.
	 */
	private String value = null;

	/**
	 * The input validator, or an <code>null</code>
	 * if none.
	 */
	private IInputValidator validator;

	/**
	 * Ok button widget.
	 */
	private Button okButton;

	private Text placeholderText;

	/**
	 * Supplies the record field names offered in the combos; when null the combos start with no
	 * field entries.
	 */
	protected DataRecordMetadata metadata;

	/**
	 * Handed to the URLDialog configuration when browsing for a static path.
	 */
	ETLGraph graph;

	/**
	 * Parsed from the initial value and later overwritten in place by getAttachment, so the same
	 * object is returned each time.
	 */
	AttachmentConfig attachment;

	/**
	 * These widgets exist only after createDialogArea has run; applyAttachment and getAttachment
	 * read them and need that order.
	 */
	Text staticPathText;
	Combo localFieldCombo;
	Combo dataFieldCombo;
	Combo nameFieldCombo;
	Combo mimeFieldCombo;

	/**
	 * Id of the selected option: "static", "local" or "record", or null right after a selected
	 * radio is clicked again.
	 */
	java.lang.String selectedType = "static";

	/**
	 * Offered first in the mime combo, ahead of any record fields.
	 */
	static java.lang.String[] mimeTypes = new java.lang.String[] { "application/octet-stream",
			"text/plain", "text/html", "application/pdf", "application/msword", "application/excel", "application/zip" };

	/**
	 * Creates an input dialog with OK and Cancel buttons.
	 *
	 * @param parentShell
	 *            the parent shell, or <code>null</code> to create a top-level
	 *            shell
	 * @param dialogTitle
	 *            the dialog title, or <code>null</code> if none
	 * @param initialValue
	 *            the initial input value, or <code>null</code> if none
	 * @param metadata
	 *            metadata offering the record fields, or <code>null</code> if none
	 * @param graph
	 *            the graph used when browsing for a file
	 * @param validator
	 *            an input validator, or <code>null</code> if none
	 */
	public AttachmentDialog(Shell parentShell, java.lang.String dialogTitle, java.lang.String initialValue, DataRecordMetadata metadata, ETLGraph graph,
			IInputValidator validator) {
		super(parentShell);
		this.title = dialogTitle;
		value = initialValue;
		this.validator = validator;
		this.metadata = metadata;
		this.graph = graph;

		// Parsed before any widget exists; the result is only applied to widgets in
		// createDialogArea.
		attachment = AttachmentConfig.parse(value);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected void buttonPressed(int buttonId) {
		// Cancel or any other non-OK button makes getValue return null; for OK,
		// super.buttonPressed calls okPressed, which sets the value.
		if (buttonId != IDialogConstants.OK_ID) {
			value = null;
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Prefixes each metadata field name with "$", so a field "body" is offered as "$body"; returns
	 * null when there is no metadata.
	 */
	java.lang.String[] getFieldNames() {
		if (metadata != null) {
			java.lang.String[] fields = metadata.getFieldNamesArray();
			for (int i = 0; i < fields.length; i++) {
				fields[i] = "$" + fields[i];
			}
			return fields;
		}
		return null;
	}

	/*
	 * (non-Javadoc) Method declared on Window.
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (title != null) {
			newShell.setText(title);
		}
	}

	/**
	 * Creates the OK and Cancel buttons.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// Without this style SWT would manage the radios itself; here selectType controls
		// selection.
		Composite innerComposite = new Composite(composite, SWT.NO_RADIO_GROUP);
		innerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.verticalSpacing = 10;
		gl.marginWidth = 50;
		gl.marginHeight = 20;
		innerComposite.setLayout(gl);

		// Each page is built inside the container returned for its radio, so it appears below the
		// radio and its hint. All three pages must exist before applyAttachment, which fills
		// combos from every page.
		createStaticPage(createRadioOption(innerComposite, "static", "Local file by static path",
				"Use this option when you want to attach a specific file to all messages"));
		createLocalPage(createRadioOption(innerComposite, "local", "Local file by path in record field",
				"Specify a record field containing path to a file that will be attached to the message. Can be combined "
						+ "with static text (e.g. constant path)"));
		createRecordPage(createRadioOption(innerComposite, "record", "Attachment data from record",
				"When the attachment data is passed inside a record, you need to specify the field containing data, attachment "
						+ "name and type. Each attribute can be specified also as static text (e.g. mime type)"));

		applyAttachment(attachment);

		applyDialogFont(composite);
		return composite;
	}

	void applyAttachment(AttachmentConfig config) {
		if (config == null) {
			return;
		}
		// Types SOURCE_NONE and SOURCE_STATIC_PATH both map to the static page; an unknown type selects no radio but still
		// fills the record combos below.
		switch (config.getSourceType()) {
		case AttachmentConfig.SOURCE_NONE:
		case AttachmentConfig.SOURCE_STATIC_PATH:
			// static path
			selectedType = "static";
			selectType("static");
			staticPathText.setText(config.getPath());
			break;
		case AttachmentConfig.SOURCE_FIELD_PATH:
			// path in record field
			selectedType = "local";
			selectType("local");
			localFieldCombo.setText(config.getPath());
			break;
		case AttachmentConfig.SOURCE_RECORD_VALUE:
			// data in record
			selectedType = "record";
			selectType("record");

			break;
		}
		// Runs for every source type, so the record page's combos are filled even when another
		// option is selected.
		if (config.getFileName() != null) {
			nameFieldCombo.setText(config.getFileName());
		}
		if (config.getContent() != null) {
			dataFieldCombo.setText(config.getContent());
		}
		if (config.getMimeType() != null) {
			mimeFieldCombo.setText(config.getMimeType());
		}
	}

	/**
	 * Only the first selected radio counts. Static and local keep only a path, while record keeps
	 * only content, name and mime type. For example, with record selected and the combos showing
	 * "$body", "$name" and "text/plain", path becomes null and the other three take those texts.
	 * If no radio is selected, the config comes back unchanged.
	 */
	public AttachmentConfig getAttachment() {
		if (attachment == null) {
			attachment = new AttachmentConfig();
		}
		for (Button radio: radioButtons) {
			if (!radio.getSelection()) {
				continue;
			}
			// The radio's data is the id given to createRadioOption.
			if ("static".equals(radio.getData())) {
				attachment.path = staticPathText.getText();
				attachment.mimeType = null;
				attachment.fileName = null;
				attachment.content = null;
			} else if ("local".equals(radio.getData())) {
				attachment.path = localFieldCombo.getText();
				attachment.mimeType = null;
				attachment.fileName = null;
				attachment.content = null;
			} else if ("record".equals(radio.getData())) {
				attachment.path = null;
				attachment.content = dataFieldCombo.getText();
				attachment.fileName = nameFieldCombo.getText();
				attachment.mimeType = mimeFieldCombo.getText();
			}
			break;
		}

		return attachment;
	}

	void createStaticPage(Composite parent) {
		// Focusing the text or the Browse button selects this option, so typing in a field also
		// chooses it.
		FocusAdapter focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				selectType("static");
			}
		};
		Composite cont2 = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.marginHeight = 10;
		gl.marginWidth = 30;
		cont2.setLayoutData(gd);
		cont2.setLayout(gl);

		staticPathText = new Text(cont2, SWT.SINGLE | SWT.BORDER);
		staticPathText.setLayoutData(gd);
		staticPathText.addFocusListener(focusListener);

		Button pickFileButton = new Button(cont2, SWT.PUSH);
		pickFileButton.setText("Browse");
		pickFileButton.addFocusListener(focusListener);
		pickFileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// browseUrl returns either the picked result or the unchanged current text; a
				// blank result leaves the field as it is.
				Object o = browseUrl((Control) getParentShell());
				if (o != null && o.toString().trim().length() > 0) {
					staticPathText.setText(o.toString());
				}
			}
		});
	}

	void createLocalPage(Composite parent) {
		FocusAdapter focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				selectType("local");
			}
		};
		Composite cont2 = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.marginHeight = 10;
		gl.marginWidth = 30;
		cont2.setLayoutData(gd);
		cont2.setLayout(gl);

		java.lang.String[] fieldNames = getFieldNames();

		localFieldCombo = new Combo(cont2, SWT.DROP_DOWN);
		localFieldCombo.addFocusListener(focusListener);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		localFieldCombo.setLayoutData(gd);

		// Items are set only when metadata yields at least one field.
		if (fieldNames != null && fieldNames.length > 0) {
			localFieldCombo.setItems(getFieldNames());
		}
	}

	void createRecordPage(Composite parent) {
		FocusAdapter focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				selectType("record");
			}
		};
		Composite cont2 = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// This one GridData is shared by the three labels and the three combos. In the
		// three-column grid, the labels fill the first row and the combos fill the second, so they
		// line up.
		gd.minimumWidth = 100;
		gd.widthHint = 100;
		GridLayout gl = new GridLayout();
		gl.numColumns = 3;
		gl.marginHeight = 10;
		gl.marginWidth = 30;
		gl.verticalSpacing = 5;
		gl.horizontalSpacing = 10;
		cont2.setLayoutData(gd);
		cont2.setLayout(gl);

		final Label dataLabel = new Label(cont2, SWT.NONE);
		dataLabel.setLayoutData(gd);
		dataLabel.setText("Attachment content");

		final Label nameLabel = new Label(cont2, SWT.NONE);
		nameLabel.setLayoutData(gd);
		nameLabel.setText("Name");

		final Label mimeLabel = new Label(cont2, SWT.NONE);
		mimeLabel.setLayoutData(gd);
		mimeLabel.setText("Mime type");

		java.lang.String[] fieldNames = getFieldNames();

		dataFieldCombo = new Combo(cont2, SWT.DROP_DOWN);
		dataFieldCombo.setLayoutData(gd);
		if (fieldNames != null && fieldNames.length > 0) {
			dataFieldCombo.setItems(fieldNames);
		}
		dataFieldCombo.addFocusListener(focusListener);

		nameFieldCombo = new Combo(cont2, SWT.DROP_DOWN);
		nameFieldCombo.setLayoutData(gd);
		if (fieldNames != null && fieldNames.length > 0) {
			nameFieldCombo.setItems(fieldNames);
		}
		nameFieldCombo.addFocusListener(focusListener);

		mimeFieldCombo = new Combo(cont2, SWT.DROP_DOWN);
		mimeFieldCombo.setLayoutData(gd);
		mimeFieldCombo.addFocusListener(focusListener);
		// Holds the mime types, plus, when fields exist, one empty separator and the fields. With
		// 7 mime types and 2 fields that gives 10 entries: indexes 0-6 are mime types, 7 is "",
		// and 8-9 are the fields.
		java.lang.String[] comboData = new java.lang.String[mimeTypes.length + (fieldNames != null && fieldNames.length > 0 ? 1 + fieldNames.length : 0)];
		System.arraycopy(mimeTypes, 0, comboData, 0, mimeTypes.length);
		if (fieldNames != null && fieldNames.length > 0) {
			comboData[mimeTypes.length] = ""; // separator
			System.arraycopy(fieldNames, 0, comboData, mimeTypes.length + 1, fieldNames.length);
		}
		mimeFieldCombo.setItems(comboData);
	}

	/**
	 * Filled in creation order (static, local, record); selectType and getAttachment iterate over
	 * it.
	 */
	ArrayList<Button> radioButtons = new ArrayList<Button>();
	/**
	 * A click on the selected option selects it again (with no radio group the click cleared it);
	 * any other click selects the clicked option.
	 */
	SelectionAdapter radioSelectionListener = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			java.lang.String type = (java.lang.String) ((Button) e.getSource()).getData();
			// A repeat click unchecks the radio, because there is no group, so the option is
			// selected again. selectedType is then set to null, and the next click on that radio
			// takes the else branch.
			if (type.equals(selectedType)) {
				selectType(selectedType);
				selectedType = null;
			} else {
				selectType(type);
			}
		}
	};

	Composite createRadioOption(Composite parent, java.lang.String id, java.lang.String radioButtonText, java.lang.String subLabelText) {
		Composite cont = new Composite(parent, SWT.NO_RADIO_GROUP);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		cont.setLayoutData(gd);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		cont.setLayout(gl);

		Button radioButton = new Button(cont, SWT.RADIO);
		radioButton.setData(id);
		Font f = radioButton.getFont();
		// Same font face and style, 3 points taller; a 9-point default becomes 12.
		radioButton.setFont(new Font(f.getDevice(), f.getFontData()[0].getName(), f.getFontData()[0].getHeight() + 3, f.getFontData()[0].getStyle()));
		radioButton.setText(radioButtonText);
		radioButton.addSelectionListener(radioSelectionListener);
		// Starts unselected; applyAttachment selects the radio that matches the parsed config.
		radioButton.setSelection(false);
		radioButtons.add(radioButton);

		if (subLabelText != null) {
			Label subLabel = new Label(cont, SWT.WRAP);
			subLabel.setText(subLabelText);
			// Gray text marks the hint as secondary to the radio label.
			Color c = new Color(subLabel.getDisplay(), 100, 100, 100);
			subLabel.setForeground(c);
			GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
			gd2.horizontalIndent = 30;
			// A width hint gives the wrapping label a width to break lines at, even inside a fill
			// layout.
			gd2.widthHint = 550;
			subLabel.setLayoutData(gd2);
		}

		return cont;
	}

	/**
	 * Selects only the radio whose data equals id and deselects the rest; an id matching no radio
	 * leaves none selected.
	 */
	public void selectType(java.lang.String id) {
		selectedType = id;

		for (Button radio: radioButtons) {
			radio.setSelection(id.equals(radio.getData()));
		}
	}

	/**
	 * If building or serializing the attachment throws, the trace is printed and value keeps its
	 * earlier content, and the dialog still closes as confirmed.
	 */
	@Override
	protected void okPressed() {
		try {
			value = getAttachment().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.okPressed();
	}

	/**
	 * After Cancel this is null; after OK it is the serialized attachment.
	 */
	public java.lang.String getValue() {
		return value;
	}

	/**
	 * Opens a URLDialog in single-URL mode, prefilled with the current static path and configured
	 * with the graph.
	 */
	protected Object browseUrl(Control cellEditorWindow) {
		java.lang.String value = staticPathText.getText();
		URLDialog dialog = new URLDialog(getShell());
		dialog.setInputData(value);
		URLDialogConfiguration conf = new URLDialogConfiguration(graph);
		conf.setSingleURL(true);
		dialog.setConfiguration(conf);

		// On cancel it returns the path it started with, so the caller's text stays the same.
		return dialog.open() == Dialog.OK ? dialog.getResult() : value;

	}

}
