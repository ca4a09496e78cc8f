/*
 * Turns a command event's "tab" parameter into a GEF command that switches the graph's multi-page
 * editor to that page index; the parameter is parsed once here and then captured by the anonymous
 * command.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.model.ETLGraph;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;

/**
 * Wrapper handler used to switch to selected editor tab.
 * 
 */
public class SetEditorTabWrapper extends AbstractWrapperHandler {

	private static final String TAB_PARAM = "tab";

	@Override
	protected Command createCommand(ExecutionEvent event, final ETLGraph graph) throws ExecutionException {
		String tab = event.getParameter(TAB_PARAM);
		if (tab == null) {
			throw new ExecutionException("Tab number not specified via the \"" + TAB_PARAM + "\" parameter");
		}
		final int tabNum;
		try {
			// A value that is not a number, such as "abc", fails here and is reported as an
			// ExecutionException instead of a NumberFormatException.
			tabNum = Integer.valueOf(tab);
		} catch (NumberFormatException e) {
			throw new ExecutionException("Invalid tab number: " + tab, e);
		}
		
		return new Command() {
			@Override
			public void execute() {
				graph.getGraphEditor().getMultiPageGraphEditor().setActivePage(tabNum);
			}
		};
	}
	
}
