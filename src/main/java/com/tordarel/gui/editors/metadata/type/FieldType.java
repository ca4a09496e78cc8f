/*
 * Defines what each editable field type provides: a stored name, a display name, and, for a given
 * field, its editable attributes and its validation errors.
 */
package com.tordarel.gui.editors.metadata.type;

import com.tordarel.gui.editors.metadata.FieldErrors;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;
import com.tordarel.gui.model.FieldMetadata;

public interface FieldType {
    
    public String getName();
    
    public String getDisplayName();

    public MetadataAttribute[] getAttributes(FieldMetadata field);

    public FieldErrors getErrors(FieldMetadata field);

}
