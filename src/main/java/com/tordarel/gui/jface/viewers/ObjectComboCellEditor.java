package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.Assert;
import com.tordarel.gui.utils.StringValueConverter;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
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
 * Cell editor based on {@link CCombo} and labelProvider
 */
public class ObjectComboCellEditor extends CellEditor {

	/**
	 * The style that getStyle() later passes to the CCombo.
	 */
	private final static int FLAT_STYLE = SWT.FLAT;

	private final static ILabelProvider DEFAULT_LABEL_PROVIDER = new LabelProvider();
	
	private ILabelProvider labelProvider;

	/**
	 * lookup items
	 */
	protected List items;

	/**
	 * The index of the element currently selected in the combo.
	 */
	protected int selectedIndex;

	/**
	 * The combo control; <code>null</code> if no editor control has been
	 * created yet.
	 */
	protected CCombo combo;

	/**
	 * The class to which the text of the combo is converted.
	 */
	private Class type;
	
	/**
	 * Null means setEditable was never called; isEditable then treats the combo as editable.
	 */
	private Boolean editable = null;

	/**
	 * Creates a new ObjectComboCellEditor.
	 * The list of valid values, labelProvider and parent must
	 * be set by using the <code>setItems</code>, <code>setLabelProvider</code>
	 * and <code>create</code> methods before the cell editor is used.
	 */
	public ObjectComboCellEditor() {
		setStyle(FLAT_STYLE);
	}

	/**
	 * Creates a new ObjectComboCellEditor with <code>CCombo</code> control
	 * with passed items. Parent must be specified later.
	 * 
	 * @param items  the list of values for the combo box
	 */
	public ObjectComboCellEditor(ILabelProvider labelprovider,java.lang.Object[] items, Class type) {
		// The parent is unknown here, so no control exists yet and refreshItems skips filling the
		// combo; createControl fills it later.
		this.labelProvider = labelprovider;
		setItems(items);
		this.type = type;
		setStyle(FLAT_STYLE);
	}

	/**
	 * Creates a new cell editor with a <code>CCombo</code> control
	 * with the default style and with passed items and parent.
	 * 
	 * @param parent the parent control
	 * @param items  the list of values for the combo box
	 */
	public ObjectComboCellEditor(Composite parent, ILabelProvider labelProvider, java.lang.Object[] items, Class type) {
		this(parent, labelProvider, items,type,  FLAT_STYLE);
	}

	/**
	 * Creates a new cell editor with a <code>CCombo</code> control with a given
	 * style and items.
	 * 
	 * @param parent		the parent control
	 * @param items			the list of values for the combo box
	 * @param style			the style bits
	 */
	public ObjectComboCellEditor(Composite parent, ILabelProvider labelProvider, java.lang.Object[] items, Class type, int style) {
		super(parent, style);
		this.labelProvider = labelProvider;
		setItems(items);
		this.type = type;
	}

	/**
	 * Sets list of items, which might be selected by the user.
	 * @param items item list
	 */
	public void setItems(java.lang.Object[] items) {
		Assert.notNull(items, "null items");
		this.items = Arrays.asList(items);
		refreshItems();
	}

