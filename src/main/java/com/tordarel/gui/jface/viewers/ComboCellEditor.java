package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.Assert;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor presenting a read-only combo box. The value of the editor is
 * the zero-based index of the selected item.
 */

public class ComboCellEditor extends CellEditor {

	/**
	 * The list of items to present in the combo box.
	 */
	private String[] items;

	/**
	 * The zero-based index of the selected item.
	 */
	int selectedIndex;

	/**
	 * The custom combo box control.
	 */
	Combo combo;

	/**
	 * Default ComboCellEditor style
	 */
	private static final int defaultStyle = SWT.NONE;

	/**
	 * Creates a new cell editor with no control and no set of choices.
	 * 
	 * @see CellEditor#setStyle
	 * @see CellEditor#create
	 * @see #setItems
	 * @see CellEditor#dispose
	 */
	public ComboCellEditor() {
		// Only the style is set. There is no control, and items stay null until setItems.
		setStyle(defaultStyle);
	}

	/**
	 * Creates a new cell editor parented under the given control. The cell
	 * editor value is the zero-based index of the selected item. Initially, the
	 * cell editor has no cell validator.
	 * 
	 * @param parent
	 *            the parent control
	 * @param items
	 *            the list of strings for the combo box
	 */
	public ComboCellEditor(Composite parent, String[] items) {
		this(parent, items, defaultStyle);
	}

	/**
	 * Creates a new cell editor parented under the given control. The cell
	 * editor value is the zero-based index of the selected item. Initially, the
	 * cell editor has no cell validator.
	 * 
	 * @param parent
	 *            the parent control
	 * @param items
	 *            the list of strings for the combo box
	 * @param style
	 *            the style bits
	 */
	public ComboCellEditor(Composite parent, String[] items, int style) {
		super(parent, style);
		// super has already created the combo here, so setItems fills it immediately.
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
	 * Sets the list of choices for the combo box.
	 * 
	 * @param items
	 *            the list of choices for the combo box
	 */
	public void setItems(String[] items) {
		// null is rejected, and repopulating resets the selection to index 0.
		Assert.notNull(items, "null items");
		this.items = items;
		populateCombo();
	}

	/**
	 * Creates the read-only combo box control and returns it.
	 * 
	 * @param parent
	 *            the parent control
	 * @return the underlying combo box control
	 */
	protected Control createControl(Composite parent) {
		combo = new Combo(parent, getStyle() | SWT.READ_ONLY);
		combo.setFont(parent.getFont());

		combo.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Key presses go to keyReleaseOccured, which handles Escape and Tab.
				keyReleaseOccured(e);
			}
		});

		combo.addSelectionListener(new SelectionAdapter() {
			// Enter applies and closes the editor. A plain selection only records the index.
			public void widgetDefaultSelected(SelectionEvent event) {
				applySelection();
			}

			public void widgetSelected(SelectionEvent event) {
				selectedIndex = combo.getSelectionIndex();
			}
		});

		combo.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Vetoing the traversal keeps Escape and Return from moving focus or closing the
				// window. They arrive as key events instead.
				if (e.detail == SWT.TRAVERSE_ESCAPE
						|| e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
				}
			}
		});

		combo.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Losing focus commits the selection.
				ComboCellEditor.this.focusLost();
			}
		});

		return combo;
	}

	/**
	 * Returns the zero-based index of the current selection wrapped as an
	 * <code>Integer</code>.
	 * 
	 * @return the zero-based index of the current selection wrapped as an
	 *         <code>Integer</code>
	 */
	protected Object doGetValue() {
		// The value is -1 when the combo reports no selection.
		return new Integer(selectedIndex);
	}

	/**
	 * Sets focus to the combo box.
	 */
	protected void doSetFocus() {
		combo.setFocus();
	}

	/**
	 * Returns the layout data with the minimum width of the cell, which is
	 * 10 average characters when the combo box exists.
	 * 
	 * @return the layout data of the cell
	 */
	public LayoutData getLayoutData() {
		LayoutData layoutData = super.getLayoutData();
		if ((combo == null) || combo.isDisposed()) {
			// Without a live combo the minimum is 60 pixels. Otherwise it is 10 average characters
			// plus 10, e.g. 6-pixel characters give 70.
			layoutData.minimumWidth = 60;
		} else {
			GC gc = new GC(combo);
			layoutData.minimumWidth = (gc.getFontMetrics()
					.getAverageCharWidth() * 10) + 10;
			// The GC holds native resources, so it is disposed right after measuring.
			gc.dispose();
		}
		return layoutData;
	}

	/**
	 * Selects the item with the given index in the combo box.
	 * 
	 * @param value
	 *            the new value for this cell editor, an <code>Integer</code>
	 */
	protected void doSetValue(Object value) {
		// The control must exist, and only Integer values are accepted.
		Assert.notNull(combo, "null control");

		if (value instanceof Integer) {
			selectedIndex = ((Integer) value).intValue();
		} else {
			Assert.fail();
		}

		combo.select(selectedIndex);
	}

	/**
	 * Update the list of choices in the combo box
	 */
	private void populateCombo() {
		// Before the control exists, setItems only stores the array.
		if (combo != null && items != null) {
			combo.removeAll();
			for (int i = 0; i < items.length; i++) {
				combo.add(items[i], i);
			}
			setValueValid(true);
			selectedIndex = 0;
		}
	}

	/**
	 * Applies the currently selected value and deactivates the cell editor
	 */
	void applySelection() {
		selectedIndex = combo.getSelectionIndex();
		Object newValue = doGetValue();
		markDirty();
		// The new index is validated, and the selected item text fills {0} of the error message.
		boolean isValid = isCorrect(newValue);
		setValueValid(isValid);

		if (!isValid) {
			// insert the current value into the error message
			setErrorMessage(MessageFormat.format(getErrorMessage(),
					items[selectedIndex]));
		}

		// Listeners get the value before the editor deactivates.
		fireApplyEditorValue();
		deactivate();
	}

	/**
	 * Handles a focus lost event by applying the current selection and
	 * deactivating the cell editor
	 */
	protected void focusLost() {
		// The isActivated check stops a focus loss after deactivation from applying a second time.
		if (isActivated()) {
			applySelection();
		}
	}

	/**
	 * Handles a <code>KeyEvent</code> event by firing cancel editor for ESC,
	 * apply selection for TAB.
	 * 
	 * @param keyEvent
	 *            the key event
	 */
	protected void keyReleaseOccured(KeyEvent keyEvent) {
		// Escape cancels without applying, while Tab applies.
		if (keyEvent.character == '\u001b') { // Escape character
			fireCancelEditor();
		} else if (keyEvent.character == '\t') { // tab key
			applySelection();
		}
	}

}
