package com.tordarel.gui.actions;

import com.tordarel.gui.ExpressionEditor;

import org.eclipse.jface.action.Action;

/**
 * Action adding the Clover namespace in an expression editor.
 */
public class AddCloverNamespaceAction extends Action {
	public static final String addNamespaceActionId = "com.tordarel.gui.actions.addCloverNameSpace";
	
	/**
	 * The same text is used for both the label and the tooltip.
	 */
	private final String label = ActionsMessages.AddCloverNamespaceAction_AddNamespaceButtonLabel;
	private final ExpressionEditor viewer;
	
	/**
	 * Default constructor
	 * 
	 * @param viewer An ExpressionEditor 
	 */
	public AddCloverNamespaceAction(ExpressionEditor viewer) {
		this.viewer = viewer;
		setText(label);
		setToolTipText(label);
		setId(addNamespaceActionId);
	}
	
	@Override
	public void run() {
		// Running the action only refreshes the viewer.
		viewer.refresh();
	}
}
