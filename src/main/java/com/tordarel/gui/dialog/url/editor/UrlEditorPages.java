/*
 * Builds the connection editor: a tree with basic, proxy and parameter pages under one root item,
 * showing one page at a time. initTree must run before createPanel or createItemPanel, since those
 * read the tree items and pages it creates. getData joins the pages into one URL string, and
 * setData splits such a string back across them. A saved-session panel attached to the basic page
 * feeds those same two methods, and validateFile checks all pages before trying a connection to
 * the built URL.
 */
package com.tordarel.gui.dialog.url.editor;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.URLMessageUtils;
import com.tordarel.gui.dialog.url.resource.model.ConnectOperation;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.aldetec.util.file.FileURLParser;
import org.aldetec.util.file.FileUtils;

/**
 * Pages editor of Url dialog. Contains all of panels which are in left side tree.
 * 
 */
public class UrlEditorPages implements EditorPage {

	/**
	 * Key under which SavedSessionManager keeps its saved sessions.
	 */
	private static final String SESSION_DATA_KEY = "KEY_SESSION_DATA";

	// panels
	private Tree tree;
	/**
	 * The page objects live for the whole dialog, so their data survives while the user switches
	 * between tree items.
	 */
	private BasicPage basicPage;
	private ProxyUrlEditor proxyEditor;
	private UrlParametersEditor parametersEditor;

	// tree items
	private TreeItem rootItem;
	private TreeItem basicItem;
	private TreeItem proxyItem;
	private TreeItem parametersItem;


	/**
	 * Shared by every session panel that attachSessionListener creates, so all of them read from
	 * and write to one session list.
	 */
	private SavedSessionManager sessionEditor;

	/**
	 * Creates the pages and the tree items together; later calls match the selected item against
	 * these fields by identity.
	 */
	public void initTree(Tree organizer) {
		this.tree = organizer;
		sessionEditor = new SavedSessionManager(SESSION_DATA_KEY);

		// pages
		basicPage = new BasicPage();
		proxyEditor = new ProxyUrlEditor();
		parametersEditor = new UrlParametersEditor();

		// organizers
		rootItem = new TreeItem(tree, SWT.NONE);
		rootItem.setText(new String[] { UrlEditorMessages.RemoteServer_connection });

		basicItem = new TreeItem(rootItem, SWT.NONE);
		basicItem.setText(new String[] { UrlEditorMessages.RemoteServer_basic });

		proxyItem = new TreeItem(rootItem, SWT.NONE);
		proxyItem.setText(new String[] { UrlEditorMessages.RemoteServer_proxy });

		parametersItem = new TreeItem(rootItem, SWT.NONE);
        parametersItem.setText(new String[] { UrlEditorMessages.RemoteServer_parameters });

		// Expands the root so that the three child pages show at once.
		rootItem.setExpanded(true);
	}

	/**
	 * The basic page is both the first one selected and the first one shown, which keeps the tree
	 * selection and the visible panel in step.
	 */
	public Composite createPanel(Composite parent) {
		tree.select(basicItem);
		Composite activeComposite = basicPage.createPanel(parent, SWT.NONE);
		attachSessionListener(activeComposite);
		return activeComposite;
	}
	
	/**
	 * Returns null for the root, for a null item and for any item it does not know, leaving the
	 * caller to show no panel.
	 */
	public Composite createItemPanel(TreeItem treeItem, Composite parent) {
		if (treeItem == null || treeItem == rootItem) {
			return null;
		} else if (treeItem == basicItem) {
			Composite composite = basicPage.createPanel(parent, SWT.NONE);
			attachSessionListener(composite);
			return composite;
		} else if(treeItem == proxyItem) {
			return proxyEditor.createControl(parent, SWT.NONE);
		} else if(treeItem == parametersItem){
			return parametersEditor.createControl(parent, SWT.NONE);
		} 

		return null;
	}
	
	/**
	 * A new session panel is added inside each basic-page composite, because the basic panel is
	 * rebuilt every time it is selected.
	 */
	private void attachSessionListener(Composite parent) {
		SavedSessionManager.SavedSessionPanel sessionPanel = (SavedSessionManager.SavedSessionPanel) sessionEditor.createPanel(parent, SWT.NONE);
		sessionPanel.addListener(new SavedSessionManager.SavedSessionPanel.SessionListener() {
			@Override
			public void onLoad(String dataElement) {
				// Loading a session pushes its string through setData, which spreads it over all
				// three pages.
				setData(new URLDialogDataElement(dataElement));
			}

			@Override
			public void onSave() {
				// Saves the URL as getData builds it now, including the proxy and the parameters.
				sessionEditor.addSession(getData().getURLDataOriginal());
			}
		});
	}

