package com.tordarel.gui.editors.transform.model;

import com.tordarel.commons.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Module for extracting various info out of model between two braces.
 * 
 */
public class TransformExpressionParser implements ExpressionParser {

	private final static String IMPORT_KEYWORD = "import";

	/** Open brace regular expression string */
	private String openBrace = "\\{";

	/** Close brace regular expression string */
	private String closeBrace = "\\}";

	/** Open brace compiled regular expression pattern */
	private Pattern openBracePattern = Pattern.compile(openBrace, Pattern.CASE_INSENSITIVE);

	/** Close brace compiled regular expression pattern */
	private Pattern closeBracePattern = Pattern.compile(closeBrace, Pattern.CASE_INSENSITIVE);
	
	/**
	 * Matches a whole statement "return <expr>;" with surrounding whitespace, and group 1 holds
	 * the expression. A bare "return;" does not match.
	 */
	private Pattern returnPattern = Pattern.compile("\\s*" + "return" + "\\s+" + "(.*)" + ";" + "\\s*");

	private static final Pattern arrayTypePattern = Pattern.compile("\\S+\\s*\\[\\s*\\]");
	private static final Pattern mapTypePattern = Pattern.compile("map\\s*\\[\\s*\\w+\\s*,\\s*\\w+\\s*\\]");

	/** Transform mapping model the expressions are resolved against */
	private TransformMappingModelTE model;

	public TransformExpressionParser(TransformMappingModelTE model) {
		this.model = model;
	}

	/**
	 * Splits mapping-like strings by "=" or an alternative separator.
	 * 
	 * @param transform mapping
	 * @param isMapping true if the string is a mapping
	 * @return the array of one or two elements
	 */
	private String[] splitAssignment(String transform, boolean isMapping) {
		// Old CTL mappings use ":=" and declarations use "=". New CTL always starts from "=" and
		// switches below.
		String equalSign = isMapping && !model.isNewCTL() ? ":=" : "=";
		// ":=" contains "=", so when ":=" is the first separator it is found one position before
		// the first "=". For "$out.0.a := $in.0.b" the indexes are 9 and 10, so ":=" is used. For
		// "a = b := c" the "=" comes first and is kept.
		if (model.isNewCTL()) {
			int newSignIndex = transform.indexOf("=");
			int oldSignIndex = transform.indexOf(":=");
			if (oldSignIndex != -1 && oldSignIndex < newSignIndex) {
				equalSign = ":=";
			}
		}
		int idx;
		// With no separator the text comes back whole, as a one-element array.
		if ((idx = transform.indexOf(equalSign)) == -1) {
			// format may have been broken! just return the string without parsing
			return new String[] { transform };
		}
		String[] prePost = new String[2];
		prePost[0] = transform.substring(0, idx).trim();	// field name
		// Only the first separator splits. For "$out.0.x := $in.0.y" the result is ["$out.0.x",
		// "$in.0.y"], both trimmed.
		prePost[1] = transform.substring(idx + equalSign.length(), transform.length()).trim(); // mapping
		return prePost;
	}

	/**
	 * Gets left hand side of the mapping-like string.
	 * 
	 * @param transform mapping
	 * @return the string representing left hand side of the mapping
	 */
	private String getLeftSide(String transform, boolean isMapping) {
		String[] prePost = splitAssignment(transform, isMapping);
		// Without a separator, the left side is the text up to the first ";". For example,
		// "integer i;" gives "integer i".
		return prePost.length == 2 ? prePost[0] : prePost[0].split(";")[0];
	}

	/**
	 * Gets right hand side of the mapping-like string.
	 * 
	 * @param transform mapping
	 * @return the string representing right hand side of the mapping
	 */
	private String getRightSide(String transform, boolean isMapping) {
		String[] prePost = splitAssignment(transform, isMapping);
		// Without a separator there is no right side, so the result is "".
		return prePost.length == 2 ? prePost[1] : "";
	}

