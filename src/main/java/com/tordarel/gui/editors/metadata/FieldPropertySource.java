/*
 * Adapts one field to the Eclipse properties view. It looks up the field's type descriptor by its
 * type string and falls back to a default type when the field has no type or the registry returns
 * none. Each visible attribute becomes a string descriptor that carries the shared error map and
 * the whitespace flag. Values are read as strings, with missing or null values shown as empty
 * text, and every change goes through the command stack so it can be undone.
 */
package com.tordarel.gui.editors.metadata;

import com.tordarel.gui.SetPropertyCommand;
import com.tordarel.gui.editors.metadata.type.DefaultFieldType;
import com.tordarel.gui.editors.metadata.type.FieldType;
import com.tordarel.gui.editors.metadata.type.TypeRegistry;
import com.tordarel.gui.editors.metadata.type.attribute.BaseAttribute;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

public class FieldPropertySource implements IPropertySource {

	private FieldMetadata field;
	private CommandStack commandStack;
	private FieldErrorMap errors;
	private final boolean showWhitespace;

	public FieldPropertySource(FieldMetadata field, CommandStack commandStack,
			FieldErrorMap errors, boolean showWhitespace) {
		this.field = field;
		this.commandStack = commandStack;
		this.errors = errors;
		this.showWhitespace = showWhitespace;
	}

	public Object getEditableValue() {
		return null;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		ExString typeProp = field.getType();

		FieldType typeDescriptor = null;
		if (typeProp != null) {
	        String type = typeProp.getValue();
			typeDescriptor = TypeRegistry.getFieldType(type);
		}
		
        // The fallback covers both a field with no type property and a type name that the registry
        // does not map.
        if (typeProp == null || typeDescriptor == null) {
        	typeDescriptor = new DefaultFieldType(field);
        }
		
		MetadataAttribute[] attributes = typeDescriptor.getAttributes(field);

		List<IPropertyDescriptor> resultList = new ArrayList<IPropertyDescriptor>();
		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].isVisible())
				resultList.add(new StringPropertyDescriptor(attributes[i], field, errors, showWhitespace));
		}
		IPropertyDescriptor[] result = resultList.toArray(new IPropertyDescriptor[0]);

		// sort by category order, unknown categories go last alphabetically
		Arrays.sort(result, new Comparator<IPropertyDescriptor>() {
			public int compare(IPropertyDescriptor o1, IPropertyDescriptor o2) {
				String category1 = o1.getCategory();
				String category2 = o2.getCategory();

				// Equal categories compare as 0, and Arrays.sort on objects is stable, so
				// descriptors within one category keep the attribute order that the type
				// descriptor returned.
				if (category1.equals(category2)) {
					return 0;
				}

				final List<String> order = Arrays.asList(BaseAttribute.CATEGORY_ORDER);
				int index1 = order.indexOf(category1);
				int index2 = order.indexOf(category2);
				
				// Two categories missing from CATEGORY_ORDER compare alphabetically, and a missing
				// category sorts after any listed one, so listed categories come first in their
				// array order.
				if (index1 == -1 && index2 == -1) {
					return category1.compareTo(category2);
				}
				
				if (index1 == -1) {
					return 1;
				}
				
				if (index2 == -1) {
					return -1;
				}
				
				return new Integer(index1).compareTo(index2);
			}
		});
		
		return result;
	}

	public Object getPropertyValue(Object id) {
		String value = getStringValue(id);
		// Both an absent property and an ExString holding null are shown as an empty string.
		if (value == null) {
			return "";
		}
		return value;
	}

	public boolean isPropertySet(Object id) {
		return (field.getPropertyValue(id) != null);
	}

	public void resetPropertyValue(Object id) {
		// do nothing
	}

	public void setPropertyValue(Object id, Object value) {
		String existingValue = getStringValue(id);
		// Returning early on an unchanged value keeps no-op commands off the stack, so undo
		// history and the dirty state reflect only real edits; an unset property edited to ""
		// still differs from null and executes a command.
		if (existingValue != null && existingValue.equals(value)) {
			return;
		}

		commandStack.execute(new SetPropertyCommand(field, (String) id, (String) value));
	}
	
	private String getStringValue(Object id) {
		// Assumes every property value is an ExString, and treats a null reference and an ExString
		// whose isNull is true alike.
		ExString propertyValue = (ExString) field.getPropertyValue(id);
		if (propertyValue == null || propertyValue.isNull()) {
			return null;
		}
		return propertyValue.toString();
	}
}
