/*
 * Parses a semicolon-separated list of element IDs from the "ids" parameter, resolves each one in
 * the graph and returns a command that makes those elements the editor's selection. IDs are
 * resolved when the command is created, so an unknown ID fails before anything is selected.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;
import org.aldetec.util.string.StringUtils;

/**
 * Wrapper handler used to set graph element selection.
 * 
 */
public class SetSelectionWrapper extends AbstractWrapperHandler {

	private static final String IDS_PARAM = "ids";
	private static final String SEPARATOR = ";";

	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		String idList = event.getParameter(IDS_PARAM);
		if (idList == null) {
			throw new ExecutionException("Element IDs not specified via the \"" + IDS_PARAM + "\" parameter");
		}
		
		idList = idList.trim();
		// For example, " a; ;b " is trimmed and split into "a", " " and "b"; the blank entry is
		// skipped below, which leaves IDs a and b. An empty string yields no IDs and an empty
		// selection.
		String[] strings = idList.split(SEPARATOR);
		
		List<ElementBase> selectedElements = new ArrayList<>();
		for (String string : strings) {
			String id = string.trim();
			if (StringUtils.isBlank(id)) {
				continue;
			}
			ElementBase element = graph.getElement(id);
			if (element == null) {
				throw new ExecutionException("Element not found, ID: " + id);
			}
			selectedElements.add(element);
		}
		ElementBase[] selection = selectedElements.toArray(new ElementBase[selectedElements.size()]);
		
		return new SelectionCommand(graph.getGraphEditor(), selection);
	}
	
	/**
	 * Holds the editor and the resolved elements until execute applies the selection.
	 */
	private static final class SelectionCommand extends Command {
		private GraphEditor editor;
		private ElementBase[] selection;
		
		public SelectionCommand(GraphEditor editor, ElementBase[] selection) {
			this.editor = editor;
			this.selection = selection;
		}

		@Override
		public void execute() {
			editor.setSelection(selection);
		}
	}
	
}
