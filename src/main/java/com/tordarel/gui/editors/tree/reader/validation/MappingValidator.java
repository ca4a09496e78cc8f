package com.tordarel.gui.editors.tree.reader.validation;

import com.tordarel.gui.XMLNodeModel;
import com.tordarel.gui.XmlTreeNode;
import com.tordarel.gui.FieldModel;
import com.tordarel.gui.editors.tree.reader.ReaderConfig;
import com.tordarel.gui.editors.tree.reader.XmlMappingViewer;
import com.tordarel.gui.editors.tree.reader.validation.ValidationResult.ValidityType;
import com.tordarel.gui.XmlNamedElement;
import com.tordarel.gui.FieldMapping;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.XmlFieldKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * This class defines methods for the validation of all aspects of XML reader mapping entities.
 */
public class MappingValidator {
	
	/**
	 * Mapping viewer being validated
	 */
	private final XmlMappingViewer viewer;
	
	/**
	 * Constructs new mapping validator for given mapping viewer.
	 */
	public MappingValidator(XmlMappingViewer viewer) {
		this.viewer = viewer;
	}
	
	/**
	 * Returns {@code true} if validation of the entity was successful.
	 */
	public boolean isValid(Object element) {
		// All three checks run on every call, and each one reports VALID for elements of a type it
		// does not handle, so any element passes the checks that do not apply to it.
		return validateTargetField(element).getValidity() == ValidityType.VALID 
				&& validateMappedField(element).getValidity() == ValidityType.VALID
				&& validateKeyField(element).getValidity() == ValidityType.VALID;
	}
	
	/**
	 * Returns {@code true} if validation of parent(s) of entity was successful.
	 */
	public boolean isParentValid(Object element) {
		// Only the parent-side check counts here; the target, mapped and key checks are left to
		// isValid.
		return validateInputField(element).getValidity() == ValidityType.VALID;
	}
	
	/**
	 * Validates if the target mapping field exists in the model of selected output metadata.
	 */
	public ValidationResult validateTargetField(Object element) {
		ValidationResult result = new ValidationResult();

		if (element instanceof XmlTreeNode) {
			XmlTreeNode node = (XmlTreeNode) element;
			
			XMLNodeModel parent = node.getNodeModel();

			if (parent.hasOutputPort()) {
				// The lookup key is built with the node's getName() in both positions, so the map
				// entry must have been stored under that same pair to be found.
				String cloverFieldName = parent.getFieldMap().get(new XmlFieldKey(node.getName(), node.getName()));
				
				// if field mapping is empty, validation is skipped
				if (cloverFieldName == null) return result;
				
				GraphMetadata outputMetadata = viewer.getSelectedMetadata();
				
				DataRecordMetadata modelOutMetadata = null;
				// Missing selected metadata and metadata that fails to load are both treated as
				// having no fields, so a mapped field is then always reported as
				// TARGET_FIELD_MISSING.
				if (outputMetadata != null) {
					try {
						modelOutMetadata = outputMetadata.getMetadata();
					} catch (MetadataException e) {
						// pass
					}
				}
				
				if (modelOutMetadata != null && containsField(cloverFieldName, modelOutMetadata)) {
					return result;
				} else {
					result.setValidity(ValidityType.TARGET_FIELD_MISSING);
					result.setMissingFieldName(cloverFieldName);
				}
			}
		}
		return result;
	}
	
	/**
	 * Validates if the target mapping field specified by key sequence exists in the model of selected output metadata.
	 */
	public ValidationResult validateKeyField(Object element) {
		XMLNodeModel currentModel = viewer.getCurrentModel();
		GraphMetadata outputMetadata = viewer.getSelectedMetadata();
		
		ValidationResult result = new ValidationResult();
		
		// Only the mapping whose id equals the current model's sequence id is checked; every other
		// FieldMapping comes back VALID.
		if (element instanceof FieldMapping && ((FieldMapping) element).getId().equals(currentModel.getSequenceId())) {		
			if (outputMetadata != null) {
				// Only the child fields of the first top-level field of the output metadata are
				// searched.
				for (FieldMetadata field : outputMetadata.getFields().get(0).getChildFields()) {
					if (field.getName().toString().equals(currentModel.getSequenceField())) {
						return result;
					}
				}
			} else {
				result.setValidity(ValidityType.TARGET_FIELD_MISSING);
				result.setMissingFieldName(currentModel.getSequenceField());
			}
			// Reached when no field matched or no metadata was selected; either way the sequence
			// field is reported as missing.
			result.setValidity(ValidityType.TARGET_FIELD_MISSING);
			result.setMissingFieldName(currentModel.getSequenceField());
		}	
		return result;
	}
	
