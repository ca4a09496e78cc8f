/*
 * Shows the contents of one location from a VirtualBrowser's resource model in a three-column SWT
 * table (name, size, date modified) and turns mouse, keyboard, header and drag actions into
 * navigation and listener notifications. Double click, Enter and Backspace go through
 * openResource, which enters directories, wraps or unwraps archive URLs, or reports a chosen file
 * to the ResourceListeners. Every refill of the table goes through showResources, which applies
 * the directory-only filter and sets parentItemPending so the next selection event can report a
 * leading ".." row as the current location. setVirtualBrowser must be called before
 * setInitialData, refresh or any navigation, since those read the model through virtualBrowser.
 * Subclasses supply getArchiveType and may override setBrowserExceptionHandler.
 */
package com.tordarel.gui.dialog.url.resource.browser;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.url.URLConstants;
import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.URLMessageUtils;
import com.tordarel.gui.dialog.url.exception.ProtocolNotSupportedException;
import com.tordarel.gui.dialog.url.exception.ResourceModelException;
import com.tordarel.gui.dialog.url.resource.data.ProtocolEnum;
import com.tordarel.gui.dialog.url.resource.data.ResourceListener;
import com.tordarel.gui.dialog.url.resource.data.URLDispatchHandler;
import com.tordarel.gui.dialog.url.resource.model.InitializeBrowserOperation;
import com.tordarel.gui.dialog.url.resource.model.ResourceUtil;
import com.tordarel.gui.dialog.url.resource.model.URLResource;
import com.tordarel.gui.dialog.url.resource.model.VirtualBrowser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.aldetec.util.file.FileURLParser;
import org.aldetec.util.file.FileUtils;

/**
 * Base panel of the resource browser: a table of resources with sorting,
 * navigation, optional editing and drag support.
 */
public abstract class CBrowserPanel extends Composite {
    /**
     * Header texts in column order; they are also the viewer's column properties, and indexes 0, 1
     * and 2 are read for the name, size and date columns.
     */
    private static final String [ ]columnLabels = {ResourceBrowserMessages.CBrowserPanel_fileNameLabel, ResourceBrowserMessages.CBrowserPanel_sizeLabel, ResourceBrowserMessages.CBrowserPanel_dateLabel};

    /**
     * DataElement key for progress bar enabling|disabling.
     * Allowed values for this key are Boolean.TRUE and Boolean.FALSE(Default value is TRUE)
     */
    public static final String USE_PROGRESS_BAR_KEY = "USE_PROGRESS_BAR_KEY";
    /**
     * DataElement key for resource creation.
     */
    public static final String CREATE_RESOURCE_KEY = "CREATE_RESOURCE_KEY";
    
    /**
     * Its input is only ever set in showResources, to a URLResource array, so the data of each
     * TableItem can be cast to URLResource.
     */
    private TableViewer fileTableViewer;
    /**
     * Receives selection changes, directory changes and chosen resources, in the order the
     * listeners were added; the same listener added twice is notified twice.
     */
    private List<ResourceListener> resourceListeners;
    /**
     * Asked in order whether they can take an address this panel does not browse itself; the first
     * that accepts ends the search.
     */
    private List<URLDispatchHandler> dispatchHandlers;
    /**
     * Holds the resource model that is listed and navigated; assigned from outside, never created
     * here.
     */
    private VirtualBrowser virtualBrowser;
    /**
     * Set by setSelectionMode; at most one of the two flags is true, and both false lets any
     * resource through isResourceAllowed.
     */
    private boolean directoryOnly;
    private boolean fileOnly;
    /**
     * True from a table refill until the next selection event, which clears it; only in that
     * window is a first row named ".." reported as the current location.
     */
    private boolean parentItemPending;
    // if editing enabled, allow user to create new folder, rename or delete existing resource
    private final boolean editingEnabled;

    /**
     * Creates new instance of this component
     * 
     * @param parent parent component
     * @param style SWT style
     * @param enableEditingSupport enable editing of the table (rename, new folder, delete)
     */
    public CBrowserPanel(Composite parent, int style, boolean enableEditingSupport) {
        super(parent, style);
        // Must be assigned before createTable runs below, because createTable reads it to decide
        // whether to install the name editor.
        this.editingEnabled = enableEditingSupport;
        // Linked lists keep the add order, which is the order listeners are notified and handlers
        // are asked.
        resourceListeners = new LinkedList<ResourceListener>();
        dispatchHandlers = new LinkedList<URLDispatchHandler>();
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Four grid columns with all margins and spacing at zero, so the table created below fills
        // the panel edge to edge.
        GridLayout gridLayout = new GridLayout(4, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginTop = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);
        createTable(this);        
    }
    
