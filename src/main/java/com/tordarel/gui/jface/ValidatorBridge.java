/*
 * Adapts a JFace cell-editor validator to IInputValidator by passing each text to it unchanged and
 * returning its error message, or null when valid.
 */
package com.tordarel.gui.jface;

import com.tordarel.commons.Assert;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ICellEditorValidator;

public class ValidatorBridge implements IInputValidator {

	ICellEditorValidator validator;

	public ValidatorBridge(ICellEditorValidator validator) {
		Assert.notNull(validator, "Cell validator null");
		this.validator = validator;
	}

	public String isValid(String newText) {
		return validator.isValid(newText);
	}

}
