package com.tordarel.gui.dialog.url.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog page that builds its own panel and initialises the Tree, tree item panels and Shell the
 * dialog supplies.
 */
public interface EditorPage extends UrlDataEditor {

	/**
	 * Initialize supplied Tree.
	 * @param item
	 */
	void initTree(Tree item);

	/**
	 * Create panel for supplied TreeItem and return that panel.
	 * @param parent
	 * @return
	 */
	Composite createItemPanel(TreeItem item, Composite parent);

	/**
	 * Create the panel for this edit page.
	 * @param parent
	 * @return the panel
	 */
	Composite createPanel(Composite parent);

	/**
	 * Validates the page and reports the result in the supplied shell.
	 * @param shell
	 */
	void validateFile(Shell shell);

	/**
	 * Saves the page settings.
	 */
	void save();

}
