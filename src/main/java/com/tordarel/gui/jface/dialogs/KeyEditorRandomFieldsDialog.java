/*
 * Lets the user choose fields in the inherited key list and give each one a random value range,
 * then writes all of them as one string of entries: field, assign sign, random(min,max). Ranges
 * live in fieldRanges and are matched to fields by name only. The list selection listener saves
 * the texts into the previously shown range before loading the newly selected one.
 * createButtonsForButtonBar, which JFace runs after createDialogArea, seeds fieldRanges from the
 * initial string. okPressed checks every listed field, asks the user to confirm doubtful values,
 * builds the result into initialValue and only then closes; getValue returns that string.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.primitive.ExDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.formatter.DateFormatter;
import org.aldetec.util.joinKey.JoinKeyUtils;
import org.aldetec.util.string.StringUtils;

/**
 * Key editor dialog for setting random value ranges of fields.
 *
 */
public class KeyEditorRandomFieldsDialog extends KeyEditorDialog {
	
	private static final TextResource keyLabelText = GraphEditor.getResources().createText("KeyEditorDialog.KeyLabel", "Random fields:");
	private static final TextResource calendarTooltip = GraphEditor.getResources().createText("KeyEditorRandomFieldsDialog.CalendarTooltip", "Double click to open calendar dialog");
	
	/**
	 * Holds the incoming key string until OK succeeds, then the newly built string; since getValue
	 * returns it, cancelling leaves the original value.
	 */
	private String initialValue = null;
	
