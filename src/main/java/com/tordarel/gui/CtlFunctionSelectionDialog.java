/*
 * Supplies the function dialog with two lists of FunctionModel. Built-in functions are copied from
 * BuiltinFunction.getAll() with their return types, parameter types and variable-argument flag.
 * User functions are read from the function map of the parser held by the viewer given at
 * construction, and they get only names and parameter types.
 */
package com.tordarel.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.aldetec.interpreter.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.interpreter.TransformLangParser;

public class CtlFunctionSelectionDialog extends AbstractFunctionDialog {

	private final CTLSourceViewer ctlSourceViewer;
	
	public CtlFunctionSelectionDialog(Shell shell, CTLSourceViewer ctlSourceViewer) {
		super(shell);
		this.ctlSourceViewer = ctlSourceViewer;
	}
	
	@Override
	protected List<FunctionModel> getHardcodedFunctions() {
		List<FunctionModel> result = new ArrayList<FunctionModel>();
		
		for (BuiltinFunction function: BuiltinFunction.getAll()) {
			FunctionModel model = new FunctionModel(function.getName(), function.getReturnType(),
					function.getParamTypes(), function.hasMoreParams(), null);
			result.add(model);
		}
		
		return result;
	}

	@Override
	protected List<FunctionModel> getUserFunctions() {
		List<FunctionModel> result = new ArrayList<FunctionModel>();
		TransformLangParser parser = ctlSourceViewer.getParser();
		
		// Each call reads the parser's current map, so the list reflects whatever that parser last
		// collected.
		Map<java.lang.String,CLVFFunctionDeclaration> functions = parser.getFunctions();
		Collection<CLVFFunctionDeclaration> values = functions.values();
		for (CLVFFunctionDeclaration functionDeclaration : values) {
			java.lang.String name = functionDeclaration.name;
			int paramCount = functionDeclaration.numParams;
			java.lang.String[] paramTypes = new java.lang.String[paramCount];
			if (functionDeclaration.varTypes != null) {
				// The loop stops at the shorter of numParams and varTypes. With numParams 3 and
				// two varTypes, paramTypes[2] stays null.
				for (int i = 0; i < paramCount && i < functionDeclaration.varTypes.length; i++) {
					paramTypes[i] = TypeNames.typeName(functionDeclaration.varTypes[i]);
				}
			} else {
				// Without type information every parameter is typed as "object", so the array
				// length still matches numParams.
				for (int i = 0; i < paramTypes.length; i++) {
					paramTypes[i] = "object";
				}
			}
			// The return type is null and variable arguments are false, because the declaration
			// fields read here supply neither.
			FunctionModel model = new FunctionModel(name, null, paramTypes, false, null);
			result.add(model);
		}
		return result;
	}

}
