/*
 * Describes one string attribute of a field for a property sheet, taking id, name, category,
 * description, icon and cell editor from the MetadataAttribute. The styling hooks mark problems
 * and defaults: the error color appears when the error map holds a message for this field and
 * attribute name, and grey italics appear when the field has no value but the attribute has a
 * default provider. The label provider shows that default for empty values and joins multi-line
 * text into one line.
 */
package com.tordarel.gui.editors.metadata;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;
import com.tordarel.gui.jface.ColorDescriptor;
import com.tordarel.gui.jface.StyledDescriptor;
import com.tordarel.gui.model.FieldMetadata;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Descriptor class for properties of a {@link FieldMetadata} object's String type.
 */
public class StringPropertyDescriptor implements StyledDescriptor, ColorDescriptor, DisplayPropertyDescriptor, IPropertyDescriptor {
	
	private final LabelProvider labelProvider;
	private MetadataAttribute attribute;
	private FieldMetadata fieldMetadata;

	private FieldErrorMap errorDescription;

	/**
	 * showWhitespace reaches only the label provider; the error map is read on each getErrorColor
	 * call rather than captured here.
	 */
	public StringPropertyDescriptor(MetadataAttribute attribute, FieldMetadata fieldMetadata, FieldErrorMap metadataErrorDescription, boolean showWhitespace) {
		this.attribute = attribute;
		this.fieldMetadata = fieldMetadata;
		this.errorDescription = metadataErrorDescription;
		this.labelProvider = new TextLabelProvider(showWhitespace);
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		// The attribute's type supplies the editor with a null argument, and it must be created on
		// the parent before the property sheet uses it.
		CellEditor cellEditor = attribute.getType().getCellEditor(null);
		cellEditor.create(parent);
		return cellEditor;
	}

	@Override
	public String getCategory() {
		return attribute.getCategory();
	}

	@Override
	public String getDescription() {
		return attribute.getDescription();
	}

	@Override
	public String getDisplayName() {
		return attribute.getDisplayName();
	}

	@Override
	public String[] getFilterFlags() {
		return null;
	}

	@Override
	public Object getHelpContextIds() {
		return null;
	}

	@Override
	public Object getId() {
		return attribute.getName();
	}

	@Override
	public ILabelProvider getLabelProvider() {
		return labelProvider;
	}

	@Override
	public boolean isCompatibleWith(IPropertyDescriptor anotherProperty) {
		// Two descriptors count as compatible when their ids, the attribute names, are equal.
		return anotherProperty.getId().equals(getId());
	}

	@Override
	public Color getErrorColor() {
		// The lookup goes field, then attribute-name map, then message. A gap at any level returns
		// null, which leaves the default color.
		FieldErrors fieldError = errorDescription.getErrors().get(fieldMetadata);
		if (fieldError == null) return null;
		
		Map<String, MessageHolder> attributeErrors = fieldError.getAttributeErrors();
		if (attributeErrors == null) return null;
		
		MessageHolder attributeError = attributeErrors.get(attribute.getName());
		if (attributeError != null) return MetadataFieldsPanel.ERROR_COLOR;
		else return null;
	}

	@Override
	public Color getForeground2() {
		return null;
	}

	@Override
	public Image getIcon() {
		return this.attribute.getImage();
	}

	@Override
	public Color getBackground() {
		return null;
	}

	@Override
	public Color getForeground() {
		// No stored value plus a default provider means the label shows a computed default, so it
		// is greyed. getFont tests the same condition, so keep the two in step.
		Object value = fieldMetadata.getPropertyValue(attribute.getName());
		if (value == null && attribute.getDefaultValueProvider() != null) {
			return Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		}
		return null;
	}

	@Override
	public Font getFont() {
		Object value = fieldMetadata.getPropertyValue(attribute.getName());
		if (value == null && attribute.getDefaultValueProvider() != null) {
			return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
		}
		return null;
	}

	@Override
	public String getDisplayValue() {
		// The display value is the attribute's tooltip, not the field's value.
		return attribute.getTooltip();
	}

	public MetadataAttribute getAttribute() {
		return attribute;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return attribute.getName();
	}

	/**
	 * Type-specific label provider.
	 * 
	 */
	private final class TextLabelProvider extends LabelProvider {

		private final boolean showWhitespace;

		public TextLabelProvider(boolean showWhitespace) {
			this.showWhitespace = showWhitespace;
		}

		@Override
		public String getText(Object element) {
			// Null and the empty string both count as unset. The default is computed from the
			// field, and a null default yields empty text.
			if (element == null || "".equals(element)) {
				if (attribute.getDefaultValueProvider() != null) {
					Object defaultValue = attribute.getDefaultValueProvider().transform(fieldMetadata);
					if (defaultValue != null) {
						return String.valueOf(defaultValue);
					}
				}
				return "";
			}

			// extract lines
			StringBuffer result = new StringBuffer();
			// The element must be a String. readLine strips line terminators and the lines are
			// appended with no separator, so "a\nb" shows as "ab".
			LineNumberReader lineParser = new LineNumberReader(new StringReader((java.lang.String) element));

			// An IOException ends reading silently and keeps the lines already appended.
			try {
				java.lang.String line;
				while ((line = lineParser.readLine()) != null) {
					result.append(line);
				}
			} catch (IOException e) {
			}

			if (showWhitespace) {
				return StringUtils.showUnprintableChars(result.toString(), true);
			} else {
				return result.toString();
			}
		}

		@Override
		public Image getImage(Object element) {
			return null;
		}

	}

}
