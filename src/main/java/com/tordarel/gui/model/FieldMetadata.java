/*
 * Models a metadata field whose name, type, delimiter, size, label, nullability and auto-filling
 * are stored as ExString or ExBoolean values in ElementBase's property map, plus an ordered list
 * of nested child fields. The descriptor declares no properties, so construction applies no
 * defaults. The parent field, or the parent metadata when there is no parent field, supplies the
 * sibling list used for delimiter inheritance. setGraph and createCopy walk the child tree
 * recursively, and every change to a child list fires a childFields event on the field that owns
 * it.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.bean.ListPropertySupport;
import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Iterator;
import java.util.List;

import org.aldetec.util.string.StringUtils;

/**
 * Metadata field, possibly containing nested child fields.
 *
 */
public class FieldMetadata extends ElementBase {

	/** metadata field property names **/
	public static final java.lang.String NAME_PROPERTY = "name";
	public static final java.lang.String TYPE_PROPERTY = "type";
	
	public static final java.lang.String DELIMITER_PROPERTY = "delimiter";
	public static final java.lang.String SIZE_PROPERTY = "size";
	public static final java.lang.String NULLABLE_PROPERTY = "nullable";
	public static final java.lang.String CHILD_FIELDS_PROPERTY = "childFields";

	public static final java.lang.String AUTOFILLING_PROPERTY = "auto_filling";
	public static final java.lang.String LABEL_PROPERTY = "label";
	public static final java.lang.String CONTAINER_TYPE_PROPERTY = "containerType";

	private GraphMetadata parentMetadata;
	private FieldMetadata parentField;
	/**
	 * Initialized inline, and as an inner-class instance it reports changes on this field.
	 */
	private ChildFieldsList childFields = new ChildFieldsList();

    /**
     * parentField is null for top-level fields. Those fields then rely on parentMetadata for
     * getParentList.
     */
    public FieldMetadata(GraphMetadata parentMetadata, FieldMetadata parentField) {
        // metadata fields have no id
        super(null, createDefaultDescriptor());
        
        this.parentMetadata = parentMetadata;
        this.parentField = parentField;
    }

	private static DescriptorBase createDefaultDescriptor() {
		// Each field gets its own descriptor with zero property descriptors.
		DescriptorBase emptyDescriptor = new DescriptorBase();
		emptyDescriptor.setProperties(new PropertyDescriptor[0]);
		return emptyDescriptor;
	}
    
    public List<FieldMetadata> getChildFields() {
    	// Returns the live list, so adding or removing entries fires CHILD_FIELDS_PROPERTY events.
    	return this.childFields;
    }

    public FieldMetadata getParentField() {
    	return this.parentField;
    }

    public void setParentField(FieldMetadata field) {
    	this.parentField = field;
    }

    public GraphMetadata getParentMetadata() {
    	return this.parentMetadata;
    }
    
    public void setParentMetadata(GraphMetadata metadata) {
    	this.parentMetadata = metadata;
    }

	public List<FieldMetadata> getParentList() {
		if (getParentField() != null) {
			return getParentField().getChildFields();
		} else {
			// Top-level fields need a non-null parent metadata here.
			return getParentMetadata().getFields();
		}
	}

    @Override
	public FieldMetadata createCopy() {
        // The copy keeps the original's parent metadata and parent field. Each child is copied
        // recursively, pointed at the new copy and given this field's graph, but the copy itself
        // receives no graph here.
        final FieldMetadata result = new FieldMetadata(getParentMetadata(), parentField);
        copyTo(result);
        for (FieldMetadata cf : this.childFields) {
        	FieldMetadata copy = cf.createCopy();
        	copy.setParentField(result);
			copy.setGraph(getGraph());
        	result.getChildFields().add(copy);
        }
        return result;
	}
    
    public boolean isRecordType() {
    	ExString typeProp = getType();
    	if (typeProp != null && !typeProp.isNull()) {
    		java.lang.String type = typeProp.getValue();
    		// Only the type values "delimited", "fixed" and "mixed" count as record types. A
    		// missing or null type gives false.
    		if (type.equals("delimited") || type.equals("fixed") || type.equals("mixed")) {
    			return true;
    		}
    	}
    	return false;
    }

    public ExString getName() {
        return (ExString) getPropertyValue(NAME_PROPERTY);
    }
    public void setName(ExString name) {
        setPropertyValue(NAME_PROPERTY, name);
    }
    public ExString getType() {
        return (ExString) getPropertyValue(TYPE_PROPERTY);
    }
    public void setType(ExString type) {
        setPropertyValue(TYPE_PROPERTY, type);
    }
    
    public ExString getContainerType() {
    	return (ExString) getPropertyValue(CONTAINER_TYPE_PROPERTY);
    }

    public void setContainerType(ExString type) {
    	setPropertyValue(CONTAINER_TYPE_PROPERTY, type);
    }
    
    public ExString getDelimiter() {
        return (ExString) getPropertyValue(DELIMITER_PROPERTY);
    }

    public void setLabel(ExString label) {
    	setPropertyValue(LABEL_PROPERTY, label);
    }
    
    public ExString getLabel() {
    	return (ExString) getPropertyValue(LABEL_PROPERTY);
    }
    
