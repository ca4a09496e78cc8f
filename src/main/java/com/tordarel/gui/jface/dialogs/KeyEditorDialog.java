/*
 * Lets the user build an ordered key from the fields of one record metadata by moving fields
 * between a field viewer on the left and a key list on the right, using buttons, double-clicks,
 * the Delete key or drag and drop. An initial delimited string is split and matched against the
 * metadata's field names when the buttons are created. OK joins the key list back into value,
 * which getValue returns, and any other button sets value to null. keySize and duplicatedKey limit
 * what can be added, and addButton is enabled or disabled to match. Every change to keyList
 * refreshes the field viewer, because the viewer shows fields already in the key in bold.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.FieldListViewer;
import com.tordarel.gui.jface.MetadataTreePanel;
import com.tordarel.gui.utils.IconRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.joinKey.JoinKeyUtils;

/**
 * A KeyEditorDialog asks the user for a new key part. The
 * value can be retrieved using <code>getValue()</code> after
 * the dialog is closed.
 */
public class KeyEditorDialog extends TrayDialog {

	/**
	 * Default text of the label above the left list, read when leftListLabel is initialised.
	 */
	public static final TextResource FIELD_LABEL = GraphEditor.getResources().createText("KeyEditorDialog.FieldLabel", "Fields:");

	public static final TextResource KEY_LABEL = GraphEditor.getResources().createText("KeyEditorDialog.KeyLabel", "Key parts:");
	
	/**
	 * Title of the error shown when the initial value holds more valid fields than keySize allows.
	 */
	protected static final TextResource errorTitle = GraphEditor.getResources().createText("KeyEditorDialog.ErrorTitle", "Error when creating key");

	protected static final TextResource keySizeErrorMessage = GraphEditor.getResources().createText("KeyEditorDialog.KeySizeErrorMessage", "Input value has more fields then allowed. Additional fields will be ignored.");
	
	/**
	 * The drag payload is only a marker string, never field names. Each drop target acts only on
	 * the other list's marker, so text dragged from elsewhere, or a list dropped on itself, does
	 * nothing.
	 */
	protected static final String dndFromLeftMarker = "eventDNDfromLeft";

	protected static final String dndFromRightMarker = "eventDNDfromRight";
	
	private String dialogTitle;

	private String leftListLabel = FIELD_LABEL.toString(); // default label

	private String rightListLabel = KEY_LABEL.toString(); // default label

	/**
	 * Holds the initial string until OK replaces it with the joined key list, or until another
	 * button sets it to null.
	 */
	private String value = null;

	private IInputValidator validator;

	private Button okButton;

	private FieldListViewer fieldViewer;

	protected Label keyLabel;

	protected List keyList;

	private Text keyText;

	protected DataRecordMetadata metadata;

	/**
	 * When true, addSelectedFields adds a field even if its name is already in keyList.
	 */
	protected boolean duplicatedKey = false; // allow/disallow key duplicates

	/**
	 * A value of zero blocks every addition, because both add checks need the item count to be
	 * below keySize.
	 */
	protected int keySize = -1; // max allowed size of key (if < 0 no limit)

	private Button addButton;
	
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
	 * @param metadata
	 *            the metadata whose fields can be used as key parts
	 * @param validator
	 *            an input validator, or <code>null</code> if none
	 */
	public KeyEditorDialog(Shell parentShell, String dialogTitle, String initialValue, DataRecordMetadata metadata, IInputValidator validator) {
		super(parentShell);
		this.dialogTitle = dialogTitle;
		value = initialValue;
		this.validator = validator;
		this.metadata = metadata;
		// Adds SWT.RESIZE so the shell can be resized; the key list and field viewer fill the
		// extra space through GridData.FILL_BOTH.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Any button other than OK clears value, so getValue returns null after Cancel. For OK,
		// okPressed sets value later, inside super.buttonPressed.
		if (buttonId != IDialogConstants.OK_ID) {
			value = null;
		}
		super.buttonPressed(buttonId);
	}

