package com.tordarel.gui;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.gef.commands.Command;
import org.aldetec.util.string.StringUtils;

public class SetPropertyCommand extends Command {

	private FieldMetadata field;
	private String propertyName;
	private ExString newValue;
	private ExString oldValue;

	/**
	 * A null or empty value is stored as null, so executing the command clears the property
	 * instead of setting an empty string. A field name is kept even when empty: the name check
	 * shows it as an error, and the field views read the name as a string.
	 */
	public SetPropertyCommand(FieldMetadata field, String propertyName, String propertyValue) {
		super();
		this.field = field;
		this.propertyName = propertyName;
		if (!StringUtils.isEmpty(propertyValue) || FieldMetadata.NAME_PROPERTY.equals(propertyName)) {
			this.newValue = new ExString(propertyValue);
		} else {
			this.newValue = null;
		}
	}

	@Override
	public void execute() {
		// The previous value is captured at execute time, so undo restores whatever was current
		// just before the last execute.
		oldValue = (ExString) field.getPropertyValue(propertyName);
		field.setPropertyValue(propertyName, newValue);
	}

	@Override
	public void undo() {
		field.setPropertyValue(propertyName, oldValue);
	}

}
