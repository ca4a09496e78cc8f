/*
 * Builds the remote-resource page of a URL dialog: a server-address combo, a toolbar with parent,
 * root, refresh and edit-URL buttons, a history drop-down, and a CBrowserPanel backed by a
 * RemoteBrowser. Every way of choosing an address funnels into navigateTo, which shows the address
 * in the combo, loads it into the browser, enables refresh and usually records it in the drop-down
 * history. Browser events come back through a ResourceAdapter that keeps the combo text in step
 * and re-fires them to this panel's own listeners. The bookMarks list is kept index-aligned with
 * the combo items: stored history entries are appended at construction, and trace-path entries are
 * inserted at the front and later removed. Addresses whose protocol is file or clover are rejected
 * here.
 */
package com.tordarel.gui.dialog.url.resource.panel;

import com.tordarel.gui.dialog.url.RemoteHistoryStore;
import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.URLMessageUtils;
import com.tordarel.gui.dialog.url.combobox.TreeImageCombo;
import com.tordarel.gui.dialog.url.editor.UrlEditDialog;
import com.tordarel.gui.dialog.url.resource.browser.CBrowserPanel;
import com.tordarel.gui.dialog.url.resource.browser.SelectionModeEnum;
import com.tordarel.gui.dialog.url.resource.data.BookMark;
import com.tordarel.gui.dialog.url.resource.data.ProtocolEnum;
import com.tordarel.gui.dialog.url.resource.data.ResourceAdapter;
import com.tordarel.gui.dialog.url.resource.data.URLDispatchHandler;
import com.tordarel.gui.dialog.url.resource.handler.RemoteResourceHandler;
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.dialog.url.resource.model.RemoteBrowser;
import com.tordarel.gui.dialog.url.resource.model.ResourceUtil;
import com.tordarel.gui.dialog.url.resource.model.URLResource;
import com.tordarel.gui.dialog.url.resource.model.VirtualBrowser;
import com.tordarel.gui.utils.IconRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.aldetec.util.file.FileURLParser;
import org.aldetec.util.file.FileUtils;

public class RemotePanel extends AResourcePanel {
	protected final static Image asterixImage = IconRegistry.getImage("icons/asterix.gif");
	protected final static Image databaseImage = IconRegistry.getImage("icons/browseDatabase.gif");
	protected final static Image folderImage = IconRegistry.getImage("icons/folderw16.png");
	protected final static Image resourceImage = IconRegistry.getImage("icons/browseDatabase.gif");
	protected final static Image importDirImage = IconRegistry.getImage("icons/importdir_wiz.gif");
	protected final static Image parentDirImage = IconRegistry.getImage("icons/parent_dir.gif");
	protected final static Image rootDirImage = IconRegistry.getImage("icons/root_dir.gif");
	
	// protocols handled by other panels, not by this remote one
	protected static Set<String> localProtocols;

	static {
		// isAddressSupported lower-cases the protocol before looking it up, so entries here must
		// be lower case.
		localProtocols = new HashSet<String>();
		localProtocols.add("file");
		localProtocols.add("clover");
	}
	
	protected final static String remoteFilesTitle = DialogUrlResourcePanelMessages.CRemotePanel_remoteFiles;

	protected CBrowserPanel browserPanel;
	protected TreeImageCombo serverCombo;
	/**
	 * Entry i describes combo item i; removeTracePaths relies on this alignment to remove both at
	 * the same index.
	 */
	protected List<BookMark> bookMarks;
	protected ToolItem refreshButton;
	/**
	 * Set by setSelectionMode; when true, choosing an address in the combo or pressing Enter
	 * navigates without firing selectionChanged.
	 */
	protected boolean fileOnly;

	/**
	 * Persistent address list under HISTORY_KEY, read once by loadHistory and written by
	 * storeHistory.
	 */
	protected RemoteHistoryStore historyStore;
	protected static final String HISTORY_KEY = "KEY_HISTORY_REMOTE";
	protected CDropDownHistory historyDropDown;