	/*
	 * (non-Javadoc) Method declared on Window.
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (dialogTitle != null) {
			shell.setText(dialogTitle);
		}
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		fieldViewer.getControl().setFocus();
		
		// Set the initial values (when exists). Do not use validity check.
		if (!StringUtils.isEmpty(value)) {
			Map<String, ?> metadataFieldNames = metadata.getFieldNamesMap();
			String[] keys = org.aldetec.util.string.StringUtils.split(value);
			for (int i = 0; i < keys.length; i++) {
				// Only the first item JoinKeyUtils returns for each part is used. Parts that do
				// not name a field of the metadata are dropped without any message.
				String key = JoinKeyUtils.getMappingItemsFromMappingString(keys[i])[0];
				if (metadataFieldNames.containsKey(key)) {
					// Example: with keySize 2 and three valid initial parts, two are added, the
					// error is shown once and the loop stops. Duplicates are kept here whatever
					// duplicatedKey says.
					if (keySize < 0 || keyList.getItemCount() < keySize) { // if keySize is reached, ignore additional fields (and show message)
						keyList.add(key);
					} else {
						MessageDialog.openError(getShell(), errorTitle.toString(), keySizeErrorMessage.toString());
						break;
					}
				}
			}
		}
		// Refreshes the viewer so the loaded key fields appear in bold.
		fieldViewer.refreshView();
		// Disables adding when the loaded key already fills keySize, for example two loaded parts
		// with keySize 2.
		addButton.setEnabled(keySize < 0 || keyList.getItemCount() < keySize);
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		Composite innerComposite = new Composite(composite, SWT.NONE);
		innerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout();
		gl.numColumns = 4; // FIELDS, ADD/RM, KEY_FIELDS, UP/DOWN
		gl.verticalSpacing = 10;
		innerComposite.setLayout(gl);

		Composite fieldComposite = new Composite(innerComposite, SWT.NONE);
		fieldComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		gl = new GridLayout();
		gl.numColumns = 1;
		fieldComposite.setLayout(gl);
	
		Label fieldLabel = new Label(fieldComposite, SWT.NONE);
		fieldLabel.setText(leftListLabel);
	
		this.fieldViewer = new FieldListViewer(MetadataTreePanel.TreeOptions.SHOW_METADATA, true);
		// fields already used as key parts are shown in bold
		fieldViewer.setVisualsProvider(new MetadataTreePanel.NullMetadataVisuals<DataRecordMetadata, DataFieldMetadata>() {
			@Override
			public Font getFieldFont(DataFieldMetadata fieldMetadata) {
				// keyList can still be null here, because the viewer gets its metadata, and may
				// ask for fonts, before keyList is created further down.
				if (keyList != null && keyList.indexOf(fieldMetadata.getName()) != -1) {
					return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
				}
				return JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
			}
		});
		fieldViewer.createControl(fieldComposite);
		fieldViewer.setMetadata(Collections.singleton(metadata));

		// Dropping items dragged from the key list onto the field viewer removes the key list's
		// current selection, which is what was dragged.
		DropTarget target = new DropTarget(fieldViewer.getControl(), DND.DROP_MOVE | DND.DROP_COPY);
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		target.setTransfer(types);
		target.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
					if (event.data instanceof String && ((String)event.data).equals(dndFromRightMarker)) {
						removeSelectedKeys(null);
					}
				}
			}
		});

		DragSource source = new DragSource(fieldViewer.getControl(), DND.DROP_MOVE | DND.DROP_COPY);
		source.setTransfer(types);
		source.addDragListener(new DragSourceAdapter() {
			@Override
			public void dragStart(DragSourceEvent event) {
				// Cancels the drag when no field is selected, so an empty drag never reaches the
				// key list.
				if (fieldViewer.getSelectedFields(false).isEmpty()) {
					event.doit = false;
				}
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					// Only the marker is sent; the drop handler reads the real selection from the
					// source widget itself.
					event.data = dndFromLeftMarker;
				}
			}
		});

		Composite buttonComposite = new Composite(innerComposite, SWT.NONE);
		gl = new GridLayout();
		gl.numColumns = 1;
		buttonComposite.setLayout(gl);

		// addButton is kept in a field so that the add and remove paths can switch its enabled
		// state as the key fills or empties.
		addButton = new Button(buttonComposite, SWT.NONE);
		addButton.setImage(IconRegistry.getImage("icons/navRight.png"));
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addSelectedFields(e);
			}
		});

		Button buttonLeft = new Button(buttonComposite, SWT.NONE);
		buttonLeft.setImage(IconRegistry.getImage("icons/navLeft.png"));
		buttonLeft.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeSelectedKeys(e);
			}
		});

		// key fields part
		Composite keyComposite = new Composite(innerComposite, SWT.NONE);
		keyComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		gl = new GridLayout();
		gl.numColumns = 1;
		keyComposite.setLayout(gl);

		keyLabel = new Label(keyComposite, SWT.NONE);
		keyLabel.setText(rightListLabel);
		// SWT.MULTI allows several keys to be removed at once, but the move buttons act only when
		// exactly one item is selected.
		this.keyList = new List(keyComposite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		keyList.setLayoutData(new GridData(GridData.FILL_BOTH));
		keyList.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Pressing Delete in the key list removes the selected keys.
				if (e.character == SWT.DEL) {
					removeSelectedKeys(null);
				}
			}
		});
		keyList.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				removeSelectedKeys(null);
			}
		});
		// Double-clicking in the field viewer adds its selected fields, under the same limits as
		// the add button.
		fieldViewer.getControl().addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				addSelectedFields(null);
			}
		});

		// Reuses the local variables; the drag source and drop target created earlier stay
		// attached to the field viewer.
		source = new DragSource(keyList, DND.DROP_MOVE | DND.DROP_COPY);
		source.setTransfer(types);
		source.addDragListener(new DragSourceAdapter() {
			@Override
			public void dragStart(DragSourceEvent event) {
				if (keyList.getSelectionCount() == 0) {
					event.doit = false;
				}
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					event.data = dndFromRightMarker;
				}
			}
		});

		target = new DropTarget(keyList, DND.DROP_MOVE | DND.DROP_COPY);
		target.setTransfer(types);
		target.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
					if (event.data instanceof String && ((String)event.data).equals(dndFromLeftMarker)) {
						addSelectedFields(null);
					}
				}
			}
		});

		Composite verticalButtonComposite = new Composite(innerComposite, SWT.NONE);
		gl = new GridLayout();
		gl.numColumns = 1;
		verticalButtonComposite.setLayout(gl);

		Button buttonTop = new Button(verticalButtonComposite, SWT.NONE);
		buttonTop.setImage(IconRegistry.getImage("icons/navTop.png"));
		buttonTop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveToTop(e);
			}
		});

		Button buttonUp = new Button(verticalButtonComposite, SWT.NONE);
		buttonUp.setImage(IconRegistry.getImage("icons/navUp.png"));
		buttonUp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveUp(e);
			}
		});

		Button buttonDown = new Button(verticalButtonComposite, SWT.NONE);
		buttonDown.setImage(IconRegistry.getImage("icons/navDown.png"));
		buttonDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveDown(e);
			}
		});

		Button buttonFloor = new Button(verticalButtonComposite, SWT.NONE);
		buttonFloor.setImage(IconRegistry.getImage("icons/navFloor.png"));
		buttonFloor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveToBottom(e);
			}
		});
		
	    applyDialogFont(composite);
        // Attaches the help context to the whole dialog area.
        HelpSupport.setHelp(composite, "KeyEditorDialog");
		return composite;
	}

	protected void moveToBottom(SelectionEvent e) {
		// The item is removed by its text, appended at the new end and selected again by its text,
		// so it stays selected after the move.
		if (keyList.getSelectionCount() == 1) {
			String s = keyList.getItem(keyList.getSelectionIndex());
			keyList.remove(s);
			keyList.add(s, keyList.getItemCount());
			keyList.setSelection(new String[] { s });
		}
	}

	protected void moveDown(SelectionEvent e) {
		if (keyList.getSelectionCount() == 1) {
			int i = keyList.getSelectionIndex();
			String s = keyList.getItem(i);
			keyList.remove(s);
			// Example: with items a, b, c and c selected (i = 2), the removal leaves a count of 2,
			// so c is added back at 2 and stays last. With a selected (i = 0), it is added at 1.
			keyList.add(s, (i < keyList.getItemCount() ? i + 1 : keyList.getItemCount()));
			keyList.setSelection(new String[] { s });
		}
	}

	protected void moveUp(SelectionEvent e) {
		if (keyList.getSelectionCount() == 1) {
			int i = keyList.getSelectionIndex();
			String s = keyList.getItem(i);
			keyList.remove(s);
			// At the top (i = 0) the item is added back at 0, so it does not move.
			keyList.add(s, (i > 0 ? i - 1 : 0));
			keyList.setSelection(new String[] { s });
		}
	}

	protected void moveToTop(SelectionEvent e) {
		if (keyList.getSelectionCount() == 1) {
			String s = keyList.getItem(keyList.getSelectionIndex());
			keyList.remove(s);
			keyList.add(s, 0);
			keyList.setSelection(new String[] { s });
		}
	}

	protected void removeSelectedKeys(SelectionEvent e) {
		// Removes every selected index. Afterwards, adding is enabled again whenever the count is
		// below the limit; nothing is disabled, because removal can only lower the count.
		keyList.remove(keyList.getSelectionIndices());
		if (keySize < 0 || keyList.getItemCount() < keySize) {
			addButton.setEnabled(true);
		}
		fieldViewer.refreshView();
	}

	protected void addSelectedFields(SelectionEvent e) {
		// Returns at once when the key is already full; a keySize of zero or less does not stop
		// here.
		if (keySize > 0 && keyList.getItemCount() >= keySize) {
			return;
		}
        Collection<DataFieldMetadata> selectedMetadata = fieldViewer.getSelectedFields(false);
        // Adds the selected fields in order, skipping names already present unless duplicatedKey
        // is set, and stops adding once keySize is reached. Example: with keySize 3, one key
        // present and four new fields selected, two are added and the add button is disabled.
        for(DataFieldMetadata selected: selectedMetadata)
        if (duplicatedKey || keyList.indexOf(selected.getName()) == -1)
        	if (keySize < 0 || keyList.getItemCount() < keySize) {
        		keyList.add(selected.getName());
        	}
        if (keySize > 0 && keyList.getItemCount() >= keySize) {
        	addButton.setEnabled(false);
        }
        fieldViewer.refreshView();
	}

	/**
	 * Joins the key parts into the value of this dialog.
	 */
	@Override
	protected void okPressed() {
		// Each item is followed by the delimiter, and one trailing character is cut afterwards, so
		// items a and b give a, delimiter, b. An empty list gives the empty string, not null.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keyList.getItemCount(); i++) {
			sb.append(keyList.getItem(i));
			sb.append(Defaults.Component.KEY_FIELDS_DELIMITER);
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		value = sb.toString();
		// Called last so that the dialog closes with the OK return code only after value is set.
		super.okPressed();
	}

