/*
 * Implements a combo box whose drop-down rows can be indented by level, built from a text field,
 * an arrow button and a borderless shell holding a one-column table. Each row's indent is stored
 * as leading spaces in its text and mirrored by an ItemData entry at the same index, so every
 * method that adds or removes rows must update itemData in step. The text field and indexOf work
 * on the text with that prefix stripped. Clicking the button notifies the combo-button listeners
 * and then toggles the drop-down, while picking a row copies its unindented text into the field
 * and notifies the selection listeners.
 */
package com.tordarel.gui.dialog.url.combobox;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class TreeImageCombo extends Composite {
	
	// number of indent characters per item level
	private static final int INDENT_UNIT = 1;
	private static final String SPACE = " ";

	private Text textField;
	private TableViewer tableViewer;
	private Shell dropDownShell;
	private Button dropDownButton;
	// the number of items we want to see in the drop down list
	private int visibleItemCount = 5;
	
	/**
	 * One entry per table row, in row order, holding how many indent units prefix that row's text.
	 */
	private List<ItemData> itemData = new ArrayList<ItemData>();
	/**
	 * Only ever grows, and serves as the source of indent prefixes for setLevel.
	 */
	private StringBuilder indentBuffer = new StringBuilder();
	private List<SelectionListener> selectionListeners = new LinkedList<SelectionListener>();
	private List<SelectionListener> comboButtonListeners = new LinkedList<SelectionListener>();
	
	private static class ItemData {
		private int level;

		public ItemData(int index) {
			level = index;
		}
	}
	
	public TreeImageCombo(Composite parent, int style) {
		super(parent, style);
		Composite mainComposite = new Composite(this, SWT.NONE);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		mainComposite.setLayout(gridLayout);
		textField = new Text(mainComposite, SWT.NONE);
		textField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		dropDownButton = new Button(mainComposite, SWT.ARROW | SWT.DOWN | SWT.FLAT);
		dropDownButton.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
		dropDownButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (SelectionListener listener : comboButtonListeners) {
					listener.widgetSelected(e);
				}
				// Listeners run before the toggle, so they see the drop-down still in its old
				// state.
				showDropDown(!dropDownShell.getVisible());
			}
		});
		
		createDropDown(-1);
	}
	
	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}
	
	@Override
	public void addKeyListener(KeyListener listener) {
		textField.addKeyListener(listener);
	}

	private void showDropDown(boolean visible) {
		if (visible == dropDownShell.getVisible()) {
			return;
		}

		if (!visible) {
			dropDownShell.setVisible(false);
			// Focus goes back to the text field only if the arrow button held it, so a click
			// elsewhere keeps its focus.
			if (!isDisposed() && dropDownButton.isFocusControl()) {
				textField.setFocus();
			}
			return;
		}

		// If the combo now sits in another shell, the drop-down is rebuilt under that shell,
		// keeping the current rows and selection index.
		if (getShell() != dropDownShell.getParent()) {
			int selectionIndex = tableViewer.getTable().getSelectionIndex();
			TableItem[] oldItems = tableViewer.getTable().getItems();
			String[] texts = new String[oldItems.length];
			Image[] images = new Image[oldItems.length];
			for (int i = 0; i < oldItems.length; i++) {
				texts[i] = oldItems[i].getText();
				images[i] = oldItems[i].getImage();
			}
			// Texts and images are copied first because disposing the shell disposes the table and
			// its items. Rows are rebuilt in the same order with their indented text, so itemData
			// stays aligned.
			dropDownShell.dispose();
			dropDownShell = null;
			tableViewer = null;
			createDropDown(selectionIndex);
			for (int i = 0; i < texts.length; i++) {
				TableItem item = new TableItem(tableViewer.getTable(), SWT.NONE);
				item.setText(texts[i]);
				if (images[i] != null) {
					item.setImage(images[i]);
				}
			}
			if (selectionIndex != -1) {
				tableViewer.getTable().setSelection(selectionIndex);
			}
		}
		// Compute size 
		Point size = getSize();
		
		int itemCount = tableViewer.getTable().getItemCount();
		// Shows at most visibleItemCount rows, e.g. 3 items give 3 rows and 12 items give 5. An
		// empty table is still sized for 5 rows.
		itemCount = (itemCount == 0) ? visibleItemCount : Math.min(visibleItemCount, itemCount);
		int itemHeight = tableViewer.getTable().getItemHeight() * itemCount;
		Point listSize = tableViewer.getTable().computeSize(SWT.DEFAULT, itemHeight, false);

		// The table sits one pixel inside the shell, and the shell is made two pixels larger
		// below, which leaves a one-pixel frame on each side.
		tableViewer.getTable().setBounds(1, 1, Math.max(size.x - 2, listSize.x), listSize.y);

		int index = tableViewer.getTable().getSelectionIndex();
		if (index != -1) {
			tableViewer.getTable().setTopIndex(index);
		}
		Display display = getDisplay();
		Rectangle listRect = tableViewer.getTable().getBounds();
		// Converts the combo's bounds into display coordinates so the shell can be placed directly
		// below it.
		Rectangle parentRect = display.map(getParent(), null, getBounds());
		Point comboSize = getSize();
		Rectangle displayRect = getMonitor().getClientArea();
		int width = Math.max(comboSize.x, listRect.width + 2);
		int height = listRect.height + 2;
		int x = parentRect.x;
		int y = parentRect.y + comboSize.y;
		// Flips the list above the combo when it would pass the monitor's bottom, e.g. combo at
		// y=700 with height 20 and a 102-pixel list on an 800-pixel area: 720+102 > 800, so y
		// becomes 598.
		if (y + height > displayRect.y + displayRect.height) {
			y = parentRect.y - height;
		}
		dropDownShell.setBounds(x, y, width, height);
		dropDownShell.setVisible(true);
		tableViewer.getTable().setFocus();
		// Losing focus from the table, for example by clicking outside, closes the drop-down.
		tableViewer.getTable().addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				showDropDown(false);
			}
		});
	}

	private void applyItemSelection(int selectionIndex) {
		if (selectionIndex == -1)
			return;

		// Strips the row's indent before filling the field, e.g. level 2 with text "  foo" gives
		// "foo".
		String sValue = tableViewer.getTable().getItem(selectionIndex).getText();
		int iAlignment = itemData.get(selectionIndex).level;
		textField.setText(sValue.substring(iAlignment * INDENT_UNIT));
	}

	private void createDropDown(int selectionIndex) {

		// The parent is the combo's shell at creation time, and showDropDown compares against it
		// to detect a move to another shell.
		dropDownShell = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);

		int style = getStyle();
		int listStyle = SWT.SINGLE | SWT.V_SCROLL;
		if ((style & SWT.FLAT) != 0)
			listStyle |= SWT.FLAT;
		if ((style & SWT.RIGHT_TO_LEFT) != 0)
			listStyle |= SWT.RIGHT_TO_LEFT;
		if ((style & SWT.LEFT_TO_RIGHT) != 0)
			listStyle |= SWT.LEFT_TO_RIGHT;

		tableViewer = new TableViewer(dropDownShell, SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		tableViewer.setColumnProperties(new String[]{ "" });
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setLabelProvider(new LabelProvider());
		final Table table = tableViewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setLayout(new GridLayout());
		table.setHeaderVisible(false);
		table.setLinesVisible(false);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				showDropDown(false);
			}
		});
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyItemSelection(getSelectionIndex());
				Event event = new Event();
				// Listeners receive an event whose widget is the drop-down table, not this combo.
				event.widget = table;
				for (SelectionListener listener : selectionListeners) {
					listener.widgetSelected(new SelectionEvent(event));
				}
			}
		});
	}

	/*
	 * Ensures that the indent buffer is at least as long as needed
	 */
	private void ensureIndent(int level) {
		int len = indentBuffer.length();
		// Example: level 3 with a 1-character buffer appends 2 spaces, and a longer buffer is left
		// as is.
		int reqChars = level * INDENT_UNIT;
		if (len >= reqChars) {
			return;
		}

		for (int i = 0; i < (reqChars - len); i++) {
			indentBuffer.append(SPACE);
		}
	}

	public void setLevel(int level, int index) {
		ItemData iData = itemData.get(index);

		if (iData.level == level)
			return;

		ensureIndent(level);

		TableItem tItem = tableViewer.getTable().getItem(index);
		String itemText = tItem.getText();

		// Lowering the level cuts leading characters and raising it prepends spaces. For instance
		// "foo" going from 0 to 2 becomes "  foo", and then going to 1 drops one space to give "
		// foo".
		if (level < iData.level) {
			tItem.setText(itemText.substring((iData.level - level) * INDENT_UNIT, itemText.length()));
		} else {
			tItem.setText(indentBuffer.substring(0, level * INDENT_UNIT) + itemText);
		}

		iData.level = level;
	}

	public void add(String sValue, Image image) {
		TableItem newItem = new TableItem(tableViewer.getTable(), SWT.NONE);
		newItem.setText(sValue);
		if (image != null) {
			newItem.setImage(image);
		}
		// New rows start at level 0, so their text is stored unprefixed.
		itemData.add(new ItemData(0));
	}

	public String getText() {
		return textField.getText();
	}

	public int getSelectionIndex() {
		return tableViewer.getTable().getSelectionIndex();
	}

	public int indexOf(String value) {
		TableItem[] items = tableViewer.getTable().getItems();
		for (int i = 0; i < items.length; i++) {
			int level = itemData.get(i).level;
			// Matches on the text after removing the indent and returns -1 when no row matches.
			if (items[i].getText().substring(level * INDENT_UNIT).equals(value))
				return i;
		}
		return -1;
	}

	public void setSelection(int idx) {
		if (idx == -1) {
			tableViewer.getTable().deselectAll();
			return;
		}
		// An index out of range is ignored, and the text field is never changed here.
		if (0 <= idx && idx < tableViewer.getTable().getItemCount()) {
			tableViewer.getTable().select(idx);
			tableViewer.getTable().setSelection(idx);
			tableViewer.getTable().showSelection();
		}
	}
	
	public void select(int idx) {
		setSelection(idx);
		
		if (idx == -1) {
			textField.setText("");
			return;
		}

		int level = itemData.get(idx).level;
		// A negative level leaves the text field unchanged even though the row was selected.
		if (level < 0)
			return;

		selectItemText(tableViewer.getTable().getItem(idx).getText().substring(level * INDENT_UNIT), idx);
	}

	private void selectItemText(String string, int index) {
		if (index == -1) {
			// When no index is given, rows are matched on their full text including any indent, so
			// an indented row matches only if the string carries the same spaces.
			int n = tableViewer.getTable().getItemCount();
			for (int i = 0; i < n; i++) {
				if (tableViewer.getTable().getItem(i).getText().equals(string)) {
					index = i;
					break;
				}
			}
		}

		// Text with no matching row is still shown, but nothing in the list stays selected.
		if (index == -1) {
			tableViewer.getTable().deselectAll();
			textField.setText(string);
			return;
		}
		
		textField.setText(string);
		textField.selectAll();
		
		tableViewer.getTable().setSelection(index);
		tableViewer.getTable().showSelection();
	}

	public void add(String tracePath, Image iconfolder, int index) {
		TableItem newItem = new TableItem(tableViewer.getTable(), SWT.NONE, index);
		newItem.setText(tracePath);
		if (iconfolder != null) {
			newItem.setImage(iconfolder);
		}
		// The row and its ItemData are inserted at the same position, which keeps the two lists
		// aligned.
		itemData.add(index, new ItemData(0));
	}

	public void remove(int start, int end) {
		// The range is inclusive. Entries are removed from the end backwards so that earlier
		// indices don't shift, and itemData is trimmed even when the table is already disposed.
		for (int i = end; i >= start; i--) {
			itemData.remove(i);
		}
		if (!tableViewer.getTable().isDisposed()) {
			tableViewer.getTable().remove(start, end);
		}
	}

	public void addComboButtonSelectedListener(SelectionListener listener) {
		comboButtonListeners.add(listener);
	}

	public void setText(String text) {
		// Selects the first row whose full text equals the given string, or clears the list
		// selection if none does.
		selectItemText(text, -1);
	}

	public void removeAll() {
		// Clears the field, the rows and itemData together, keeping them aligned.
		textField.setText("");
		tableViewer.getTable().removeAll();
		itemData.clear();
	}

	public int getItemCount() {
		return tableViewer.getTable().getItemCount();
	}
}