	private Label fieldNameLabel;
	private Label minLabel;
	private Label maxLabel;
	/**
	 * Every control of the range panel, the group included, so that all of them can be enabled or
	 * disabled together.
	 */
	private ArrayList<Control> rangeControls = new ArrayList<Control>(5);
	private ArrayList<FieldRange> fieldRanges = new ArrayList<FieldRange>();
	private Text minText;
	private Text maxText;
	/**
	 * Range whose values are shown in the text boxes; it is null until a single field is first
	 * selected, and saveRangeValues tolerates that null.
	 */
	private FieldRange currentRange;
	/**
	 * Scratch range reused by the selection listener, the initial parsing and okPressed.
	 */
	private FieldRange tempRange;
	private MessageBox messageBox;
	private Group rangeGroup;
	private Label typeLabel;
	
	
	public KeyEditorRandomFieldsDialog(Shell parentShell, String dialogTitle, String initialValue, DataRecordMetadata metadata, IInputValidator validator) {
		super(parentShell, dialogTitle, initialValue, metadata, validator);
		this.initialValue = initialValue;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		rangeGroup = new Group(composite, SWT.BORDER);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		rangeGroup.setLayoutData(gridData);
		GridLayout gl = new GridLayout();
		// Six columns put the name, the type, both labels and both texts on a single row.
		gl.numColumns = 6;
		rangeGroup.setLayout(gl);
		rangeGroup.setText("Random ranges");
		rangeControls.add(rangeGroup);
		
		fieldNameLabel = new Label(rangeGroup, SWT.NONE);
		gridData = new GridData();
		gridData.widthHint = 160;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		fieldNameLabel.setLayoutData(gridData);
		rangeControls.add(fieldNameLabel);
		
		typeLabel = new Label(rangeGroup, SWT.NONE);
		gridData = new GridData();
		gridData.widthHint = 160;
		gridData.horizontalAlignment = SWT.END;
		typeLabel.setLayoutData(gridData);
		rangeControls.add(typeLabel);
		
		minLabel = new Label(rangeGroup, SWT.NONE);
		minLabel.setText("min:");
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 70;
		minLabel.setLayoutData(gridData);
		rangeControls.add(minLabel);
		
		minText = new Text(rangeGroup, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 70;
		minText.setLayoutData(gridData);
		// The layout reads this same GridData object later, so the width hint actually applied is
		// 90, not 70.
		gridData.widthHint = 90;
		rangeControls.add(minText);
		// The listener checks the key list's selection at click time to decide whether a calendar
		// applies.
		minText.addMouseListener(new CalendarMouseListener(metadata, keyList, minText));
		
		maxLabel = new Label(rangeGroup, SWT.NONE);
		maxLabel.setText("max:");
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 70;
		maxLabel.setLayoutData(gridData);
		rangeControls.add(maxLabel);
		
		maxText = new Text(rangeGroup, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData();
		gridData.widthHint = 70;
		gridData.grabExcessHorizontalSpace = true;
		maxText.setLayoutData(gridData);
		gridData.widthHint = 90;
		rangeControls.add(maxText);
		maxText.addMouseListener(new CalendarMouseListener(metadata, keyList, maxText));
		
		keyLabel.setText(keyLabelText.toString());
		
		keyList.addSelectionListener(new SelectionAdapter() {
			
			String selectedName;
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Saving comes first, so edits to the previous field are kept before the texts are
				// cleared or refilled.
				saveRangeValues(currentRange);
				if (((List)e.getSource()).getSelectionCount() != 1) {
					setControlsEnabled(rangeControls, false);
					
				} else {
					
					// Clearing resets labels that an earlier string field changed to length
					// labels, and enabling every control undoes the boolean case below.
					clearRangeFields();
					
					setControlsEnabled(rangeControls, true);
					
					selectedName = ((List)e.getSource()).getSelection()[0];
					
					fieldNameLabel.setText(selectedName);
					typeLabel.setText("(" + metadata.getField(selectedName).getTypeAsString() + ")");
					// For string and byte types the two values are lengths; booleans take no
					// range, so their inputs are disabled.
					char type = metadata.getField(selectedName).getType();
					//disable text fields for some types
					if (type == DataFieldMetadata.STRING_FIELD || type == DataFieldMetadata.BYTE_FIELD || type == DataFieldMetadata.CBYTE_FIELD) {
						minLabel.setText("min length:");
						maxLabel.setText("max length:");
					} else if (type == DataFieldMetadata.BOOLEAN_FIELD) {
						minLabel.setEnabled(false);
						minText.setEnabled(false);
						maxLabel.setEnabled(false);
						maxText.setEnabled(false);
					}
					//set tooltip for date and datetime fields
					if (type == DataFieldMetadata.DATE_FIELD || type == DataFieldMetadata.DATETIME_FIELD) {
						minText.setToolTipText(calendarTooltip.toString());
						maxText.setToolTipText(calendarTooltip.toString());
					} else {
						minText.setToolTipText(null);
						maxText.setToolTipText(null);
					}
					
					// Because equality is by name only, this throwaway instance finds an existing
					// range. A field seen for the first time gets an empty range, whose texts were
					// just cleared.
					tempRange = new FieldRange(selectedName);
					if (!fieldRanges.contains(tempRange)) {
						fieldRanges.add(tempRange);
						currentRange = tempRange;
					} else {
						currentRange = fieldRanges.get(fieldRanges.indexOf(tempRange));
						minText.setText(currentRange.minValue);
						maxText.setText(currentRange.maxValue);
					}
				}
			}
		});
		
		setControlsEnabled(rangeControls, false);
		applyDialogFont(composite);
		
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		
		// The dialog area already exists here; parsing the initial string into fieldRanges lets
		// the listener load the saved values when a field is selected.
		if (StringUtils.isEmpty(initialValue)) {
			return;
		}
		
		String key[] = StringUtils.split(initialValue);
		for (int i = 0; i < key.length; i++) {
			//get two or three substrings from string <fieldname>=<random>[(min_val,max_val)]
			//we do not need here options other than (min_val,max_val)
			String param[] = JoinKeyUtils.getMappingItemsFromMappingString(key[i]);
			tempRange = new FieldRange(param[0]);
			if (param[1] != null) {
				// Values are taken from between the parentheses, split at the first comma and
				// unquoted: (1,10) gives min 1 and max 10, (5) gives min 5 and an empty max, and a
				// missing parenthesis leaves both empty.
				int leftParenthesisIndex = param[1].indexOf('(');
				int commaIndex = param[1].indexOf(',');
				int rightParantesisIndex = param[1].indexOf(')');
				if (leftParenthesisIndex == -1 || rightParantesisIndex == -1) {
					tempRange.minValue = "";
					tempRange.maxValue = "";
				} else if (commaIndex == -1) {
					tempRange.minValue = StringUtils.unquote(param[1].substring(leftParenthesisIndex + 1, rightParantesisIndex));
					tempRange.maxValue = "";
				} else {
					tempRange.minValue = StringUtils.unquote(param[1].substring(leftParenthesisIndex + 1, commaIndex));
					tempRange.maxValue = StringUtils.unquote(param[1].substring(commaIndex + 1, rightParantesisIndex));
				}
			} else {
				// Without a value part the range keeps its empty defaults.
				tempRange.minValue = "";
				tempRange.minValue = "";
			}
			
			// A field named twice adds two entries, and later indexOf lookups find only the first
			// of them.
			fieldRanges.add(tempRange);
		}
	}

	@Override
	protected void okPressed() {
		// Stores the texts of the field still on screen, which no selection change has saved yet.
		saveRangeValues(currentRange);
		
		StringBuffer newValue = new StringBuffer();
		// Fields are written in key list order, and only the ranges of listed fields reach the
		// result.
		for (int i = 0; i < keyList.getItemCount(); i++) {
			// field name
			try {
				// indexOf gives -1 for a field that never had a range, and get(-1) throws, so such
				// a field gets a new empty range here.
				tempRange = fieldRanges.get(fieldRanges.indexOf(new FieldRange(keyList.getItem(i))));
			} catch (IndexOutOfBoundsException ex) {
				tempRange = new FieldRange(keyList.getItem(i));
				fieldRanges.add(tempRange);
			}
			
			char type = metadata.getFieldType(tempRange.fieldName);
			// Each warning lets the user continue with Yes; No returns before anything is stored,
			// so the dialog stays open.
			if (type != DataFieldMetadata.BOOLEAN_FIELD && (StringUtils.isBlank(tempRange.minValue) || StringUtils.isBlank(tempRange.maxValue))) {
				if (askAcceptAnyway("Random properties not set for field \"" + tempRange.fieldName + "\". Accept anyway?") == SWT.NO)
					return;
			}
			// Only DATE_FIELD values are parsed as dates and rewritten in the field's own format;
			// every other non-boolean type, date-time included, must parse as an int.
			if (type == DataFieldMetadata.DATE_FIELD) {
				DateFormatter formatter = metadata.getField(tempRange.fieldName).createDateFormatter();
				try {
					Date min = formatter.parseDate(tempRange.minValue);
					Date max = formatter.parseDate(tempRange.maxValue);
					if (min.getTime() > max.getTime()) {
						if (askAcceptAnyway("Random date min value is greater to max value for field \"" + tempRange.fieldName + "\". Accept anyway?") == SWT.NO)
							return;
					}
					
					//format date value(s)
					tempRange.minValue = formatter.format(min);
					tempRange.maxValue = formatter.format(max);
				} catch (Exception ex) {
					// Any failure to parse, compare or format the dates ends here, and the values
					// stay as typed.
					if (askAcceptAnyway("Wrong value for field \"" + tempRange.fieldName + "\". Accept anyway?") == SWT.NO)
						return;
				}
			} else if (type != DataFieldMetadata.BOOLEAN_FIELD) {
				try {
					int min = java.lang.Integer.parseInt(tempRange.minValue);
					int max = java.lang.Integer.parseInt(tempRange.maxValue);
					// Strings get extra checks: a negative min, or otherwise a min above the max
					// (e.g. min 8 and max 3), asks for confirmation.
					if (type == DataFieldMetadata.STRING_FIELD) {
						if (min < 0) {
							if (askAcceptAnyway("Min value is lesser to 0 for field \"" + tempRange.fieldName + "\". Accept anyway?") == SWT.NO)
								return;
						} else if (min > max) {
							if (askAcceptAnyway("Min value is greater to max value for field \"" + tempRange.fieldName + "\". Accept anyway?") == SWT.NO)
								return;
						}
					}
				} catch (NumberFormatException ex) {
					if (askAcceptAnyway("Random value is not an integer for field \"" + tempRange.fieldName + "\". Accept anyway?") == SWT.NO)
						return;
				}
			}
			
			newValue.append(Defaults.CLOVER_FIELD_INDICATOR);
			newValue.append(tempRange.fieldName);
			newValue.append(Defaults.ASSIGN_SIGN);
			newValue.append("random(");
			// A blank min on string or byte types is written as 0, a minimum length of zero.
			if (StringUtils.isBlank(tempRange.minValue) && (type == DataFieldMetadata.STRING_FIELD || type == DataFieldMetadata.BYTE_FIELD || type == DataFieldMetadata.CBYTE_FIELD)) {
				tempRange.minValue = "0";
			}
			newValue.append(StringUtils.quote(tempRange.minValue));
			newValue.append(',');
			newValue.append(StringUtils.quote(tempRange.maxValue));
			newValue.append(')');
			newValue.append(Defaults.Component.KEY_FIELDS_DELIMITER);
		}
		
		// Removes the one character appended after the last field; an empty key list yields an
		// empty string.
		if (newValue.length() > 0 )
			newValue.setLength(newValue.length() - 1);
		
		initialValue = newValue.toString();
		
		super.okPressed();
	}
	
	private int askAcceptAnyway(String message) {
		// One warning box is created on first use and then reused with only its message changed;
		// open returns SWT.YES or SWT.NO.
		if (messageBox == null) {
			messageBox = new MessageBox(fieldNameLabel.getShell(), SWT.YES | SWT.NO | SWT.ICON_WARNING);
		}
		messageBox.setMessage(message);
		
		return messageBox.open();
		
	}
	
	@Override
	public String getValue() {
		return initialValue;
	}

	private void saveRangeValues(FieldRange element) {
		if (element == null)
			return;
		element.minValue = minText.getText();
		element.maxValue = maxText.getText();
	}
	
	private void setControlsEnabled(Collection<Control> collection, boolean enabled) {
		Iterator<Control> i = collection.iterator();
		while (i.hasNext()) {
			i.next().setEnabled(enabled);
		}
	}
	
	private void clearRangeFields() {
		fieldNameLabel.setText("");
		minLabel.setText("min:");
		minText.setText("");
		maxLabel.setText("max:");
		maxText.setText("");
	}
	
	/**
	 * Name-only equals and hashCode let contains and indexOf find a field's range whatever its min
	 * and max values are.
	 */
	private static class FieldRange {
		String fieldName;
		String minValue = "";
		String maxValue = "";
		
		FieldRange(String name) {
			fieldName = name;
		}
		
		@Override
		public boolean equals(java.lang.Object o) {
			if (!(o instanceof FieldRange)) {
				return false;
			}
			FieldRange new_data = (FieldRange)o;
			return fieldName.equals(new_data.fieldName);
		}
		
		@Override
		public int hashCode() {
			return fieldName.hashCode();
		}
	}
	
	private static class CalendarMouseListener implements MouseListener {

		Text textField;
		DataRecordMetadata metadata;
		List fieldList;
		
		CalendarMouseListener(DataRecordMetadata metadata, List fieldList, Text textField) {
			this.metadata = metadata;
			this.fieldList = fieldList;
			this.textField = textField;
		}
		
		public void mouseDown(MouseEvent e) {
			//nop
		}

		public void mouseUp(MouseEvent e) {
			//nop
		}

		/**
		 * Opens a calendar only for a single selected date or date-time field that has a format; a
		 * field without a format gets an error box instead. The current text, parsed with the
		 * field's format, seeds the calendar, and choosing OK writes the picked date back in that
		 * same format.
		 */
		public void mouseDoubleClick(MouseEvent e) {
			if (fieldList.getSelectionCount() != 1) {
				return;
			}
			
			DataFieldMetadata field = metadata.getField(fieldList.getSelection()[0]);
			if (fieldList.getSelectionCount() == 1 &&
					(field.getType() == DataFieldMetadata.DATE_FIELD || field.getType() == DataFieldMetadata.DATETIME_FIELD)) {
				if (!field.hasFormat()) {
					MessageBox message = new MessageBox(((Control)e.getSource()).getShell(), SWT.OK | SWT.ICON_ERROR);
					message.setMessage("Set format string to field \"" + field.getName() + "\"");
					message.open();
					
					return;
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat(field.getFormat());
				CalendarDialog calendar = new CalendarDialog(((Control)e.getSource()).getShell(), new ExDate(
						textField.getText(), dateFormat).getValue(null));
				calendar.create();
				if (calendar.open() == Window.OK) {
					textField.setText(dateFormat.format(calendar.getDate()));
				}
			}
		}
		
	}
	
}