    /**
     * Creates file table
     * @param parent
     */
    private void createTable(Composite parent) {
        // MULTI allows several selected rows, which the Enter key, drag support and
        // getSelectedResources all handle; FULL_SELECTION makes a click anywhere on a row select
        // it.
        fileTableViewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        fileTableViewer.setColumnProperties(columnLabels);
        // Turns the URLResource array passed to setInput into one row per element.
        fileTableViewer.setContentProvider(new ArrayContentProvider());
        final Table table = fileTableViewer.getTable();
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        table.setLayout(new GridLayout());
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        final TableViewerColumn tcFileNameColumnViewer = new TableViewerColumn(fileTableViewer, SWT.LEFT);
        tcFileNameColumnViewer.getColumn().setText(columnLabels[0]);
        tcFileNameColumnViewer.getColumn().setWidth(300);
        tcFileNameColumnViewer.setLabelProvider(new ResourceImageLabelProvider());
        if (editingEnabled) {
            // Only the name column is editable; the editing support is given this panel as well as
            // the viewer.
            tcFileNameColumnViewer.setEditingSupport(new ResourceNameEditingSupport((TableViewer) tcFileNameColumnViewer.getViewer(), this));
            // Editing starts only programmatically (F2 calls editSelectedElement), so double
            // clicks keep navigating instead of opening the name editor.
            ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(fileTableViewer) {
                protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                    return event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
                }
            };
            // Installs the cell editor with a focus-cell manager that draws the focused cell, so
            // the programmatic editElement call in editSelectedElement opens the name editor.
            TableViewerEditor.create(fileTableViewer, new TableViewerFocusCellManager(fileTableViewer, new FocusCellOwnerDrawHighlighter(fileTableViewer)),
                    activationSupport, ColumnViewerEditor.DEFAULT);
        }
        // Size and date columns are right-aligned and read-only even when editing is enabled.
        final TableViewerColumn tcFileSizeColumnViewer = new TableViewerColumn(fileTableViewer, SWT.RIGHT);
        tcFileSizeColumnViewer.getColumn().setText(columnLabels[1]);
        tcFileSizeColumnViewer.getColumn().setWidth(100);
        tcFileSizeColumnViewer.setLabelProvider(new FileSizeLabelProvider());
        final TableViewerColumn tcDateModifiedColumnViewer = new TableViewerColumn(fileTableViewer, SWT.RIGHT);
        tcDateModifiedColumnViewer.getColumn().setText(columnLabels[2]);
        tcDateModifiedColumnViewer.getColumn().setWidth(120);
        tcDateModifiedColumnViewer.setLabelProvider(new LastModifiedLabelProvider());
        