	/**
	 * Returns the string typed into this input dialog.
	 * 
	 * @return the input string
	 */
	public String getValue() {
		// Returns null after Cancel, the joined key after OK, and the empty string after OK with
		// no key parts.
		return value;
	}

	/**
	 * @return the leftListLabel
	 */
	public String getLeftListLabel() {
		return leftListLabel;
	}

	/**
	 * @param leftListLabel the leftListLabel to set
	 */
	public void setLeftListLabel(String leftListLabel) {
		// Read only when createDialogArea builds the label, so it must be set before the dialog is
		// opened.
		this.leftListLabel = leftListLabel;
	}

	/**
	 * @return the rightListLabel
	 */
	public String getRightListLabel() {
		return rightListLabel;
	}

	/**
	 * @param rightListLabel the rightListLabel to set
	 */
	public void setRightListLabel(String rightListLabel) {
		// Like the left label, this is read only when the dialog area is built.
		this.rightListLabel = rightListLabel;
	}

	/**
	 * @return the duplicatedKey
	 */
	public boolean isDuplicatedKey() {
		return duplicatedKey;
	}

	/**
	 * @param duplicatedKey the duplicatedKey to set
	 */
	public void setKeyDuplicates(boolean duplicatedKey) {
		// Takes effect on the next addition; keys loaded from the initial value are not checked
		// against it.
		this.duplicatedKey = duplicatedKey;
	}

	/**
	 * @return the keySize
	 */
	public int getKeySize() {
		return keySize;
	}

	/**
	 * @param keySize the keySize to set
	 */
	public void setKeySize(int keySize) {
		// Call before open, because the initial load and the first enabled state of addButton both
		// read it. A negative value means no limit.
		this.keySize = keySize;
	}

}
