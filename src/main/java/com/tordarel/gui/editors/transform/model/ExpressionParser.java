package com.tordarel.gui.editors.transform.model;

import java.util.List;

/**
 * Extracts references and statement kinds from single lines of transform code.
 */
public interface ExpressionParser {

	/**
	 * Finds Output Field that is mapped onto.
	 * @param transform mapping
	 * @return Output Field that is mapped onto
	 */
	FieldTE getOutputField(String transform);

	/**
	 * Finds Output Port that is mapped onto.
	 * @param transform mapping
	 * @return Output Port that is mapped onto
	 */
	PortTE getOutputPort(String transform);

	/**
	 * Gets mapping expression.
	 * @param transform mapping
	 * @return mapping expression
	 */
	String getExpression(String transform, boolean isMapping);

	/**
	 * Finds Input Port that is mapped from.
	 * 
	 * @param transform mapping
	 * @return Input Port that is mapped from
	 */
	PortTE getInputPort(String transform);

	/**
	 * Finds Input Fields mentioned in mapping declaration.
	 * 
	 * @param transform mapping
	 * @return list of Input Fields mentioned in mapping's expression
	 */
	List<FieldTE> getInputFields(String transform);

	/**
	 * Finds global variables mentioned in mapping expression.
	 * 
	 * @param transform mapping
	 * @return list of Variables mentioned in mapping's expression
	 */
	List<TransformVariable> getVariables(String transform, boolean globalOnly);

	/**
	 * Finds variables mentioned in mapping expression.
	 * 
	 * @param transform mapping
	 * @param variables arrays of all available variables 
	 * @return list of Variables mentioned in mapping's expression
	 */
	List<TransformVariable> findVariables(String transform,
			TransformVariable[] variables, boolean globalOnly);

	/**
	 * Finds sequences mentioned in mapping declaration.
	 * 
	 * @param transform mapping
	 * @return list of Sequences mentioned in mapping's expression
	 */
	List<SequenceTE> getSequences(String transform);

	/**
	 * Returns the parameters referenced as "${name}" in the right-hand side of the mapping.
	 */
	List<ParameterTE> getParameters(String code);

	/**
	 * Checks if a mapping is assigned to metadata field.
	 * 
	 * @param code one or two strings to split around '=' or alternate
	 * @return true if mapping string is assigning to metadata field
	 */
	boolean isFieldAssignment(String code);

	/**
	 * Checks if a mapping is assigned to more than one metadata field.
	 * 
	 * @param code one or two strings to split around '=' or alternate
	 * @return true if mapping string assigning to more than one field
	 */
	boolean isWildcardExpression(String code);

	/**
	 * Checks if a code segment is a valid statement
	 * @param code code to be checked
	 * @param isGlobal true if source is global source
	 * @return true if valid statement is present
	 */
	boolean isValidStatement(String prefix, String code, boolean isGlobal);

	/**
	 * Checks if a mapping represent an import statement.
	 * 
	 * @param code one or two strings to split around '=' or alternate
	 * @return true if mapping string is an import statement
	 */
	boolean isImportStatement(String code);

	/**
	 * Checks if a mapping represent a return statement.
	 * 
	 * @param code one or two strings to split around '=' or alternate
	 * @return true if mapping string is a return statement
	 */
	boolean isReturnStatement(String code);

	/**
	 * Returns the expression after a return statement.
	 * 
	 * @param code one or two strings to split around '=' or alternate
	 * @return the return expression or null if the code is not a return statement
	 */
	String getReturnExpression(String code);

	/**
	 * Gets the words of a declaration before the declared name.
	 */
	Object getDeclarationPrefix(String transform);

	/**
	 * Gets the last word of the left hand side, i.e. the declared name.
	 */
	String getDeclaredName(String transform);

}
