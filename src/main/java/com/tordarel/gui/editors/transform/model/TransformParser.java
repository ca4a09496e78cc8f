/*
 * Partially parses single transform statements in the ${...} notation: each statement is split at
 * its first '=' into a target and an expression, and the queries resolve pieces of these against
 * the model's output fields and ports, input ports and fields, sequences, parameters and
 * variables. It also classifies lines as field assignments, wildcard mappings, declarations,
 * imports or return statements. isValidStatement counts braces in the text read so far to accept
 * declarations only at global level. The only state is the model given at construction and the
 * compiled patterns.
 */
package com.tordarel.gui.editors.transform.model;

import com.tordarel.commons.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses transformation sources and provides access to contained type resources.
 * 
 * Parsing is partial - it is just enough to give the information: 
 * {@link #getOutputField(String)}, {@link #getInputPort(String)},
 * {@link #getInputFields(String)}, {@link #getVariables(String, boolean)},
 * {@link #getSequences(String)}, {@link #getParameters(String)}
 * 
 *
 */
@SuppressWarnings("deprecation")
public class TransformParser implements ExpressionParser {

	private final static String IMPORT_PREFIX = "import\\s+";
	private java.lang.String OPEN_BRACE_REGEX = "\\{";
	private java.lang.String CLOSE_BRACE_REGEX = "\\}";
	/**
	 * Used only by isValidStatement to count literal braces.
	 */
	private Pattern openBracePattern = Pattern.compile(OPEN_BRACE_REGEX, Pattern.CASE_INSENSITIVE);
	private Pattern closeBracePattern = Pattern.compile(CLOSE_BRACE_REGEX, Pattern.CASE_INSENSITIVE);
	
	private TransformMappingModelTE model;
	
	/**
	 * Splits at the first '=' only, so "a = b == c" gives "a" and "b == c", both trimmed. Without
	 * '=' a one-element array with the untrimmed text is returned, which callers use to tell
	 * declarations without initializer from assignments.
	 */
	private static String[] splitAssignment(String transform) {
		int idx;
		if ((idx = transform.indexOf('=')) == -1) {
			return new String[] { transform };
		}
		String[] prePost = new String[2];
		prePost[0] = transform.substring(0, idx).trim();
		prePost[1] = transform.substring(idx + 1, transform.length()).trim();
		return prePost;
	}
	
	private static String getTargetName(String transform) {
		String[] prePost = splitAssignment(transform);
		if (prePost.length == 2) {
			return prePost[0];
		} else {
			// Without '=' the target is the text before the first ';', e.g. "int x;" gives "int
			// x".
			return prePost[0].split(";")[0];
		}
		
	}

	private static String getExpression(String transform) {
		String[] prePost = splitAssignment(transform);
		if (prePost.length == 2) {
			return prePost[1];
		} else {
			// No '=' means no expression, so the scanning methods below find nothing.
			return "";
		}
	}
	
	/**
	 * Creates new instance operating over given model.
	 * 
	 * @param model
	 *            Model to operate over.
	 */
	public TransformParser(TransformMappingModelTE model) {
		this.model = model;
	}
	
	public FieldTE getOutputField(String transform) {
		return model.getOutputPorts().getFieldByNameEx(getTargetName(transform), false);
	}
	
	public PortTE getInputPort(String transform) {
		// Only '{' is removed before the lookup, e.g. "${in.0.*}" becomes "$in.0.*}".
		return model.getInputPorts().getPortByExpression(getExpression(transform).replace("{", ""));
	}
	
	public PortTE getOutputPort(String transform) {
		return model.getOutputPorts().getPort(getTargetName(transform).replace("{", ""));
	}

	/**
	 * The result does not depend on isMapping.
	 */
	public String getExpression(String transform, boolean isMapping) {
		return getExpression(transform);
	}

	public List<FieldTE> getInputFields(String transform) {
		List<FieldTE> inputFields = new ArrayList<FieldTE>();

		String rest = getExpression(transform);

		// Takes the first "${in." reference up to its "}", resolves it, drops the text through the
		// first "}", and repeats; unresolved references are skipped. For "${in.0.a} + ${in.0.a}"
		// the field is listed twice.
		while (rest.length() > 0 && rest.indexOf("${in.") != -1 && rest.indexOf("}") != -1) {
			String fieldString = rest.substring(rest.indexOf("${in."), rest.indexOf("}", rest.indexOf("${in.")) + "}".length());

			FieldTE field = model.getInputPorts().getInputField(fieldString);
			
			if (field != null) {
				inputFields.add(field);
			}

			rest = rest.substring(rest.indexOf("}") + "}".length()).trim();
		}

		return inputFields;
	}
	
	private static String stripVariables(String rest) {
		StringBuffer sb = new StringBuffer(rest);
		
		// Deletes each ${...} reference with its closing brace, or to the end if none follows, so
		// names inside references are not taken for variables; e.g. "${in.0.x} + x" becomes " +
		// x".
		while (sb.indexOf("${") != -1) {
			sb.delete(sb.indexOf("${"), sb.indexOf("}", sb.indexOf("${")) != -1 ? sb.indexOf("}", sb.indexOf("${")) + 1 : sb.length());
		}
		
		return sb.toString();
	}
	
	public List<TransformVariable> getVariables(String transform, boolean globalOnly) {
		// Searches the variables currently held by the model's script.
		return findVariables(transform, model.getVariables().getVariableArray(), globalOnly);
	}
	
	/**
	 * Computes a list of variables on right side of given transform within given list of variable universe.
	 * 
	 * @param transform
	 *            Transform source.
	 * @param vars
	 *            List of variables to find occurences of.
	 * @return List of variables which appear in right side of assignment of given transform.
	 */
	public List<TransformVariable> findVariables(String transform, TransformVariable[] vars, boolean globalOnly) {
		List<TransformVariable> variables = new ArrayList<TransformVariable>();

		String rest = getExpression(transform);

		rest = stripVariables(rest);

		// Matching is by whole name, so a variable named "a" is not reported for an expression
		// that only uses "ab".
		for (int i = 0; i < vars.length; i++) {
			// Quoting keeps characters of the name from acting as regex syntax; each variable is
			// listed at most once, in the order of vars.
			if (Pattern.compile("(?<!\\w)" + Pattern.quote(vars[i].getName()) + "(?!\\w)").matcher(rest).find()) {
				variables.add(vars[i]);
			}
		}

		return variables;
	}
	
	public List<SequenceTE> getSequences(String transform) {
		List<SequenceTE> sequences = new ArrayList<SequenceTE>();

		String rest = getExpression(transform);

		// Same scan as getInputFields, for ${seq. references looked up by their full text.
		while (rest.length() > 0 && rest.indexOf("${seq.") != -1 && rest.indexOf("}") != -1) {
			String sequenceString = rest.substring(rest.indexOf("${seq."), rest.indexOf("}", rest.indexOf("${seq.")) + "}".length());
			SequenceTE sequence = model.getSequences().findSequenceByName(sequenceString);
			
			if (sequence != null) {
				sequences.add(sequence);
			}
			rest = rest.substring(rest.indexOf("}") + "}".length()).trim();
		}

		return sequences;
	}

	public List<ParameterTE> getParameters(String transform) {
		List<ParameterTE> parameters = new ArrayList<ParameterTE>();

		String rest = getExpression(transform);

		while (rest.length() > 0 && rest.indexOf("${par.") != -1 && rest.indexOf("}") != -1) {
			// The whole "${par.x}" text goes to the registry, which strips the prefix itself.
			String parameterString = rest.substring(rest.indexOf("${par."), rest.indexOf("}", rest.indexOf("${par.")) + "}".length());
			ParameterTE parameter = model.getParameters().getParameterByReference(parameterString);
			
			if (parameter != null) {
				parameters.add(parameter);
			}
			rest = rest.substring(rest.indexOf("}") + "}".length()).trim();
		}

		return parameters;
	}

	public boolean isFieldAssignment(String code) {
		// True for "${out.0.a} = ${in.0.a};" or for an empty target such as "= 5;"; a declaration
		// like "int x = 1;" is not a field assignment.
		return splitAssignment(code).length == 2 
				&& (getTargetName(code).startsWith("${out.") && getTargetName(code).endsWith("}") 
						|| StringUtils.isEmpty((getTargetName(code))));
	}
	
	public boolean isWildcardExpression(String code) {
		// The expression side only matches when nothing follows the brace, since a trailing ';'
		// stays in the expression; "${out.0.*} = ..." matches through its target.
		return getTargetName(code).endsWith(".*}") || getExpression(code).endsWith(".*}");
	}
	
	public boolean isValidStatement(String prefix, String code, boolean global) {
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
		
		if (global) {
			
			// At global level the text read so far, current line included, must hold as many '{'
			// as '}'; after "function f() {" the counts are 1 and 0, so declarations inside the
			// block are rejected.
			return isSimpleAssignment(code) && rightParCount == leftParCount;
		} else {
			return isSimpleAssignment(code);
		}
	}


	public boolean isImportStatement(String code) {
		String begin = code.trim();
		
		// lookingAt anchors only at the start, so "import foo;" matches after trimming but "x =
		// import" does not.
		return Pattern.compile(IMPORT_PREFIX).matcher(begin).lookingAt();
	}
	
	public boolean isSimpleAssignment(String code) {
		String firstPart = getTargetName(code);
		String[] words = firstPart.trim().split("\\s+");
		
		// The target must be exactly a type and a name, e.g. "int count" from "int count = 0;";
		// "count = 0" or "final int count" fail.
		if (words.length != 2) {
			return false;
		}
		
		String[] splittedPart = splitAssignment(code);
		
		// The length test always passes; the real tests are that the first word is one of the type
		// names for false, and the target is non-empty and holds no ${ reference.
		return (splittedPart.length == 2 || splittedPart.length == 1) &&
				Arrays.asList(TransformVariable.getCloverTypeNames(false)).contains(words[0]) &&
				firstPart.indexOf("${") == -1 &&
				!StringUtils.isEmpty(firstPart);
	}
	
	public java.lang.Object getDeclarationPrefix(String transform) {
		// First word of the target, e.g. "int" for "int x = 1;".
		return getTargetName(transform).trim().split("\\s+")[0];
	}
	
	public String getDeclaredName(String transform) {
		String[] words = getTargetName(transform).trim().split("\\s+");
		
		// A target of fewer than two words, e.g. "x = 1;", gives an empty name.
		if (words.length < 2) {
			return "";
		}
		
		return words[1];
	}
	
	/**
	 * Matches a whole statement "return <word>;" with optional surrounding whitespace, e.g. "
	 * return count; " but not "return a + b;"; group 1 is the word.
	 */
	private Pattern returnPattern = Pattern.compile("\\s*return\\s+(\\w+);\\s*");
	
	public boolean isReturnStatement(String code) {
		return returnPattern.matcher(code).matches();
	}
	
	public String getReturnExpression(String code) {
		Matcher matcher = returnPattern.matcher(code);
		// Null when the code is not such a return statement.
		if (matcher.matches()) {
			return matcher.group(1);
		} else {
			return null;
		}
	}

}
