/*
 * Lets the user edit a hash-join key as pairings between master-record fields and slave-record
 * fields, with one tab and mapping editor per slave port. createDialogArea builds the tabs, parses
 * the incoming key text against the master and slave metadata to pre-fill the editors, and runs
 * every tab's validator once. Each validator stores its tab's error in a TabError, which keeps
 * errorCount and the warning icon in step and shows the message while that tab is selected.
 * okPressed asks for confirmation while any tab has an error, then writes the editors, in
 * slave-port order, as '#'-separated groups that getMappingResult returns.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.editors.mapping.modular.BaseMappingValueProvider;
import com.tordarel.gui.editors.mapping.modular.DefaultColumnMappingLabelProvider;
import com.tordarel.gui.editors.mapping.modular.EqualsAutoMapping;
import com.tordarel.gui.editors.mapping.modular.MappingEditor;
import com.tordarel.gui.editors.mapping.modular.MappingItem;
import com.tordarel.gui.editors.mapping.modular.MappingLabelProvider;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.utils.IconRegistry;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.data.Defaults;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.joinKey.JoinKeyUtils;

/**
 * Extension of {@link KeyFieldDialog} for editing of {@link HashJoinKey}. 
 * <br>This editor is typically used in HashJoin based components.
 */
public class HashJoinKeyDialog extends FieldKeyDialog {

	/**
	 * Size in pixels that getInitialSize gives the dialog when it first opens.
	 */
	private static final int DEFAULT_WIDTH = 600;
	private static final int DEFAULT_HEIGHT = 500;

	private static final int ONE = 1;

	private static final int ZERO = 0;

	/**
	 * Dialog title.
	 */
	private String title;

	/**
	 * Texts for tab titles and mapping-editor headings; createDialogArea replaces any left null
	 * with a JFaceDialogsMessages default, so the setters only matter before the dialog area is
	 * built.
	 */
	private String slaveKeyLabel;
	private String keyMappingLabel;
	private String masterFieldNameLabel;
	private String masterFieldTypeLabel;
	private String slaveKeyFieldMappedLabel;
	private String slaveFieldsLabel;

	private Port masterPort;

	private Port[] slavePorts;

	/**
	 * keyMapping is the key text parsed to pre-fill the editors; mappingResult holds the text
	 * built by okPressed and stays null until OK is confirmed with at least one mapped field.
	 */
	private String keyMapping;
	private String mappingResult;

	private CTabFolder tabFolder;

	/**
	 * One editor per slave port whose metadata loaded, in the order addSlaveTab ran; okPressed
	 * writes groups in this order, so if an earlier port failed to load, group k belongs to the
	 * k-th editor, not the k-th slave port.
	 */
	private Map<Port, MappingEditor> mappingEditors = new LinkedHashMap<Port, MappingEditor>();

	/**
	 * Validators keyed like mappingEditors; validateAll runs them all to set the initial error
	 * state.
	 */
	private Map<Port, ModifyListener> validators = new LinkedHashMap<Port, ModifyListener>();
	
	/**
	 * Error holder per tab; tabs whose slave metadata failed to load have no entry, so selecting
	 * them clears the message.
	 */
	private Map<CTabItem, TabError> tabErrors = new HashMap<CTabItem, TabError>();

	/**
	 * Number of tabs whose TabError currently holds a message; only TabError.setError changes it.
	 */
	private int errorCount = 0;
	
	/**
	 * Required count of mapped fields per slave index; -1, the constructor's fill value, turns the
	 * count check off.
	 */
	private int[] expectedItemCounts;

	/**
	 * Metadata of each slave port by index, filled by addSlaveTab; an entry stays null when
	 * loading failed, which makes the pre-fill loop skip that slave.
	 */
	private DataRecordMetadata[] slaveMetadata;

	/**
	 * Create editor for HashJoin key.
	 * @param parentShell
	 * @param keyMapping
	 * @param masterPort
	 * @param slavePorts
	 */
	public HashJoinKeyDialog(Shell parentShell, String keyMapping, Port masterPort, Port[] slavePorts) {
		super(parentShell);
		
		this.keyMapping = keyMapping;
		this.masterPort = masterPort;
		this.slavePorts = slavePorts;

		// Both arrays are sized to the slave ports so that slaveIndex from addSlaveTab indexes
		// them directly.
		slaveMetadata = new DataRecordMetadata[slavePorts.length];
		
		expectedItemCounts = new int[slavePorts.length];
		Arrays.fill(expectedItemCounts, -1);
		
		setShellStyle(SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.TITLE | SWT.BORDER);
	}
	
