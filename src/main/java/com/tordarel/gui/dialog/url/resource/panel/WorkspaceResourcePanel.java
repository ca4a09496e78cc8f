/*
 * Builds an SWT panel for browsing the Eclipse workspace: a top row holds a bookmark combo,
 * navigation tool buttons and a history drop-down, and a CBrowserPanel below it shows the folder
 * contents. Navigation from any control goes into browserPanel, then selection and directory
 * events are fired to the panel's own listeners, the combo text is updated and the folder is
 * usually recorded in dropDownHistory. The bookMarks list and the combo items are kept in the same
 * order, so a list index is also a combo index. setBookMarks must run before the combo or
 * trace-path code is used, because it creates that list.
 */
package com.tordarel.gui.dialog.url.resource.panel;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.URLMessageUtils;
import com.tordarel.gui.dialog.url.combobox.TreeImageCombo;
import com.tordarel.gui.dialog.url.resource.browser.CBrowserPanel;
import com.tordarel.gui.dialog.url.resource.browser.SelectionModeEnum;
import com.tordarel.gui.dialog.url.resource.data.BookMark;
import com.tordarel.gui.dialog.url.resource.data.BookMarkTypeEnum;
import com.tordarel.gui.dialog.url.resource.data.ProtocolEnum;
import com.tordarel.gui.dialog.url.resource.data.ResourceAdapter;
import com.tordarel.gui.dialog.url.resource.data.URLDispatchHandler;
import com.tordarel.gui.dialog.url.resource.handler.ProjectResourceHandler;
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.dialog.url.resource.model.ResourceUtil;
import com.tordarel.gui.dialog.url.resource.model.URLResource;
import com.tordarel.gui.dialog.url.resource.model.WorkspaceBrowser;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ProjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.aldetec.util.file.FileUtils;

/**
 * 
 * Workspace resource panel.
 *
 */
public class WorkspaceResourcePanel extends AResourcePanel {
	
	/*
	 * Button images
	 */
	private static final Image refreshImage = IconRegistry.getImage("icons/asterix.gif");
	/**
	 * Shown for trace-path entries in the combo and used as the fallback in getBookMarkImage.
	 */
	private static final Image folderIcon = IconRegistry.getImage("icons/folderw16.png");
	/**
	 * Marks the workspace-root bookmark and is also returned as this panel's resource image.
	 */
	private static final Image workspaceImage = IconRegistry.getImage("icons/eclipse_launcher.gif");
	private static final Image parentDirImage =IconRegistry.getImage("icons/parent_dir.gif");
	private static final Image rootDirImage = IconRegistry.getImage("icons/root_dir.gif");
	
	private static final String workspaceTitle = DialogUrlResourcePanelMessages.CWorkspacePanel_workspaceView;

	/**
	 * Center browser panel component.  
	 */
	private CBrowserPanel browserPanel;
	
	/**
	 * Combo with bookmarks and trace paths.
	 */
	private TreeImageCombo bookMarkCombo;

	/**
	 * Parallel to the combo items: setBookMarks fills the fixed entries, then addTraceBookMarks
	 * appends trace-path entries after them and removeTraceBookMarks takes them out again, always
	 * at matching indexes.
	 */
	private List<BookMark> bookMarks;

	/**
	 * Flag indicate if panel's component are valid (Panel is correctly initialized).
	 */
	private boolean panelValid;
	
	/**
	 * May be null, which turns off editing support and makes getDefaultValue return the workspace
	 * location; otherwise it is used to resolve trace paths to resources.
	 */
	private ETLGraph projectGraph;

	/**
	 * Set only by applySelectionMode; when true, pressing Enter in the combo still navigates but
	 * fires no selection event.
	 */
	private boolean fileOnlyMode;

	/**
	 * Holds the visited folders for this panel, which is why storeHistory does nothing.
	 */
	private CDropDownHistory dropDownHistory;
	
