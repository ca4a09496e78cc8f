package com.tordarel.gui.jface.dialogs;

import java.util.Collections;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.data.formatter.StructureFormatter;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import com.tordarel.gui.jface.FieldListViewer;

/**
 * Dialog for editing XML masks, allows dragging fields from metadata into the mask area.
 */
public class MaskEditorDialog extends Dialog {
	
	/**
	 * Field list displaying metedata fields.
	 */
	private FieldListViewer fieldList;
	
	/**
	 * The title of this dialog.
	 */
	private String title;
	
	/**
	 * The result of this dialog.
	 */
	private String mask;

	/**
	 * Validator of the input.
	 */
	private IInputValidator validator;
	
	/**
	 * Button to generate the default mask.
	 */
	private Button generateButton;
	
	/**
	 * Styled text component for mask editing.
	 */
	private StyledText maskText;
	
	/**
	 * Spare text component.
	 */
	private Text spareText;
	
	/**
	 * Default mask to be used when generate mask is requested. If null, default mask
	 * is generated from data metadata.
	 */
	private String defaultMask;
	
	/**
	 * Button ids 0 and 1 are taken by JFace's OK and Cancel buttons, so the generate button needs
	 * a different id.
	 */
	private static final int GENERATE_BUTTON_ID = 2;
	
	/**
	 * Metadata to be used in the dialog.
	 */
	private DataRecordMetadata metadata;
	
	/**
	 * Creates dialog.
	 * @param parentShell parent shell of the dialog
	 * @param dialogTitle title of the dialog
	 * @param mask initial input value, if null, blank editor is provided
	 * @param defaultValue default mask to be used for generating default mask, if null,
	 * default mask is generated from metadata
	 * @param metadata metadata to take fields for editing mask
	 * @param validator validator to validate input
	 */
	public MaskEditorDialog(Shell parentShell, String dialogTitle, String mask, String defaultValue, 
			DataRecordMetadata metadata, IInputValidator validator) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
		this.title = dialogTitle;
		// A null initial mask becomes an empty string. getMask therefore returns a non-null value
		// when the dialog is cancelled.
		this.mask = mask == null ? "" : mask;
		this.defaultMask = defaultValue;
		this.validator = validator;
		// Without metadata, an empty record named from the messages is used. The field list and
		// default mask generation then always have a record to work with.
		this.metadata = metadata != null ? metadata 
				: new DataRecordMetadata(JFaceDialogsMessages.XmlCreateEditorDialog_new_metadata_name);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) shell.setText(title);
	}
	
	@Override
	public void createButtonsForButtonBar(Composite parent) {
		// JFace creates the dialog area before the button bar, so maskText already exists when
		// this method sets its initial text.
		super.createButtonsForButtonBar(parent);

		// create separate button to generate mask from metadata
		Button auto = createButton(parent, GENERATE_BUTTON_ID, 
				JFaceDialogsMessages.XmlCreateEditorDialog_generate_xml, false);
		auto.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// An explicit default mask takes precedence. Only when none was given is the mask
				// generated from the record metadata.
				if (defaultMask == null) {
					maskText.setText(StructureFormatter.createDefaultMask(metadata));
				} 
				else {
					maskText.setText(defaultMask);
				}
			}
		});
		
		if (mask != null) maskText.setText(mask);
	}
	
	@Override
	public Control createDialogArea(Composite parent) {
		// create a composite with standard margins and spacing
		Composite composite = (Composite) super.createDialogArea(parent);
		
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite innerComposite = new Composite(composite, SWT.NONE);
		innerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridLayout gl = new GridLayout();
		gl.numColumns=2;
		gl.makeColumnsEqualWidth=false;
		innerComposite.setLayout(gl);
		
		Composite listComposite = new Composite(innerComposite, SWT.NONE);
		listComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		gl = new GridLayout();
        gl.numColumns = 1;
        listComposite.setLayout(gl);

		Label cloverLabel = new Label(listComposite, SWT.None);
		cloverLabel.setText(JFaceDialogsMessages.XmlCreateEditorDialog_metadata_label);
		
		fieldList = new FieldListViewer(SWT.SINGLE, true);
		fieldList.createControl(listComposite);
		// The viewer takes a collection of records, so the single record is wrapped in a
		// one-element set.
		fieldList.setMetadata(Collections.singleton(metadata));
		fieldList.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// insert field at the position of the cursor if the field list is double clicked
		fieldList.getControl().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Only the first selected field is inserted, as "$name" at the caret position.
				if (fieldList.getSelectedFields(false).size() != 0) {
					maskText.insert('$' + fieldList.getSelectedFields(false).iterator().next().getName());
				}
			}
		});
		
		// attach drag source to the list of metadata fields
		DragSource source = new DragSource(fieldList.getControl(), DND.DROP_COPY | DND.DROP_MOVE);
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		source.setTransfer(types);
		source.addDragListener(new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				if (fieldList.getSelectedFields(false).size() == 0) // if nothing is selected, cancel the dragging
					event.doit = false;
			}
			public void dragSetData(DragSourceEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					StringBuilder builder = new StringBuilder();
					// Multiple selected fields are joined by single spaces. For example, fields a
					// and b are dropped as "$a $b".
					for (DataFieldMetadata metadata: fieldList.getSelectedFields(false)) {
						if (builder.length() != 0) {
							builder.append(" ");
						}
						builder.append('$').append(metadata.getName());
					}
					event.data = builder.toString();
				}
			}
		});
		
		Composite textComposite = new Composite(innerComposite, SWT.NONE);
		textComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		gl = new GridLayout();
        gl.numColumns = 1;
        textComposite.setLayout(gl);
		
		// A monospaced font keeps the columns of the mask text aligned.
		Font textFont = new Font(null, new FontData[] { new FontData("Courier New", 10, SWT.NORMAL) });

		GridData data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        data.verticalAlignment = SWT.FILL;
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
		
		Label textFieldLabel = new Label(textComposite, SWT.None);
		textFieldLabel.setText(JFaceDialogsMessages.XmlCreateEditorDialog_mask_label);
		maskText = new StyledText(textComposite, SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER);
		maskText.setFont(textFont);
		maskText.setLayoutData(data);
		
		// attach drop target to the mask styled text
		DropTarget maskDrop = new DropTarget(maskText, DND.DROP_COPY | DND.DROP_MOVE);
		maskDrop.setTransfer(types);
		// The drop target accepts the same text transfer type that the field list offers as a drag
		// source.
		maskDrop.addDropListener(new StyledTextDropAdapter(maskText));
		
		applyDialogFont(composite);
		
		return composite;
	}
	
    @Override
	protected void okPressed() {
		// mask value is extracted from text component only if the Ok button is pressed
		String text = maskText.getText();
		String error = validator != null ? validator.isValid(text) : null;
		if (error != null) {
			MessageDialog.openError(getShell(), title, error);
			return;
		}
		mask = text;
		super.okPressed();
	}
    
    /**
     * @return edited mask
     */
    public String getMask() {
    	return mask;
    }
}
