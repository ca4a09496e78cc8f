/*
 * Checks dialog input as a line number between first and last inclusive, returning null when
 * valid, otherwise an error text.
 */
package com.tordarel.gui.jface;

import org.eclipse.jface.dialogs.IInputValidator;

public class LineNumberValidator implements IInputValidator {

	private int maximum;
	private int minimum;
	
	public LineNumberValidator(int first, int last) {
		maximum = last;
		minimum = first;
	}


	@Override
	public String isValid(String input) {
		// Empty input fails with a blank message.
		if (input == null || input.length() == 0) 
			return " "; //$NON-NLS-1$
		
		try {
			int i = Integer.parseInt(input);
			if (i < minimum || maximum < i) {
				return "Number is out of the range.";
			}
		}
		catch (NumberFormatException x) {
			return "Value is not number.";
		}
		
		return null;
	}

}
