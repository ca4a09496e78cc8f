// Stand-in for the engine's AggregateMappingParser: parses an aggregation mapping "$out:=func($in);$out:=$in;$out:=constant;".
package org.aldetec.component.aggregate;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldetec.data.Defaults;
import org.aldetec.data.RecordKey;
import org.aldetec.metadata.DataRecordMetadata;

public class AggregateMappingParser {
	private static final Pattern FUNCTION = Pattern.compile("(\\w+)\\s*\\(\\s*(?:\\$(\\w+))?\\s*\\)");

	public static class ConstantMapping {
		private final String outputField, stringValue;
		ConstantMapping(String outputField, String stringValue) { this.outputField = outputField; this.stringValue = stringValue; }
		public String getOutputField() { return outputField; }
		public String getStringValue() { return stringValue; }
	}
	public static class FieldMapping {
		private final String outputField, inputField;
		FieldMapping(String outputField, String inputField) { this.outputField = outputField; this.inputField = inputField; }
		public String getOutputField() { return outputField; }
		public String getInputField() { return inputField; }
	}
	public static class FunctionMapping {
		private final String outputField, functionName, inputField;
		FunctionMapping(String outputField, String functionName, String inputField) { this.outputField = outputField; this.functionName = functionName; this.inputField = inputField; }
		public String getOutputField() { return outputField; }
		public String getFunctionName() { return functionName; }
		public String getInputField() { return inputField; }
	}

	private final List<ConstantMapping> constantMapping = new ArrayList<ConstantMapping>();
	private final List<FieldMapping> fieldMapping = new ArrayList<FieldMapping>();
	private final List<FunctionMapping> functionMapping = new ArrayList<FunctionMapping>();
	private final List<String> errors = new ArrayList<String>();

	/** With collectErrors the problems are listed by getErrors, otherwise the first one is thrown. */
	public AggregateMappingParser(String mapping, boolean allowConstants, boolean collectErrors, RecordKey recordKey, FunctionRegistry registry,
			DataRecordMetadata inMetadata, DataRecordMetadata outMetadata) throws AggregationException {
		for (String item : mapping == null ? new String[0] : mapping.split(Defaults.Component.KEY_FIELDS_DELIMITER)) {
			if (item.trim().isEmpty()) continue;
			int assign = item.indexOf(Defaults.ASSIGN_SIGN);
			String out = assign < 0 ? null : item.substring(0, assign).trim().replace(Defaults.CLOVER_FIELD_INDICATOR, "");
			String right = assign < 0 ? null : item.substring(assign + Defaults.ASSIGN_SIGN.length()).trim();
			Matcher f = right == null ? null : FUNCTION.matcher(right);
			String error = null;
			if (out == null) {
				error = "Missing " + Defaults.ASSIGN_SIGN + " in mapping item: " + item;
			} else if (outMetadata.getField(out) == null) {
				error = "Unknown output field: " + out;
			} else if (right.startsWith(Defaults.CLOVER_FIELD_INDICATOR)) {
				String in = right.substring(1);
				if (inMetadata.getField(in) == null) error = "Unknown input field: " + in;
				else fieldMapping.add(new FieldMapping(out, in));
			} else if (f.matches()) {
				Class<? extends AggregateFunction> function = registry.getFunction(f.group(1).toLowerCase());
				if (function == null) error = "Unknown aggregation function: " + f.group(1);
				else if (f.group(2) != null && inMetadata.getField(f.group(2)) == null) error = "Unknown input field: " + f.group(2);
				else functionMapping.add(new FunctionMapping(out, f.group(1).toLowerCase(), f.group(2)));
			} else if (allowConstants) {
				constantMapping.add(new ConstantMapping(out, right));
			} else {
				error = "Constants are not allowed: " + item;
			}
			if (error != null) {
				if (!collectErrors) throw new AggregationException(error);
				errors.add(error);
			}
		}
	}
	public List<ConstantMapping> getConstantMapping() { return constantMapping; }
	public List<FieldMapping> getFieldMapping() { return fieldMapping; }
	public List<FunctionMapping> getFunctionMapping() { return functionMapping; }
	public List<String> getErrors() { return errors; }
}
