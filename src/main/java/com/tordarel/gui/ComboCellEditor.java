/*
 * A cell editor that embeds a CCombo through an inner ControlCellEditor delegate, next to the
 * dialog controls of DialogCellEditorWithFocus. Subclasses convert the stored value into the
 * combo's value (toComboValue). They also write the combo's value back into the composite value
 * (mergeComboValue), which doGetValue then returns. Focus, activation, deactivation and disposal
 * are forwarded to the delegate so that the combo's visibility and lifetime follow the cell
 * editor.
 */
package com.tordarel.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class ComboCellEditor extends DialogCellEditorWithFocus {
	
	/**
	 * Read by the delegate through getStyle, so it must be set before the combo control is
	 * created.
	 */
	private int comboStyle = 0;
	
	private ComboControlEditor delegate = new ComboControlEditor();
	
	@Override
	protected void doSetFocus() {
		delegate.doSetFocus();
	}


	protected abstract Object toComboValue(Object entryValue);
	protected abstract void mergeComboValue(Object compositeValue, Object comboValue);
	
	
	protected Object getComboValue() {
		return delegate.getValue();
	}
	
	@Override
	protected void updateContents(Object storedValue) {
		delegate.setValue(toComboValue(storedValue));
	}
	
	public void setItems(String[] items) {
		delegate.setItems(items);
	}
	
	@Override
	protected Control createEditorControl(Composite parent) {
		Control combo = delegate.createControl(parent);
		
		combo.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Return commits the edit through focusLost. Escape deactivates the editor without
				// that step.
				if (e.detail == SWT.TRAVERSE_RETURN) {
					focusLost();
				} else if (e.detail == SWT.TRAVERSE_ESCAPE) {
					deactivate();
				}
			}
		});
		
		return combo;
	}

	protected CCombo getCombo() {
		return (CCombo)super.getInnerControl();
	}
	
	/**
	 * @return the comboStyle
	 * @see {@link ControlCellEditor}
	 */
	public int getComboStyle() {
		return comboStyle;
	}

	/**
	 * @param comboStyle the comboStyle to set
	 * @see {@link ControlCellEditor}
	 */
	public void setComboStyle(int comboStyle) {
		this.comboStyle = comboStyle;
	}

	@Override
	protected Object doGetValue() {
		// mergeComboValue returns nothing, so a subclass must update compositeValue itself for the
		// combo's choice to reach the result.
		Object compositeValue = super.doGetValue();
		Object comboValue = getComboValue();
		mergeComboValue(compositeValue, comboValue);
		return compositeValue;
	}
	
	@Override
	public void deactivate() {
		// The combo is hidden by the delegate before the outer editor deactivates. activate runs
		// the same two steps in reverse order.
		delegate.deactivate();
		super.deactivate();
	}

	@Override
	public void activate() {
		super.activate();
		delegate.activate();
	}
	
	@Override
	public void dispose() {
		// The delegate disposes the combo before the outer editor disposes its own controls.
		delegate.dispose();
		super.dispose();
	}

	@Override
	protected Control getInnerControl() {
		return getCombo();
	}
	
	/**
	 * Its getCombo points back at the enclosing editor's getCombo, so the delegate and the outer
	 * editor work on the same CCombo.
	 */
	private class ComboControlEditor extends ControlCellEditor {

		@Override
		protected Control createControl(Composite parent) {
			return super.createControl(parent);
		}

		@Override
		protected void doSetFocus() {
			super.doSetFocus();
		}
		
		@Override
		protected void focusLost() {
			super.focusLost();
		}
		
		@Override
		protected CCombo getCombo() {
			return ComboCellEditor.this.getCombo();
		}

		@Override
		public int getStyle() {
			// Uses the enclosing editor's comboStyle, so setComboStyle changes the style that the
			// delegate reports.
			return getComboStyle();
		}

		@Override
		public void deactivate() {
			getCombo().setVisible(false);
			super.deactivate();
		}

		@Override
		public void activate() {
			super.activate();
			getCombo().setVisible(true);
		}

		@Override
		public void dispose() {
			getCombo().dispose();
			super.dispose();
		}
		
	}
	
}
