package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.MetadataException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aldetec.ctl.TLUtils;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * <p>Instances of this class represent model of single mapping in transformation, or sequence of mappings with wilcard.
 * This model is used by transformation editor.</p>
 *  
 * <p>Model is essentially text expression, from which it is parsed. Quality of parsing depends only on
 * transformation parser.</p>
 *  
 *  <p>Model pre-parses text expression, keeps references to mapped/mapping input and output components
 *  (fields, or ports in case of sequence of mappings).</p>
 *
 */
public class TransformTE {
	private StringBuffer model;
	private List<FieldTE> inputFields;
	private List<TransformVariable> variables;
	private List<SequenceTE> sequences;
	private List<ParameterTE> graphParameters;
	private FieldTE outputField;
	private ExpressionParser parser;
	private SubexpressionTE subexpression;
	private TransformEditorConfiguration configuration;
	private PortTE outputPort;
	private PortTE inputPort;
	private Set<String> matchingFieldNames;
	
	public TransformTE(ExpressionParser parser, TransformEditorConfiguration conf) {
		model = new StringBuffer();
		this.parser = parser;
		this.configuration = conf;
		this.outputField = null;
		this.inputFields = new ArrayList<FieldTE>();
		this.variables = new ArrayList<TransformVariable>();
		this.sequences = new ArrayList<SequenceTE>();
		this.graphParameters = new ArrayList<ParameterTE>();
		this.subexpression = new SubexpressionTE("", "", ";\n}");
		outputPort = null;
		inputPort = null;
	}
	
	public TransformTE(ExpressionParser parser, String expressionPrefix, String transform, TransformEditorConfiguration conf) {
		this(parser, conf);
		parseCode(transform);
		resetExpressionPrefix(expressionPrefix);
	}
	
	// handling code changes directly by user - text is expected as input
	public void parseCode(String transform) {
		if (transform == null) {
			transform = "";
		}
		// A trailing semicolon with any whitespace after it is stripped, so "a = b;\n" and "a = b"
		// parse to the same model.
		transform = transform.replaceAll(";\\s*$", "");
		
		// Two parse paths: an unsupported expression keeps only its source text and any ports,
		// while a supported one replaces field, variable, sequence and parameter state wholesale
		// from the parser.
		if (parser.isWildcardExpression(transform)) {
			model = new StringBuffer(parser.getExpression(transform, true));
			this.subexpression.setExpression(model.toString());
			outputPort = parser.getOutputPort(transform);
			inputPort = parser.getInputPort(transform);
			// Any port found turns this into a wildcard, so field state is dropped to keep ports
			// and fields mutually exclusive.
			if (outputPort != null || inputPort != null) {
				outputField = null;
				inputFields.clear();
			}
			computeFieldMatches();
		} else {
			model = new StringBuffer(parser.getExpression(transform, true));
			this.subexpression.setExpression(model.toString());
			outputPort = null;
			inputPort = null;
			this.outputField = parser.getOutputField(transform);
			this.inputFields = parser.getInputFields(transform);
			this.variables = parser.getVariables(transform, true);
			this.sequences = parser.getSequences(transform);
			this.graphParameters = parser.getParameters(transform);
		}
	}

	public StringBuffer getModel() {
		return model;
	}
	
	public void append(String text) {
		model.append(text);
		this.subexpression.setExpression(model.toString());
	}
	
	// change model (including parsing)
	public void setModel(String text) {
		model.setLength(0); // truncating
		model.append(text);
		// The text is reparsed through the configuration's rendering of this object, so every
		// parsed element is rebuilt from the new text, not only the buffer.
		parseCode(configuration.toString(this));
	}
	
	public void setOutputField(FieldTE field) {
		// Ignored once an input port is set; a field assignment otherwise clears ports, which also
		// empties the model text.
		if (isAcceptingFields()) {
			clearPorts();
			outputField = field;
		}
	}
	
	public FieldTE getOutputField() {
		return outputField;
	}
	
	public void addInputField(FieldTE field) {
		// Null and duplicate fields are ignored, so the list holds each field once.
		if (isAcceptingFields() && field != null && !inputFields.contains(field)) {
			clearPorts();
			inputFields.add(field);
		}
	}

	public FieldTE[] getInputFields() {
		return getInputFieldsAsList().toArray(new FieldTE[0]);
	}

	public List<FieldTE> getInputFieldsAsList() {
		// With a wildcard the fields come from the input port, narrowed to names that also exist
		// on the output side; without an input port the result is an empty list, not null.
		if (isWildcard()) { // is wildcard  (and input port is not null)
			return getInputPort() != null ? filterMatchingFields(getInputPort().getFieldsAsList()) : new ArrayList<FieldTE>();
		} else {
			return inputFields;
		}
	}
	
