package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.jface.viewers.RecordGenerateCellEditor;
import com.tordarel.gui.jface.viewers.RecordNormalizeCellEditor;
import com.tordarel.gui.model.GraphMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model of the transformation editor, where all elements of the source code can be accessed.
 */
public class TransformMappingModelTE {

	public static enum EditableState {
		EDITABLE,
		EDITABLE_POSSIBLE_LOOSE,
		NOT_EDITABLE;

		public static EditableState[] getAll() {
			// Callers get their own array, so changing it does not affect the enum.
			return values().clone();
		}

		public static EditableState fromName(String s) {
			// Enum.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException for null.
			return Enum.valueOf(EditableState.class, s);
		}
	}

	/**
	 * Whether the source can be edited through the mapping model
	 */
	private EditableState editableState;
	
	/**
	 * transforms, variables and transformHeader stay null until setValue runs. Factory.create
	 * calls it right after construction.
	 */
	private InputPortsTE inputPorts;
	private OutputPortsTE outputPorts;
	private TransformsTE transforms;
	private TransformScript variables;
	private SequenceRegistry sequences;
	private ParameterRegistry parameters;
	private TransformCodeSections transformHeader;
	private ExpressionParser editorModel;
	private TransformEditorConfiguration config;
	
	/**
	 * @param conf  the transform editor configuration
	 */
	public TransformMappingModelTE(TransformEditorConfiguration conf) {
		this.config = conf;
		
		if (conf.isCTL()) {
			editorModel = new TransformExpressionParser(this);
		}
		else {
			editorModel = new TransformParser(this);
		}

		// Transforms edited only as text start NOT_EDITABLE, which makes setValue ignore the given
		// source.
		editableState = conf.isCTLTextEditor() ? EditableState.NOT_EDITABLE : EditableState.EDITABLE;
		
		inputPorts = new InputPortsTE(conf, this);
		
		// Output ports are given the input ports, so the input ports must be created first.
		outputPorts = new OutputPortsTE(inputPorts, conf, this);
		
		sequences = new SequenceRegistry(conf);
		parameters = new ParameterRegistry(conf);
	}

	public InputPortsTE getInputPorts() {
		return inputPorts;
	}

	public OutputPortsTE getOutputPorts() {
		return outputPorts;
	}

	public TransformsTE getTransforms() {
		return transforms;
	}

	public TransformScript getVariables() {
		return variables;
	}

	public SequenceRegistry getSequences() {
		return sequences;
	}

	public ParameterRegistry getParameters() {
		return parameters;
	}
	
	/**
	 * Creates transforms mapping every input field to the output field of the same name,
	 * as long as that output field is not assigned yet.
	 * 
	 * @return list of newly created transforms
	 */
	public List<TransformTE> runAsteriskAction() {

		// Uses transforms, so setValue must have run before this.
		PortTE[] inPorts = inputPorts.getPorts();
		List<TransformTE> newTransforms = new ArrayList<TransformTE>();
		
		for (int i = 0; i < inPorts.length; i++) {
		
			FieldTE[] fields = inPorts[i].getFields();
	
			for (int j = 0; j < fields.length; j++) {
		
				FieldTE outField = outputPorts.getFieldByNameCaseInsensitive(fields[j].getName());
	
				if ((outField != null) && (!outField.isAssigned(true))) {
					newTransforms.add(transforms.addTransform(fields[j], outField));
				}
			}
		}
		
		return newTransforms;
	}
	
	public boolean isNewCTL() {
		return config.isNewCTL();
	}

	public EditableState getEditableState() {
		return editableState;
	}

	public void setEditableState(EditableState editableState) {
		this.editableState = editableState;
	}

	public PortTEFactory getPortTEFactory() {
		return config.getPortTEFactory();
	}

	/**
	 * Rebuilds the entire model from source. When the model is not editable,
	 * an empty source is used instead.
	 */
	public void setValue(String value) {
		// Any value passed while the model is NOT_EDITABLE is replaced by an empty source.
		if (editableState == EditableState.NOT_EDITABLE) {
			value = "";
		}
		
		// The header is parsed first because type RecordNormalizeCellEditor.NORMALIZE_ID takes the
		// header's function name for the variables section.
		transformHeader = new TransformCodeSections(editorModel, value, config);
		variables = new TransformScript(editorModel, value, (config.getTransformType() == RecordNormalizeCellEditor.NORMALIZE_ID ? transformHeader.getFunctionName() : null), config.isCTL(), this);
		transforms = new TransformsTE(editorModel, value, config, false);

		// Update initial lines mapping
		String newValue = getValue();
		
		// Transforms are refreshed before variables, because variables read the transforms' line
		// mapping.
		transforms.refreshLineMapping(newValue, true);
		variables.refreshLineMapping(newValue, transforms.getLineModelMapping());
	}
	
	public String getValue() {
		// Type RecordNormalizeCellEditor.NORMALIZE_ID names its function from the header, type
		// RecordGenerateCellEditor.ID uses generate(), and every other type uses transform().
		String transformFunctionName = "transform()";
		
		if (config.getTransformType() == RecordNormalizeCellEditor.NORMALIZE_ID) {
			transformFunctionName = "transform(" + transformHeader.getFunctionName() + ")";
		} else if (config.getTransformType() == RecordGenerateCellEditor.ID) {
			transformFunctionName = "generate()";
		}
		
		// The order of the pieces here sets the layout that the line mappings in setValue are
		// computed against.
		String ret = transformHeader.getVersionLine() + transformHeader.getImports() + variables.getCode();
		ret += transformHeader.getHeader() + transforms.getCode(transformFunctionName) + transformHeader.getFooter();
		return ret;
	}

	/**
	 * @return names of metadata assigned to input and output ports
	 */
	public Set<String> getAllMetadataNames() {
	
		Set<String> names = new HashSet<String>();
		// A port found in both the input and output arrays is counted once. The returned set is
		// read-only.
		Set<PortTE> ports = new HashSet<PortTE>();
		
		ports.addAll(Arrays.asList(inputPorts.getPorts()));
		ports.addAll(Arrays.asList(outputPorts.getPorts()));
		
		for (PortTE port: ports) {			
			GraphMetadata metadata = port.getGraphMetadata();
			
			if (metadata != null) {
				names.add(metadata.getName());
			}
		}
		
		return Collections.unmodifiableSet(names);
	}
	
	/**
	 * Creates the model and fills it from the given source.
	 */
	public static class Factory {
		public TransformMappingModelTE create(TransformEditorConfiguration config, String value) {
			TransformMappingModelTE model = new TransformMappingModelTE(config);
			model.setValue(value);
			return model;
		}
	}
}
