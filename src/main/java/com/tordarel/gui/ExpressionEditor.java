/*
 * Contract for an expression editing component: build it with createControl, then read its text,
 * viewer, control, modified state and named actions, and switch boolean options by key.
 */
package com.tordarel.gui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface ExpressionEditor {
	/**
	 * @return true if this editor is ready
	 */
	public boolean isReady();
	
	public void setOption(String key, boolean value);
	public String getText();
	public TextViewer getViewer();
	public Control getControl();
	public void createControl(Composite parent);
	public IAction getAction(String actionId);
	public boolean isModified();
	public void refresh();
	
}