	public RemotePanel(Composite parent, int style) {
		super(parent, style);
		resourceName = remoteFilesTitle;
		bookMarks = new ArrayList<BookMark>();
		
		historyStore = new RemoteHistoryStore(HISTORY_KEY);
		
		setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);
		// Controls come first because the browser's listeners and loadHistory write to serverCombo
		// and historyDropDown. The combo listeners use browserPanel only when they fire, so
		// creating it afterwards is enough.
		createControls(this);
		createBrowser(this);

		loadHistory();
	}

	protected String[] getHistory() {
		return historyStore.getHistory();
	}
	
	/**
	 * Each stored address becomes a combo item plus a non-trace bookmark, appended in the same
	 * order so indices stay aligned; a null history leaves both empty.
	 */
	protected void loadHistory() {
		String[] aHistory = getHistory();
		if (aHistory == null) return;
		for (String sAddress : aHistory) {
			serverCombo.add(sAddress, importDirImage);
			bookMarks.add(new BookMark(sAddress, sAddress));
		}
	}
	
	/**
	 * If the browser throws while loading, the combo already shows the new text but refresh is not
	 * enabled and nothing is added to history. The history drop-down passes false so that
	 * re-visiting an entry does not record it again.
	 */
	protected void navigateTo(URLDialogDataElement dataElement, boolean addHistoryData) throws Exception {
		serverCombo.setText(dataElement.getURLDataInfered());
		browserPanel.setInitialData(dataElement);
		refreshButton.setEnabled(true);
		
		if (addHistoryData)
			historyDropDown.addHistoryElement(dataElement);
	}

	@Override
	public void setInitialData(URLDialogDataElement dataElement) throws Exception {
		// Unsupported addresses are only shown in the combo; the browser keeps its current content
		// and the refresh state is unchanged.
		if (browserPanel.getVirtualBrowser().isAddressSupported(dataElement)) { 
			navigateTo(dataElement, true);
		}
		else {
			serverCombo.setText(dataElement.getURLDataInfered());
		}
	}
	
	@Override
	public void freeResource() {
		browserPanel.freeResource();
	}

	protected void createControls(Composite parent) {
		Composite upperComposite = new Composite(parent, SWT.NONE);
		upperComposite.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
		GridLayout gridLayout = new GridLayout(2, true);
		upperComposite.setLayout(gridLayout);
				
		Composite urlComboComposite = new Composite(upperComposite, SWT.NONE);
		urlComboComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		urlComboComposite.setLayout(gridLayout);
		Label comboLabel = new Label(urlComboComposite, SWT.NONE);
		comboLabel.setText(DialogUrlResourcePanelMessages.CRemotePanel_serverURL);
		serverCombo = new TreeImageCombo(urlComboComposite, SWT.BORDER);
		serverCombo.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, true));
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		serverCombo.setLayout(gridLayout);
		serverCombo.addComboButtonSelectedListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears the trace entries from the previous opening first; this happens even when
				// the early return below fires.
				removeTracePaths(0);
				String path = browserPanel.getVirtualBrowser().getResourceModel().getResourceString();
				if (path.length() == 0) {
					return;
				}
				// Trace paths run from the root at index 0 to the current location at the last
				// index; the parent and root buttons depend on the same order.
				URLDialogDataElement[] tracePaths = ResourceUtil.getTracePaths(path); 
				for (int i=0; i<tracePaths.length; i++) {
					String sURL = tracePaths[i].getURLDataInfered();
					// Each item is inserted at position i with tree level i. For a three-level
					// path this gives combo items 0, 1 and 2 indented 0, 1 and 2 ahead of the
					// history items, with the deepest one selected. Bookmarks go in at index 0 and
					// so end up in reverse order. Every front entry is flagged as a trace path, so
					// the per-index flag still matches the combo.
					serverCombo.add(sURL, folderImage, i);
					BookMark bookMark = new BookMark(sURL, sURL);
					bookMark.setIsTracePath(true);
					bookMarks.add(0, bookMark);
					serverCombo.setLevel(i, i);
				}
				serverCombo.setSelection(tracePaths.length - 1);
			}
		});
		serverCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					URLDialogDataElement dataElement = new URLDialogDataElement(serverCombo.getText());
					navigateTo(dataElement, true);
					if (!fileOnly) {
						fireSelectionChanged(new URLDialogDataElement[]{dataElement});
					}
					// Drops the chosen item and any trace entries after it; if indexOf returns -1,
					// nothing is removed.
					removeTracePaths(serverCombo.indexOf(dataElement.getURLDataInfered()));
					browserPanel.forceFocus();
				} catch (Exception e1) {
					URLMessageUtils.showMessage(getShell(), e1, URLMessageUtils.URLMessageEnum.BROWSER);
				}
			}
		});
		
		serverCombo.addKeyListener(new KeyAdapter() {
		    public void keyReleased(KeyEvent e) {
				// Both '\n' and '\r' are accepted. Empty text is ignored. Listeners are told of
				// the selection before navigating, so they hear of it even if navigation then
				// throws.
				if(e.character == '\n' || e.character == '\r'){
					try {
						URLDialogDataElement dataElement = new URLDialogDataElement(serverCombo.getText());
						if (dataElement.getURLDataOriginal().length() > 0) {
							if (!fileOnly) {
								fireSelectionChanged(new URLDialogDataElement[]{dataElement});
							}
							navigateTo(dataElement, true);
						}
					} catch (Exception e1) {
						URLMessageUtils.showMessage(getShell(), e1, URLMessageUtils.URLMessageEnum.BROWSER);
					}
				}
		    }
		});

		Composite buttonComposite = new Composite(upperComposite, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
		gridLayout = new GridLayout(5, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 3;
		buttonComposite.setLayout(gridLayout);

		createToolBar(buttonComposite);

		historyDropDown = new CDropDownHistory(buttonComposite);
		historyDropDown.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		// Passes false so the picked element is not pushed onto the history again.
		historyDropDown.addSelectionListener(new CDropDownHistory.URLDialogDataElementSelectionListener() {
			public void dataElementSelected(URLDialogDataElement dataElement) {
				try {
					navigateTo(dataElement, false);
				} catch (Exception e1) {
					URLMessageUtils.showMessage(getShell(), e1, URLMessageUtils.URLMessageEnum.BROWSER);
				}
			}
		});
	}

	/**
	 * Adds four items in order: parent, root, refresh and edit URL. The caller's five-column
	 * layout places the history drop-down after this bar.
	 */
	protected ToolBar createToolBar(Composite buttonComposite) {
		ToolBar toolBar = new ToolBar(buttonComposite, SWT.HORIZONTAL);
		final ToolItem parentButton = new ToolItem(toolBar, SWT.FLAT | SWT.PUSH);
		parentButton.setImage(parentDirImage);
		parentButton.setToolTipText(DialogUrlResourcePanelMessages.CRemotePanel_parentDir);
		parentButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				String path = browserPanel.getVirtualBrowser().getResourceModel().getResourceString();
				if (path.length() == 0) {
					return;
				}
				
				// Needs at least two levels. The second-to-last trace path is the parent: for
				// trace paths [a, a/b, a/b/c] the browser moves to a/b.
				URLDialogDataElement[] tracePaths = ResourceUtil.getTracePaths(path); 
				if (tracePaths.length <=1) {
					return;
				}
				try {
					URLDialogDataElement dataElement = tracePaths[tracePaths.length - 2];
					// Loads the browser directly instead of going through navigateTo, so the
					// refresh button's state is not touched here.
					browserPanel.setInitialData(dataElement);
					serverCombo.setText(dataElement.getURLDataInfered());
					historyDropDown.addHistoryElement(dataElement);
				} catch (Exception e1) {
					URLMessageUtils.showMessage(getShell(), e1, URLMessageUtils.URLMessageEnum.BROWSER);
				}
			}
		});
		
		final ToolItem rootButton = new ToolItem(toolBar, SWT.FLAT | SWT.PUSH);
		rootButton.setImage(rootDirImage);
		rootButton.setToolTipText(DialogUrlResourcePanelMessages.CRemotePanel_rootDir);
		rootButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				String path = browserPanel.getVirtualBrowser().getResourceModel().getResourceString();
				if (path.length() == 0) {
					return;
				}
				
				URLDialogDataElement[] tracePaths = ResourceUtil.getTracePaths(path); 
				// With a single trace path the browser is already at the root, so nothing happens.
				if (tracePaths.length <=1) {
					return;
				}
				try {
					browserPanel.setInitialData(tracePaths[0]);
					serverCombo.setText(tracePaths[0].getURLDataInfered());
					historyDropDown.addHistoryElement(tracePaths[0]);
				} catch (Exception e1) {
					URLMessageUtils.showMessage(getShell(), e1, URLMessageUtils.URLMessageEnum.BROWSER);
				}
			}
		});
		
		refreshButton = new ToolItem(toolBar, SWT.PUSH);
		refreshButton.setImage(asterixImage);
		// Stays disabled until the first successful navigateTo.
		refreshButton.setEnabled(false);
		refreshButton.setToolTipText(DialogUrlResourcePanelMessages.CRemotePanel_refresh);
		refreshButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					String serverURL = serverCombo.getText();
					// Non-empty combo text is reloaded as a new address, which picks up any edits
					// typed since the last navigation. An empty combo just refreshes the current
					// browser content.
					if (serverURL.length() > 0) {
						browserPanel.setInitialData(new URLDialogDataElement(serverURL));
					} else {
						browserPanel.refresh();
					}
				} catch (Exception e1) {
					URLMessageUtils.showMessage(getShell(), e1, URLMessageUtils.URLMessageEnum.BROWSER);
				}
			}
		});
		ToolItem browseButton = new ToolItem(toolBar, SWT.PUSH);
		browseButton.setImage(databaseImage);
		browseButton.setToolTipText(DialogUrlResourcePanelMessages.CRemotePanel_createEditURL);
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				UrlEditDialog remoteDialog = new UrlEditDialog(getShell());
				// The dialog is prefilled from the combo text, which may be empty.
				remoteDialog.setInputData(new URLDialogDataElement(serverCombo.getText()));
				
				if (remoteDialog.open() == Dialog.OK) {
					URLDialogDataElement dataElement = remoteDialog.getData();
					// Clears the combo but leaves the browser and history untouched.
					if (dataElement.getURLDataOriginal().length() == 0) { // nothing was chosen
						serverCombo.setText("");
						return;
					}
					// Unlike the combo listeners, this fires selectionChanged whatever fileOnly is
					// set to, and does so before navigating.
					fireSelectionChanged(new URLDialogDataElement[]{dataElement});
					try {
						navigateTo(dataElement, true);
					} catch (Exception e1) {
						URLMessageUtils.showMessage(getShell(), e1, URLMessageUtils.URLMessageEnum.BROWSER);
					}
				}
			}
		});
		
		return toolBar;
	}

	/**
	 * Removes trace-path entries from the end down to bookMarkIndex inclusive, walking backwards
	 * so removals do not shift indices still to be visited. Non-trace entries in that range are
	 * kept. For bookmarks [T, T, T, H, H] and index 1, entries 2 and 1 are removed and entry 0
	 * stays. An index of -1 means no match and removes nothing.
	 */
	protected void removeTracePaths(int bookMarkIndex) {
		int len = bookMarks.size();
		if (bookMarkIndex == -1) return;
		for (int i = len - 1; i >= bookMarkIndex; i--) {
			BookMark bookMark = bookMarks.get(i);
			if (bookMark.getIsTracePath()) {
				bookMarks.remove(i);
				serverCombo.remove(i, i);
			}
		}
	}

	protected void createBrowser(Composite parent) {
		// The anonymous subclass detects archive type by opening the resource's path file as a
		// readable stream and passing it to ResourceUtil. If the file cannot be opened, it reports
		// null, meaning no archive type.
		browserPanel = new CBrowserPanel(parent, SWT.NONE, false) {
			@Override
			public ProtocolEnum getArchiveType(URLResource urlResource) {
				InputStream is;
				try {
					is = Channels.newInputStream(FileUtils.getReadableChannel(null, urlResource.getPathFile()));
				} catch (IOException e) {
					return null;
				}
				return ResourceUtil.getArchiveType(is);
			}
		};
		// The default browser; setVirtualBrowser can replace it later.
		browserPanel.setVirtualBrowser(new RemoteBrowser(new RemoteResourceHandler()));
		browserPanel.addFileListener(new ResourceAdapter() {
            @Override
            public void selectionChanged(URLDialogDataElement[] dataElements) {
            	fireSelectionChanged(dataElements);
            }

            @Override
            public void resourceSelected(URLDialogDataElement[] dataElements) {
            	fireResourceSelected(dataElements);
            }

			@Override
			public void directoryChanged(URLDialogDataElement dataElement) {
				// An empty address leaves the combo text as it was, but the change is still
				// forwarded and recorded in history.
				if (dataElement.getURLDataOriginal().length() > 0) {
					serverCombo.setText(dataElement.getURLDataInfered());
				}
				fireDirectoryChanged(dataElement);
				
				historyDropDown.addHistoryElement(dataElement);
			}
        });
		browserPanel.addDispatchListener(new URLDispatchHandler() {
			public boolean canHandleAddress(URLDialogDataElement dataElement) {
				// Uses the superclass's canHandleAddress, the inherited check and not this class's
				// isAddressSupported.
				return RemotePanel.super.canHandleAddress(dataElement);
			}
		});
	}

	public void setVirtualBrowser(VirtualBrowser vBrowser) {
		browserPanel.setVirtualBrowser(vBrowser);
	}

	@Override
	public boolean isAddressSupported(URLDialogDataElement dataElement) {
		URL url;
		try {
			// Reduces the resolved address to its simple path or server part and parses that as a
			// URL. A MalformedURLException means the address is not supported.
			String address = FileURLParser.getSimplePathOrServer(dataElement.getURLDataResolved());
			url = FileUtils.getFileURL((URL)null, address);
		} catch (MalformedURLException e) {
			return false;
		}
		// Any protocol outside localProtocols counts as remote, regardless of case.
		return !localProtocols.contains(url.getProtocol().toLowerCase());
	}
	
	@Override
	public void restoreDefaultSettings() {

	}

	@Override
	public boolean isPanelValid() {
		return true;
	}

	@Override
	public void setBookMarks(BookMark[] bookMarks) {
	}
	
	@Override
	public boolean canDispatch(URLDialogDataElement dataElement) {
		// Dispatch follows the same protocol test as isAddressSupported.
		return isAddressSupported(dataElement);
	}

	@Override
	public Image getResourceImage() {
		return resourceImage;
	}

	@Override
	public URLDialogDataElement getDefaultValue() {
		return null;
	}

	public void setSelectionMode(SelectionModeEnum selectionMode) {
		// Only FILE_ONLY sets the flag; every other mode clears it.
		fileOnly = selectionMode == SelectionModeEnum.FILE_ONLY;
		
		browserPanel.setSelectionMode(selectionMode);
	}

	@Override
	public void storeHistory(URLDialogDataElement[] historyURLs) {
		// Keeps only addresses this panel supports and stores them in resolved form. An empty or
		// fully filtered input still calls addHistory, with an empty array.
		List<String> lHistoryURLs = new ArrayList<String>(historyURLs.length);
		for (URLDialogDataElement sAddress : historyURLs) {
			if (isAddressSupported(sAddress))
				lHistoryURLs.add(sAddress.getURLDataResolved());
		}
		historyStore.addHistory(lHistoryURLs.toArray(new String[lHistoryURLs.size()]));
	}

	@Override
	public URLDialogDataElement[] getCurrentValues() {
		return browserPanel.getSelectedResources();
	}
	
	@Override
	public boolean isDirectory(URLDialogDataElement dataElement) {
		// Builds a temporary resource model just to read its directory flag, then releases it. An
		// address for which no model can be built counts as not a directory.
		IResourceModel iResourceModel = null;
		try {
			iResourceModel = browserPanel.getVirtualBrowser().createResourceModel(dataElement.getURLDataResolved());
		} catch (Exception e) {
			return false;
		}
		boolean isDirectory = iResourceModel.isDirectory(); 
		iResourceModel.release();
		return isDirectory;
	}

	@Override
	public void selectResource(URLDialogDataElement dataElement) {
		browserPanel.selectResource(dataElement);
	}

}
