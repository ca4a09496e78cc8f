/*
 * An action that switches selected graph elements to the enabled state, using helpers from
 * AbstractEnableAction. countMatchingEnabledState decides whether the action is offered, and
 * applyEnabledState performs the change when run. isEnabled also hides the action whenever the
 * license manager reports a community product.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.plugin.ExtensionLoader;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for enabling disabled graph elements.
 */
public class EnableAction extends AbstractEnableAction {

	private static final TextResource enableTitle = GraphEditor.getResources().createText("EnableAction.Title", "Enable");
	private static final TextResource enableTooltip = GraphEditor.getResources().createText("EnableAction.Tooltip", "Set enabled = false");
	
	public static final String actionId = "EnableAction";

	public EnableAction(IWorkbenchPart part) {
		super(part);
	}
	
	@Override
	protected void init() {
		super.init();
		
		setId(actionId);
		setText(enableTitle.toString());
		setToolTipText(enableTooltip.toString());
	}

	@Override
	protected boolean calculateEnabled() {
		// enabled when at least one selected element matches
		return countMatchingEnabledState(true) > 0;
	}

	@Override
	public void run() {
		applyEnabledState(true);
	}

	@Override
	public boolean isEnabled() {
		// Both conditions must hold: the license check can turn the action off even when the
		// selection-based state computed by the superclass would turn it on.
		return !ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct()) 
				&& super.isEnabled();
	}
}
