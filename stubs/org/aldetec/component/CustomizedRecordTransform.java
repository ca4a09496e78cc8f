// Stand-in for the engine's CustomizedRecordTransform: a Java transformation made of field rules (field to field, sequence to field); no engine runs it.
package org.aldetec.component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.aldetec.data.sequence.Sequence;
import org.apache.commons.logging.Log;

public class CustomizedRecordTransform extends DataRecordTransform {
	protected final Log logger;
	protected final Map<String, Object> rules = new LinkedHashMap<String, Object>();

	public CustomizedRecordTransform(Log logger) { this.logger = logger; }
	public void addFieldToFieldRule(String patternOut, String patternIn) { rules.put(patternOut, patternIn); }
	public void addSequenceToFieldRule(String patternOut, Sequence sequence) { rules.put(patternOut, sequence); }
}