	public void addVariable(TransformVariable var) {
		// Variables, sequences and parameters are only tracked for field mappings; a wildcard
		// ignores additions and reports empty lists.
		if (!isWildcard() && var != null && !variables.contains(var)) {
			variables.add(var);
		}
	}
	
	public List<TransformVariable> getVariablesAsList() {
		return isWildcard() ? new ArrayList<TransformVariable>() : variables;
	}
	
	public void addSequence(SequenceTE seq) {
		if (!isWildcard() && seq != null && !sequences.contains(seq)) {
			sequences.add(seq);
		}
	}
	
	public List<SequenceTE> getSequenceAsList() {
		return isWildcard() ? new ArrayList<SequenceTE>() : sequences;
	}
	
	public void addGraphParameter(ParameterTE param) {
		if (!isWildcard() && param != null && !graphParameters.contains(param)) {
			graphParameters.add(param);
		}
	}
	
	public List<ParameterTE> getGraphParametersAsList() {
		return isWildcard() ? new ArrayList<ParameterTE>() : graphParameters;
	}
	
	@Override
	public String toString() {
		return model.toString();
	}
	
	public SubexpressionTE getSubexpression() {
		return subexpression;
	}
	
	public void resetExpressionPrefix(String expressionPrefix) {
		if (isWildcard()) {
			String tmpPrefix = expressionPrefix;
			if (getOutputPort() != null) {
				// Old CTL assigns with " := ", other syntaxes with " = "; the prefix ends with the
				// output target and operator so the expression follows directly.
				tmpPrefix += configuration.toString(getOutputPort()) + (configuration.isCTL() && !configuration.isNewCTL() ? " := " : " = ");
			}
			subexpression.setExpressionPrefix(tmpPrefix);
		} else {
			String tmpPrefix = expressionPrefix;
			if (outputField != null) {
				tmpPrefix += configuration.toString(outputField);
				tmpPrefix += configuration.isCTL() && !configuration.isNewCTL() ? " := " : " = ";
			}
			subexpression.setExpressionPrefix(tmpPrefix);
		}
	}
	
	/**
	 * Returns a list of all output fields mapped by this expression.
	 * If the expression is not wildcard, then there is either one field or 0 fields mapped. If the expression is a wildcard, then
	 * the output port's fields (which match the input port's fields by name) are returned.
	 * @return a list of mapped output fields
	 */
	public List<FieldTE> getOutputFieldsAsList(){
		if (isWildcard()) {
			return getOutputPort() != null ? filterMatchingFields(getOutputPort().getFieldsAsList()) : new ArrayList<FieldTE>();
		} else {
			FieldTE field = getOutputField();
			if (field != null) {
				// Fixed-size list; callers cannot add to it.
				return Arrays.asList(new FieldTE[] { field });
			} else {
				return new ArrayList<FieldTE>();
			}
		}
	}
	
	/** Is this expression mapping entire input/output port or is this a one-to-one mapping (field-to-field)
	 * @return <b>true</b> if this expression is a mapping of input/output port (a wildcard). <b>false</b> if
	 * this expression is a field-to-field mapping or non-mapping.
	 */
	public boolean isWildcard() {
		return outputPort != null || inputPort != null;
	}
	
	/**
	 * Is output mapped by this expression - is there any output field or output port assigned?
	 * @return <b>true</b> if this expression is assigned to any output field or port
	 */
	public boolean isOutputMapped() {
		if (isWildcard()) {
			return getOutputPort() != null;
		} else {
			return getOutputField() != null;
		}
	}
	
	/** Returns model of port assigned as output of this transformation - port model is based on currently assigned
	 * metadata
	 * @return output port of this transformation model
	 */
	public PortTE getOutputPort() {
		return outputPort;
	}

	public void setOutputPort(PortTE outputPort) {
		// Refused while any field, variable, sequence or parameter is connected; assigning a port
		// drops fields and recomputes name matches.
		if (isAcceptingPorts()) {
			clearFields();
			this.outputPort = outputPort;
			computeFieldMatches();
		}
	}

	/** Returns model of port assigned as input of this transformation - port model is based on currently assigned
	 * metadata
	 * @return input port of this transformation model
	 */
	public PortTE getInputPort() {
		return inputPort;
	}

	public void setInputPort(PortTE inputPort) {
		if (isAcceptingPorts()) {
			clearFields();
			this.inputPort = inputPort;
			// Matches are computed before setModel, because setModel reparses and the port must
			// already be in place.
			computeFieldMatches();			
			if (inputPort != null) {
				// A null port resets the text to empty rather than leaving the old expression.
				setModel(configuration.toString(inputPort));
			} else {
				setModel("");
			}
		}
	}
	
	private void clearFields() {
		if (outputField != null || !inputFields.isEmpty()) {
			inputFields.clear();
			outputField = null;
		}
	}

	private void clearPorts() {
		if (outputPort != null || inputPort != null) {
			// setModel runs before the ports are nulled, so the reparse still sees this as a
			// wildcard.
			setModel("");
			outputPort = null;
			inputPort = null;
		}
	}

