/*
 * Opens the workbench help page for the element selected in the graph editor. calculateEnabled
 * stores the first selected element in selectedPart and enables the action for a
 * BaseElementEditPart whose model is an ElementBase, or for a ConnectorEditPart. run builds the
 * help path from that stored element, so it depends on calculateEnabled having run for the current
 * selection.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.BaseElementEditPart;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class HelpAction extends SelectionAction {

	private static final TextResource helpTitle = GraphEditor
			.getResources().createText("HelpAction.Title",
					"Help");
	private static final TextResource helpTooltip = GraphEditor
			.getResources().createText("HelpAction.Tooltip",
					"View help");

	public static final String actionId = "HelpAction";
	
	/**
	 * Written only by calculateEnabled and read by buildHelpUrl.
	 */
	private Object selectedPart;

	public HelpAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected void init() {
		super.init();
		setId(actionId);
		setText(helpTitle.toString());
		setToolTipText(helpTooltip.toString());
	}

	@Override
	protected boolean calculateEnabled() {
		if (getSelection() != null && getSelection() instanceof StructuredSelection) {
			selectedPart = ((StructuredSelection) getSelection()).getFirstElement();
			if (selectedPart instanceof BaseElementEditPart) {
				if (((BaseElementEditPart)selectedPart).getModel() instanceof ElementBase) {
					return true;
				}
			} else if (selectedPart instanceof ConnectorEditPart){
				return true;
			};
		}
		return false;
	}

	@Override
	public void run() {
		PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(buildHelpUrl());
	}
	
	private String buildHelpUrl() {
		String name = new String();
		String returnString = "/com.tordarel.gui.docs/docs/";

		if (selectedPart instanceof BaseElementEditPart) {
			if (((BaseElementEditPart)selectedPart).getModel() instanceof ElementBase) {
				ElementBase model = (ElementBase) ((BaseElementEditPart)selectedPart).getModel();
				if (model instanceof ETLComponent) {
					// Component pages are named after the type with underscores removed, in lower
					// case. For example, the type DATA_READER leads to datareader.html.
					name = ((ETLComponent)model).getType().toString().replaceAll("_","").toLowerCase();
					/*
					 * the name "db" is mapped to the DB2DataWriter help file
					 */
					if (name.equals("db")) {
						name = "db2datawriter";
					}
				} else if (model instanceof ETLGraph) {
					name = "graph-editor-with-palette";
				} else {
					// Other models use the part of their id before the first digit. For example,
					// Node_12 splits to Node_, which becomes node. An id that starts with a digit
					// gives an empty name.
					name = model.getId().split("[0-9]")[0].replaceAll("_", "").toLowerCase();
				}
			} 
		} else if (selectedPart instanceof ConnectorEditPart) {
			name = "edge";
		}
		// The result is the docs base plus the name plus .html. When no branch matched, the name
		// stays empty.
		returnString = returnString + name;
		returnString = returnString + ".html";
		System.out.println(returnString);
		return returnString;
	}
}