	/**
	 * The combo is created with the style stored at construction and filled at the end, because
	 * any setItems call made earlier had no combo to fill.
	 */
	protected Control createControl(Composite parent) {
		combo = new CCombo(parent, getStyle());
		combo.setEditable(isEditable());
		combo.setBackground(parent.getBackground());
		combo.setFont(parent.getFont());

		combo.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				keyReleaseOccured(e);
			}
		});

		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent event) {
				applySelection();
			}
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Only the index is recorded on a plain selection; the value is applied on default
				// selection, Tab or focus loss.
				selectedIndex = combo.getSelectionIndex();
			}
		});

		combo.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Escape and Return must not move focus out of the combo; the key listener handles
				// them instead, and Escape cancels the edit.
				if (e.detail == SWT.TRAVERSE_ESCAPE	|| e.detail == SWT.TRAVERSE_RETURN)
					e.doit = false;
			}
		});

		combo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				ObjectComboCellEditor.this.focusLost();
			}
		});
		// Filling the combo resets selectedIndex to 0, so a value must be set after creation to
		// reflect the real current value.
		refreshItems();

		return combo;
	}

	/**
	 * An index of -1 means the text does not match any item, so the typed text is converted to the
	 * target type; otherwise the item object itself is returned, not its label.
	 */
	protected java.lang.Object doGetValue() {
		if (selectedIndex == -1)
			return StringValueConverter.convert(combo.getText(), type);
		else if(items == null)
			return StringValueConverter.convert(combo.getText(), type);
		else
			return items.get(selectedIndex);
	}

	protected void doSetFocus() {
		combo.setFocus();
	}

	@Override
	public LayoutData getLayoutData() {
		LayoutData layoutData = super.getLayoutData();
		if ((combo == null) || combo.isDisposed())
			layoutData.minimumWidth = 60;
		else {
			// width of ~10 chars plus a buffer
			GC gc = new GC(combo);
			// For example, an average character width of 7 pixels gives a minimum width of 7 * 10
			// + 10 = 80 pixels.
			layoutData.minimumWidth = (gc.getFontMetrics()
					.getAverageCharWidth() * 10) + 10;
			gc.dispose();
		}
		return layoutData;
	}

	protected void doSetValue(java.lang.Object value) {
		Assert.notNull(combo, "null control");
		// Values are matched by equals against the item list; a value not in the list is shown as
		// converted text, and selectedIndex stays at -1.
		selectedIndex = items.indexOf(value);
		if (selectedIndex == -1) {
			// not found, set text to user defined value
			combo.setText(StringValueConverter.toStringOrEmpty(value));
		} else
			combo.select(selectedIndex);
	}

	/**
	 * Refresh items in combo using the item list and label provider
	 */
	private void refreshItems() {

		if ((combo != null) && (items != null)) {

			combo.removeAll();
			// Labels come from the label provider, or from a default LabelProvider when none is
			// set; the combo index i always matches the item position in the list.
			ILabelProvider lp = labelProvider != null ? labelProvider : DEFAULT_LABEL_PROVIDER;
			int iLen = items.size();
			for (int i = 0; i < iLen; i++) {
				combo.add(lp.getText(items.get(i)), i);
			}
			setValueValid(true);
			selectedIndex= 0;
		}
	}

	/**
	 * Applies the currently selected value and deactivates the cell editor
	 */
	void applySelection() {
		// The index is read again from the combo, because the user may have typed text that no
		// longer matches the selected item.
		selectedIndex = combo.getSelectionIndex();
		java.lang.Object newValue = doGetValue();
		markDirty();
		boolean isValid = isCorrect(newValue);
		setValueValid(isValid);
		if (!isValid) {
			// Only format if the 'index' is valid
			java.lang.Object selectedItem= (selectedIndex != -1? items.get(selectedIndex) : "<none>");
			setErrorMessage(MessageFormat.format(getErrorMessage(),
					new java.lang.Object[] { selectedItem }));
		}
		fireApplyEditorValue();
		deactivate();
	}

	protected void focusLost() {
		if (isActivated()) {
			applySelection();
		}
	}

	protected void keyReleaseOccured(KeyEvent keyEvent) {
		// This listener is attached to keyPressed even though the method name refers to key
		// release.
		if (keyEvent.character == '\u001b') { // Escape character
			fireCancelEditor();
		} else if (keyEvent.character == '\t') { // tab key
			applySelection();
		}
	}

	public ILabelProvider getLabelProvider() {
		return labelProvider;
	}

	public void setLabelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	/**
	 * Applies to the control if it exists; the flag is also stored so a combo created later picks
	 * it up.
	 */
	public void setEditable(boolean isEditable) {
		this.editable = isEditable;
		if (combo != null)
			combo.setEditable(isEditable);
	}

	public boolean isEditable() {
		return editable == null ? true : editable;
	}

}
