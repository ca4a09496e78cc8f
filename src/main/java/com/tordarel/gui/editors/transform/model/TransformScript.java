package com.tordarel.gui.editors.transform.model;

import com.tordarel.commons.utils.StringUtils;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class TransformScript {
	private List<TransformVariable> variables = new ArrayList<TransformVariable>();
	private ExpressionParser parser;
	private boolean isCTL;
	
	/**
	 * Only set by refreshLineMapping; createVariable and removeVariable update it once it is set.
	 */
	LineMapping lineMapping; //mapping from variable list to model text fragment
	
	private java.lang.String artificialVariable;
	private LineMapping transformsLineMapping; //mapping from model text fragment to transforms list
	
	private TransformMappingModelTE model;
	
	public TransformScript(ExpressionParser parser, java.lang.String value, java.lang.String artificialVar, boolean isCTL, TransformMappingModelTE model) {
		this.parser = parser;
		this.isCTL = isCTL;
		this.artificialVariable = artificialVar;
		this.model = model;
		
		if (StringUtils.isEmpty(value)) {
			return;
		}

		// The artificial variable is listed first but skipped by getCode, so it never reaches the
		// generated source.
		if (artificialVar != null) {
			variables.add(new TransformVariable(parser, artificialVar, TransformVariable.getCloverTypeNames(isCTL)[0], "", isCTL, model));
		}

		LineNumberReader lineParser = new LineNumberReader(new StringReader(value));

		java.lang.String prefix = "";
		int lineNumber = 0;
		int outputLineNumber = 0;
		try {
			java.lang.String line;
			while ((line = lineParser.readLine()) != null) {
				prefix += line;
				// Each line that completes a statement becomes a variable, built with the
				// variables parsed so far as context.
				if (parser.isValidStatement(prefix, line, true)) {
					variables.add(new TransformVariable(parser, line, variables.toArray(new TransformVariable[0]), isCTL, model));
					
					outputLineNumber++;
				}
				lineNumber++;
			}
		} catch (IOException ignored) {
		}
	}
	
	public TransformVariable[] getVariableArray() {
		return variables.toArray(new TransformVariable[0]);
	}
	
	/**
	 * Creates new variable with auto-generated name.
	 *
	 * @return New variable created having auto-generated name.
	 */
	public TransformVariable createVariable(java.lang.String var) {
		TransformVariable newVariable = new TransformVariable(parser, generateVariableName(), TransformVariable.getCloverTypeNames(isCTL)[0],
				var, isCTL, model);
		variables.add(newVariable);
		
		// Adding a variable shifts later transform lines by -1 and grows the variable block by one
		// line; removal does the reverse.
		if (transformsLineMapping != null) {
			transformsLineMapping.shiftRange(-1);
		}

		if (lineMapping != null) {
			lineMapping.extendRange(1);
		}

		return newVariable;
	}

	/**
	 * Removes given variable from the list of available variables (if possible) and
	 * updates the line mappings.
	 *
	 * @param variable Variable to remove from the list.
	 * @return <code>true</code> if removal succeeded, <code>false</code> otherwise.
	 */
	public boolean removeVariable(TransformVariable variable) {
		boolean result = variables.remove(variable);
		
		if (result) {
			if (transformsLineMapping != null) {
				transformsLineMapping.shiftRange(1);
			}

			if (lineMapping != null) {
				lineMapping.extendRange(-1);
			}
		}
		
		return result;
	}
	
	public void moveVariableToFront(TransformVariable variable) {
		variables.remove(variable);
		variables.add(0, variable);
	}
	
	public void moveVariableUp(TransformVariable variable) {
		int i = variables.indexOf(variable);
		
		if (i > 0) {
			variables.remove(variable);
			variables.add(i-1, variable);
		}
	}
	
	public void moveVariableDown(TransformVariable variable) {
		int i = variables.indexOf(variable);
		
		// For an absent variable the index is -1, which passes this check, so the variable gets
		// inserted at position 0.
		if (i < variables.size() - 1) {
			variables.remove(variable);
			variables.add(i+1, variable);
		}
	}
	
	public void moveVariableToEnd(TransformVariable variable) {
		variables.remove(variable);
		variables.add(variable);
	}

	/**
	 * Finds a variable by it's name.
	 * 
	 * @param name
	 *            Name of variable to find.
	 * @return Found variable or <code>null</code> if no such variable exists.
	 */
	public TransformVariable getVariable(java.lang.String name) {
		for (TransformVariable var : variables) {
			if (var.getName().equals(name)) {
				return var;
			}
		}

		return null;
	}
	
	/**
	 * Generates unique identifier for new variable.
	 * 
	 * @return Auto-generated name which is not present yet in the list of variables' names.
	 */
	private java.lang.String generateVariableName() {
		java.lang.String prefix = "variable";
		java.lang.Integer i;
		int ret = 0;
		for (TransformVariable var : variables) {
			if (var.getName().startsWith(prefix)) {
				try {
					i = java.lang.Integer.valueOf(var.getName().substring(prefix.length()));
					ret = Math.max(i, ret);
				} catch (NumberFormatException ignored) {}
			}
		}

		return prefix + String.valueOf(ret + 1);
	}
	
	/**
	 * Checks whether given variable name is not used by any of available variables yet.
	 * 
	 * @param name
	 *            Name to check the availability of.
	 * @return <code>true</code> if given name is not used yet, <code>false</code> otherwise.
	 */
	public boolean isVariableNameFree(java.lang.String name) {
		for (TransformVariable var : variables) {
			if (var.getName().equals(name)) {
				return false;
			}
		}
		return true;
	}
	
	public java.lang.String getCode() {
		StringBuffer ret = new StringBuffer();
		
		for (TransformVariable var : variables) {
			if ((artificialVariable != null) && artificialVariable.equals(var.getName())) {
				continue;
			}
			ret.append(var.getDeclaration());
			ret.append("\n");
		}
		
		return ret.toString();
	}
	
	/**
	 * @return <code>true</code> whether the model knows about some mappings between lines of the global
	 *         transform script and those of variables present.
	 */
	public boolean hasLineMapping() {
		return lineMapping != null;
	}
	
	/**
	 * Returns line of global transform script corresponding to given line.
	 * 
	 * @param lineNumber
	 *            Number of line in local coordinates of variable's script.
	 * @return Number of corresponding line in global transform script.
	 */
	public int getTransformsLine(int lineNumber) {
		return lineMapping.mapLine(lineNumber);
	}

	/**
	 * @param element
	 *            Variable to find in current list of variables.
	 * @return Index of given variable if present, otherwise -1.
	 */
	public int indexOfVariable(TransformVariable element) {
		return variables.indexOf(element);
	}
	
	public void refreshLineMapping(java.lang.String value, LineMapping transformsLineMapping) {
		this.transformsLineMapping = transformsLineMapping;
		if (StringUtils.isEmpty(value)) {
			return;
		}

		LineNumberReader lineParser = new LineNumberReader(new StringReader(value));

		java.lang.String prefix = "";
		int lineNumber = 0;
		int outputLineNumber = 0;
		// -1 marks the offset as not yet known; every statement line must share the offset of the
		// first, otherwise the lines are not one consecutive block.
		int diff = -1;
		int minLine = java.lang.Integer.MAX_VALUE;
		int maxLine = -1;
		
		try {
			java.lang.String line;
			while ((line = lineParser.readLine()) != null) {
				prefix += line;
				if (parser.isValidStatement(prefix, line, true)) {
					int aDiff = outputLineNumber - lineNumber;
					if (diff == -1) {
						diff = aDiff;
					}
					if (aDiff == diff) {
						minLine = Math.min(lineNumber, minLine);
						maxLine = Math.max(lineNumber, maxLine);
					} else {
						throw new IllegalArgumentException("Line mapping refresh must be called with mapping which has all mappings on successing lines.");
					}
					
					outputLineNumber++;
				}
				lineNumber++;
			}
	
			// If no statement was found this records MAX_VALUE and -1 as the bounds, an empty
			// range.
			lineMapping = new LineMapping(minLine, maxLine, diff);
		} catch (IOException ignored) {
		}
	}

}