        table.addMouseListener(new MouseAdapter() {
            
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // The wait cursor is restored in finally only if this panel is not disposed, since
                // calling getShell on a disposed SWT widget throws.
                getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_WAIT));
                try {
                    // -1 means no row is selected, for example after a double click on empty space
                    // below the last row.
                    if (table.getSelectionIndex() == -1) {
                        return;
                    }
                    TableItem item = table.getItem(table.getSelectionIndex());
                    if (item.isDisposed()) {
                        return;
                    }
                    // Safe to cast because the viewer input is always a URLResource array.
                    URLResource urlResource = (URLResource) item.getData();
                    openResource(urlResource);
                    
                }catch (Exception exception) {
                    // Any failure from openResource, including its not-found and permission-denied
                    // exceptions, is shown in a message dialog instead of reaching the SWT event
                    // loop.
                    URLMessageUtils.showMessage(getShell(), exception, URLMessageUtils.URLMessageEnum.BROWSER);
                    return;
                }finally {
                    if (!isDisposed()) getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
                }
            }
        });        
        
        
        table.addKeyListener(new KeyAdapter() {
        	
        	@Override
        	public void keyPressed(KeyEvent e) {
                getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_WAIT));
                try {
	                // Enter opens every selected row in order; the selected resources are taken
	                // before any is opened, so refilling the table does not change them.
	                if (e.character == SWT.CR || e.character == '\n') {
	                    for (java.lang.Object selectedItem : ((IStructuredSelection) fileTableViewer.getSelection()).toArray()) {
		                    // A null element ends the whole loop, so selected rows after it are
		                    // not opened.
		                    if (selectedItem == null) {
		                        return;
		                    }
		                    URLResource urlResource = (URLResource) selectedItem;
		                    openResource(urlResource);
	                    }
	                    return;
	                }
	        		// stateMask must equal CTRL exactly, so Ctrl+Shift+R does not refresh; SWT
	        		// reports letter keys in keyCode as lowercase characters.
	        		if (e.stateMask == SWT.CTRL && e.keyCode == 'r') {
	        		    refresh();
	        		    return;
	        		}
	        		// F7, F2 and Delete act only when editing is enabled; otherwise these keys
	        		// fall through to the Backspace check and do nothing.
	        		if (e.keyCode == SWT.F7 && editingEnabled) {
	        			createdNewDir();
	        			return;
	        		}
	        		if (e.keyCode == SWT.F2 && editingEnabled) {
	        			editSelectedElement();
	        			return;
	        		}
	        		if (e.keyCode == SWT.DEL && editingEnabled) {
	        			// Only the first selected resource is deleted, even when several rows are
	        			// selected, and its path is used directly as a local File path.
	        			URLResource selection = (URLResource) ((StructuredSelection)fileTableViewer.getSelection()).getFirstElement();
	        			if (selection != null) {
	        				File file = new File(selection.getPathFile());
	        				// A failed delete is logged and shown with the word for directory or
	        				// file and the absolute path; the table is refreshed either way so it
	        				// matches what is left on disk.
	        				if (!FileUtils.deleteRecursively(file)) {
	        					String type = (file.isDirectory() ? ResourceBrowserMessages.CBrowserPanel_directory : ResourceBrowserMessages.CBrowserPanel_file);
	        					String message = ResourceBrowserMessages.CBrowserPanel_cannotDeleteDirectory + type + file.getAbsolutePath();
	        					GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), message));
	        	     			MessageDialog.openError(Display.getDefault().getActiveShell(), ResourceBrowserMessages.CBrowserPanel_operationFailed, message);
	        				}
	        		        refresh();
	        			}
	        			return;
	        		}
	                // Backspace goes up: to the model's parent resource when there is one;
	                // otherwise a non-empty current location is offered to the dispatch handlers,
	                // and nothing else happens whether or not one accepts.
	                if (e.character == '\b') {
                        URLResource parentResource = virtualBrowser.getResourceModel().getParent();
                        if (parentResource != null) {
                            openResource(parentResource);
	                	}
	                    else {
	                        String currentResource = virtualBrowser.getResourceModel().getResourceString();
	                        if (currentResource != null && currentResource.length() > 0) {
	                            if (dispatchToHandlers(new URLDialogDataElement(virtualBrowser.getResourceModel().getResourceString()))) {
	                                return;
	                            }
	                        }
	                    }
                	}
                }
	            catch (Exception exception) {
	                URLMessageUtils.showMessage(getShell(), exception, URLMessageUtils.URLMessageEnum.BROWSER);
	                return;
                }
                finally { 
                    if (!isDisposed()) getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
                }
        	}
        });

        // Builds one URLDialogDataElement per selected row, in table order, and passes the whole
        // array to the listeners.
        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TableItem [ ]tableItems = table.getSelection();
                String sCurrentResource = null;
                // Right after a refill, a selection at row 0 whose item is named ".." reports the
                // model's current resource string for that first element; for example, after
                // entering a directory, clicking its ".." row reports that directory rather than
                // the row's own path.
                if (parentItemPending && table.getSelectionIndex() == 0) {
                    if (((URLResource) tableItems[0].getData()).getName().equals("..")) {
                        sCurrentResource = getVirtualBrowser().getResourceModel().getResourceString();
                    }
                }
            	List<URLDialogDataElement> lURLSource = new ArrayList<URLDialogDataElement>(tableItems.length); 
                for (int i = 0; i < tableItems.length; i++) {
                    URLResource urlResource = (URLResource) tableItems[i].getData();
                    // Only the first element is replaced; every other selected row reports its own
                    // path.
                    if (i == 0 && sCurrentResource != null) {
                        lURLSource.add(new URLDialogDataElement(sCurrentResource));
                    }
                    else {
                        lURLSource.add(new URLDialogDataElement(urlResource.getPathFile()));
                    }
                }
                notifySelectionChanged(lURLSource.toArray(new URLDialogDataElement[lURLSource.size()]));
                // Cleared after every selection event, so later clicks on ".." report the row's
                // own path until the table is refilled.
                parentItemPending = false;
            }
        });
        
        /*
         * Add the sorter to the table viewer
         */
        final NameSorter fileNameSorter = new NameSorter(true);
        // One sorter per column, kept across clicks so each one keeps the direction it was last
        // toggled to.
        final SizeSorter sizeSorter = new SizeSorter(true);
        final LastModifiedSorter dateSorter = new LastModifiedSorter(true);
        
        fileTableViewer.getTable().getColumn(0).addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                /*
                 * Toggle the sort order of the column
                 */
                fileNameSorter.reverseOrder();
                // The order is reversed before it is applied, so the first click on the name
                // header reverses the name order applied at creation.
                applySorter(tcFileNameColumnViewer.getColumn(), fileNameSorter);
                // refresh table
                try {
                    // The table is refilled from the model after the sorter changes, which also
                    // sets parentItemPending again; a listing failure is shown rather than thrown.
                    showResources(virtualBrowser.getResourceModel().listURLResources()); 
                } catch (IOException ioe) {
                    URLMessageUtils.showMessage(getShell(), ioe, URLMessageUtils.URLMessageEnum.BROWSER);
                }
            }
          });

        fileTableViewer.getTable().getColumn(1).addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sizeSorter.reverseOrder();
                applySorter(tcFileSizeColumnViewer.getColumn(), sizeSorter);
                // refresh table
                try {
                    showResources(virtualBrowser.getResourceModel().listURLResources());
                } catch (IOException ioe) {
                    URLMessageUtils.showMessage(getShell(), ioe, URLMessageUtils.URLMessageEnum.BROWSER);
                }
            }
          });
        
        fileTableViewer.getTable().getColumn(2).addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dateSorter.reverseOrder();
                applySorter(tcDateModifiedColumnViewer.getColumn(), dateSorter);
                // refresh table
                try {
                    showResources(virtualBrowser.getResourceModel().listURLResources());
                } catch (IOException ioe) {
                    URLMessageUtils.showMessage(getShell(), ioe, URLMessageUtils.URLMessageEnum.BROWSER);
                }
            }
        });
        
        // sort the initial list by name
        this.applySorter(tcFileNameColumnViewer.getColumn(), fileNameSorter);
        
        
        // Called last, once the viewer's control exists to attach the drag source to.
        this.createDragSource();
        
    }
    
    /**
     * Opens the given resource: enters a directory or archive, or reports a selected file.
     * 
     * @param urlResource
     * @throws Exception
     */
    private void openResource(URLResource urlResource) throws Exception {
        // Unknown resources are not navigated here; their path is run through setInitialData, then
        // the row with the same path is selected, or row 0 when none matches.
        if (urlResource.isUnknownResource()) {
            setInitialData(new URLDialogDataElement(urlResource.getPathFile()));
            fileTableViewer.getTable().setSelection(indexOfPath(urlResource.getPathFile()));
            return;
        }
        // The previous model resource is kept so each failing check below can restore it before
        // throwing, leaving the model on the location the table still shows.
        java.lang.Object currentResource = virtualBrowser.getResourceModel().getResource();
        virtualBrowser.getResourceModel().setResource(urlResource.getResource());
        if (urlResource.isDirectory()) {
            if (!virtualBrowser.getResourceModel().exists()) {
                virtualBrowser.getResourceModel().setResource(currentResource);
                throw new FileNotFoundException(ResourceBrowserMessages.CBrowserPanel_itemNotFound + urlResource.getPathFile());
            }
            if (!virtualBrowser.getResourceModel().canRead()) {
                virtualBrowser.getResourceModel().setResource(currentResource);
                throw new Exception(ResourceBrowserMessages.CBrowserPanel_permissionDenied + urlResource.getPathFile());
            }
            // A null listing is reported as permission denied, after the model is put back on the
            // previous resource.
            URLResource [ ]list = virtualBrowser.getResourceModel().listURLResources();
            if (list == null) {
                virtualBrowser.getResourceModel().setResource(currentResource);
                throw new Exception(ResourceBrowserMessages.CBrowserPanel_permissionDenied + urlResource.getPathFile());
            }
            showResources(list);
            // Selects the row of the resource that was open before, so going up from a child
            // directory highlights that child; when it is not in the new list, row 0 is selected.
            selectResource(currentResource);
            URLDialogDataElement dataElement;
        	// For a ".." row the reported element is the last of the trace paths built from its
        	// path; with one or no trace path the raw path is used instead.
        	if ("..".equals(urlResource.getName())) {
	        	URLDialogDataElement [ ]tracePaths = ResourceUtil.getTracePaths(urlResource.getPathFile());
	        	if (tracePaths.length <= 1) {
	        	    /*
	        	     * troublesome URLs without scheme or nonstandard URLs (file:/home/..)
	        	     * will be here, using fallback mechanism
	        	     */
	        	    dataElement = new URLDialogDataElement(urlResource.getPathFile());
	        	}
	        	else {
		        	dataElement = tracePaths[tracePaths.length - 1];
	        	}
        	}
        	else {
                dataElement = new URLDialogDataElement(urlResource.getPathFile());
        	}
            // Listeners get the selection change first and the directory change second.
            notifySelectionChanged(new URLDialogDataElement [ ] {dataElement});
            notifyDirectoryChanged(dataElement);
            return;
        }
        
        /*
         * lets test, whether the resource is not an archive
         * if so
         * -update the model
         * -fill in the fileTableViewer
         * -notify listeners
         */
        ProtocolEnum  protocolEnum = getArchiveType(urlResource);
        String sUrl = null;
        if (protocolEnum != null) {
            if (ResourceUtil.isArchiveExtension(urlResource.getPathFile())) {
                sUrl = ResourceUtil.wrapArchive(urlResource.getPathFile(), protocolEnum);
            }
        } else {
            if (FileURLParser.isArchiveURL(urlResource.getPathFile())) {
                if ("..".equals(urlResource.getName())) {
                    URLDialogDataElement [ ]tracePaths = ResourceUtil.getTracePaths(urlResource.getPathFile());
                    // With three or fewer trace paths the path is unwrapped as a fallback;
                    // otherwise the inferred URL of the fourth trace path from the end is used.
                    if (tracePaths.length <= 3) {
//                      troublesome URLs without scheme or nonstandard URLs (file:/home/..)
//                      will be here, using fallback mechanism
                        sUrl = ResourceUtil.unwrapArchive(urlResource.getPathFile());
                    } else {
                        sUrl = tracePaths[tracePaths.length - 4].getURLDataInfered();
                    }
                } else {
                    sUrl = ResourceUtil.unwrapArchive(urlResource.getPathFile());
                }
            }
        }
        
        // Entering or leaving an archive reinitializes the browser with the new URL, lists it,
        // selects row 0, and notifies the directory change before the selection, the reverse of
        // the directory branch above.
        if (sUrl != null) {
            virtualBrowser.setInitialData(new URLDialogDataElement(sUrl));
            showResources(virtualBrowser.getResourceModel().listURLResources());
            fileTableViewer.getTable().select(0);
            notifyDirectoryChanged(new URLDialogDataElement(sUrl));
            notifySelectionChanged(new URLDialogDataElement [ ] {new URLDialogDataElement(sUrl)});
            return;
        }
        
        
        // Reaching here means a plain resource; it is reported as chosen only if the selection
        // mode allows it, otherwise nothing happens.
        if (isResourceAllowed(urlResource))
            notifyResourceSelected(new URLDialogDataElement(urlResource.getPathFile()));
    }
    

    
    /**
     * Detects archive type for given URLResource
     * @param urlResource 
     * @return archive type, or null if the resource is not treated as an archive
     */
    public abstract ProtocolEnum getArchiveType(URLResource urlResource);
    
    public void setVirtualBrowser(VirtualBrowser vBrowser) {
        // Replaces the reference without releasing the previous browser or refilling the table.
        this.virtualBrowser = vBrowser;
    }
    
    /**
     * Returns currently assigned virtual browser.
     * 
     * @return virtual browser
     */
    public VirtualBrowser getVirtualBrowser() {
        return virtualBrowser;
    }
    /**
     * Checks, what is index of given resource in fileTableViewer
     * 
     * @param oResource
     * @return index of given resource
     */
    private int indexOfResource(java.lang.Object oResource) {
        // A null or unmatched resource both give index 0, so callers fall back to selecting the
        // first row.
        if (oResource == null) return 0;
        TableItem [ ]items = fileTableViewer.getTable().getItems();
        for(int i = 0; i < items.length; i++) {
            if (oResource.equals(((URLResource) items[i].getData()).getResource())) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Matches rows by exact string equality of their path, returning 0 when none matches;
     * sResource must be non-null because equals is called on it.
     */
    private int indexOfPath(String sResource) {
        TableItem [ ]items = fileTableViewer.getTable().getItems();
        for(int i = 0; i < items.length; i++) {
            if (sResource.equals(((URLResource) items[i].getData()).getPathFile())) {
                return i;
            }
        }
        return 0;
    }
    
    public void addFileListener(ResourceListener fileListener) {
        // No duplicate check; a listener added twice receives every notification twice.
        this.resourceListeners.add(fileListener);
    }
    /**
     * 
     * @param urlDataElement selected element
     */
    private void notifySelectionChanged(URLDialogDataElement [ ]urlDataElement) {
        // The same array instance is passed to every listener.
        for (ResourceListener fileListener : resourceListeners) {
            fileListener.selectionChanged(urlDataElement);
        }
    }
    /**
     * Notifies listeners that a resource was chosen.
     * 
     * @param urlDataElement selected element
     */
    private void notifyResourceSelected(URLDialogDataElement urlDataElement) {
        for (ResourceListener fileListener : resourceListeners) {
            // Each listener gets its own one-element array.
            fileListener.resourceSelected(new URLDialogDataElement [ ] {urlDataElement});
        }
    }

    private void notifyDirectoryChanged(URLDialogDataElement urlDataElement) {
        for (ResourceListener fileListener : resourceListeners) {
            fileListener.directoryChanged(urlDataElement);
        }
    }
    
    public void addDispatchListener(URLDispatchHandler urlDispatchHandler) {
        this.dispatchHandlers.add(urlDispatchHandler);
    }
    
    /**
     * Only canHandleAddress is called; the first handler answering true makes this return true,
     * and an empty list or no acceptance returns false.
     */
    private boolean dispatchToHandlers(URLDialogDataElement urlDataElement) {
        for (URLDispatchHandler urlDispatchHandler : dispatchHandlers) {
            if (urlDispatchHandler.canHandleAddress(urlDataElement)) {
                return true;
            }
        }
        return false;  
    }
    
    /**
     * Sort the table.
     * @param sortColumn
     * @param sorter
     */
      private void applySorter(TableColumn sortColumn, ViewerSorter sorter) {
        // Redraw is turned off around setSorter so the viewer re-sorts without painting
        // intermediate states.
        fileTableViewer.getTable().setSortColumn(sortColumn);
        fileTableViewer.getControl().setRedraw(false);
        fileTableViewer.setSorter(sorter);
        fileTableViewer.getControl().setRedraw(true);
      }
    
    /**
     * This method can be called when dialog opened to set initial value (partial url or filename)
     * @param urlDataElement
     */
    public void setInitialData(URLDialogDataElement urlDataElement) throws Exception 
    {
        URLResource[] urlResources;
        java.lang.Object currentResource = null;
        
        // A missing property means the progress bar is used; a value that is not a Boolean would
        // fail the cast here.
        Boolean useProgressBar = (Boolean) urlDataElement.getPropertyValue(USE_PROGRESS_BAR_KEY);
        if (useProgressBar == null) useProgressBar = true;
        try {
            // Addresses the browser does not support go to the dispatch handlers, and if none
            // accepts, a ProtocolNotSupportedException carrying the resolved URL is thrown.
            if (virtualBrowser.isAddressSupported(urlDataElement)) 
            {
				if (useProgressBar) {
				    ProgressMonitorDialog popup = new ProgressMonitorDialog(getShell());
				    InitializeBrowserOperation op = new InitializeBrowserOperation(virtualBrowser, urlDataElement);
				    try {
				        // run(true, true, op) runs the operation outside the UI thread with a
				        // cancel button; after a cancel this method returns without touching the
				        // table.
				        popup.run(true, true, op);
				        if (popup.getProgressMonitor().isCanceled()) return; 
			        	urlResources = op.getResources();
				        currentResource = op.getCurrentResource();
				    }
				    catch (InvocationTargetException e) {
				        // A ResourceModelException from the operation is offered to the dispatch
				        // handlers first, then to setBrowserExceptionHandler, which may rethrow;
				        // otherwise whatever the model now lists is shown, and currentResource
				        // stays null so row 0 is selected.
				        if (e.getTargetException() instanceof ResourceModelException) {
				            if (dispatchToHandlers(urlDataElement)) {
				                return;
				            }
				            setBrowserExceptionHandler((ResourceModelException) e.getTargetException());
			            	urlResources = virtualBrowser.getResourceModel().listURLResources();
	                    } else
				            throw e;
				    }
				}
				else {
				    try {
						// Without the progress bar the browser is initialized on the UI thread,
						// and any failure releases it before the exception is rethrown.
						virtualBrowser.setInitialData(urlDataElement);
	                    urlResources = virtualBrowser.getResourceModel().listURLResources();
				    }
				    catch (Exception e) {
				        virtualBrowser.release();
				        throw e;
				    }
				}
            }
            else {
                if (dispatchToHandlers(urlDataElement)) {
                    return;
                }
                throw new ProtocolNotSupportedException(urlDataElement.getURLDataResolved());
            }
            showResources(urlResources);
            // currentResource is null on every path except a successful progress-bar run, so those
            // paths select row 0.
            selectResource(currentResource);
        } catch (InterruptedException ex) {
            //Just do nothing.
        }
    }
    
    /**
     * Reacts on a model exception raised while initializing the browser.
     * If the cause is a missing resource, the resource model is released and the exception is rethrown.
     * Subclasses may override this method to handle other situations.
     * @param resourceModelException
     * @throws Exception 
     */
    public void setBrowserExceptionHandler(ResourceModelException resourceModelException) throws Exception 
    {
        // Only a FileNotFoundException cause is rethrown; any other cause returns normally, so
        // setInitialData goes on to list the model's resources.
        if (resourceModelException.getCause() instanceof FileNotFoundException) {
            resourceModelException.getResourceModel().release();
            throw resourceModelException;
        }
    }
    
    /**
     * Add files to the table
     * @param files
     */
    private void showResources(URLResource [ ]files) {
        // Filtering here means sorting, refresh and navigation all hide files in directory-only
        // mode; files must be non-null.
        if (directoryOnly) {
        	List<URLResource> lURLResource = new ArrayList<URLResource>(files.length);
        	for(URLResource file : files) {
	            if (file.isDirectory()) {
	            	lURLResource.add(file);
	            }
            }
        	files = lURLResource.toArray(new URLResource[lURLResource.size()]);
        }
        // Set on every refill so the next selection event can treat a first ".." row specially.
        parentItemPending = true;
        // Existing rows are removed before the new array becomes the viewer input.
        fileTableViewer.getTable().removeAll();
        fileTableViewer.setInput(files);
    }
    
    private void createDragSource() {
        final DragSource dragSource;
        Transfer[]       transfers;

        // Copy and move are offered, but only text is ever transferred, so the drop target decides
        // what a move means.
        int operations = DND.DROP_COPY | DND.DROP_MOVE;

        dragSource = new DragSource(fileTableViewer.getControl(), operations);

        transfers = new Transfer[] { TextTransfer.getInstance() };
        dragSource.setTransfer(transfers);
        dragSource.addDragListener(new DragSourceAdapter() {

          public void dragStart(DragSourceEvent event) {
            IStructuredSelection selection = (IStructuredSelection)fileTableViewer.getSelection();
            Iterator<?> it = selection.iterator();

            // The drag starts only if at least one selected resource passes isResourceAllowed.
            event.doit = false;
            while (it.hasNext()) {
              URLResource urlResource = (URLResource) it.next();
              if (isResourceAllowed(urlResource)) event.doit = true;
            }
          }

          public void dragSetData(DragSourceEvent event) {
            if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
                IStructuredSelection selection = (IStructuredSelection)fileTableViewer.getSelection();
                Iterator<?> it = selection.iterator();
                StringBuffer sb = new StringBuffer(256);
                
                URLResource urlResource = null;
                event.doit = false;
                while (it.hasNext()) {
                    urlResource = (URLResource) it.next();
                    if (isResourceAllowed(urlResource)) {
                        // Each allowed path is followed by URL_SEPARATOR, so two allowed files
                        // give path1, separator, path2, separator, with a trailing separator.
                        sb.append(urlResource.getPathFile())
                            .append(URLConstants.URL_SEPARATOR);
                        event.doit = true;
                    }
                }
                event.data = sb.toString();
            }
          }
        });

        // The drag source is disposed together with the table control.
        fileTableViewer.getControl().addDisposeListener(new DisposeListener() {
          public void widgetDisposed(DisposeEvent e) {
            dragSource.dispose();
          }
        });

    }
    
    /**
     * Reloads the resources of the current location into the table.
     */
    public void refresh() {
        getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_WAIT));
        try {
            // Lists the model's current location again; the wait cursor is restored in finally
            // only while this panel is not disposed.
            showResources(virtualBrowser.getResourceModel().listURLResources());
        } catch (IOException ioe) {
            URLMessageUtils.showMessage(getShell(), ioe, URLMessageUtils.URLMessageEnum.BROWSER);
            return;
        } finally {
            if (!isDisposed()) getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
        }
    }
    
    public void freeResource() {
        // Requires setVirtualBrowser to have been called.
        this.virtualBrowser.release();
    }
    
    public void setSelectionMode(SelectionModeEnum selectionMode) {
        // Does not refill the table; the new mode applies from the next showResources call and to
        // later isResourceAllowed checks.
        this.directoryOnly = selectionMode == SelectionModeEnum.DIRECTORY_ONLY;
        this.fileOnly = selectionMode == SelectionModeEnum.FILE_ONLY;
    }

    private boolean isResourceAllowed(URLResource urlResource) {
        // An unknown resource passes file-only mode even when it is a directory and always fails
        // directory-only mode; a known directory fails file-only mode.
        if (fileOnly && urlResource.isDirectory() && !urlResource.isUnknownResource()) {
            return false;
        }
        if (directoryOnly && (!urlResource.isDirectory() || urlResource.isUnknownResource())) {
            return false;
        }
        return true;
    }
    
    public URLDialogDataElement [ ]getSelectedResources() {
        // Returns the paths of the selected rows in table order, without the ".." replacement done
        // by the selection listener.
        TableItem [ ]items = fileTableViewer.getTable().getSelection();
        URLDialogDataElement [ ]aSelectedResouces = new URLDialogDataElement[items.length];
        
        for(int i = 0; i < aSelectedResouces.length; i++) {
            aSelectedResouces[i] = new URLDialogDataElement(((URLResource) items[i].getData()).getPathFile());
        }
        return aSelectedResouces;
    }
    
    public void selectResource(java.lang.Object resource) {
        selectIndex(indexOfResource(resource));
    }

    public void selectResource(URLDialogDataElement resourceElment) {
        // The element's resolved URL is compared with each row's path; with no match, row 0 is
        // selected.
        selectIndex(indexOfPath(resourceElment.getURLDataResolved()));
    }
    
    private void selectIndex(int index) {
        if (index == -1 ) {
            return;
        }
        // setSelection replaces the selection and scrolls the row into view; forceFocus gives the
        // table keyboard focus so Enter, F2 and Delete act on that row.
        fileTableViewer.getTable().setSelection(index);
        fileTableViewer.getTable().select(index);
        fileTableViewer.getTable().forceFocus();
    }
    
    public void editSelectedElement(){
        // Edits only when exactly one row is selected; editElement on column 0 is a programmatic
        // activation, the only kind the editor strategy accepts.
        if (fileTableViewer.getTable().getSelection().length == 1) {
            if (this.editingEnabled) {
                TableItem item = fileTableViewer.getTable().getSelection()[0];
                fileTableViewer.editElement(item.getData(), 0);
            }
        }
    }
    
    /**
     * Used as a listener for creating new folder.
     * Resulting folder is selected and a cell editor for its name is activated
     */
    public void createdNewDir() {
    	if (editingEnabled) {
	        // The new folder is created inside the model's current location; an empty location
	        // does nothing.
	        String newFolderName = getVirtualBrowser().getResourceModel().getResourceString();
	        if (StringUtils.isEmpty(newFolderName)) return;
	        String separator = System.getProperty("file.separator");
	        if (!newFolderName.endsWith(separator))
	            newFolderName += separator;
	        
	        // Tries the base name, then the base name with " (1)", " (2)" and so on; if the first
	        // two already exist as directories the third form, with " (2)", is used; an existing
	        // plain file with the name also ends the search.
	        int counter = 0;
	        String prefix = ResourceBrowserMessages.CBrowserPanel_newFolder;
	        File f = new File(newFolderName + prefix);
	        while (f.exists() && f.isDirectory()) {
	            counter++;
	            f = new File(newFolderName + prefix + " (" + counter + ")");
	        }
	        // Creation goes through the model's mkDir even though existence was checked with local
	        // File objects; a failure is logged and shown, but the refresh, select and edit steps
	        // below still run.
	        if (!getVirtualBrowser().getResourceModel().mkDir(f.getAbsolutePath())) {
	        	String message = ResourceBrowserMessages.CBrowserPanel_cannotCreateDirectory + f.getAbsolutePath();
	        	GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), message));
	 			MessageDialog.openError(Display.getDefault().getActiveShell(), ResourceBrowserMessages.CBrowserPanel_operationFailed, message);
	        }
	        // The normalized absolute path is used to find the new row after the refresh; if no
	        // row matches, row 0 is selected and its name editor opened.
	        URLDialogDataElement element = new URLDialogDataElement(com.tordarel.gui.utils.FileUtils.normalizeFilePath(f.getAbsolutePath()));
	        if (element != null) {
	            refresh();
	            selectResource(element);
	            editSelectedElement();
	        }
    	}
    }
}