	/**
	 * Replaces the array without copying; validators index it by slave position, so it needs one
	 * entry per slave port, and it is read on every validation, not only at creation.
	 */
	public void setExpectedItemCounts(int[] counts) {
		expectedItemCounts = counts;
	}

	/**
	 * @return the mapping if OK pressed, null otherwise
	 */
	public String getMappingResult() {
		// Also stays null when OK is confirmed with no field mapped in any tab, because okPressed
		// then leaves it unset.
		return mappingResult;
	}

	@Override
	protected void okPressed() {
		
		// Answering no returns before anything is built and keeps the dialog open.
		if(errorCount > 0) {
			if(!MessageDialog.openQuestion(null, JFaceDialogsMessages.HashJoinKeyDialog_key_error_title.toString(), 
					JFaceDialogsMessages.HashJoinKeyDialog_key_error_question.toString())) {
				return;
			}
		}

		StringBuilder mapping = new StringBuilder();
		// Each mapped item adds target name, '=', source name and the key-field delimiter; items
		// without a source are left out of the text.
		for (MappingEditor editor : mappingEditors.values()) {
			int start = mapping.length();
			for (MappingItem mappingItem : editor.getMapping()) {
				if (mappingItem.getSource() != null) {
					mapping.append(Defaults.CLOVER_FIELD_INDICATOR); // formats field name like this: $field1
					mapping.append(((FieldKey) mappingItem.getTarget()).getFieldMetadata().getName());
					mapping.append('=');
					mapping.append(Defaults.CLOVER_FIELD_INDICATOR); // formats field name like this: $field1
					mapping.append(((FieldKey) mappingItem.getSource()).getFieldMetadata().getName());
					mapping.append(Defaults.Component.KEY_FIELDS_DELIMITER);
				}
			}
			if (mapping.length() > start) {
				// Overwrites the last character, the trailing delimiter, with the group separator.
				// This replaces the whole delimiter only when it is one character long. An editor
				// that maps nothing adds an empty group.
				mapping.setCharAt(mapping.length() - 1, '#');
			} else {
				mapping.append('#');
			}
		}
		// Each editor leaves one '#', so a longer text holds a mapped field.
		if (mapping.length() > mappingEditors.size()) {
			// Drops the final '#', so groups are separated rather than terminated. With two
			// editors, the first mapping target t to source s and the second nothing, and the
			// field indicators left out, the loop gives t=s##, its length 5 exceeds 2, and the
			// result is t=s#.
			mappingResult = mapping.substring(0, mapping.length() - 1);
		}

		super.okPressed();
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// The message default is used only when setDialogTitle was not called before the area was
		// built.
		if (title == null) {
			title = JFaceDialogsMessages.HashJoinKeyDialog_title.toString();
		}

		getShell().setText(title);
		setTitle(title);

		final Composite composite = (Composite) super.createDialogArea(parent);
		
		tabFolder = new CTabFolder(composite, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Switching tabs shows the stored error of the newly selected tab, or clears the message
		// for a tab without a TabError.
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CTabItem tab = tabFolder.getItem(tabFolder.getSelectionIndex());
				TabError error = tabErrors.get(tab);
				if (error == null) {
					setErrorMessage(null);
				} else {
					setErrorMessage(error.getError());
				}
			}
		});

		DataRecordMetadata masterMetadata = null;

		try {
			// Master metadata is read here for the key parsing below; on failure it stays null, an
			// error label goes under parent and nothing is pre-filled.
			masterMetadata = masterPort.getConnector().getMetadata().getMetadata();
		} catch (MetadataException e) {
			Label errorLabel = new Label(parent, SWT.LEFT);
			errorLabel.setText(JFaceDialogsMessages.HashJoinKeyDialog_error_cannot_load_metadata.toString() + ":\n\n" //$NON-NLS-1$
					+ e.getMessage());
			e.printStackTrace();
		}

		if (slaveKeyLabel == null) {
			slaveKeyLabel = JFaceDialogsMessages.HashJoinKeyDialog_slave_key.toString();
		}

		if (keyMappingLabel == null) {
			keyMappingLabel = JFaceDialogsMessages.HashJoinKeyDialog_key_mapping.toString();
		}

		if (masterFieldNameLabel == null) {
			masterFieldNameLabel = JFaceDialogsMessages.HashJoinKeyDialog_master_field_name.toString();
		}

		if (masterFieldTypeLabel == null) {
			masterFieldTypeLabel = JFaceDialogsMessages.HashJoinKeyDialog_master_field_type.toString();
		}

		if (slaveKeyFieldMappedLabel == null) {
			slaveKeyFieldMappedLabel = JFaceDialogsMessages.HashJoinKeyDialog_slave_key_mapped.toString();
		}

		if (slaveFieldsLabel == null) {
			slaveFieldsLabel = JFaceDialogsMessages.HashJoinKeyDialog_slave_fields.toString();
		}

		// Tabs are built first so the editors exist before the parsed key is applied to them.
		for (int index = 0; index < slavePorts.length; index++) {
			addSlaveTab(slavePorts[index], index);

			//default mapping
			MappingEditor slaveEditor = mappingEditors.get(slavePorts[index]);
			// The editor is missing when that port's metadata could not be loaded.
			if (slaveEditor != null) {
				slaveEditor.setAutoMapping(new EqualsAutoMapping());
			}
		}

		// The parser gets the master record first, then each slave record in port order, including
		// null entries for slaves that failed to load.
		List<DataRecordMetadata> inMetadata = new LinkedList<DataRecordMetadata>();
		inMetadata.add(masterMetadata);
		inMetadata.addAll(Arrays.asList(slaveMetadata));

		// this method checks only structure of key mapping - if is legal
		// the real structure it does not depend on order of metadata passed in 
		// and for any component (because we do not know order of master and 
		// slave port yet)
		String[][][] joiners;
		try {
			joiners = JoinKeyUtils.parseHashJoinKey(keyMapping, inMetadata);
		} catch (ComponentNotReadyException e) {
			MessageDialog.openWarning(getParentShell(), JFaceDialogsMessages.HashJoinKeyDialog_warning.toString(),
					JFaceDialogsMessages.HashJoinKeyDialog_error_invalid_mapping.toString() + ": " + e.getMessage());
			// An empty result makes joiners[1].length zero, so the pre-fill loop below does
			// nothing.
			joiners = new String[2][0][0];
		}

		// Stops at the shorter of the parsed groups and the slave ports, so extra groups in the
		// key text are ignored.
		for (int slaveNum = 0; (slaveNum < joiners[1].length) && (slaveNum < slavePorts.length); slaveNum++) {
			// A null slave entry also means addSlaveTab returned before registering an editor, so
			// this check keeps the editor lookup below from returning null.
			if ((masterMetadata == null) || (slaveMetadata[slaveNum] == null)) {
				continue;
			}
			for (int fieldNum = 0; fieldNum < joiners[1][slaveNum].length; fieldNum++) {
				String slaveField = joiners[0][slaveNum][fieldNum];
				String masterField = joiners[1][slaveNum][fieldNum];

				// The name from joiners[0] is looked up in the master record and the name from
				// joiners[1] in this slave's record; the two results are paired in the editor call
				// below.
				DataFieldMetadata slaveFieldMetadata = masterMetadata.getField(slaveField);
				DataFieldMetadata masterFieldMetadata = slaveMetadata[slaveNum].getField(masterField);

				// fields must be present in metadata
				if ((masterFieldMetadata == null) || (slaveFieldMetadata == null)) {
					// A pair naming a field that its record lacks is dropped without notice.
					continue;
				}
				
				mappingEditors.get(slavePorts[slaveNum]).map(new FieldKey(masterFieldMetadata), new FieldKey(slaveFieldMetadata));
			}
		}

		//validate all tabs upfront
		validateAll();
		
		// Selecting a tab in code sends no selection event in SWT, so the loop below sets the
		// message instead of the listener.
		tabFolder.setSelection(0);

		//set selected tab error 
		for (CTabItem tab : tabFolder.getItems()) {
			// Shows the error of the first tab, in tab order, that has one.
			if(tabErrors.get(tab) != null) {
				setErrorMessage(tabErrors.get(tab).getError());
				break;
			}
		}
		
		return composite;
	}
	
	private void validateAll() {
		for (ModifyListener validator : validators.values()) {
			// The validators ignore their event, so null lets them run outside an editor change.
			validator.modifyText(null);
		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	// gets master metadata from the graph and handle eventual errors
	private DataRecordMetadata getMasterMetadata(Composite composite) {
		// Returns null after adding an error label to composite, so each tab reports its own
		// master-metadata failure.
		DataRecordMetadata metadata = null;
		try {
			metadata = masterPort.getConnector().getMetadata().getMetadata();
		} catch (MetadataException e) {
			Label errorLabel = new Label(composite, SWT.LEFT);
			errorLabel.setText(JFaceDialogsMessages.HashJoinKeyDialog_error_cannot_load_metadata.toString() + ":\n\n" //$NON-NLS-1$
					+ e.getMessage());
			e.printStackTrace();
			metadata = null;
		}
		return metadata;
	}

	private FieldKey[] getMasterFieldItems(Composite composite) {
		// One FieldKey per master field, in record order, serves as the mapping targets; null when
		// the master metadata cannot be read.
		DataRecordMetadata metadata = getMasterMetadata(composite);
		if (metadata == null) {
			return null;
		}
		List<FieldKey> model = new LinkedList<FieldKey>();
		for (DataFieldMetadata fieldMetadata : metadata.getFields()) {
			model.add(new FieldKey(fieldMetadata));
		}
		return model.toArray(new FieldKey[0]);
	}

	// adds the tab of one slave port
	private void addSlaveTab(Port port, int slaveIndex) {

		// create the item
		final CTabItem tab = new CTabItem(tabFolder, SWT.NONE);
		tab.setText(slaveKeyLabel + ": " + getPortLabel(port));  //$NON-NLS-1$
		tab.setImage(null);

		// instantiate mapping layout structure
		final Composite composite = new Composite(tabFolder, SWT.NONE);
		tab.setControl(composite);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

		// Master metadata is read again for each tab, so every editor gets its own FieldKey array.
		FieldKey[] masterFields = getMasterFieldItems(composite);

		DataRecordMetadata metadata = null;
		try {
			metadata = port.getConnector().getMetadata().getMetadata();
			// Stored only on success; the catch returns before an editor, TabError or validator is
			// registered, leaving a tab with just the error label.
			slaveMetadata[slaveIndex] = metadata;
		} catch (MetadataException e) {
			Label errorLabel = new Label(composite, SWT.LEFT);
			errorLabel.setText(JFaceDialogsMessages.HashJoinKeyDialog_error_cannot_load_metadata.toString() + ":\n\n" //$NON-NLS-1$
					+ e.getMessage());
			e.printStackTrace();
			return;
		}

		// The slave fields, wrapped in one group named after the record, form the editor's source
		// tree.
		FieldGroup root = new FieldGroup(slaveMetadata[slaveIndex].getName(),
				Arrays.asList(createFieldKeys(slaveMetadata[slaveIndex]).toArray(new FieldKey[0])));
		Object[] model = { root };

		// create the mapping editor
		final MappingEditor editor = new MappingEditor(composite, SWT.NONE, model, masterFields, null);
		editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		editor.setSourceContentProvider(new FieldTreeContentProvider());
		editor.setMoveSource(false);
		editor.setMultipleSourceMapping(false);

		// set labels
		editor.setSourceLabelText(slaveFieldsLabel);
		editor.setTargetLabelText(keyMappingLabel);
		editor.setTargetColumnName(masterFieldNameLabel);

		editor.setAdditionalTargetColumnNames(new String[] { masterFieldTypeLabel });
		editor.setMappingColumnName(slaveKeyFieldMappedLabel);

		// display auto-mapping button
		editor.setShowAutoMappingButton(true);

		// set value columns displayed in the complex mapping dialog
		editor.setValueProvider(new SlaveItemValueProvider());

		// set labels for source columns
		editor.setSourceColumnNames(new String[] { JFaceDialogsMessages.HashJoinKeyDialog_field_name_column.toString(),
				JFaceDialogsMessages.HashJoinKeyDialog_field_type_column.toString() });

		// label
		editor.setTargetLabelProvider(new DefaultColumnMappingLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((FieldKey) element).getFieldMetadata().getName();
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				DataFieldMetadata fieldMetadata = ((FieldKey) element).getFieldMetadata();

				// Column 0 is the master field name and column 1 its type text, matching the extra
				// target column set above; other columns get null.
				switch (columnIndex) {
				case 0:
					return fieldMetadata.getName();
				case 1:
					return fieldMetadata.getDataType().toString(fieldMetadata.getContainerType()); //$NON-NLS-1$
				default:
					return null;
				}
			}
		});

		editor.setMappedSourceLabelProvider(new MappingLabelProvider() {
			public String getText(Object element) {
				return ((FieldKey) element).getFieldMetadata().getName();
			}

			public Font getFont(Object element) {
				return null;
			}
		});

		// set source labels (in mapping table)
		editor.setSourceLabelProvider(new FieldLabelProvider());

		editor.setShowHeader(true);
		editor.setShowLines(true);
		editor.setShowMappedSourceInBold(true);

		// Created before the validator so the closure below always has a TabError to update.
		TabError tabError = new TabError(tab);
		tabErrors.put(tab, tabError);

		// add a modification validator
		ModifyListener validator = new ModifyListener() {
			public void modifyText(ModifyEvent e) {

				String error = null; // the detected error

				// step 1 - calculate how much fields are mapped
				int itemsSet = 0;
				
				// Only items with a source count as mapped, the same test okPressed uses when
				// writing the key.
				MappingItem[] mapping = editor.getMapping();
				for (MappingItem item : mapping) {
					if (item.getSource() != null) {
						itemsSet += 1;
					}
				}

				if (itemsSet == ZERO) {
					error = JFaceDialogsMessages.HashJoinKeyDialog_error_empty_mapping.toString();
				}

				// step 2 - report number of used fields
				if ((expectedItemCounts[slaveIndex] > -1) && (itemsSet != expectedItemCounts[slaveIndex])) {
					error = MessageFormat.format(JFaceDialogsMessages.HashJoinKeyDialog_error_invalid_mapping_size.toString(), itemsSet,
							expectedItemCounts[slaveIndex]);
				}
				
				// setError updates errorCount, the tab icon and, for the selected tab, the dialog
				// message.
				tabError.setError(error);
				
			}
		};
		
		// Attached before editor.create() and also stored, so validateAll can run it before any
		// user change.
		editor.addModifyListener(validator);
		mappingEditors.put(port, editor);
		this.validators.put(port, validator);
		editor.create();
	}

	private static String getPortLabel(Port port) {
		// Builds the port caption, the port name and, in parentheses, the label of its group's
		// descriptor.
		return JFaceDialogsMessages.HashJoinKeyDialog_port.toString() + " " + port.getName() + " (" + port.getPortGroup().getPortDescriptor().getLabel() + ")";  //$NON-NLS-1$//$NON-NLS-2$
	}

	public void setDialogTitle(String title) {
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

	/**
	 * Holds one tab's current error and keeps the shared errorCount equal to the number of tabs
	 * holding a message.
	 */
	private final class TabError {
		private CTabItem tabItem;
		private String errorMessage;

		public TabError(CTabItem tab) {
			this.tabItem = tab;
		}

		public void setError(String message) {

			// Counts only the change from no error to an error, so repeated errors on one tab add
			// at most one.
			if (message != null) {
				if (errorMessage == null) {
					errorCount++;
				}
				tabItem.setImage(IconRegistry.getImage("icons/warning.gif"));
			} else {
				// Decrements only when the tab held an error; the zero guard keeps the count from
				// going negative.
				if ((errorMessage != null) && (errorCount > 0)) {
					errorCount--;
				}
				tabItem.setImage(null);
			}

			// The dialog's message line follows only the selected tab, so other tabs change just
			// their icon.
			final int index = tabFolder.getSelectionIndex();
			if ((index != -1) && (tabFolder.getItem(index) == tabItem)) {
				setErrorMessage(message);
			}

			// Stored last because the checks above compare against the previous message.
			errorMessage = message;
		}

		public String getError() {
			return errorMessage;
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
	}

	private class SlaveItemValueProvider extends BaseMappingValueProvider {

		@Override
		protected String getItemValue(MappingItem item, MappingLabelProvider sourceLabelProvider,
				MappingLabelProvider targetLabelProvider) {
			// Shows the name of the slave field mapped to the item, cast from its FieldKey source.
			return ((FieldKey) item.getSource()).getFieldMetadata().getName();

		}

	}

}
