/*
 * Removes the graph parameters tied to one parameter file from an ETLGraph, undoably. setElement
 * supplies the graph and the file name before execution. Execute delegates to redo, which calls
 * removeGraphPrameters. Undo rebuilds the parameters for the same file with createGraphParameters.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.gef.commands.Command;

public class DeleteExternGraphParamtersCommand extends Command {

	/**
	 * Delete extern graph parameters command title
	 */
	private static final TextResource title = GraphEditor.getResources().createText(
			"DeleteExternGraphParamterGroup.Title", "Delete extern graph parameters");

	private String parameterFile;
	private ETLGraph graph;

	public DeleteExternGraphParamtersCommand() {
		super(title.toString());
	}
	
	public void setElement(ETLGraph g, String value) {
		this.parameterFile = value;
		this.graph = g;
	}

	@Override
	public void execute() {		
		redo();
	}
	
	public void redo() {		
		graph.removeGraphPrameters(parameterFile);
	}

	@Override
	public void undo() {		
		graph.createGraphParameters(parameterFile, true);
	}

}
