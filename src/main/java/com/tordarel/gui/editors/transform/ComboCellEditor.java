package com.tordarel.gui.editors.transform;

import java.text.MessageFormat;
import java.util.Arrays;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * CellEditor implementation that uses a CCombo widget.
 *
 */
public class ComboCellEditor extends CellEditor {

	/**
	 * The list of items to present in the combo box.
	 */
	private String[] items;
	/**
	 * The zero-relative index of the selected item.
	 */
	private int selectedIndex;

	/**
	 * The custom combo box control.
	 */
	private CCombo combo;

	/**
	 * The items are set after super(), so the combo already exists and is filled here; a null
	 * array fails the assertion in setItems.
	 */
	public ComboCellEditor(Composite parent, String[] items, int style) {
		super(parent, style);
		setItems(items);
	}

	/**
	 * Returns the list of choices for the combo box
	 *
	 * @return the list of choices for the combo box
	 */
	public String[] getItems() {
		return this.items;
	}

	/**
	 * Sets the list of choices for the combo box
	 *
	 * @param items the list of choices for the combo box
	 */
	public void setItems(String[] items) {
		// Null is rejected, but an empty array is accepted and leaves the combo empty.
		Assert.isNotNull(items);
		this.items = items;
		populateComboBoxItems();
	}

	protected Control createControl(Composite parent) {

		// CellEditor's constructor calls this before the subclass constructor body runs, so items
		// may still be null on this first fill.
		combo = new CCombo(parent, getStyle());
		combo.setFont(parent.getFont());

		populateComboBoxItems();

		combo.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Although named for key release, this runs on key press, so Esc and Tab act as
				// soon as the key goes down.
				keyReleaseOccured(e);
			}
		});

		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent event) {
				applySelection();
			}
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Only records the index; the value is applied on default selection, Tab or focus
				// loss.
				selectedIndex = combo.getSelectionIndex();		
			}
		});

		combo.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if ((e.detail == SWT.TRAVERSE_ESCAPE) || (e.detail == SWT.TRAVERSE_RETURN)) {
					// Stops Esc and Return from moving focus out of the cell, so the key listener
					// and default selection handle them instead.
					e.doit = false;
				}
			}
		});

		combo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				ComboCellEditor.this.focusLost();
			}
		});

		return combo;
	}

	protected Object doGetValue() {
		// Returns the typed text rather than the selected item, so free text not in the list can
		// become the value.
		return combo.getText();
	}

	protected void doSetFocus() {
		combo.setFocus();
	}

	public LayoutData getLayoutData() {
		LayoutData layoutData = super.getLayoutData();

		if ((combo == null) || combo.isDisposed()) {
			layoutData.minimumWidth = 60;
		} else {
			// make the comboBox 10 characters wide
			GC gc = new GC(combo);
			// For example, an average char width of 7 gives 7 * 10 + 10 = 80 pixels; the extra 10
			// leaves room beside the text.
			layoutData.minimumWidth = (gc.getFontMetrics().getAverageCharWidth() * 10) + 10;
			// The GC holds a native resource and must be disposed here.
			gc.dispose();
		}

		return layoutData;
	}

	protected void doSetValue(Object value) {
		Assert.isTrue((combo != null) && (value instanceof String));
		// A value not among the items yields -1, which clears the selection; setText then still
		// shows the value.
		selectedIndex = Arrays.asList(getItems()).indexOf(value);
		combo.select(selectedIndex);
		combo.setText((String)value);
	}

	/**
	 * An internal method for handling the 'focus lost' event
	 */
	protected void focusLost() {
		// Prevents a second apply when focus is lost after the editor was already deactivated by
		// Tab or default selection.
		if (isActivated()) {
			applySelection();
		}
	}

	/**
	 * An internal method for handling keyboard events
	 */
	protected void keyReleaseOccured(KeyEvent keyEvent) {

		if (keyEvent.character == SWT.ESC) {
			fireCancelEditor();
		} else if (keyEvent.character == SWT.TAB) {
			applySelection();
		}
	}

	private void populateComboBoxItems() {
		if ((combo != null) && (items != null)) {
			combo.removeAll();
			for (int i = 0; i < items.length; i++) {
				combo.add(items[i], i);
			}
			
			// Filling resets validity and selects index 0 in the field only; the combo itself is
			// not selected here.
			setValueValid(true);
			
			selectedIndex = 0;
		}
	}

	private void applySelection() {
		selectedIndex = combo.getSelectionIndex();
		Object newValue = doGetValue();
		markDirty();
		boolean isValid = isCorrect(newValue);
		setValueValid(isValid);
		if (!isValid) {
			// The bounds check covers -1 for free-typed text, where the message uses the combo
			// text instead.
			if (items.length > 0 && selectedIndex >= 0 && selectedIndex < items.length) {
				setErrorMessage(MessageFormat.format(getErrorMessage(),
					new Object[] {
						items[selectedIndex]})); //$NON-NLS-1$
			} else {
				setErrorMessage(MessageFormat.format(getErrorMessage(),
					new Object[] {
						combo.getText()})); //$NON-NLS-1$
			}
		}

		// The value is applied even when invalid; listeners are expected to check validity.
		fireApplyEditorValue();
		deactivate();
	}

}