    /**
     * With no own delimiter, a child field takes its parent's recordDelimiter when it is the last
     * field of an auto-filled run, falling back to the parent's fieldDelimiter; otherwise it takes
     * the parent's fieldDelimiter. With its own delimiter "|", the last-in-run field whose parent
     * has recordDelimiter "#" returns "|#". A top-level field with no delimiter returns null.
     */
    public ExString getInheritedDelimiter() {
    	java.lang.String result = null;
    	FieldMetadata parentField = getParentField();
		ExString myDelimiter = getDelimiter();
		if (myDelimiter == null) {
			if (parentField != null) {
				if (isLastInAutoFilledRun()) {
					// recordDelimiter and fieldDelimiter are read by name from the parent's
					// property map; they are not declared constants of this class.
					ExString recordDelimiter = (ExString) parentField.getPropertyValue("recordDelimiter");
					if (recordDelimiter != null && !recordDelimiter.isNull()) {
						result = recordDelimiter.toString();
					} else {
						ExString defaultDelimProp = (ExString) parentField.getPropertyValue("fieldDelimiter");
						if (defaultDelimProp != null && !defaultDelimProp.isNull()) {
				    		result = defaultDelimProp.toString();
				    	}
					}
				} else {
					ExString defaultDelimProp = (ExString) parentField.getPropertyValue("fieldDelimiter");
					if (defaultDelimProp != null && !defaultDelimProp.isNull()) {
			    		result = defaultDelimProp.toString();
			    	}
				}
			}
		} else {
			result = myDelimiter.toString();
			if (parentField != null && isLastInAutoFilledRun()) {
				ExString recordDelimiter = (ExString) parentField.getPropertyValue("recordDelimiter");
				if (recordDelimiter != null && !recordDelimiter.isNull()) {
					result += recordDelimiter.toString();
				}
			}
		}
		if (result == null)
			return null;
		return new ExString(result);
    }
    
    /**
     * True if this field is not auto-filled and all following sibling fields are auto-filled.
     */
    private boolean isLastInAutoFilledRun() {
    	// Example: with siblings [a, b(auto), c(auto)], field a gives true, b gives false because
    	// it is auto-filled itself, and with [a, b] field a gives false. A field with no parent
    	// field always gives false.
    	if (getParentField() == null)
    		return false;
    	int myIndex = getParentList().indexOf(this);
    	int lastIndex = getParentList().size() - 1;
    	if (StringUtils.isEmpty(getAutoFilling())) {
    		if (myIndex == lastIndex)
    			return true;
    		for (int i = myIndex + 1; i <= lastIndex; i++) {
    			FieldMetadata child = getParentField().getChildFields().get(i);
    			if (StringUtils.isEmpty(child.getAutoFilling()))
    				return false;
    		}
    		return true;
    	}
    	return false;
    }
    
    private java.lang.String getAutoFilling() {
    	// Returns null when the property is unset, and StringUtils.isEmpty then decides whether
    	// the field counts as auto-filled.
    	ExString autofilling = (ExString) getPropertyValue(AUTOFILLING_PROPERTY);
    	return autofilling != null ? autofilling.getValue() : null;
    }
    
    public void setDelimiter(ExString delimiter) {
        setPropertyValue(DELIMITER_PROPERTY, delimiter);
    }
    
    public ExString getSize() {
        return (ExString) getPropertyValue(SIZE_PROPERTY);
    }

    public void setSize(ExString size) {
        setPropertyValue(SIZE_PROPERTY, size);
    }
    
    public ExBoolean getNullable() {
    	return (ExBoolean) getPropertyValue(NULLABLE_PROPERTY);
    }
    
    public void setNullable(ExBoolean nullable) {
    	setPropertyValue(NULLABLE_PROPERTY, nullable);
    }
   
    @Override
    public java.lang.String toString() {
		StringBuilder childFieldsString = new StringBuilder(" [");
    	Iterator iterator = childFields.iterator();
    	while (iterator.hasNext()) {
            FieldMetadata childField = (FieldMetadata) iterator.next();
            childFieldsString.append(childField.toString()).append(" ");
        }
    	childFieldsString.append("]");
        // A named field shows only its name. An unnamed field shows its properties in parentheses
        // followed by its children. For example, with children named x and y, the output ends in "
        // [x y ]".
        return getName() != null ? getName().getValue()
        		: "(" + StringUtils.specCharToString(getPropertiesAsProperties().toString()) + ")" +  childFieldsString;
    }
    
	@Override
	public void setGraph(ETLGraph graph) {
		// Overridden so the graph and the ExType reparenting reach the whole child tree.
		super.setGraph(graph);
		final List<FieldMetadata> fields = getChildFields();
		for (FieldMetadata field : fields) {
			field.setGraph(graph);
		}
	}
    
    private class ChildFieldsList extends ListPropertySupport<FieldMetadata> {
		protected void listChanged(int oldIndex, java.lang.Object oldValue, int newIndex, java.lang.Object newValue) {
    		// The indexes are not forwarded; listeners receive only the removed and added values.
    		firePropertyChange(CHILD_FIELDS_PROPERTY, oldValue, newValue);
    	}
    }
}
