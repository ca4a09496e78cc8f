package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.model.FieldMetadata;

import org.eclipse.swt.graphics.Image;

/**
 * Describes one editable field metadata attribute: its key, label, category, editor, validation
 * and default.
 */
public interface MetadataAttribute {
	/** @return Name of the attribute. */
	String getName();

	/** @return Display name of the attribute. */
	String getDisplayName();
	
	/** @return Category of the property, e.g. Basic, Advanced, Custom. */
	String getCategory();

	/** @return Description/information about the property. */
	String getDescription();
	
	/**
	 * Decides which cell editor is used to edit the value.
	 */
	AttributeType getType();

	/**
	 * Checks the value of the attribute.
	 * 
	 * @param value 
	 * @param field the field whose property is going to be checked
	 * @return error message if an error occurred, otherwise <code>null</code>
	 */
	MessageHolder getError(String value, FieldMetadata field);

	/** @return Corresponding image for the attribute. */
	Image getImage();
	
	/**
	 * Text shown when the user hovers over the attribute.
	 */
	String getTooltip();
	
	/**
	 * Provides the default value of the attribute.
	 */
	ValueTransformer getDefaultValueProvider();
	
	/**
	 * Decides whether the attribute is shown in the editor.
	 */
	boolean isVisible();
	
}
