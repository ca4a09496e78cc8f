/*
 * Builds an SWT panel for browsing the local file system: a top row with a bookmark combo, parent,
 * root, refresh and new-folder buttons and a drop-down history, above a CBrowserPanel driven by a
 * LocalBrowser. Each navigation action points the browser panel at a new element, updates the
 * combo text, fires selection and directory events to the panel's listeners and records the
 * element in the history. Events from the browser panel are relayed the same way. The bookMarks
 * list and the combo items are kept aligned by index. The list stays null until setBookMarks runs,
 * so bookmark selection and trace-bookmark rebuilding need it first.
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
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.dialog.url.resource.model.LocalBrowser;
import com.tordarel.gui.dialog.url.resource.model.ResourceUtil;
import com.tordarel.gui.dialog.url.resource.model.URLResource;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.utils.IconRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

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
import org.aldetec.util.file.FileURLParser;
import org.aldetec.util.file.FileUtils;

/**
 * Local-disk resource panel whose navigation state lives in the browser panel's resource model.
 * The combo, history and events are updated from that model.
 */
public class LocalResourcePanel extends AResourcePanel {
	
	/**
	 * Icons are static, so every instance of the panel shares them.
	 */
	private static final Image refreshIcon = IconRegistry.getImage("icons/asterix.gif");
	private static final Image folderIcon = IconRegistry.getImage("icons/folderw16.png");
	private static final Image worksetIcon = IconRegistry.getImage("icons/workset.gif");
	private static final Image parentDirIcon = IconRegistry.getImage("icons/parent_dir.gif");
	private static final Image rootDirIcon = IconRegistry.getImage("icons/root_dir.gif");
	
	/**
	 * Stored into resourceName by the constructor as this panel's display name.
	 */
	private static final String localFilesName = DialogUrlResourcePanelMessages.CLocalSystemPanel_localFiles;
	
	/**
	 * Created in createBrowserPanel. Every navigation path reads the current location from its
	 * virtual browser's resource model.
	 */
	private CBrowserPanel browserPanel;
    private TreeImageCombo bookMarkCombo;
    /**
     * Parallel to the combo items: entry i describes combo item i. Fixed bookmarks from
     * setBookMarks come first, and trace entries are inserted or removed at matching indexes.
     */
    private List <BookMark> bookMarks;
    /**
     * Set to true by the first successful applyDataElement. No code here sets it back to false.
     */
    private boolean panelValid;
    /**
     * Read only by getDefaultValue to choose the project location.
     */
    private ETLGraph projectGraph;
    /**
     * When true, pressing Enter in the combo navigates without firing a selection event.
     */
    private boolean fileOnlyMode;
    /**
     * Created in createToolPanel. Receives every directory reached through the toolbar, the
     * browser or setInitialData.
     */
    private CDropDownHistory dropDownHistory;
    
    /**
     * Zero margins and spacing let the tool row and browser fill the parent without gaps.
     */
    public LocalResourcePanel(Composite parent, int style) {
    	super(parent, style);
    	resourceName = localFilesName;
    	setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginTop = 0;    
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;

        this.setLayout(gridLayout);
        
        // The single-column layout stacks children in creation order, so the tool row is created
        // first to sit above the browser.
        createToolPanel(this); 
        createBrowserPanel(this);
    }
    
