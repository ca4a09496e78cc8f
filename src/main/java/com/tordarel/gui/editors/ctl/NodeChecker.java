package com.tordarel.gui.editors.ctl;

import java.util.List;

import org.aldetec.ctl.ErrorMessage;
import org.aldetec.ctl.TLCompiler;
import org.aldetec.ctl.ASTnode.SimpleNode;

/**
 * Receives the result of each CTL compilation of the edited source: the compiler, the parsed root
 * node and the errors; line and column shifts map the positions back to the document.
 */
public interface NodeChecker {
	public void checkNode(TLCompiler compiler, SimpleNode rootNode, List<ErrorMessage> errors, int lineShift, int columnShift);
}