	/**
	 * Saves the settings of the saved sessions.
	 */
	public void save() {
		sessionEditor.saveSettings();
	}

	/**
	 * validate runs first, so an invalid field raises an exception before any connection is tried.
	 * In that case url is still null and the error message carries no host.
	 */
	public void validateFile(Shell shell) {
		URL url = null;
		try {
			validate();
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
			url = FileUtils.getFileURL(FileURLParser.
					getSimplePathOrServer(basicPage.getData().getURLDataResolved()));
			URLDialogDataElement proxy = proxyEditor.getData();
			// With no proxy data, null is passed and ConnectOperation receives no proxy.
			Proxy proxyData = proxy==null ? null : FileUtils.getProxy(proxy.getURLDataResolved());
			// Runs in a forked thread and can be cancelled, and the cancel state is checked
			// afterwards to pick which message to show.
			progressMonitorDialog.run(true, true, new ConnectOperation(url, proxyData));
			if (progressMonitorDialog.getProgressMonitor().isCanceled()) {
				MessageDialog.openInformation(shell, UrlEditorMessages.RemoteServer_info,
						UrlEditorMessages.RemoteServer_connectionCancelled);
			} else {
				MessageDialog.openInformation(shell, UrlEditorMessages.RemoteServer_info,
						UrlEditorMessages.RemoteServer_connectionValid);
			}
		} catch (InterruptedException e) {

		} catch (Exception e) {
			// Adds the host as detail only once the URL has been built.
			URLMessageUtils.URLMessageEnum message = URLMessageUtils.URLMessageEnum.CONNECTION;
			if(url != null) {
				message.setDetail(url.getHost());
			}
			URLMessageUtils.showMessage(shell, e, message);
		}
	}
	

	/**
	 * Stops at the first page that throws, so later pages are not checked.
	 */
	public void validate() throws MalformedURLException {
		basicPage.validate();
		proxyEditor.validate();
		parametersEditor.validate();
	}

	/**
	 * The basic page builds the base URL with the proxy's resolved string. If the parameters page
	 * has original text, "?" and the parameters follow; otherwise nothing is appended.
	 */
	public URLDialogDataElement getData() {
		StringBuilder url = new StringBuilder(128);
		URLDialogDataElement proxy = proxyEditor.getData();
		url.append(basicPage.buildUrlString(proxy!=null ? proxy.getURLDataResolved() : null));
		
		URLDialogDataElement dialogData = parametersEditor.getData();
		if(dialogData.getURLDataOriginal().length()>0){
			url.append("?" + dialogData);
		}
		return new URLDialogDataElement(url.toString());
	}

	public void clear() {
		basicPage.clear();
		proxyEditor.clear();
		parametersEditor.clear();
	}


	public void setData(URLDialogDataElement dialogData) {
		String serverLocation = dialogData.getURLDataResolved();
		String withoutProtocol = FileURLParser.getSimplePathOrServer(serverLocation);
		String proxyAddress = FileURLParser.getInnerAddress(withoutProtocol);
		String base = proxyAddress != null ? FileURLParser.getOuterAddress(serverLocation) : withoutProtocol;
		// An empty or missing base leaves every page unchanged.
		if (base == null || base.length() == 0)
			return;

		// Removes the proxy address plus one character on each side from serverLocation. For
		// example, a 5-character address at index 10 keeps characters 0 to 8 and those from 16
		// onward, dropping 9 to 15.
		int index = proxyAddress == null ? -1 : serverLocation.indexOf(proxyAddress);
		basicPage.setData(new URLDialogDataElement(index == -1 ? serverLocation : serverLocation.substring(0, index - 1)
				+ serverLocation.substring(index + 1 + proxyAddress.length())));
		// The parameters page receives the same base that the emptiness check tested.
		parametersEditor.setData(new URLDialogDataElement(base));
		proxyEditor.setData(new URLDialogDataElement(proxyAddress));
	}

}