	/**
	 * Finds Output Field that is mapped onto.
	 * @param transform mapping
	 * @return Output Field that is mapped onto
	 */
	@Override
	public FieldTE getOutputField(String transform) {
		return model.getOutputPorts().getFieldByNameEx(getLeftSide(transform, true), true);
	}

	/**
	 * Finds Input Port that is mapped from.
	 * 
	 * @param transform mapping
	 * @return Input Port that is mapped from
	 */
	@Override
	public PortTE getInputPort(String transform) {
		return model.getInputPorts().getPortByExpression(getRightSide(transform, true));
	}
	
	/**
	 * Finds Output Port that is mapped onto.
	 * 
	 * @param transform mapping
	 * @return Output Port that is mapped onto
	 */
	@Override
	public PortTE getOutputPort(String transform) {
		return model.getOutputPorts().getPort(getLeftSide(transform, true));
	}

	/**
	 * Gets mapping expression.
	 * 
	 * @param transform mapping
	 * @return mapping expression
	 */
	@Override
	public String getExpression(String transform, boolean isMapping) {
		return getRightSide(transform, isMapping);
	}

	/**
	 * Finds Input Fields mentioned in mapping declaration.
	 * 
	 * @param transform mapping
	 * @return list of Input Fields mentioned in mapping's expression
	 */
	@Override
	public List<FieldTE> getInputFields(String transform) {
		List<FieldTE> inputFields = new ArrayList<FieldTE>();
		String modelString = getRightSide(transform, true);
		// first pass - get all field references in form "$xxx"
		Pattern pattern = Pattern.compile("\\$[a-zA-Z_][a-zA-Z0-9_]*");
		Matcher matcher = pattern.matcher(modelString);
		while (matcher.find()) {
			// A field that is referenced twice is added twice, because the list is not
			// de-duplicated.
			String fieldString = modelString.substring(matcher.start(), matcher.end());
			// DO NOT process $in and $out strings
			if (fieldString.equals("$in") || fieldString.equals("$out")) 
				continue;
			FieldTE field = model.getInputPorts().getInputField(fieldString);
			if (field != null) {
				inputFields.add(field);
			}
		}
		// second pass - now get all field references in form "$in.0.xxx" or "$0.xxx"
		pattern = Pattern.compile("\\$(in\\.)?[0-9]*\\.[a-zA-Z_][a-zA-Z0-9_]*");
		matcher = pattern.matcher(modelString);
		while (matcher.find()) {
			String fieldString = modelString.substring(matcher.start(), matcher.end());
			FieldTE field = model.getInputPorts().getInputField(fieldString);
			if (field != null) {
				inputFields.add(field);
			}
		}
		return inputFields;
	}
	
	/**
	 * Removes all "${...}" references from string.
	 * 
	 * @param rest string to remove references from
	 * @return string without "${...}" references
	 */
	private static String stripVariables(String rest) {
		StringBuffer sb = new StringBuffer(rest);
		while (sb.indexOf("${") != -1) {
			// Deletes each "${" through its next "}". An unterminated "${" deletes to the end of
			// the string. For example, "a ${X} b" becomes "a  b".
			sb.delete(sb.indexOf("${"), sb.indexOf("}", sb.indexOf("${")) != -1 ? sb.indexOf("}", sb.indexOf("${")) + 1: sb.length());
		}
		return sb.toString();
	}

	/**
	 * Finds global variables mentioned in mapping expression.
	 * 
	 * @param transform mapping
	 * @return list of Variables mentioned in mapping's expression
	 */
	@Override
	public List<TransformVariable> getVariables(String transform, boolean globalOnly) {
		return findVariables(transform, model.getVariables().getVariableArray(), globalOnly);
	}

	@Override
	public List<TransformVariable> findVariables(String transform, TransformVariable[] vars, boolean globalOnly) {
		List<TransformVariable> variables = new ArrayList<TransformVariable>();
		String rest = getRightSide(transform, true);
		// Parameter references are removed first, so names inside "${...}" are not counted as
		// variables.
		rest = stripVariables(rest);
		for (int i = 0; i < vars.length; i++) {
			// Whole-word match, so "count" does not match "counter". Each variable is added at
			// most once.
			Pattern pattern = Pattern.compile("\\b" + vars[i].getName() + "\\b");
			Matcher matcher = pattern.matcher(rest);
			if (matcher.find()) {
				variables.add(vars[i]);
			}
		}
		return variables;
	}