	/**
	 * The upper panel is built before browserPanel, but its listeners only read browserPanel when
	 * an event fires, so this order works.
	 */
	public WorkspaceResourcePanel(Composite parent, int style, ETLGraph projectGraph) {
		super(parent, style);
		this.projectGraph = projectGraph;
		this.resourceName = workspaceTitle;
		
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
    	layout.marginHeight = 0;
    	layout.marginWidth = 0;
    	layout.marginRight = 0;
    	layout.marginBottom = 0;
    	layout.marginLeft = 0;
    	layout.marginTop = 0;
    	layout.verticalSpacing = 0;
    	layout.horizontalSpacing = 0;
		setLayout(layout);
		
		// Editing (the new-folder button and the browser's editing mode) needs a graph whose
		// container ProjectUtils reports as local.
		boolean enableEditingSupport = projectGraph != null && ProjectUtils.isLocal(projectGraph.getContainer());

		createUpperPanel(this, enableEditingSupport);
		createBrowserPanel(this, enableEditingSupport);
	}

	/**
	 * Two equal-width columns: the left holds the label and bookmark combo, the right holds the
	 * toolbar and the history button.
	 */
	private void createUpperPanel(Composite parent, boolean enableEditingSupport) { 
		Composite upperComposite = new Composite(parent, SWT.NONE);
		upperComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout(2, true);
		upperComposite.setLayout(layout);
		
		// up level buttons and history
		{
			// create bookMarks layout
			Composite bookMarksComposite = new Composite(upperComposite, SWT.NONE);
			bookMarksComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			layout = new GridLayout(2, false);
	    	layout.marginHeight = 0;
	    	layout.marginWidth = 0;
	    	layout.marginRight = 0;
	    	layout.marginBottom = 0;
	    	layout.marginLeft = 0;
	    	layout.marginTop = 0;
	    	layout.verticalSpacing = 0;
	    	layout.horizontalSpacing = 0;
			bookMarksComposite.setLayout(layout);
			
			new Label(bookMarksComposite, SWT.NONE).
				setText(DialogUrlResourcePanelMessages.CWorkspacePanel_browse);		
			bookMarkCombo = new TreeImageCombo(bookMarksComposite, SWT.BORDER | SWT.READ_ONLY);
			bookMarkCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
			layout = new GridLayout(1, false);
	    	layout.marginHeight = 0;
	    	layout.marginWidth = 0;
	    	layout.marginRight = 0;
	    	layout.marginBottom = 0;
	    	layout.marginLeft = 0;
	    	layout.marginTop = 0;
	    	layout.verticalSpacing = 0;
	    	layout.horizontalSpacing = 0;
			bookMarkCombo.setLayout(layout);

			// add listeners on the bookmark combo
			bookMarkCombo.addComboButtonSelectedListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					addTraceBookMarks();
				}
			});

			bookMarkCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// The bookmark is found by its displayed text; -1 means the text matches
						// no bookmark and nothing happens.
						int selectedIndex = findBookMarkIndex(bookMarkCombo.getText());

						if (selectedIndex == -1) {
							return;
						}
						BookMark bookMark = bookMarks.get(selectedIndex);
							// select bookmark item
							URLDialogDataElement dataElement = new URLDialogDataElement(bookMark.getFilePath());
							setInitialData(dataElement);
							fireSelectionChanged(new URLDialogDataElement[] {dataElement});
							// move the focus to the browser panel
							browserPanel.forceFocus();

					} catch (Exception exc) {
						URLMessageUtils.showMessage(getShell(), exc, URLMessageUtils.URLMessageEnum.BROWSER);
					}
				}

				/**
				 * @param bookMarkDescription
				 * @return index of the bookmark with the given description, or -1
				 */
				private int findBookMarkIndex(String bookMarkDescription) {
					// Linear scan that returns the first match, so when two bookmarks share a
					// description the earlier one always wins.
					int len = bookMarks.size();
					for (int i = 0; i < len; ++i) {
						if(bookMarks.get(i).getDescription().equals(bookMarkDescription)) {
							return i;
						}
					}
					return -1;
				}
			});
			
			bookMarkCombo.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					// Enter or Return treats the combo text as a typed address; an empty address
					// is ignored.
					if (e.character == '\n' || e.character == '\r') {
						try {
							URLDialogDataElement dataElement = new URLDialogDataElement(bookMarkCombo.getText());
							if (dataElement.getURLDataOriginal().length() > 0) {
								setInitialData(dataElement);
								if (!fileOnlyMode) {
									fireSelectionChanged(new URLDialogDataElement[] { dataElement });
								}
							}
						} catch (Exception ex) {
							URLMessageUtils.showMessage(getShell(), ex, URLMessageUtils.URLMessageEnum.BROWSER);
						}
					}
				}
			});
			

			// create buttons layout
			Composite buttonComposite = new Composite(upperComposite, SWT.NONE);
			buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			
			layout = new GridLayout(5, false);
	    	layout.marginHeight = 0;
	    	layout.marginWidth = 0;
	    	layout.marginRight = 0;
	    	layout.marginBottom = 0;
	    	layout.marginLeft = 0;
	    	layout.marginTop = 0;
	    	layout.verticalSpacing = 0;
	    	layout.horizontalSpacing = 3;
			buttonComposite.setLayout(layout);
				
			ToolBar toolBar = new ToolBar(buttonComposite, SWT.FLAT);
			ToolItem parentButton = new ToolItem(toolBar, SWT.PUSH);
			parentButton.setImage(parentDirImage);
			parentButton.setToolTipText(DialogUrlResourcePanelMessages.CWorkspacePanel_parentDirectory);
			parentButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The parent is the second-to-last trace path of the current location; for
					// example, with three trace entries, index 1 is used.
					String path =
							browserPanel.getVirtualBrowser().getResourceModel().getResourceString();
					if (path.length() == 0) {
						return;
					}
					URLDialogDataElement[] tracePaths = ResourceUtil.getTracePaths(path);
					// With one trace entry or none there is no parent, so the button does nothing.
					if (tracePaths.length <= 1) {
						return;
					}
					URLDialogDataElement parentDir = tracePaths[tracePaths.length - 2];
					ICommonResource resource = com.tordarel.gui.utils.ResourceUtil.getResource(projectGraph, parentDir.getURLDataOriginal());
					// When the parent does not resolve through projectGraph to an
					// EclipseIResource, the workspace container location is browsed instead.
					if (!(resource instanceof EclipseIResource)) {
						parentDir = new URLDialogDataElement(ResourceLoader.getWorkspaceContainer().getLocation().toPortableString());
					}
					try {
						// The flag is stored on the element before browsing, and that same element
						// is then put into history.
						parentDir.putPropertyEntry("USE_PROGRESS_BAR_KEY", Boolean.FALSE);
						// Calls browserPanel directly rather than this.setInitialData, so trace
						// bookmarks are not rebuilt here and history is added explicitly below.
						browserPanel.setInitialData(parentDir);
						fireSelectionChanged(new URLDialogDataElement[] {parentDir});
						fireDirectoryChanged(parentDir);
						
		            	bookMarkCombo.setText(parentDir.getURLDataInfered());
		    			dropDownHistory.addHistoryElement(parentDir);
					} catch (Exception ex) {
						URLMessageUtils.showMessage(getShell(), ex, URLMessageUtils.URLMessageEnum.BROWSER);
					}
				}
			});
				
			ToolItem rootButton = new ToolItem(toolBar, SWT.PUSH);
			rootButton.setImage(rootDirImage);
			rootButton.setToolTipText(DialogUrlResourcePanelMessages.CWorkspacePanel_rootDirectory);
			rootButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Always navigates to the workspace container location, whatever the current
					// folder is.
					URLDialogDataElement rootTracePath = new URLDialogDataElement(
							ResourceLoader.getWorkspaceContainer().getLocation().toPortableString());

					try {
						rootTracePath.putPropertyEntry("USE_PROGRESS_BAR_KEY", Boolean.FALSE);
						browserPanel.setInitialData(rootTracePath);
						fireSelectionChanged(new URLDialogDataElement[] {rootTracePath});
						fireDirectoryChanged(rootTracePath);
						
		            	bookMarkCombo.setText(rootTracePath.getURLDataInfered());
		    			dropDownHistory.addHistoryElement(rootTracePath);
					} catch (Exception ex) {
						URLMessageUtils.showMessage(getShell(), ex, URLMessageUtils.URLMessageEnum.BROWSER);
					}
				}
			});
	    	
			ToolItem refreshButton = new ToolItem(toolBar, SWT.PUSH);
	    	refreshButton.setImage(refreshImage);
	    	refreshButton.setToolTipText(DialogUrlResourcePanelMessages.CWorkspacePanel_refresh);
	    	refreshButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					browserPanel.refresh();
				}
			});

	    	// newDirectory button (local panel only)
	    	if (enableEditingSupport) {
				ToolItem newDirectory = new ToolItem(toolBar, SWT.PUSH);
				newDirectory.setImage(newFolderIcon);
				newDirectory.setToolTipText(DialogUrlResourcePanelMessages.CWorkspacePanel_newFolder);
				newDirectory.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						browserPanel.createdNewDir();
					}
				});
	    	}
	    	
	    	// create history button
    		dropDownHistory = new CDropDownHistory(buttonComposite);
    		dropDownHistory.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
    		dropDownHistory.addSelectionListener(new CDropDownHistory.URLDialogDataElementSelectionListener() {
				@Override
				public void dataElementSelected(URLDialogDataElement dataElement) {
					try {
						// Passes false so choosing an entry from history does not add it to
						// history again.
						applyDataElement(dataElement,false);
						fireSelectionChanged(new URLDialogDataElement[] {dataElement});
						fireDirectoryChanged(dataElement);
					} catch (Exception ex) {
						URLMessageUtils.showMessage(getShell(), ex, URLMessageUtils.URLMessageEnum.BROWSER);
					}
				}
			});
		}
	}

	/**
	 * Replaces all trace entries with those of the browser's current location. Starting at trace
	 * index 1, entries are skipped until one resolves to an EclipseIResource other than the
	 * workspace container, and from then on every deeper entry is added. Each added entry is
	 * indented one level deeper and the last item is selected.
	 */
	private void addTraceBookMarks() {
		removeTraceBookMarks(0);
		String path =
				browserPanel.getVirtualBrowser().getResourceModel().getResourceString();
		// An empty location leaves only the fixed bookmarks, and the selection is not changed.
		if (path.length() == 0) {
			return;
		}
		URLDialogDataElement[] tracePaths = ResourceUtil.getTracePaths(path);
		// Levels start at 1 and rise by one per added entry, so each deeper folder is indented one
		// step further.
		int lelIndex = 1;

		boolean noEclipseResourceFound = true;
		ICommonResource resource = null;
		IResource workspacePath = ResourceLoader.getWorkspaceContainer();
		
		for (int i = 1; i < tracePaths.length; i++) {
			
			// Once the flag is false the condition short-circuits, so resources are resolved only
			// until the first match; trace index 0 is never tested.
			if (!noEclipseResourceFound || 
				(resource = com.tordarel.gui.utils.ResourceUtil.getResource(projectGraph, tracePaths[i].getURLDataResolved())) instanceof EclipseIResource &&
				((EclipseIResource) resource).getIResource() != workspacePath) {

				noEclipseResourceFound = false;

				String sURL = tracePaths[i].getURLDataInfered();
				
				BookMark bookmark = new BookMark(sURL, sURL);
				bookmark.setIsTracePath(true);
				bookMarkCombo.add(sURL, folderIcon);
				bookMarks.add(bookmark);
				bookMarkCombo.setLevel(lelIndex, bookMarks.size() - 1);
				++lelIndex;
			}
		}
		// Selects the deepest trace entry, or the last fixed bookmark when no trace entry was
		// added.
		bookMarkCombo.setSelection(bookMarks.size() - 1);
	}

	/**
	 * Walks from the end down to bookMarkIndex so that removing an item never shifts an index
	 * still to be visited. Only entries flagged as trace paths are removed, each from the list and
	 * the combo at the same index, and -1 removes nothing.
	 */
	private void removeTraceBookMarks(int bookMarkIndex) {
		int len = bookMarks.size();
		if (bookMarkIndex == -1) {
			return;
		}
		for (int i = len - 1; i >= bookMarkIndex; --i) {
			BookMark bookMark = bookMarks.get(i);
			if (bookMark.getIsTracePath()) {
				bookMarks.remove(i);
				bookMarkCombo.remove(i, i);
			}
		}
	}

	
	
	
	/**
	 * Creates the browser panel.
	 * 
	 * @param parent Parent composite holding newly created browser panel.
	 */
	private void createBrowserPanel(Composite parent, boolean enableEditingSupport) {
		// create browser
		browserPanel = new CBrowserPanel(parent, SWT.NONE, enableEditingSupport) {
			
			/**
			 * @see com.tordarel.gui.dialog.url.resource.browser.CBrowserPanel#getArchiveType(com.tordarel.gui.dialog.url.resource.model.URLResource)
			 */
			@Override
			public ProtocolEnum getArchiveType(URLResource urlResource) {
				// Opens a readable channel on the resource's file, wraps it as a stream and lets
				// ResourceUtil detect the archive type; an IOException yields null.
				InputStream is;
				try {
					is = Channels.newInputStream(
							FileUtils.getReadableChannel(null, urlResource.getPathFile()));
				} catch (IOException e) {
					return null;
				}
				return ResourceUtil.getArchiveType(is);
			}
		};
		// Default browsing model with a ProjectResourceHandler built from null; setVirtualBrowser
		// can replace it later.
		browserPanel.setVirtualBrowser(new WorkspaceBrowser(new ProjectResourceHandler(null)));
		// Passes browser events on to this panel's listeners; a directory change also updates the
		// combo text and the history.
		browserPanel.addFileListener(new ResourceAdapter() {
			
			@Override
			public void selectionChanged(URLDialogDataElement[] results) {
				fireSelectionChanged(results);
			}
			
			@Override
			public void resourceSelected(URLDialogDataElement[] results) {
				fireResourceSelected(results);
			}
			
			@Override
			public void directoryChanged(URLDialogDataElement result) {
				// The last trace path is the new directory itself, and it is shown in the combo
				// only when its address is non-empty.
				URLDialogDataElement[] tracePaths = ResourceUtil.getTracePaths(result.getURLDataInfered());
				if (tracePaths.length >= 1) {
					URLDialogDataElement parentDir = tracePaths[tracePaths.length - 1];
					if (parentDir != null && parentDir.getURLDataOriginal().length() > 0) {
						bookMarkCombo.setText(parentDir.getURLDataInfered());
					}
				}
				
				fireDirectoryChanged( result );
				
				// add folder into the history
				result.putPropertyEntry("USE_PROGRESS_BAR_KEY", false);
				dropDownHistory.addHistoryElement(result);
			}
		});
		// Captured so the anonymous handler below calls the panel's canHandleAddress and not a
		// method of its own.
		final AResourcePanel thisPanel = this;
		browserPanel.addDispatchListener(new URLDispatchHandler() {
			
			@Override
			public boolean canHandleAddress(URLDialogDataElement address) {
				return thisPanel.canHandleAddress(address);
			}
		});
	}
	

	/**
	 * @see com.tordarel.gui.dialog.url.resource.panel.AResourcePanel#setInitialData(com.tordarel.gui.dialog.url.URLDialogDataElement)
	 */
	@Override
	public void setInitialData(URLDialogDataElement dataElement) throws Exception {
		// The public entry point always records the element in history; internal callers use
		// applyDataElement to choose.
		applyDataElement(dataElement,true);
	}
	
	/**
	 * The browser is set first so that addTraceBookMarks reads the new location. The combo then
	 * shows the element itself if it is a directory, otherwise its parent: for a file whose trace
	 * paths end in dir and dir/file, index length-2 picks dir. Fewer than two trace paths leave
	 * the text chosen by addTraceBookMarks.
	 */
	private void applyDataElement(URLDialogDataElement dataElement,boolean addHistoryData) throws Exception{
		browserPanel.setInitialData(dataElement);
		addTraceBookMarks();
		URLDialogDataElement[] tracePaths = ResourceUtil.getTracePaths(dataElement.getURLDataInfered());
		if (tracePaths.length >= 2) {
			// isDirectory builds and releases a resource model for the element on each call.
			URLDialogDataElement parentDir = tracePaths[isDirectory(dataElement) ? tracePaths.length - 1 : tracePaths.length - 2];
			if (parentDir != null && parentDir.getURLDataOriginal().length() > 0) {
				bookMarkCombo.setText(parentDir.getURLDataInfered());
			}
		}
	
		// Reached only when browsing and the combo update threw nothing, so isPanelValid reports a
		// panel that has loaded a location.
		panelValid = true;
		
		if ( addHistoryData ) {
			// add folder into the history
			dataElement.putPropertyEntry("USE_PROGRESS_BAR_KEY", false);
			dropDownHistory.addHistoryElement(dataElement);
		}
	}
	
	/**
	 * @see com.tordarel.gui.dialog.url.resource.panel.AResourcePanel#freeResource()
	 */
	@Override
	public void freeResource() {
		browserPanel.freeResource();
	}
	
	/**
	 * @see com.tordarel.gui.dialog.url.resource.panel.AResourcePanel#setBookMarks(com.tordarel.gui.dialog.url.resource.data.BookMark[])
	 */
	@Override
	public void setBookMarks(BookMark[] bookMarks) {
		// Only LOCAL_PARAMETER and RSE_PARAMETER bookmarks are kept, in the given order, each
		// added to the combo and the list at the same position.
		this.bookMarks = new ArrayList<BookMark>();
		for (BookMark bookMark : bookMarks) {
			if (bookMark.getType() == BookMarkTypeEnum.LOCAL_PARAMETER
					|| bookMark.getType() == BookMarkTypeEnum.RSE_PARAMETER) {
				String sValue = bookMark.getDescription();
				bookMarkCombo.add(sValue, getBookMarkImage(bookMark));
				this.bookMarks.add(bookMark);
			}
		}
		// add bookMark corresponding to the Workspace path
		String workspaceDir = ResourceLoader.getWorkspaceContainer().getLocation().toPortableString();
		BookMark bookmark = new BookMark(workspaceDir, workspaceDir);
		bookmark.setIsTracePath(false);
		bookMarkCombo.add(workspaceDir, workspaceImage);
		this.bookMarks.add(bookmark);
	}
	
	/**
	 * Returns the image of the bookmark, the folder icon if it has none.
	 */
	public Image getBookMarkImage(BookMark bookMark) {
		// Prefers the bookmark's Image, then a new Image built from its ImageData on the combo's
		// display, and falls back to folderIcon when it has neither.
		Image image = bookMark.getImage();
		if(image != null) return image;
		ImageData imageData = bookMark.getImageData();
		if(imageData != null) {
			return new Image(bookMarkCombo.getDisplay(), bookMark.getImageData());
		} else {
			return folderIcon;
		}
	}

	/**
	 * Replaces the browser's model; later address checks and directory tests use the new one.
	 */
	public void setVirtualBrowser(WorkspaceBrowser vBrowser) {
		browserPanel.setVirtualBrowser(vBrowser);
	}
	
	/**
	 * @see com.tordarel.gui.dialog.url.resource.panel.AResourcePanel#isAddressSupported(com.tordarel.gui.dialog.url.URLDialogDataElement)
	 */
	@Override
	public boolean isAddressSupported(URLDialogDataElement dataElement) {
		return browserPanel.getVirtualBrowser().isAddressSupported(dataElement);
	}

	/**
	 * @see com.tordarel.gui.dialog.url.resource.panel.AResourcePanel#restoreDefaultSettings()
	 */
	@Override
	public void restoreDefaultSettings() {
		// A file URL contributes its path and any other URL its full string; the result is
		// normalized and loses a trailing slash before browsing. Any exception, including a null
		// context URL, falls back to the workspace location, and a failure there is ignored.
		try {
			URL url = browserPanel.getVirtualBrowser().getContextURL();
			String projectPath = com.tordarel.gui.utils.FileUtils.
				normalizeFilePath((url.getProtocol().equals("file") ? url.getPath() : url.toString()));
			setInitialData(new URLDialogDataElement(com.tordarel.gui.utils.FileUtils.removeFinalSlashIfNecessary(projectPath)));
			} catch (Exception e) {
				try {
					setInitialData(new URLDialogDataElement(
							ResourceLoader.getWorkspaceContainer().getLocation().toPortableString()));
				} catch (Exception e1) {
				}
			}
	}

	/**
	 * @see com.tordarel.gui.dialog.url.resource.panel.AResourcePanel#isPanelValid()
	 */
	@Override
	public boolean isPanelValid() {
		// False until applyDataElement first completes; nothing in this class sets it back to
		// false.
		return panelValid;
	}

	/**
	 * @see com.tordarel.gui.dialog.url.resource.panel.AResourcePanel#canDispatch(com.tordarel.gui.dialog.url.URLDialogDataElement)
	 */
	@Override
	public boolean canDispatch(URLDialogDataElement dataElement) {
		// Dispatch follows address support exactly.
		return isAddressSupported(dataElement);
	}

	/**
	 * @see com.tordarel.gui.dialog.url.resource.panel.AResourcePanel#getResourceImage()
	 */
	@Override
	public Image getResourceImage() {
		return workspaceImage;
	}

	/**
	 * @see com.tordarel.gui.dialog.url.resource.panel.AResourcePanel#getDefaultValue()
	 */
	@Override
	public URLDialogDataElement getDefaultValue() {
		// Without a graph the workspace location is the default; a graph without a project URL
		// gives an empty element; otherwise the URL's file part is normalized and loses a trailing
		// slash.
		if (projectGraph == null) {
			return new URLDialogDataElement(ResourceLoader.getWorkspaceContainer().getLocation().toPortableString());
		}
		URL projectURL = projectGraph.getProjectURL();
		if (projectURL == null) {
			return new URLDialogDataElement("");
		} else {
			String projectPath =
				com.tordarel.gui.utils.FileUtils.normalizeFilePath(projectURL.getFile());
			return new URLDialogDataElement(com.tordarel.gui.utils.FileUtils.removeFinalSlashIfNecessary(projectPath));
		}
	}

	public void applySelectionMode(SelectionModeEnum selectionMode) {
		// Here the flag only changes how Enter in the combo behaves; the browser gets the mode
		// itself.
		fileOnlyMode = (selectionMode == SelectionModeEnum.FILE_ONLY);
		browserPanel.setSelectionMode(selectionMode);
	}

	/**
	 * @see com.tordarel.gui.dialog.url.resource.panel.AResourcePanel#storeHistory(com.tordarel.gui.dialog.url.URLDialogDataElement[])
	 */
	@Override
	public void storeHistory(URLDialogDataElement[] historyURLs) {
		// do nothing, the panel has own drop history
	}

	/**
	 * @see com.tordarel.gui.dialog.url.resource.panel.AResourcePanel#getCurrentValues()
	 */
	@Override
	public URLDialogDataElement[] getCurrentValues() {
		return browserPanel.getSelectedResources();
	}

	@Override
	public boolean isDirectory(URLDialogDataElement dataElement) {
		// Any failure to build a model counts as not a directory; otherwise the model is released
		// after its flag is read.
		IResourceModel iResourceModel = null;
		try {
			iResourceModel = browserPanel.getVirtualBrowser()
				.createResourceModel(dataElement.getURLDataResolved());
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