	/**
	 * Validates if the mapped mapping field exists in the model of selected output metadata.
	 */
	public ValidationResult validateMappedField(Object element) {
		XMLNodeModel currentModel = viewer.getCurrentModel();
		GraphMetadata outputMetadata = viewer.getSelectedMetadata();
		
		ValidationResult result = new ValidationResult();
	
		if (element instanceof FieldModel) {
			// The element itself is the key into the input field map, so lookup depends on
			// FieldModel equality.
			String cloverField = currentModel.getInputFieldMap().get(element);			

			if (cloverField != null) {	 
				if (outputMetadata != null) {
					for (FieldMetadata field : outputMetadata.getFields().get(0).getChildFields()) {
						if (field.getName().toString().equals(cloverField)) {
							return result;
						}
					}
				}
				
				result.setValidity(ValidityType.TARGET_FIELD_MISSING);
				result.setMissingFieldName(cloverField);
			} else if (currentModel.isGeneratedKey(((FieldModel) element).getFieldName())) {
				String generatedKey = currentModel.getGeneratedKeyFor(((FieldModel) element).getFieldName());
				
				if (generatedKey != null) {
					if (outputMetadata != null) {
						for (FieldMetadata field : outputMetadata.getFields().get(0).getChildFields()) {
							if (field.getName().toString().equals(generatedKey)) {
								return result;
							}
						}
					}
					
					result.setValidity(ValidityType.TARGET_FIELD_MISSING);
					result.setMissingFieldName(generatedKey);
				} else {
					result.setValidity(ValidityType.GENERATED_KEY_MISSING);
				}
			}
		}
		return result;
	}
	
