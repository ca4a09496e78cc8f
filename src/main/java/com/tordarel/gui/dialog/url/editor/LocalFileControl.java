/*
 * Builds the local-file page of the URL editor. initTree adds a connection node with one basic
 * leaf to the tree; createPanel or createItemPanel then builds a connection editor panel with a
 * saved-session panel nested inside it. Data passes through the connection editor: getData and
 * setData go straight to it, loading a saved session replaces its data, and saving a session
 * stores its current original URL string. initTree has to run before the panel methods, because it
 * creates the tree items, the editor and the session manager they use.
 */
package com.tordarel.gui.dialog.url.editor;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.URLMessageUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * <code>LocalFileControl</code> is the editor page for local files. It adds a connection
 * item with a basic settings leaf to the tree and shows the connection editor
 * together with a panel of saved sessions.
 * 
 */
public class LocalFileControl implements EditorPage {

	/**
	 * Key passed to SavedSessionManager, which reads and writes this page's session list in the
	 * dialog settings under it.
	 */
	private static final String SESSION_DATA_KEY = "KEY_LOCAL_SESSION_DATA";

	private Tree tree;

	private ConnectionUrlEditor connectionEditor;
	private TreeItem connectionItem;
	private TreeItem basicItem;
	private SavedSessionManager sessionManager;

	public void initTree(Tree tree) {
		this.tree = tree;
		sessionManager = new SavedSessionManager(SESSION_DATA_KEY);
		connectionEditor = new ConnectionUrlEditor();
		
		connectionItem = new TreeItem(tree, SWT.NONE);
		connectionItem.setText(new String[] {UrlEditorMessages.LocalFileControl_connection});
		
		basicItem = new TreeItem(connectionItem, SWT.NONE);
		basicItem.setText(new String[] {UrlEditorMessages.LocalFileControl_basic});
		
		// Expanding the connection node makes the basic leaf visible without a click.
		connectionItem.setExpanded(true);
	}

	public Composite createPanel(Composite parent) {
		// Selecting the basic leaf keeps the tree in step with the panel returned, which is the
		// same panel createItemPanel builds for that leaf.
		tree.select(basicItem);
		Composite activeComposite = connectionEditor.createPanel(parent, SWT.NONE);
		bindSessionPanel(activeComposite);
		return activeComposite;
	}

	private void bindSessionPanel(Composite parent) {
		// The cast holds because SavedSessionManager.createPanel always builds a
		// SavedSessionPanel.
		SavedSessionManager.SavedSessionPanel composite = (SavedSessionManager.SavedSessionPanel) sessionManager.createPanel(parent, SWT.NONE);
		
		composite.addListener(new SavedSessionManager.SavedSessionPanel.SessionListener() {

			@Override
			public void onLoad(String sURL) {
				// A loaded session string is wrapped in a new data element and pushed into the
				// editor, replacing whatever it showed.
				setData(new URLDialogDataElement(sURL));
			}

			@Override
			public void onSave() {
				// Stores the original URL string rather than the resolved one.
				sessionManager.addSession(getData().getURLDataOriginal());
				
			}
			
		});
	}

	public Composite createItemPanel(TreeItem treeItem, Composite parent) {
		// Only the basic leaf has a panel: a null item, the connection node and any other item all
		// give null.
		if(treeItem == null || treeItem == connectionItem){
			return null;
		} else if(treeItem == basicItem){
			Composite composite = connectionEditor.createPanel(parent, SWT.NONE);
			bindSessionPanel(composite);
			
			return composite;
		}
		return null;
	}
	
	@Override
	public void save() {
		sessionManager.saveSettings();
	}
			
	@Override
	public void validateFile(Shell shell) {
		try {
			// validate is empty, so the information dialog is normally shown; any exception is
			// routed to the shared file-validation message instead.
			validate();
			MessageDialog.openInformation(shell, UrlEditorMessages.LocalFileControl_info, UrlEditorMessages.LocalFileControl_validFile);
		} catch (Exception ex) {
			URLMessageUtils.showMessage(shell, ex, URLMessageUtils.URLMessageEnum.FILE_VALIDATION);
		}
	}

	public void clear() {
		connectionEditor.clear();
	}

	/**
	 * Local files need no extra validation.
	 * @throws Exception
	 */
	public void validate() throws Exception {
		// nothing to do here
		
	}
	
	public URLDialogDataElement getData() {
		return connectionEditor.getData();
	}
	
	@Override
	public void setData(URLDialogDataElement inputData) {
		connectionEditor.setData(inputData);
	}

}
