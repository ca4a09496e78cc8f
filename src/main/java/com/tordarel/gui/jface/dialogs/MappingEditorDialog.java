/*
 * Edits an attachments definition string with an AttachmentsEditor, offering fields of the given
 * record metadata in a list on the left. Selected fields become space-separated $-prefixed
 * references, which reach the editor through the add button or by drag and drop. The left list and
 * the button exist only when metadata is given; otherwise only the editor is shown. OK serializes
 * the editor model into attachmentsValue, and any other button clears it, so getAttachmentsValue
 * returns null after a cancel.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.AttachmentsEditor;
import com.tordarel.gui.jface.FieldListViewer;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.ExProperties;

public class MappingEditorDialog extends TrayDialog {
	public static final String FIELD_LABEL = JFaceDialogsMessages.AttachmentsEditorDialog_field_label;
	public static final String PROPERTIES_LABEL = JFaceDialogsMessages.AttachmentsEditorDialog_properties_label;
	protected final static String DRAG_DATA_ID = "eventDNDfromLeft";
	TableViewer tableViewer;
	ExProperties properties;
	AttachmentsEditor attachmentsEditor;

	private String title;
	private String fieldLabelText = FIELD_LABEL.toString();
	private String propertiesLabelText = PROPERTIES_LABEL.toString();
	/**
	 * Starts as the initial value handed to the AttachmentsEditor; replaced by the model string on
	 * OK and set to null by any other button.
	 */
	private String attachmentsValue = null;
	private IInputValidator validator;
	private Button okButton;

	private FieldListViewer fieldViewer;
	protected Label attachmentsLabel;

	private Text textField;

	protected DataRecordMetadata metadata;

	private Button addButton;
	ETLGraph graph;

	public MappingEditorDialog(Shell parentShell, String dialogTitle, String initialValue, DataRecordMetadata metadata, ETLGraph graph, IInputValidator validator) {
		super(parentShell);
		title = dialogTitle;
		attachmentsValue = initialValue;
		this.validator = validator;
		this.metadata = metadata;
		this.graph = graph;
		 setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected void buttonPressed(int buttonId) {
		// Runs before the superclass, which for OK calls okPressed; any other button, Cancel
		// included, leaves null for the caller.
		if (buttonId != IDialogConstants.OK_ID) {
			attachmentsValue = null;
		}
		super.buttonPressed(buttonId);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		// Fill fields to all panels
		if (metadata != null) {
			// Runs after createDialogArea in JFace's content creation, so fieldViewer already
			// exists whenever metadata is non-null.
			fieldViewer.getControl().setFocus(); 
			fieldViewer.setMetadata(Collections.singletonList(metadata));
		}
	}

	/**
	 * True when the field's $-reference equals the path, content, MIME type or file name of any
	 * attachment. Example: field body matches an attachment whose content is $body. Returns false
	 * while there is no editor, model or attachment list.
	 */
	protected boolean isAttachmentField(DataFieldMetadata field) {
		if (attachmentsEditor == null || attachmentsEditor.getModel() == null
				|| attachmentsEditor.getModel().getAttachments() == null)
			return false;
		AttachmentsEditor.AttachmentModel model = attachmentsEditor.getModel();

		for (AttachmentsEditor.AttachmentConfig desc : model.getAttachments()) {
			String fieldName = toFieldReference(field.getName());
			if (fieldName == null)
				continue;
			if (fieldName.equals(desc.getPath()) || fieldName.equals(desc.getContent())
					|| fieldName.equals(desc.getMimeType()) || fieldName.equals(desc.getFileName())) {
				return true;
			}
		}
		return false;
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = ( Composite ) super.createDialogArea(parent);

		// Setup dialog's composite
		Composite innerComposite = new Composite(composite, SWT.NONE);
		innerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl = new GridLayout();
		// Three columns hold the field list, the add button and the editor; without metadata the
		// single column holds only the editor.
		gl.numColumns = (metadata != null ? 3 : 1);
		gl.verticalSpacing = 10;
		innerComposite.setLayout(gl);

		// Setup left list and his label
		if (metadata != null) {
			Composite fieldComposite = new Composite(innerComposite, SWT.NONE);
			GridData gd = new GridData(GridData.FILL_VERTICAL);
			gd.minimumWidth = 200;
			fieldComposite.setLayoutData(gd);

			gl = new GridLayout();
			gl.numColumns = 1;
			fieldComposite.setLayout(gl);

			Label fieldLabel = new Label(fieldComposite, SWT.NONE);
			fieldLabel.setText(fieldLabelText);

			// Prepare left list
			fieldViewer = new FieldListViewer(SWT.MULTI, true);
			fieldViewer.createControl(fieldComposite);

			fieldViewer.setMetadata(Collections.singleton(metadata));
			fieldViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			// Start Drag and Drop
			Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
			int op = DND.DROP_MOVE | DND.DROP_COPY;
			DragSource source = new DragSource(fieldViewer.getControl(), op);
			source.setTransfer(types);

			// Drag and Drop listener
			source.addDragListener(new DragSourceAdapter() {
				// Cancels the drag when no field is selected, so an empty reference string is
				// never dropped.
				public void dragStart(DragSourceEvent event) {
					if (fieldViewer.getSelectedFields(false).size() == 0)
						event.doit = false;
				}

				public void dragSetData(DragSourceEvent event) {
					if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
						// Drop data is the same reference string that the add button sends.
						event.data = buildFieldString();
					}
				}

			});
		}

		// Prepare button and listener
		if (metadata != null) {
			Composite buttonComposite = new Composite(innerComposite, SWT.NONE);
			gl = new GridLayout();
			gl.numColumns = 1;
			buttonComposite.setLayout(gl);
			addButton = new Button(buttonComposite, SWT.NONE);
			addButton.setImage(IconRegistry.getImage("icons/navRight.png"));
			addButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					onAddClicked(e);
				}
			});
		}

		// Prepare right list and his label
		Composite attachmentsComposite = new Composite(innerComposite, SWT.NONE);
		attachmentsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		gl = new GridLayout();
		gl.numColumns = 1;
		attachmentsComposite.setLayout(gl);

		attachmentsLabel = new Label(attachmentsComposite, SWT.NONE);
		attachmentsLabel.setText(propertiesLabelText);

		// Built with the initial attachments string and created in both layouts, so
		// attachmentsEditor is always set once the dialog area exists.
		attachmentsEditor = new AttachmentsEditor(attachmentsComposite, graph, attachmentsValue, metadata);
		attachmentsEditor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		attachmentsEditor.addListener(new AttachmentsEditor.AttachmentListener() {
			
			@Override
			public void attachmentsChanged(AttachmentsEditor.AttachmentModel model) {
				// Refreshes the list so it reflects the current attachment state. fieldViewer
				// exists only when metadata was given.
				if (fieldViewer != null) {
					fieldViewer.refreshView();
				}
			}
		});		
		
		// Wrap everything to dialog
		applyDialogFont(composite);
		return composite;
	}
	
	/**
	 * Example: field id becomes $id; the result is never null.
	 */
	protected static String toFieldReference(String fieldName) {
		return "$"+fieldName; 
	}
	
	/**
	 * Only reachable through addButton, which exists only with metadata, so fieldViewer is
	 * non-null here.
	 */
	protected void onAddClicked(SelectionEvent e) {
		// Add to right list as new row
		attachmentsEditor.addAttachment(buildFieldString());
		fieldViewer.refreshView();
	}

	/**
	 * Joins selected field references with single spaces: id and name give $id $name, and no
	 * selection gives an empty string.
	 */
	String buildFieldString() {
		Collection<DataFieldMetadata> fields = fieldViewer.getSelectedFields(false);
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (DataFieldMetadata field: fields) {
			if (!first) {
				sb.append(" ");
			}
			first = false;
			sb.append(toFieldReference(field.getName()));
		}
		return sb.toString();
	}

	@Override
	protected void okPressed() {
			// If serializing fails, the trace is printed and attachmentsValue keeps its earlier
			// value, but the dialog still closes with OK.
			try {
				attachmentsValue = attachmentsEditor.getModel().toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		super.okPressed(); 
	}

	public String getAttachmentsValue() {
		return attachmentsValue;
	}

	public String getFieldLabelText() {
		return fieldLabelText;
	}

	/**
	 * Read only in createDialogArea, so label texts must be set before the dialog opens.
	 */
	public void setFieldLabelText(String leftListLabel) {
		this.fieldLabelText = leftListLabel;
	}

	public String getPropertiesLabelText() {
		return propertiesLabelText;
	}

	public void setPropertiesLabelText(String rightListLabel) {
		this.propertiesLabelText = rightListLabel;
	}

}
