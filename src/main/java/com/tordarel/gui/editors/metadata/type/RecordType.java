/*
 * Supplies the attribute list and validation shared by record-level field types, and subclasses
 * plug in their own pieces through getTypeAttributes and getTypeErrors. getFieldAttributes builds
 * a fixed ordered list and inserts the subclass attributes right after the record key. It then
 * appends skip-rows and, only for fields that already carry it, the charset. getFieldErrors runs
 * the structural checks first, then adds the subclass errors, and returns null rather than an
 * empty array when nothing is wrong.
 */
package com.tordarel.gui.editors.metadata.type;

import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;
import com.tordarel.gui.model.FieldMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class RecordType extends AbstractFieldType {

    /**
     * May return null, in which case nothing is inserted between RECORD_KEY and SKIP_SOURCE_ROWS.
     */
    protected abstract MetadataAttribute[] getTypeAttributes();
    
    /**
     * May return null; otherwise every entry is appended after the structural errors.
     */
    protected abstract String[] getTypeErrors();
    
    @Override
    protected MetadataAttribute[] getFieldAttributes(FieldMetadata field) {
        // The order of these add calls is the order of the returned array.
        List<MetadataAttribute> result = new ArrayList<>();
        
        result.add(AttributeConstants.TYPE2);
        result.add(AttributeConstants.RECORD_DELIMITER);
        result.add(AttributeConstants.QUOTING);
        result.add(AttributeConstants.QUOTE_CHAR);
        result.add(AttributeConstants.LOCALE);
        result.add(AttributeConstants.COLLATOR_SENSITIVITY);
        result.add(AttributeConstants.NULL_VALUE);
        result.add(AttributeConstants.PREVIEW_ATTACHMENT);
        result.add(AttributeConstants.PREVIEW_CHARSET);
        result.add(AttributeConstants.XLS_NAMES_ROW);
        result.add(AttributeConstants.XLS_DATA_ROW);
        result.add(AttributeConstants.LOCKED);
        result.add(AttributeConstants.LOCK_MESSAGE);

        result.add(AttributeConstants.RECORD_KEY);
        
        // For MixedType this puts FIELD_DELIMITER between RECORD_KEY and SKIP_SOURCE_ROWS.
        MetadataAttribute[] recordTypeAttributes = getTypeAttributes();        
        if (recordTypeAttributes != null) {
            addAttributes(result, recordTypeAttributes);
        }
        
        result.add(AttributeConstants.SKIP_SOURCE_ROWS);
        // only offered when the field already has this property set
        if (field.isPropertySet(AttributeConstants.CHARSET.getName())) {
            result.add(AttributeConstants.CHARSET);
        }
        
        return result.toArray(new MetadataAttribute[result.size()]);
    }

    @Override
    protected String[] getFieldErrors(FieldMetadata field) {
        List<String> result = new ArrayList<>();
        
        // A record with a parent gets only this message, because the duplicate-name and
        // empty-record checks run only on top-level fields.
        String error = getParentFieldError(field);
        if (error != null) {
            result.add(error);
        } else {
            error = getDuplicateFieldError(field);
            if (error != null) {
                result.add(error);
            }
            
            error = getEmptyRecordError(field);
            if (error != null) {
                result.add(error);
            }
        }
        
        // Subclass errors are added whether or not a structural check failed.
        String[] recordTypeErrors = getTypeErrors();
        if (recordTypeErrors != null) {
            result.addAll(Arrays.asList(recordTypeErrors));
        }
        
        // Callers get null instead of an empty array when no error was found.
        if (result.isEmpty()) {
            return null;
        }
        
        return result.toArray(new String[result.size()]);
    }
    
    private String getParentFieldError(FieldMetadata record) {
        if (record.getParentField() != null) {
            return "Only the top level field can be of a record type";
        }

        return null;
    }

    /**
     * Returns only the first repeated name in child order and skips children whose name holder is
     * null; children named a, b, a yield Duplicate field name "a".
     */
    private String getDuplicateFieldError(FieldMetadata record) {
        Set<String> names = new HashSet<>();
        List<FieldMetadata> fields = record.getChildFields();
        
        for (FieldMetadata field : fields) {
            if (field.getName() == null) {
                continue;
            }
            String name = field.getName().getValue();
            if (names.contains(name)) {
                return "Duplicate field name \"" + name + "\"";
            } else {
                names.add(name);
            }
        }
        return null;
    }

    /**
     * Calls isEmpty directly, so getChildFields must not return null here.
     */
    private String getEmptyRecordError(FieldMetadata record) {
        List<FieldMetadata> childFields = record.getChildFields();
        if (childFields.isEmpty()) {
            return "Record must have at least 1 field";
        }

        return null;
    }
}
