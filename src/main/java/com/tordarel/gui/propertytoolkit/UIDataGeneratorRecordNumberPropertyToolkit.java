/*
 * Shows an integer record-count property with a substitute label for negative values. Editing and
 * validation are inherited from the integer toolkit.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ElementBase;

import org.eclipse.jface.viewers.ILabelProvider;

public class UIDataGeneratorRecordNumberPropertyToolkit extends IntegerPropertyToolkit {
	
	private static final String UNKNOWN_LABEL = "unknown (return STOP to finish)";
	
	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new PropertyLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor()) {

				@Override
				public String getText(Object element) {
					String result = super.getText(element);
					try {
						long value = Long.parseLong(result);
						// Any negative number, for example -1, is shown as the unknown label. Text
						// that is not a long, including null, makes parseLong throw, and that text
						// is shown unchanged.
						if (value < 0) {
							result = UNKNOWN_LABEL;
						}
					} catch (NumberFormatException nfe) {
						// nothing to do
					}
					return result;
				}
				
			};
		}
		return labelProvider;
	}

}
