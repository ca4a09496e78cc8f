package com.tordarel.gui;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.aldetec.util.property.PropertyRefResolver;

/**
 * Validator of double number type; the descriptor's "min" and "max" attributes are inclusive bounds.
 */
public class DoubleCellValidator implements ICellEditorValidator {
	private BasicTypeDescriptor typeDescriptor;
	private PropertyRefResolver refResolver;

	public DoubleCellValidator(BasicTypeDescriptor typeDescriptor) {
		this.typeDescriptor = typeDescriptor;
	}

	public String isValid(Object value) {
		// Null and empty input count as valid; references are checked by their resolved value.
		if (value == null || StringUtils.isEmpty(value.toString())) return null;
		String s = value.toString();
		// The reference is resolved only after the empty check. A reference resolving to an empty
		// string therefore fails to parse.
		if (refResolver != null) s = refResolver.resolveRef(s);
		try {
			// parseDouble also accepts forms like "1e3", "NaN" and "Infinity". NaN passes both
			// bounds because every comparison with it is false.
			double d = Double.parseDouble(s);
			// The bounds are inclusive: with min 0, the value 0 passes and -0.1 fails.
			if (typeDescriptor != null && typeDescriptor.existAttribute("min") && typeDescriptor.getDoubleAttribute("min") > d) {
				return "Double is too small.";
			}
			if (typeDescriptor != null && typeDescriptor.existAttribute("max") && typeDescriptor.getDoubleAttribute("max") < d) {
				return "Double is too big.";
			}
		} catch (NumberFormatException e) {
			return "Not a double number.";
		}
		return null;
	}

	public void setRefResolver(PropertyRefResolver refResolver) {
		this.refResolver = refResolver;
	}
}
