/*
 * Switches a workbench context on while a widget holding the shared listener has keyboard focus,
 * and off when it loses focus. Focus events reach one listener, which forwards them to one
 * activator that caches the context service and the current activation.
 */
package com.tordarel.gui.utils;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

public class FindContextFocus {
	
	public static class FindContextFocusListener implements FocusListener {
		
		private static FindContextFocusListener INSTANCE = null;
		
		/**
		 * Lazily creates one listener instance, so every widget it is added to drives the same
		 * activator.
		 */
		public static FindContextFocusListener getInstance() {
			if (INSTANCE == null) {
				INSTANCE = new FindContextFocusListener();
			}
			return INSTANCE;
		}

		@Override
		public void focusGained(FocusEvent e) {
			FindContextActivator.getInstance().activate();
		}

		@Override
		public void focusLost(FocusEvent e) {
			FindContextActivator.getInstance().deactivate();
		}
		
	}
	
	private static class FindContextActivator {
	
		private static final String FIND_CONTEXT_ID = "com.tordarel.gui.cloverFindContext";
		
		private IContextActivation activation = null;
		private IContextService contextService = null;
		private static FindContextActivator INSTANCE = null;
		
		public static FindContextActivator getInstance() {
			if (INSTANCE == null) {
				INSTANCE = new FindContextActivator();
			}
			return INSTANCE;
		}
		
		public void activate() {
			// The service is looked up on first activation, so the workbench must be running by
			// the first focus gain.
			if (contextService == null) {
				contextService = PlatformUI.getWorkbench().getService(IContextService.class);
			}
			// Repeated focus gains while a context is active add no further activation, so one
			// deactivate undoes it.
			if (activation == null) {
				activation = contextService.activateContext(FIND_CONTEXT_ID);
			}
		}
		
		public void deactivate() {
			// A focus loss before any focus gain returns without touching the service.
			if (activation == null || contextService == null) return;
			contextService.deactivateContext(activation);
			// Clearing the handle lets the next activate create a new activation.
			activation = null;
		}
		
	}
}