	/**
	 * The upper row has two equal-width columns: the bookmark label and combo on the left, the
	 * toolbar and history on the right.
	 */
	private void createToolPanel(Composite parent) {
		Composite upperComposite = new Composite(parent, SWT.NONE);
		upperComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout gridLayout = new GridLayout(2, true);
		upperComposite.setLayout(gridLayout);
		Composite bookMarksComposite = new Composite(upperComposite, SWT.NONE);
		bookMarksComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginTop = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
		bookMarksComposite.setLayout(gridLayout);
		
		new Label(bookMarksComposite, SWT.NONE).setText(DialogUrlResourcePanelMessages.CLocalSystemPanel_browse);
        bookMarkCombo = new TreeImageCombo(bookMarksComposite, SWT.READ_ONLY | SWT.BORDER);
        bookMarkCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
        gridLayout = new GridLayout(1, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginTop = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
		bookMarkCombo.setLayout(gridLayout);
        // Pressing the combo's drop-down button rebuilds the trace entries, so the list shows the
        // directories of the current location when it opens.
        bookMarkCombo.addComboButtonSelectedListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		addTraceBookMarks();
        	}
        });

        // The selected text is mapped back to a bookmark by description rather than by combo
        // index. It then navigates there, announces the selection and returns focus to the
        // browser.
        bookMarkCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    int selectedIndex = findDescriptionIndex(bookMarkCombo.getText());
                    if (selectedIndex == -1) {
                        return;
                    }
                    BookMark bookMark = bookMarks.get(selectedIndex);
                    URLDialogDataElement dataElement = new URLDialogDataElement(bookMark.getFilePath());
                    setInitialData(dataElement);
                    fireSelectionChanged(new URLDialogDataElement[] {dataElement});
                    browserPanel.forceFocus();
                } catch (Exception e1) {
                    URLMessageUtils.showMessage(getShell(), e1, URLMessageUtils.URLMessageEnum.BROWSER);            	
                }
            }
            // Linear search for the first bookmark whose description equals the text. A duplicate
            // description resolves to its earliest entry, and no match gives -1, which the caller
            // ignores.
            private int findDescriptionIndex(String bookMarkDescription) {
            	int len = bookMarks.size();
            	for (int i = 0; i < len; i++) {
            		if (bookMarks.get(i).getDescription().equals(bookMarkDescription)) {
            			return i;
            		}
            	}
            	return -1;
            }
        });
        // Enter or carriage return navigates to the combo text. Empty text is ignored, and
        // failures are shown as browser messages.
        bookMarkCombo.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.character == '\n' || e.character == '\r') {
                    try {
                        String sURL = bookMarkCombo.getText();
                        if (sURL.length() > 0) {
                            URLDialogDataElement dataElement = new URLDialogDataElement(sURL);
                            setInitialData(dataElement);
            				if (!fileOnlyMode) {
            					fireSelectionChanged(new URLDialogDataElement[] {dataElement});
            				}
                        }
                    } catch (Exception e1) {
                    	URLMessageUtils.showMessage(getShell(), e1, URLMessageUtils.URLMessageEnum.BROWSER);
                    }
                }
            }
        });       
        Composite buttonComposite = new Composite(upperComposite, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        gridLayout = new GridLayout(4, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginTop = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 3;
		buttonComposite.setLayout(gridLayout);
        
        ToolBar toolBar = new ToolBar(buttonComposite, SWT.HORIZONTAL);
        
        // The parent button reads the current path and takes the second-to-last element of its
        // trace list. An empty path or a trace list of one entry or fewer does nothing.
        ToolItem parentButton = new ToolItem(toolBar, SWT.PUSH);
        parentButton.setImage(parentDirIcon);
        parentButton.setToolTipText(DialogUrlResourcePanelMessages.CLocalSystemPanel_parentDirectory);
        parentButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	String path = browserPanel.getVirtualBrowser().getResourceModel().getResourceString();
            	if (path.length() == 0) {
            		return;
            	}
            	URLDialogDataElement [] tracePaths = ResourceUtil.getTracePaths(path);
            	if (tracePaths.length <= 1) {
            		return;
            	}
            	try {
                	URLDialogDataElement element = tracePaths[tracePaths.length - 2];
                	// The element is marked not to use a progress bar before it is passed to the
                	// browser and stored in the history.
                	element.putPropertyEntry("USE_PROGRESS_BAR_KEY", Boolean.FALSE);
					// This sets the browser directly rather than through applyDataElement, so
					// trace bookmarks are not rebuilt here; the combo text is set explicitly
					// below.
					browserPanel.setInitialData(element);
	            	fireSelectionChanged(new URLDialogDataElement[] {element});
	        		fireDirectoryChanged(element);
	            	bookMarkCombo.setText(element.getURLDataInfered());
	            	dropDownHistory.addHistoryElement(element);
				} catch (Exception e1) {
                	URLMessageUtils.showMessage(getShell(), e1, URLMessageUtils.URLMessageEnum.BROWSER);
				}
            }
        });
        
        // The root button navigates to the first trace element of the current path. With no
        // current path it starts from the first entry of File.listRoots(), and a null or empty
        // root list does nothing.
        ToolItem rootButton = new ToolItem(toolBar, SWT.PUSH);
        rootButton.setImage(rootDirIcon);
        rootButton.setToolTipText(DialogUrlResourcePanelMessages.CLocalSystemPanel_rootDirectory);
        rootButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	String path = browserPanel.getVirtualBrowser().getResourceModel().getResourceString();
            	if (path.length() == 0) {
            		File[] systemRoots = File.listRoots();
            		if (systemRoots == null || systemRoots.length == 0) {
            			return;
            		}
            		path = systemRoots[0].getAbsolutePath();
            	}
            	URLDialogDataElement[] tracePaths = ResourceUtil.getTracePaths(path);
            	// An empty trace list has no element 0, so nothing happens.
            	if (tracePaths.length <= 0) {
            		return;
            	}
            	try {
            		tracePaths[0].putPropertyEntry("USE_PROGRESS_BAR_KEY", Boolean.FALSE);
					browserPanel.setInitialData(tracePaths[0]);
					fireSelectionChanged(new URLDialogDataElement[] {tracePaths[0]});
					fireDirectoryChanged(tracePaths[0]);
            		bookMarkCombo.setText(tracePaths[0].getURLDataInfered());
                	dropDownHistory.addHistoryElement(tracePaths[0]);
				} catch (Exception e1) {
                	URLMessageUtils.showMessage(getShell(), e1, URLMessageUtils.URLMessageEnum.BROWSER);
				}
           }
        });
        
        ToolItem refreshButton = new ToolItem(toolBar, SWT.PUSH);
        refreshButton.setImage(refreshIcon);
        refreshButton.setToolTipText(DialogUrlResourcePanelMessages.CLocalSystemPanel_refresh);
        refreshButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                browserPanel.refresh();
           }
        });
        
        ToolItem newDirectory = new ToolItem(toolBar, SWT.PUSH);
        newDirectory.setImage(newFolderIcon);
        newDirectory.setToolTipText(DialogUrlResourcePanelMessages.CLocalSystemPanel_newFolder);
        newDirectory.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	browserPanel.createdNewDir();
           }
        });
        
        // A history entry is applied with addHistoryData false, so choosing it does not add it to
        // the history again.
        dropDownHistory = new CDropDownHistory(buttonComposite);
        dropDownHistory.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        dropDownHistory.addSelectionListener(new CDropDownHistory.URLDialogDataElementSelectionListener() {
			@Override
			public void dataElementSelected(URLDialogDataElement dataElement) {
				try {
					applyDataElement(dataElement, false);
	                fireSelectionChanged(new URLDialogDataElement[] {dataElement});	
	                fireDirectoryChanged(dataElement);
				} catch (Exception e1) {
                	URLMessageUtils.showMessage(getShell(), e1, URLMessageUtils.URLMessageEnum.BROWSER);
				}
			}
        });
	}
	
    // Inserts the directories leading to the current path into the combo as trace bookmarks
    private void addTraceBookMarks() {
        // All existing trace entries are removed first, so repeated calls never stack old traces.
        removeTraceBookMarks(0);
    	String path = browserPanel.getVirtualBrowser().getResourceModel().getResourceString();
    	if (path.length() == 0) {
    		return;
    	}
        URLDialogDataElement [] tracePaths = ResourceUtil.getTracePaths(path);
        // If a fixed bookmark matches the path's root, the traces go right after it and trace 0 is
        // skipped, because that bookmark already represents the root. Otherwise idx is -1 and
        // insertion starts at index 0.
        int idx = findBookMarkIndex(path);
        // Pre-incrementing idx keeps the combo and list inserts at the same index. For example, a
        // match at 2 with three traces inserts traces 1 and 2 at indexes 3 and 4 with levels 2 and
        // 3, then selects 4.
        for (int i = (idx == -1) ? 0 : 1; i < tracePaths.length; i++) {
        	String sURL = tracePaths[i].getURLDataInfered();
            BookMark bookmark = new BookMark(sURL, sURL);
            bookmark.setIsTracePath(true);
            bookMarkCombo.add(sURL, folderIcon, ++idx);
            bookMarks.add(idx, bookmark);
            bookMarkCombo.setLevel(i + 1, idx);
        }
        bookMarkCombo.setSelection(idx);
    }
    
    /**
     * Walks backwards from the end down to bookMarkIndex so that removing an item never shifts an
     * index not yet visited. Only trace entries are removed from both the list and the combo, and
     * -1 means remove nothing.
     */
    private void removeTraceBookMarks(int bookMarkIndex) {
        int len = bookMarks.size();
        if (bookMarkIndex == -1) {
            return;
        }
        for (int i = len - 1; i >= bookMarkIndex; i--) {
            BookMark bookMark = bookMarks.get(i);
            if (bookMark.getIsTracePath()) {
                bookMarks.remove(i);
                bookMarkCombo.remove(i, i);
            }
        }
    }
    
    /**
     * Keeps the innermost address only up to and including its first '/', so an inner address
     * C:/data/in becomes C:/. Returns the first bookmark whose file path equals that root, or -1.
     */
    private int findBookMarkIndex(String path) {
        String simplePath = FileURLParser.getMostInnerAddress(path);
        simplePath = simplePath.substring(0, simplePath.indexOf("/") + 1);
        int len = bookMarks.size();
        for (int i = 0; i < len; i++) {
            if (simplePath.equals(bookMarks.get(i).getFilePath())) {
                return i;
            }
        }
        return -1;
    }
	    
	private void createBrowserPanel(Composite parent) {
		// Archive detection reads the file's content through a readable channel. An IOException
		// while opening returns null instead of an archive type.
		browserPanel = new CBrowserPanel(parent, SWT.NONE, true) {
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
		// The panel's default browser works through a file resource handler. setVirtualBrowser can
		// replace it later.
		browserPanel.setVirtualBrowser(new LocalBrowser(new com.tordarel.gui.dialog.url.resource.handler.FileResourceHandler()));
		browserPanel.addFileListener(new ResourceAdapter() {

			@Override
			public void selectionChanged(URLDialogDataElement[] results) {
				fireSelectionChanged(results);
			}

			@Override
			public void resourceSelected(URLDialogDataElement[] results) {
				fireResourceSelected(results);
			}

			// A directory change reported by the browser puts its non-empty URL in the combo,
			// notifies listeners and adds the element to the history without a progress bar.
			@Override
			public void directoryChanged(URLDialogDataElement result) {
				String sResult = result.getURLDataInfered();
				if (sResult.length() > 0) {
					bookMarkCombo.setText(sResult);
				}
				fireDirectoryChanged(result);
				result.putPropertyEntry("USE_PROGRESS_BAR_KEY", false);
            	dropDownHistory.addHistoryElement(result);
			}
		});
		// Captures this panel so the dispatch handler asks the panel itself whether it can handle
		// an address.
		final AResourcePanel thisPanel = this;
		browserPanel.addDispatchListener(new URLDispatchHandler() {
			@Override
			public boolean canHandleAddress(URLDialogDataElement dataElement) {
				return thisPanel.canHandleAddress(dataElement);
			}
		});
	}

	@Override
	public void setInitialData(URLDialogDataElement dataElement) throws Exception {
		applyDataElement(dataElement, true);
	}
	
	/**
	 * The browser is updated first because addTraceBookMarks reads the location back from the
	 * browser's model; reversing the order would build traces for the old location.
	 */
	private void applyDataElement(URLDialogDataElement dataElement, boolean addHistoryData) throws Exception {
        browserPanel.setInitialData(dataElement);
        addTraceBookMarks();
        URLDialogDataElement [] tracePaths = ResourceUtil.getTracePaths(dataElement.getURLDataInfered());
        if (tracePaths.length >= 2) {
        	// A directory shows itself (the last trace), while a file shows its containing
        	// directory (the second-to-last trace). For example, a file whose traces are [/, /a,
        	// /a/f] shows /a.
        	URLDialogDataElement parentDir = tracePaths[isDirectory(dataElement) ? (tracePaths.length - 1) : (tracePaths.length - 2)];
        	if (parentDir != null && parentDir.getURLDataOriginal().length() > 0) {
    			bookMarkCombo.setText(parentDir.getURLDataInfered());
        	}
        } else {
        	bookMarkCombo.setText(dataElement.getURLDataInfered());
        }
        panelValid = true;
        if (addHistoryData) {
        	dataElement.putPropertyEntry("USE_PROGRESS_BAR_KEY", false);
        	dropDownHistory.addHistoryElement(dataElement);
        }
	}
	
	@Override
	public void freeResource() {
		browserPanel.freeResource();
	}

	@Override
	public void setBookMarks(BookMark[] bookMarks) {
        this.bookMarks = new ArrayList<BookMark>();
        for (BookMark bookMark : bookMarks) {
        	if (bookMark.getType() == BookMarkTypeEnum.LOCAL_DISK 
        			|| bookMark.getType() == BookMarkTypeEnum.LOCAL_PARAMETER
        			|| bookMark.getType() == BookMarkTypeEnum.LOCAL_SYSTEM_DIR) {
	        	String sValue = bookMark.getDescription();  
	            bookMarkCombo.add(sValue, getBookMarkImage(bookMark));
	            this.bookMarks.add(bookMark);
        	}
        }
	}
    
	/**
	 * Uses the bookmark's ready image first. Failing that, it builds a new Image from its
	 * ImageData on the combo's display, and otherwise falls back to the folder icon.
	 */
	public Image getBookMarkImage(BookMark bookMark) {
        Image image = bookMark.getImage();
        if (image != null) {
            return image;
        } else {
        	ImageData imageData = bookMark.getImageData();
            if (imageData != null) {
            	return new Image(bookMarkCombo.getDisplay(), bookMark.getImageData());
            }
        }
        return folderIcon;
    }

	public void setVirtualBrowser(LocalBrowser vBrowser) {
		browserPanel.setVirtualBrowser(vBrowser);
	}

	@Override
	public boolean isAddressSupported(URLDialogDataElement dataElement) {
		return browserPanel.getVirtualBrowser().isAddressSupported(dataElement);
	}

	/**
	 * Navigates to the browser's context URL path, with %20 turned into spaces, unless the URL is
	 * missing or uses the rse or sandbox protocol; then it uses the workspace container location.
	 * The path is normalized and stripped of a final slash. Any exception is silently ignored.
	 */
	@Override
	public void restoreDefaultSettings() {
        try {
        	URL url = browserPanel.getVirtualBrowser().getContextURL();
        	String projectPath;
        	if (url != null && !url.getProtocol().equals("rse") && !url.getProtocol().equals("sandbox")) { //$NON-NLS-1$ //$NON-NLS-2$
        		projectPath = url.getPath().replace("%20", " "); //$NON-NLS-1$ //$NON-NLS-2$
        	} else {
        		projectPath = ResourceLoader.getWorkspaceContainer().getLocation().toPortableString();
        	}
        	setInitialData(new URLDialogDataElement(com.tordarel.gui.utils.FileUtils.removeFinalSlashIfNecessary(com.tordarel.gui.utils.FileUtils.normalizeFilePath(projectPath))));
        } catch (Exception e) {
        }
	}

	@Override
	public boolean isPanelValid() {
		return panelValid;
	}

	/**
	 * True only when the resolved address is an existing EclipseIResource whose IResource has a
	 * file-system location.
	 */
	@Override
	public boolean canDispatch(URLDialogDataElement dataElement) {
        ICommonResource resource = com.tordarel.gui.utils.ResourceUtil.getResource(URLDialogDataElement.getGraph(), dataElement.getURLDataResolved());
        if (!(resource instanceof EclipseIResource)) {
        	return false;
        }
        if (!resource.exists()) {
        	return false;
        }
        return (((EclipseIResource)resource).getIResource().getLocation() != null);
	}
	
	public void setProjectGraph(ETLGraph graph) {
		this.projectGraph = graph;
	}

	@Override
	public Image getResourceImage() {
		return worksetIcon;
	}

	/**
	 * Without a project graph this returns the workspace location. With one, it returns the
	 * project URL's normalized file path without a final slash, or an empty element if the URL is
	 * missing or uses rse.
	 */
	@Override
	public URLDialogDataElement getDefaultValue() {
		if (projectGraph == null){
	        return new URLDialogDataElement(ResourceLoader.getWorkspaceContainer().getLocation().toPortableString()); 			
		} else {
			URL projectURL = projectGraph.getProjectURL();
			if (projectURL != null && !projectURL.getProtocol().equals("rse")) { //$NON-NLS-1$
				String projectPath = com.tordarel.gui.utils.FileUtils.normalizeFilePath(projectURL.getFile());
				return new URLDialogDataElement(com.tordarel.gui.utils.FileUtils.removeFinalSlashIfNecessary(projectPath));
			} else {
		        return new URLDialogDataElement(""); 
			}
		}
	}

	/**
	 * Stores the file-only flag used by the Enter handler and passes the mode to the browser.
	 */
	public void applySelectionMode(SelectionModeEnum selectionMode) {
		fileOnlyMode = (selectionMode == SelectionModeEnum.FILE_ONLY);
		browserPanel.setSelectionMode(selectionMode);
	}

	/**
	 * Intentionally empty: history is kept only in dropDownHistory.
	 */
	@Override
	public void storeHistory(URLDialogDataElement[] historyURLs) {
	}


	/**
	 * The selection is whatever the browser panel currently has selected.
	 */
	@Override
	public URLDialogDataElement[] getCurrentValues() {
		return browserPanel.getSelectedResources();
	}
	
	/**
	 * Builds a temporary resource model for the resolved address. A failure to create it counts as
	 * not a directory, and the model is released after it is read.
	 */
	@Override
	public boolean isDirectory(URLDialogDataElement dataElement) {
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


	/**
	 * Delegates to the browser panel, which highlights the element in its listing.
	 */
	@Override
	public void selectResource(URLDialogDataElement dataElement) {
		browserPanel.selectResource(dataElement);
	}
}
