/*
 * Holds the ordered list of single mappings that make up a transform function and keeps it in step
 * with the source text. refreshLineMapping walks the code line by line through BEFORE_TRANSFORM,
 * IN_TRANSFORM and AFTER_TRANSFORM stages. For each assignment line it creates a TransformTE, or,
 * when justCheck is set, only resets the prefix of the existing one at the same position. It also
 * records the return expression, whether other code is present, the function header text and a
 * LineMapping over the assignment lines. The add and remove methods shift that mapping's range by
 * one line, and getCode writes the list back out as function text.
 */
package com.tordarel.gui.editors.transform.model;

import com.tordarel.commons.utils.StringUtils;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldetec.component.TransformLanguageDetector;

/**
 * <p>Instances of this class represent model of transformation code (collection of single transformations e.g. of type <b>aaa.bbb = ccc.ddd;</b>).
 * This model is used by transformation editor.</p>
 *  
 *
 */
public class TransformsTE {
	// different syntax of transform function
	public static final Pattern PATTERN_END_OF_FUNCTION_LINE = Pattern.compile("^\\s*}\\s*$");
	
	/**
	 * Matches a new CTL header: "function", a lowercase type word, then transform or generate with
	 * any arguments and an opening brace.
	 */
	public final Pattern PATTERN_CTL_TRANSFORM_FUNCTION_PREFIX = Pattern.compile("function\\s+[a-z]*\\s+((transform)|(generate))\\(.*\\)\\s*\\{"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Same header for the older TL syntax, which has no return type word.
	 */
	public final Pattern PATTERN_TL_TRANSFORM_FUNCTION_PREFIX = Pattern.compile("function\\s+((transform)|(generate))\\(.*\\)\\s*\\{"); //$NON-NLS-1$
	
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	
	private List<TransformTE> transforms;
	private ExpressionParser parser;
	private LineMapping lineMapping;
	private boolean containsCode;
	private TransformEditorConfiguration configuration;
	/**
	 * Used by getCode only for new CTL; a return statement found during refresh replaces it.
	 */
	private String returnValue = "ALL";
	private String transformFunctionPrefix = "";
	
	/**
	 * With null or empty text, no parsing happens and lineMapping stays null, so add and remove
	 * skip range updates and isLineModelMappingInitialized returns false.
	 */
	public TransformsTE(ExpressionParser parser, String value, TransformEditorConfiguration conf, boolean justCheck) {
		this.parser = parser;
		this.configuration = conf;
		transforms = new ArrayList<TransformTE>();
		if (StringUtils.isEmpty(value)) {
			return;
		}
		refreshLineMapping(value, justCheck);
	}
	
	public TransformTE[] getTransforms() {
		return transforms.toArray(new TransformTE[0]);
	}
	
	public List<TransformTE> getTransformsAsList() {
		return transforms;
	}
	
	public TransformTE addTransform(String trans, int index) {
		TransformTE t = new TransformTE(parser, configuration);
		// setModel parses the text through the configuration, so the new transform picks up fields
		// and variables from it.
		t.setModel(trans);
		transforms.add(index, t);
		if (lineMapping != null) {
			lineMapping.extendRange(1);
		}
		return t;
	}
	
	public TransformTE addTransform(String trans) {
		TransformTE t = new TransformTE(parser, configuration);
		t.setModel(trans);
		transforms.add(t);
		if (lineMapping != null) {
			lineMapping.extendRange(1);
		}
		return t;
	}
	
	public TransformTE addTransform(FieldTE inField, FieldTE outField) {
		TransformTE t = new TransformTE(parser, configuration);
		// setModel comes first because its reparse reassigns the output and input fields from the
		// parser; fields set after it are kept.
		t.setModel(configuration.toString(inField));
		t.setOutputField(outField);
		t.addInputField(inField);
		transforms.add(t);
		if (lineMapping != null) {
			lineMapping.extendRange(1);
		}
		return t;
	}
		
	public boolean removeTransform(TransformTE transform) {
		boolean result = transforms.remove(transform);
		if (result) {
			if (lineMapping != null) {
				lineMapping.extendRange(-1);
			}
		}
		return result;
	}
	
	public void moveTop(TransformTE transform) {
		transforms.remove(transform);
		transforms.add(0, transform);
	}
	
	public void moveUp(TransformTE transform) {
		int i = transforms.indexOf(transform);
		if (i > 0) {
			transforms.remove(transform);
			transforms.add(i - 1, transform);
		}
	}
	
	public void moveDown(TransformTE transform) {
		int i = transforms.indexOf(transform);
		if (i < transforms.size() - 1) {
			transforms.remove(transform);
			transforms.add(i + 1, transform);
		}
	}
	
	public void moveFloor(TransformTE transform) {
		transforms.remove(transform);
		transforms.add(transform);
	}
	
	/**
	 * Clamps the requested position to the range 0 to the current list size before the transform
	 * is removed and reinserted.
	 */
	public void move(TransformTE transform, int position) {
		if (position > transforms.size()) {
			position = transforms.size();
		}
		if (position < 0) {
			position = 0;
		}
		transforms.remove(transform);
		transforms.add(position, transform);
	}	
	
	public String getCode(String transformFunctionName){
		StringBuilder ret = new StringBuilder();
		if(configuration.isCTL()) {
			// Only CTL code is wrapped in a function header, and new CTL adds an integer return
			// type.
			ret.append("function " + (configuration.isNewCTL() ? "integer " : "") + transformFunctionName + " {\n");
		}
		
		for(TransformTE trans : transforms){
			String t = configuration.toString(trans);
			if (t != null){
				ret.append("	");
				ret.append(t);
				ret.append("\n");
			} else {
				// A transform that renders as null still yields a line, which keeps one output
				// line per transform.
				ret.append("\n");
			}
		}
		if(configuration.isNewCTL()) {
			ret.append("\n	return " + returnValue + ";\n");
		}
		if(configuration.isCTL()) {
			ret.append("}\n");
		}
		return ret.toString();
	}

	public boolean isLineModelMappingInitialized(){
		return lineMapping != null;
	}
	
	/**
	 * Needs an initialized mapping; see isLineModelMappingInitialized.
	 */
	public int getMappedLine(int lineNumber){
		return lineMapping.mapLine(lineNumber);
	}

	public int indexOf(TransformTE element) {
		return transforms.indexOf(element);
	}

	/*
	 * (non javadoc)
	 * Parses the code line by line, creates transforms from assignment lines (or only resets their
	 * expression prefixes when justCheck is set) and computes the line mapping of the assignment lines.
	 */
	public void refreshLineMapping(String value, boolean justCheck) {
		if (StringUtils.isEmpty(value)) {
			return;
		}
		LineNumberReader lineParser = new LineNumberReader(new StringReader(value));
		int lineNumber = 0;
		int outputLineNumber = 0;
		
		// A diff of -1 marks "not yet set"; minLine and maxLine start out of range so the first
		// recorded line sets both.
		int diff = -1;
		int minLine = Integer.MAX_VALUE;
		int maxLine = -1;
		
		// Non-CTL text has no function wrapper, so every line is treated as body from the start.
		TransformStage mode = configuration.isCTL() ? TransformStage.BEFORE_TRANSFORM : TransformStage.IN_TRANSFORM;
		Pattern functionPattern = null;
		Pattern functionPrefixPattern = null;
		if (configuration.isCTL()) {
			if (configuration.isNewCTL()) {
				functionPattern = TransformLanguageDetector.PATTERN_CTL_CODE;
				functionPrefixPattern = PATTERN_CTL_TRANSFORM_FUNCTION_PREFIX;
			} else {
				functionPattern = TransformLanguageDetector.PATTERN_TL_CODE;
				functionPrefixPattern = PATTERN_TL_TRANSFORM_FUNCTION_PREFIX;
			}
		}
		
		// Reset on each refresh; only the first header match in the whole text is kept.
		transformFunctionPrefix = "";
		if (functionPrefixPattern != null) {
			Matcher functionPrefixMatcher = functionPrefixPattern.matcher(value);
			if (functionPrefixMatcher.find()) {
				transformFunctionPrefix = functionPrefixMatcher.group();
			}
		}
		
		boolean blankTransform = true;
		
		StringBuffer expressionPrefix = new StringBuffer();
		// In justCheck mode, assignment lines are paired in order with existing transforms, and
		// assignment lines beyond the list's end are ignored.
		Iterator<TransformTE> it = transforms.iterator();
		try {
			String line;
			while ((line = lineParser.readLine()) != null) {
				switch (mode) {
				case BEFORE_TRANSFORM:
					if (functionPattern.matcher(line).find()) {
						mode = TransformStage.IN_TRANSFORM;
						minLine = Math.min(lineNumber + 1, minLine);
						maxLine = Math.max(lineNumber + 1, maxLine);
						// The header is counted at lineNumber + 1, one past its zero-based index.
						int aDiff = outputLineNumber - (lineNumber + 1);
						if (diff == -1) {
							diff = aDiff;
						}					
					}
					break;
					
				case IN_TRANSFORM:
					if (parser.isFieldAssignment(line)) {
						if(blankTransform){
							blankTransform = true;
							diff = -1;
						}
						if (!justCheck) {
							// The prefix passed here holds every earlier line, header included, so
							// the new transform's subexpression carries its full context.
							transforms.add(new TransformTE(parser, expressionPrefix.toString(), line, configuration));
						} else {
							if (it.hasNext()) {
								it.next().resetExpressionPrefix(expressionPrefix.toString());
							}
						}
						int aDiff = outputLineNumber - lineNumber;
						if (diff == -1) {
							diff = aDiff;
						}					
						if (aDiff != diff) {
							throw new IllegalArgumentException("Line mapping refresh must be called with mapping which has all mappings on successing lines.");
						}
						minLine = Math.min(lineNumber, minLine);
						maxLine = Math.max(lineNumber, maxLine);
						
						outputLineNumber++;
					} else if (parser.isReturnStatement(line)){
						// mark return variable;
						this.returnValue = parser.getReturnExpression(line);
						
					} else {
					
						// Any other non-blank body line sets containsCode; nothing in refresh
						// clears it back to false.
						if(!StringUtils.isEmpty(line.trim())){
							//it seems to be code
							containsCode = true;
						} 
					}
					// A line holding only a closing brace ends the body; it is checked after the
					// line is handled, and later lines reach the default branch and are skipped.
					if (configuration.isCTL() && PATTERN_END_OF_FUNCTION_LINE.matcher(line).find()) {
						mode = TransformStage.AFTER_TRANSFORM;	
					}
					break;
				default:
					// do nothing
				}
				// Lines from every stage are appended, so the prefix always equals the exact text
				// above the next line.
				expressionPrefix.append(line + LINE_SEPARATOR);
				lineNumber++;
			}
			// Built only after the whole text is read; if reading throws, the previous mapping
			// stays in place.
			lineMapping = new LineMapping(minLine, maxLine, diff);
		} catch (IOException e) {
			//do nothing;
		}
	}

	public LineMapping getLineModelMapping() {
		return lineMapping;
	}

	public boolean isContainsCode(){
		return containsCode;
	}

	public String getTransformFunctionPrefix() {
		return transformFunctionPrefix;
	}
}