	/**
	 * Finds sequences mentioned in mapping declaration.
	 * 
	 * @param transform mapping
	 * @return list of Sequences mentioned in mapping's expression
	 */
	@Override
	public List<SequenceTE> getSequences(String transform) {
		List<SequenceTE> sequences = new ArrayList<SequenceTE>();
		// expression has this format: sequence(<sequenceID>).next
		String rest = getRightSide(transform, true);
		while (rest.length() > 0) {
			if (rest.indexOf("sequence(") == -1) {
				break;
			}
			if (rest.indexOf(").next") == -1) {
				break;
			}
			// The extracted text runs from "sequence(" through the first ").next" after it. For
			// example: "sequence(S1).next".
			String sequenceString = rest.substring(rest.indexOf("sequence("), rest.indexOf(").next",  rest.indexOf("sequence(")) + ").next".length());
			// New CTL resolves the reference by sequence name, old CTL by sequence ID.
			SequenceTE sequence = model.isNewCTL() ? model.getSequences().findSequenceByLabel(sequenceString) 
					: model.getSequences().findSequenceByName(sequenceString);
			if (sequence != null) {
				sequences.add(sequence);
			}
			// keep searching the rest
			rest = rest.substring(rest.indexOf(").next") + ").next".length()).trim();
		}
		return sequences;
	}

	/**
	 * Returns a list of all parameters referenced in the given code as "${parameterName}".
	 */
	@Override
	public List<ParameterTE> getParameters(String transform) {
		List<ParameterTE> parameters = new ArrayList<ParameterTE>();
		String rest = getRightSide(transform, true);
		while (rest.length() > 0) {
			if (rest.indexOf("${") == -1) {
				break;
			}
			if (rest.indexOf("}") == -1) {
				break;
			}
			// The braces are kept, so the lookup receives "${NAME}", not "NAME".
			String parameterString = rest.substring(rest.indexOf("${"), rest.indexOf("}",  rest.indexOf("${")) + "}".length());
			ParameterTE parameter = model.getParameters().findParameter(parameterString);
			if (parameter != null) {
				parameters.add(parameter);
			}
			// keep searching the rest
			rest = rest.substring(rest.indexOf("}") + "}".length()).trim();
		}
		return parameters;
	}

	/**
	 * Checks if a mapping is assigned to metadata field.
	 * 
	 * @param code one or two strings to split around '=' or alternate
	 * @return true if mapping string is assigning to metadata field
	 */
	@Override
	public boolean isFieldAssignment(String code) {
		// An empty left side also counts as a field assignment, as long as a separator was found.
		return splitAssignment(code, true).length == 2 && 
		(getLeftSide(code, true).startsWith("$") || StringUtils.isEmpty(getLeftSide(code, true)));
	}

	/**
	 * Checks if a mapping is assigned using wildcard expression.
	 * 
	 * @param code one or two strings to split around '=' or alternate
	 * @return true if either side of the mapping ends with ".*"
	 */
	@Override
	public boolean isWildcardExpression(String code) {
		return getLeftSide(code, true).endsWith(".*") || getRightSide(code, true).endsWith(".*");
	}

	/**
	 * Checks if a code segment is a valid statement
	 * 
	 * @param prefix code read so far, used to count braces
	 * @param code one or two strings to split around '=' or alternate
	 * @param global true if statement is from global scope
	 * @return true if the code is a declaration (with balanced braces in global scope)
	 */
	@Override
	public boolean isValidStatement(String prefix, String code, boolean global) {
		// Counts every "{" and "}" in the code read so far. Strings and comments are not excluded.
		int leftParCount = 0;
		int rightParCount = 0;
		Matcher m = openBracePattern.matcher(prefix);
		while (m.find()) {
			leftParCount++;
		}
		m = closeBracePattern.matcher(prefix);
		while (m.find()) {
			rightParCount++;
		}
		// In global scope a declaration counts only at brace depth zero, that is, outside any
		// block.
		if (global) {
			return isDeclaration(code) && rightParCount == leftParCount;
		} else {
			return isDeclaration(code);
		}
	}

