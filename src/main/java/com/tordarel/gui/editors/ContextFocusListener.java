/*
 * Ties an Eclipse context to keyboard focus. A control that gains focus activates the graph editor
 * context through one activator shared by every listener, and a control that loses focus
 * deactivates it, so key bindings scoped to that context apply only while such a control has
 * focus.
 */
package com.tordarel.gui.editors;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

public class ContextFocusListener implements FocusListener {

	@Override
	public void focusGained(FocusEvent e) {
		ContextActivator.getInstance().activate();
	}

	@Override
	public void focusLost(FocusEvent e) {
		ContextActivator.getInstance().deactivate();
	}
	
	/**
	 * This class encapsulates the work with Eclipse contexts.
	 */
	private static class ContextActivator {
		private static final String CONTEXT_ID = "com.tordarel.gui.context.graphEditor"; //$NON-NLS-1$
		private IContextActivation contextActivation = null;
		private IContextService contextService = null;
		private static ContextActivator instance = null;
		
		public static ContextActivator getInstance() {
			if (instance == null) {
				instance = new ContextActivator();
			}
			
			return instance;
		}

		public void activate() {
			// The context service is looked up on the first activation only, which needs a running
			// workbench.
			if (contextService == null) {
				contextService = PlatformUI.getWorkbench().getService(IContextService.class);
			}
			
			// A second focusGained with no focusLost in between keeps the existing activation
			// instead of stacking another.
			if (contextActivation == null) {
				// the graph editor context is active only while focused; it is deactivated on focus lost
				contextActivation = contextService.activateContext(CONTEXT_ID);
			}
		}
		
		public void deactivate() {
			// A focusLost with no earlier activation, or a repeated one, does nothing.
			if (contextActivation == null || contextService == null) {
				return;
			}
			
			contextService.deactivateContext(contextActivation);
			// Clearing the handle lets the next activate request a fresh activation.
			contextActivation = null;
		}
	}
	
}
