/*
 * Supplies the user-function part of the CTL2 function dialog by reading the editor's parsed
 * syntax tree. Each function declaration found there becomes a FunctionModel whose parameter types
 * come from the declared formal parameters.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.ctl.CtlSourceEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.aldetec.ctl.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.ctl.ASTnode.Node;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.data.TLType;

/**
 * CTL2 function selection dialog: the plug-in's built-in functions, the builtin library functions and the functions declared in
 * the edited source.
 */
public class CtlFunctionsDialog extends CtlFunctionSelectionDialog {

	private final CtlSourceEditor ctlSourceEditor;

	public CtlFunctionsDialog(Shell shell, CtlSourceEditor ctlSourceEditor) {
		super(shell, null);
		this.ctlSourceEditor = ctlSourceEditor;
	}

	@Override
	protected List<FunctionModel> getUserFunctions() {
		List<FunctionModel> result = new ArrayList<FunctionModel>();
		// A missing editor or a source without a parsed root gives an empty list instead of an
		// error.
		SimpleNode root = ctlSourceEditor != null ? ctlSourceEditor.getRootNode() : null;
		// Only direct children of the root are scanned, so a declaration nested deeper is not
		// listed.
		for (int i = 0; root != null && i < root.jjtGetNumChildren(); i++) {
			Node child = root.jjtGetChild(i);
			if (child instanceof CLVFFunctionDeclaration) {
				CLVFFunctionDeclaration declaration = (CLVFFunctionDeclaration) child;
				TLType[] formalParams = declaration.getFormalParameters();
				String[] paramTypes = new String[formalParams.length];
				for (int j = 0; j < paramTypes.length; j++) {
					paramTypes[j] = formalParams[j].name();
				}
				// The return type and description stay null and varargs is false, because only the
				// name and parameter types are taken from the declaration.
				result.add(new FunctionModel(declaration.getName(), null, paramTypes, false, null));
			}
		}
		return result;
	}
}