	/**
	 * Computes a set of names of field names which match in input and output metadata
	 * between this transformation.
	 */
	protected void computeFieldMatches() {
		// A fresh set on every call; it stays empty unless both ports are present, so filtering
		// then yields nothing.
		matchingFieldNames = new HashSet<String>();
		if (getInputPort() == null || getOutputPort() == null) {
			return;
		}
		try {
			DataRecordMetadata inMetadata = getInputPort().getGraphMetadata().getMetadata();
			DataRecordMetadata outMetadata = getOutputPort().getGraphMetadata().getMetadata();
			for (int i = 0 ; i < inMetadata.getNumFields() ; i++) {
				for (int j = 0 ; j < outMetadata.getNumFields() ; j++) {
					DataFieldMetadata inField = inMetadata.getField(i);
					DataFieldMetadata outField = outMetadata.getField(j);
					// Names are compared ignoring case, so both spellings are stored; the break
					// keeps only the first output match per input field.
					if (TLUtils.equalsIgnoreCase(inField, outField)) {
						matchingFieldNames.add(inField.getName());
						matchingFieldNames.add(outField.getName());
						break;
					}
				}
			}
		} catch (MetadataException e) {
			GuiPlugin.logWarning("Could not compute metadata matching fields names.", e);
		}
		
	}
	
	/**
	 * Takes a list of fields and returns only those fields whose name is found in the set
	 * of matching field names.
	 */
	protected List<FieldTE> filterMatchingFields(List<FieldTE> fields) {
		List<FieldTE> result = new ArrayList<FieldTE>();
		if (fields != null) {
			for (FieldTE field : fields) {
				// Lookup here is case-sensitive against the stored spellings.
				if (matchingFieldNames.contains(field.getName())) {
					result.add(field);
				}
			}
		}
		return result;
	}

	/**
	 * Tries to find an input or output field of this transform which has the same name as 'field' and which
	 * is contained in the matches list. If the the matches list does not contain such field, or if this transform does
	 * not match all fields (is not wildcard transform), then this transform returns <code>null</code>
	 * @param field
	 * @param possibleMatches
	 * @return <b>null</b> if no match was found or this transform is not wildcard; input/output field of this transform which has
	 * the same name as <code>field</code> otherwise
	 */
	private FieldTE findMatchingField(FieldTE field, List<FieldTE> possibleMatches) {
		boolean input = field.getParentPort().isInput();
		// A field from a port other than this transform's matching port never matches.
		if (input ? field.getParentPort() != getInputPort() : field.getParentPort() != getOutputPort()) {
			return null;
		}
		if (isWildcard()) {
			for (FieldTE possibleMatch : possibleMatches) {
				if (field.getName().equalsIgnoreCase(possibleMatch.getName())) {
					return possibleMatch;
				}
			}
		}
		return null;
	}
	
	/**
	 * Finds an input field of this transform which matches output field <code>outputField</code>.
	 * If there is no such match (no input field has same name as <code>outputField</code> or
	 * this transform is not wildcard), then <code>null</code> is returned.
	 * @param outputField
	 * @return <b>null</b> if there is no match or this transform is not wildcard, or input field of this transform
	 * which has the same name as <code>outputField</code>.
	 */
	public FieldTE getMatchingInputField(FieldTE outputField) {
		return findMatchingField(outputField, getInputFieldsAsList());
	}
	
	/**
	 * Finds an output field of this transform which matches input field <code>inputField</code>.
	 * If there is no such match (no output field has same name as <code>inputField</code> or
	 * this transform is not wildcard), then <code>null</code> is returned.
	 * @param inputField
	 * @return <b>null</b> if there is no match or this transform is not wildcard, otherwise
	 *  output field of this transform which has the same name as <code>inputField</code>.
	 */
	public FieldTE getMatchingOutputField(FieldTE inputField) {
		return findMatchingField(inputField, getOutputFieldsAsList());
	}

	/**
	 * Answers the question if this transformation model element can be assigned some fields.
	 * Once an input port is assigned, then the model does not accept
	 * any fields, and should only be accepting ports.
	 * 
	 * @return <b>true</b> if this transformation model element can be assigned fields, <b>false</b> otherwise
	 */
	public boolean isAcceptingFields() {
		// Only an input port blocks fields; an output port alone does not.
		return inputPort == null;
	}
	
	/**
	 * Answers the query if this transformation model can be assigned ports. Once any field is assigned,
	 * then the model does not accept any ports, and should only be accepting fields.
	 * @return <b>true</b> if this transformation model element can be assigned ports, <b>false</b> otherwise
	 */
	public boolean isAcceptingPorts() {
		// Variables, sequences and parameters count as connections too, not only input fields.
		int connectedElements = inputFields.size() + variables.size() + sequences.size() + graphParameters.size();
		return connectedElements <= 0;
	}

}