	@Override
	public boolean isImportStatement(String code) {
		// The first whitespace-separated token must be exactly "import". Leading whitespace is
		// ignored.
		String[] splitted = code.trim().split("\\s+");
		return splitted.length > 0 && splitted[0].equals(IMPORT_KEYWORD);
	}

	/**
	 * Checks if a mapping declares a global variable.
	 * 
	 * @param code one or two strings to split around '=' or alternate
	 * @return true if global variable declaration is in mapping string
	 */
	public boolean isDeclaration(String code) {
		// The declaration form is parsed, so "=" separates in old CTL as well. For example,
		// "integer i = 5;" gives prefix "integer" and name "i".
		String firstPart = getLeftSide(code, false);
		String declaration = String.valueOf(getDeclarationPrefix(firstPart));
		if (declaration.length() == 0) {
			return false;
		}
		String[] splittedPart = splitAssignment(code, false);
		// A metadata name used as the type declares a record variable.
		boolean recordType = model.getAllMetadataNames().contains(declaration);
		return (splittedPart.length == 1 || splittedPart.length == 2) &&
		(Arrays.asList(TransformVariable.getCloverTypeNames(true)).contains(declaration) || recordType || isCollectionDeclaration(declaration)) &&
		firstPart.indexOf("${") == -1 && !StringUtils.isEmpty(firstPart);
	}
	
	@Override
	public Object getDeclarationPrefix(String transform) {
		// All words but the last are joined without spaces, so "map [ string , integer ] m" gives
		// "map[string,integer]". A single word gives "".
		String[] words = getLeftSide(transform, false).trim().split("\\s+");
		String declaration = "";
		for (int i = 0; i < words.length - 1; i++) {
			declaration += words[i];
		}
		return declaration;
	}

	@Override
	public String getDeclaredName(String transform) {
		String[] words = getLeftSide(transform, false).trim().split("\\s+");
		if (words.length < 1) {
			return "";
		}
		return words[words.length - 1];
	}

	@Override
	public boolean isReturnStatement(String code) {
		return returnPattern.matcher(code).matches();
	}

	@Override
	public String getReturnExpression(String code) {
		Matcher matcher = returnPattern.matcher(code);
		if (matcher.matches()) {
			return matcher.group(1);
		} else {
			return null;
		}
	}

	private boolean isCollectionDeclaration(String declaration) {
		if (declaration == null) {
			return false;
		}
		Matcher listMatcher = arrayTypePattern.matcher(declaration.trim());
		Matcher mapMatcher = mapTypePattern.matcher(declaration.trim());
		if (listMatcher.matches()) {
			// The element type is the text before the last "[". For example, "string[]" gives
			// "string".
			String type = declaration.trim().substring(0, declaration.trim().lastIndexOf("["));
			return Arrays.asList(TransformVariable.getCloverTypeNames(true)).contains(type) || model.getAllMetadataNames().contains(type);
		} else if (mapMatcher.matches()) {
			// "map[string,integer]" splits into "map[string" and "integer]", which gives type1
			// "string" and type2 "integer".
			String[] declarationParts = declaration.trim().split(",");
			String type1 = declarationParts[0].substring(declarationParts[0].lastIndexOf("[") + 1, declarationParts[0].length());
			String type2 = declarationParts[1].substring(0, declarationParts[1].lastIndexOf("]"));
			return (Arrays.asList(TransformVariable.getCloverTypeNames(true)).contains(type1) || model.getAllMetadataNames().contains(type1)) 
				&&
			(Arrays.asList(TransformVariable.getCloverTypeNames(true)).contains(type2) || model.getAllMetadataNames().contains(type2));
		} else {
			return false;
		}
	}
}
