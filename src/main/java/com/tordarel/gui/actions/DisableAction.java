/*
 * Disables the selected components. The action is enabled when countMatchingEnabledState(false)
 * returns more than zero, and running it calls applyEnabledState(false) from the base class.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.plugin.ExtensionLoader;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Action that disables the selected components.
 */
public class DisableAction extends AbstractEnableAction {

        private static final TextResource titleText = GraphEditor.getResources().createText("DisableAction.Title", "Disable");
        private static final TextResource tooltipText = GraphEditor.getResources().createText("DisableAction.Tooltip", "Set disabled = false");
        
        public final static String ACTION_ID = "DisableAction";

        public DisableAction(IWorkbenchPart part) {
                super(part);
        }
        
        @Override
        protected void init() {
            // super.init runs first, so the id, text and tooltip set after it override any it
            // assigned.
            super.init();
            setId(ACTION_ID);
            setText(titleText.toString());
            setToolTipText(tooltipText.toString());
        }

        @Override
        protected boolean calculateEnabled() {
            return countMatchingEnabledState(false) > 0;
        }
        
        @Override
        public void run() {
            applyEnabledState(false);
        }

        @Override
        public boolean isEnabled() {
          // Always false for a community license whatever the selection; otherwise the result is
          // the enablement computed by calculateEnabled.
          return !ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct()) && super.isEnabled();
        }

}
