/*
 * Offers a combo editor whose choices come from the property's enumeration type, validates values
 * against those choices, and labels them with the enumeration's display text. Choices are built
 * once by loadItems and cached in items, and subclasses can override loadItems to supply other
 * choices. The validator reads the items field directly, so getItems must have run first, as it
 * does inside getEditor.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.EnumTypeDescriptor;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExType;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * A simple editor/validator for enumeration attribute 
 */
public class UIEnumPropertyToolkit extends AbstractUIPropertyToolkit {
	
	/**
	 * The cached choice list, null until getItems first runs.
	 */
	private Object[] items;

	@Override
	public CellEditor getEditor(Composite parent) {
		// Passes the cached choices and the type descriptor's own type to the combo editor.
		return new ObjectComboCellEditor(parent, getLabelProvider(), getItems(), 
				getPropertyDescriptor().getType().getType());
	}

	@Override
	public ICellEditorValidator getValidator() {
		return new ICellEditorValidator() {
			
			public String isValid(Object value) {
				// Null and empty strings count as valid and skip the lookup.
				if (value == null 
						|| value instanceof String && StringUtils.isEmpty((String)value)) {
					return null;
				}
				// Membership uses equals on the cached items, so any value equal to an enumeration
				// entry passes.
				if (Arrays.asList(items).contains(value)) {
					return null;
				}
				// Other ExType values report their own validity result, and any other object is
				// rejected.
				if (value instanceof ExType) {
				    return ((ExType) value).isValid();
				}
				return "Invalid value";
			}
		};
	}
	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new EnumLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor());
		}
		return labelProvider;
	}
	
	protected Object[] getItems() {
		if (items == null) {
			items = loadItems();
		}
		return items;
	}
	
	protected Object[] loadItems() {
		ArrayList<Object> ret = new ArrayList<Object>();

		PropertyDescriptor pdesc = getPropertyDescriptor();
		// A nullable property gets a leading null entry, so a nullable enum with 3 values yields 4
		// items.
		if (pdesc.isNullable()) {
		    ret.add(null);
		}
		EnumTypeDescriptor tdesc = (EnumTypeDescriptor) pdesc.getType();
		int len = tdesc.getCount();
		for (int i = 0; i < len; i++) {
			ret.add(tdesc.getValue(i));
		}
		
		return ret.toArray();
	}

	public static class EnumLabelProvider extends PropertyLabelProvider {

		private final EnumTypeDescriptor typeDescriptor;

		public EnumLabelProvider(ElementBase modelElement, PropertyDescriptor propertyDescriptor) {
			super(modelElement, propertyDescriptor);
			this.typeDescriptor = (EnumTypeDescriptor) propertyDescriptor.getType();
		}
		
		@Override
		public String getText(Object element) {
			// A null value renders as an empty string.
			if (element == null) {
				return "";
			}
			// Falls back to toString when the descriptor has no display text for the value.
			String ret = typeDescriptor.getDisplayValue(element);
			return ret != null ? ret : element.toString();
		}

	}
}
