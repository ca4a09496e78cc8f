package com.tordarel.gui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * This is <samp>BooleanFiledEditor</samp> that exposes "change" button.
 * This button is usually on the left side of the boolean preference option. 
 *
 */
public class ChangeableBooleanFieldEditor extends BooleanFieldEditor {

    private Button changeButton;
    
	/**
	 * The field editor framework creates the checkbox through getChangeControl during
	 * construction, so changeButton is set by the time this returns.
	 */
	public ChangeableBooleanFieldEditor(String name, String labelText, int style, Composite parent) {
		super(name, labelText, style, parent);
	}

	public ChangeableBooleanFieldEditor(String name, String label, Composite parent) {
		super(name, label, parent);
	}
	
	/**
	 * Valid only after getChangeControl has created the button, otherwise changeButton is still
	 * null.
	 */
	public void addChangeListener(SelectionListener listener) {
	    changeButton.addSelectionListener(listener);
	}
	
	/**
	 * Made accessible to the page and caches the checkbox so listeners can be attached to it
	 * later.
	 */
	@Override
	protected Button getChangeControl(Composite parent) {
		return changeButton = super.getChangeControl(parent);
	}
	
}
