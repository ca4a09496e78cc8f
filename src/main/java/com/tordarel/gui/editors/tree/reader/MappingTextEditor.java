/*
 * Builds a panel that stacks a Navigate drop-down toolbar above an ExpressionEditor obtained from
 * ViewerRegistry under "xmlMapping", and lets callers read and replace its text. A text listener
 * on the editor's viewer forwards edits to onTextChanged, which subclasses override to react.
 * setText turns the listening flag off around its own update so that update does not reach
 * onTextChanged. The constructor assigns container and textEditor, so getControl, getText and
 * setText rely on construction having finished.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.ExpressionEditor;
import com.tordarel.gui.ViewerRegistry;
import com.tordarel.gui.utils.EditorPreferences;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

/**
 * Text based mapping editor. Uses {@link ExpressionEditor}.
 */
public class MappingTextEditor {

	private Composite container;

	private ExpressionEditor textEditor;

	/**
	 * Prevents firing of text change listeners while the text is set programmatically.
	 */
	private boolean listening = true;

	/** Modifier keys for menu handlers. */
	private String modifierText;
	
	/** Modifier mask for menu handlers. */
	private int modifierMask;

	/**
	 * Creates and lays out text editor.
	 *
	 * @param parent parent control
	 */
	MappingTextEditor(Composite parent, String value) {
		// container is what getControl hands out, so the toolbar row and the editor below it are
		// moved and sized as one unit by the parent.
		container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.FILL_VERTICAL));
		GridLayout gl = new GridLayout();
		container.setLayout(gl);

		// navigate menu for text editor
		Composite toolbarComposite = new Composite(container, SWT.NONE);
		toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		toolbarComposite.setLayout(new GridLayout(3, false));
		
		// Created before the right-aligned ToolBar so the Navigate item takes the first column of
		// the three-column row.
		createNavigateMenu(toolbarComposite);

		ToolBar toolbar = new ToolBar(toolbarComposite, SWT.FLAT | SWT.RIGHT);
		toolbar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		
		textEditor = ViewerRegistry.create("xmlMapping", null);
		textEditor.createControl(container);
		textEditor.getControl().setLayoutData(new GridData(GridData.FILL_BOTH | GridData.FILL_VERTICAL));
		// A null value leaves the editor as ViewerRegistry created it; otherwise the value goes in
		// through the same setOption call that setText uses.
		if (value != null) {
			textEditor.setOption(value, false);
		}
		// The listener is attached only after the initial value is set, so construction never
		// fires onTextChanged.
		textEditor.getViewer().addTextListener(new ITextListener() {

			@Override
			public void textChanged(TextEvent event) {
				// ignore the changes which we cause when we set the text ourselves
				if (listening) {
					onTextChanged();
				}
			}
		});
	}
	
	/**
	 * Creates the menu for navigation in text editor and the corresponding controls.
	 *
	 * @param toolbarComposite  parent of all navigate stuff
	 */
	private void createNavigateMenu(Composite toolbarComposite) {
		// The key name and the mask come from the same EditorPreferences source, so the shortcut
		// shown in each menu label matches its accelerator, e.g. "Find/Replace...\t" +
		// modifierText + "+F".
		modifierText = EditorPreferences.getShortcutKeyName();
		modifierMask = EditorPreferences.getShortcutModifierMask();
	        
		ToolBar navigateToolbar = new ToolBar(toolbarComposite, SWT.FLAT);
		navigateToolbar.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		ToolItem navigateItem = new ToolItem(navigateToolbar, SWT.DROP_DOWN);
		navigateItem.setText("&Navigate");
	        
		final Menu navigateMenu = new Menu(navigateToolbar);
		MenuItem item = new MenuItem(navigateMenu, SWT.PUSH);
		item.setText("&Find/Replace...\t" + modifierText + "+F");
		// The accelerator is the modifier bits added to the character code, so one int carries
		// both the modifier and the key.
		item.setAccelerator(modifierMask + 'f');
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The action is looked up on every click; a missing or disabled action makes the
				// click do nothing.
				IAction action = textEditor.getAction(ITextEditorActionConstants.FIND);
				if(action != null && action.isEnabled())
					action.run();
			}
		});
		item = new MenuItem(navigateMenu, SWT.PUSH);
		item.setText("Go to &line...\t" + modifierText + "+L");
		item.setAccelerator(modifierMask + 'l');
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IAction action = textEditor.getAction("GotoLine");
				if(action != null && action.isEnabled())
					action.run();
			}
		});

		//"Navigate" drop-down menu
		navigateItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ToolItem item = (ToolItem) e.widget;
				Rectangle rect = item.getBounds();
				// The item's top-left corner is converted from toolbar coordinates to screen
				// coordinates, and the menu opens one item-height lower. E.g. an item at (10,5)
				// with height 22, in a toolbar whose origin is at screen (100,200), puts the menu
				// at (110,227).
				Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
				navigateMenu.setLocation(pt.x, pt.y + rect.height);
				navigateMenu.setVisible(true);
			}

		});
	}

	/**
	 * @return content of the control
	 */
	Control getControl() {
		return container;
	}

	public void setText(String value) {
		// Cleared before setOption and restored afterwards, so only user edits, not this
		// programmatic update, reach onTextChanged.
		listening = false;
		textEditor.setOption(value, false);
		listening = true;
	}

	public String getText() {
		// Reads straight from the editor with no cached copy, so the result includes edits not yet
		// reported through onTextChanged.
		return textEditor.getText();
	}

	/**
	 * Called when text changes.
	 */
	public void onTextChanged() {};
}