	/**
	 * Validates if the mapped input field exists in the model of parent node metadata.<br>
	 * Validates if the mapped sequence exists.<br>
	 * Validates if the parent key sequence consists of valid fields.<br>
	 * Validates if the field value source exists.<br>
	 */
	public ValidationResult validateInputField(Object element) {
		XMLNodeModel model = viewer.getCurrentModel();
		ReaderConfig config = viewer.getConfig();
		
		DataRecordMetadata metadata = null;
		// A parent metadata that fails to load is logged and left null, and containsField then
		// treats every parent key field as absent.
		if (viewer.getParentMetadata() != null) {
			try {
				metadata = viewer.getParentMetadata().getMetadata();
			} catch (MetadataException e) {
				Logger.getLogger(MappingValidator.class).warn(ValidationMessages.MappingValidator_ParentMetadataMissingExc, e);
			}
		}
		
		ValidationResult result = new ValidationResult();
		
		if (element instanceof FieldMetadata) {
			
			// check if sequence exists
			if (((FieldMetadata) element).getName().toString().equals(model.getSequenceField())) {
				for (FieldMapping mapping : viewer.getSequences()) {
					if(mapping.getId().equals(model.getSequenceId())) {
						return result;
					}
				}
			}
			
			// check if parent key fields exist
			if (model.isParentKey(((FieldMetadata) element).getName().toString())) {
				String parentKey = model.resolveParentKey(((FieldMetadata) element).getName().toString());

				if (parentKey != null) {
					// Parent keys are stored as a semicolon-separated list, for example "a;b", and
					// every listed field must exist in the parent metadata.
					if(containsAllFields(parentKey.split(";"), metadata)) {
						return result;
					} else {
						// The result is not returned here, so a later check that succeeds can
						// still return VALID, while a later failure overwrites this validity.
						result.setValidity(ValidityType.PARENT_FIELD_MISSING);
					}
				} else {
					result.setValidity(ValidityType.PARENT_FIELD_MISSING);
				}
			}
			
			// find the name of the input metadata field mapped to element field
			FieldModel fieldModel = null;
			// Only the first input field mapped to this output field is used, in whatever order
			// the map iterates.
			for (Map.Entry<FieldModel,String> entry : model.getInputFieldMap().entrySet()) {
				if (entry.getValue().equals(((FieldMetadata) element).getName().toString())) {
					fieldModel = entry.getKey();
					break;
				}
			}
			
			// check if input metadata field is mapped
			if (fieldModel != null) {
				// check if the input metadata mapped to element exists
				for (DataRecordMetadata meta : config.getComponent().getInMetadata()) {
					// A match in any input metadata returns VALID. The missing-field result is set
					// only after no record has matched.
					for (DataFieldMetadata field : meta) {
						if (field.getName().equals(fieldModel.getFieldName())) {
							return result;
						}
					}
				}
				result.setValidity(ValidityType.INPUT_FIELD_MISSING);
				result.setMissingFieldName(fieldModel.getFieldName());
			}	
			
			// validate field value source mapping
		    
	    	// find the source name mapped to element field
		    String sourceName = null;
		    for (Map.Entry<XmlFieldKey,String> entry : model.getFieldMap().entrySet()) {
		    	if (entry.getValue().equals(((FieldMetadata) element).getName().toString())) {
		    		sourceName = entry.getKey().getResolvedName();
		    		break;
		    	}
		    }
		    
	    	// An ancestor mapping overrides a source name found in the field map.
	    	if (model.getAncestorMappings() != null) {
	    		for (XMLNodeModel.AncestorFieldMapping mapping : model.getAncestorMappings()) {
	    			if (mapping.mappedField.equals(((FieldMetadata) element).getName().toString())) {
	    				sourceName = mapping.ancestorField.getName();
	    				break;
	    			}
	    		}
	    	}
	    	
	    	if (sourceName != null) {  	
	    		// check if mapped field exists in ancestor(s) or leaf model(s)
	    		XMLNodeModel current = model;
	    		List<XmlNamedElement> list = new ArrayList<XmlNamedElement>();
	    		list.addAll(current.getLeafModels());
	    		
	    		// Only the nearest ancestor with mapping checked is added, and the climb stops
	    		// there.
	    		while (current.getParent() != null) {
	    			current = current.getParent();
	    			if (current.isMappingChecked()) {
	    				list.add(current);
	    				break;
	    			}
	    		}
	    		
    			// Direct leaves match by their own name; the ancestor matches through its leaves.
    			// A source that is not found leaves the earlier result unchanged.
    			for (XmlNamedElement item : list) {
    				if (item instanceof XmlTreeNode) {
    					if (((XmlTreeNode) item).getName().equals(sourceName)) {
    						return result;
    					}
    				}
    				
    				if (item instanceof XMLNodeModel) {
		    			for (XmlTreeNode node : ((XMLNodeModel) item).getLeafModels()) {
		    				if (node.getName().equals(sourceName)) {
		    					return result;
		    				}
		    			}
    				}
    			}
	    	}
		}
		return result;
	}

	/**
	 * Returns {@code true} if all specified field names exist in the metadata.
	 */
	private boolean containsAllFields(String[] fields, DataRecordMetadata metadata) {
		// No loop exit once a field is missing; the && only skips the remaining lookups. An empty
		// array yields true.
		boolean result = true;
		for (String fieldName : fields) {
			result = result && containsField(fieldName, metadata);
		}
		return result;
	}
	
	/**
	 * Returns {@code true} if specified field exists in the metadata.
	 */
	private boolean containsField(String fieldName, DataRecordMetadata metadata) {
		// A null metadata means no field can be found.
		if (metadata == null) return false;
		return metadata.getFieldNamesMap().containsKey(fieldName);
	}

}
