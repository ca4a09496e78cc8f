package com.tordarel.gui;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The {@link DialogCellEditor} enhanced by automatic focus handling. Once the dialog is cancelled, the focus is returned
 * to inner control.
 */
public abstract class DialogCellEditorWithFocus extends DialogCellEditor {

	private Button button;
	private Control innerControl;
	/**
	 * Set while the dialog is open so that the focus moving to the dialog does not end the edit.
	 */
	private boolean inDialog;
	private FocusListener focusListener;

	/**
	 * Opens the dialog. It is called when editor button is pressed.
	 * 
	 * @param cellEditorWindow
	 * @return the selected value, or null if the dialog was canceled or an error occurred creating the dialog
	 */
	protected abstract Object openDialog(Control cellEditorWindow);

	@Override
	protected final Object openDialogBox(Control cellEditorWindow) {
		inDialog = true;
		Object retVal = openDialog(cellEditorWindow);
		inDialog = false;
		// focus should be moved to editor component only when dialog is cancelled
		if (retVal == null) {
			innerControl.setFocus();
		}
		return retVal;
	}
	
	/**
	 * Creates the actual editor control. 
	 * 
	 * @param cellEditor
	 */
	protected abstract Control createEditorControl(Composite cellEditor);
	
	@Override
	protected Control createContents(Composite cell) {
		innerControl = createEditorControl(cell);
		// The shared listener is lazily created, so every call to createContents gets the same
		// instance.
		innerControl.addFocusListener(getFocusListener());
		return innerControl;
	}
	
	/**
	 * @return inner control of this composite cell editor
	 * 	{@link #createEditorControl(Composite)}
	 */
	protected Control getInnerControl() {
		return innerControl;
	}
	
	/**
	 * @return dialog button of this composite cell editor
	 * 	{@link #createButton(Composite)}
	 */
	protected Button getButton() {
		return button;
	}
	
	@Override
	protected Button createButton(Composite parent) {
		button = super.createButton(parent);
		return button;
	}

	/**
	 * Sets the focus to the inner control.
	 */
	protected abstract void doSetFocus();

	/**
	 * Updates the displayed contents for the given value.
	 */
	protected abstract void updateContents(Object label);

	/**
	 * Returns the listener for handling inner control focus.
	 */
	protected FocusListener getFocusListener() {
		if (focusListener == null) {
			focusListener = createFocusListener();
		}
		return focusListener;
	}

	/**
	 * Creates the focus listener.
	 */
	protected FocusListener createFocusListener() {
		return new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				// Losing focus between the inner control and the button is not an exit. The edit
				// ends only when neither has focus and no dialog is open.
				boolean innerControlIsFocus = innerControl.isVisible() && innerControl.isFocusControl();
				if (!button.isFocusControl() && !innerControlIsFocus && !inDialog) {
					DialogCellEditorWithFocus.this.focusLost();
				}
			}
		};
	}

	@Override
	protected Object doGetValue() {
		return super.doGetValue();
	}
}
