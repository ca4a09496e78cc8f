package com.tordarel.gui.editors.spreadsheet.viewer;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ExcelLoader;
import com.tordarel.gui.SpreadsheetViewerAccess;
import com.tordarel.gui.jface.dialogs.SpreadsheetMappingDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.util.spreadsheet.SpreadsheetIndexIterator;

/**
 * <p>
 * A spreadsheet viewer containing a generic tab folder with tordarel SpreadsheetViewers in CTabItems.
 * </p>
 * <p>
 * Selection events are distributed to listeners added only to the viewer, not to the tab folder.
 * Tab control should be handled by means of the interface itself.
 * </p>
 * <p> 
 * It is important to call {@link #setInputURL(URL, String, String, boolean, boolean)} method to
 * open a workbook and create SpreadsheetViewers.
 * </p>
 * <p>
 * At the same time only single SpreadsheetViewer is 'active'.
 * </p>
 * <p>
 * You can set up a {@link SheetInitializer} to the viewer. That is called for every SpreadsheetViewer
 * sheet immediatelly upon creation. This can be used to perform any pre-initialization of new
 * viewer targeted at a spreadsheet configuration or workbook parser.
 * </p>
 * <p>
 * You can add selection listeners on tab selection to catch switches. Selection events from tab
 * folders are delegated to the active viewer so that they can be handled by the same listener.
 * </p>
 * 
 */
public class TabSpreadsheetViewer implements SpreadsheetHost {

	private CTabFolder tabFolder;
	private SpreadsheetViewer activeViewer;
	private List<SpreadsheetViewer> viewers;
	private SheetInitializer initializer;
	
	private SpreadsheetViewerAccess data;
	private List<String> sheetNames;
	private URL sourceURL;
	
	private List<SelectionListener> cellListeners;
	private List<SelectionListener> tabListeners;
	private boolean ignoreMissingFile = false;

	/**
	 * Number index of a sheet that does not exist or has not been
	 * assigned a position in the sheet list.
	 */
	public static final int NO_SHEET_INDEX = -1;

	/**
	 * Creates the spreadsheet viewer with a tab folder set up inside current parent.
	 * The tab folder style should be specified so that it defines tab placement (top/bottom)
	 * and border visibility (none/line).
	 * <p>
	 * Use {@linkplain #setInputURL(URL, String, String, boolean, boolean)} method to set URL of the workbook.
	 * </p>
	 * @param parent The parent composite where the tab folder is setup into.
	 * @param style The tab folder style.
	 * @param ignoreNonExistingTargetFile If true, viewer does not report a missing file.
	 */
	public TabSpreadsheetViewer(Composite parent, int style, boolean ignoreNonExistingTargetFile) {
		createTabFolder(parent, style);
		this.ignoreMissingFile = ignoreNonExistingTargetFile;
	}

	/**
	 * Creates a CTabFolder as control top-level control.
	 * @param parent The parent composite.
	 * @param style The tab folder style.
	 */
	private void createTabFolder(Composite parent, int style) {
		tabFolder = new CTabFolder(parent, style);
	}

	/**
     * Loads an Excel workbook from given input URL using
     * the password provided and shows its sheets without
     * creating a new sheet.
     * 
	 * @param inputURL Input url that points to a workbook.
	 * @param password The workbook password.
	 * @param withProgressDialog If true, the workbook is loaded inside a progress dialog.
     */
    public void setInputURL(URL inputURL, String password, boolean withProgressDialog) {
    	setInputURL(inputURL, password, null, false, withProgressDialog);
    }
    
	/**
	 * Loads a workbook from the given URL and creates one tab per sheet. The sheet
	 * to be selected is given by name or index; with createSheet set, a missing
	 * sheet is added as a new tab.
	 */
	public void setInputURL(URL inputURL, String password, String sheet, boolean createSheet, boolean withProgressDialog) {
		
		// Old tabs are disposed first so that each call rebuilds the folder from scratch.
		for (CTabItem tab: tabFolder.getItems()) {
			tab.dispose();
		}
		// Cleared so that a failed or skipped load leaves sheetNames null, which the code below
		// treats as having no workbook.
		sheetNames = null;
		if (inputURL != null) {
			try {
				loadWithProgress(inputURL, password, withProgressDialog);
	        } catch (FileNotFoundException e) {
	        	// This message prefix is the only thing that tells an unreadable format apart from
	        	// a missing file.
	        	if (e.getMessage() != null && e.getMessage().startsWith("no such entry:")) {
	        		// unsupported file format
	        		GuiPlugin.getDefault().getLog().log(new Status(IStatus.WARNING, GuiPlugin.getID(), "Unsupported file format", e));
	        		MessageDialog.openError(Display.getDefault().getActiveShell(), "Unsuported file format", "Only Excel '97-2003 (XLS) and XLSX files are supported.");
	        	}
	        	else {
	        		// file not found
	        		reportFileNotFound(e);
	        	}
	        } catch (IOException e) {
	        	reportFileNotFound(e);
			} catch (UnsupportedOperationException e) {
				MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Sheets preview cannot not be loaded", "No sheet data have been loaded because file URL points to a file that is not accessible from a client (e.g. inside a ZIP file on a server).\n\nThe graph will run correctly server-side, but the designer cannot load it. In order to load a server file in the designer, try to relocate an input file into a simple path into a sandbox without outside any ZIP archives.\n\nYou can still edit spreadsheet mapping if you do not need see data preview.");
				sheetNames = null;
				data = null;
	        } catch (Exception e) {
	            String message = "Unexpected exception while creating spreadsheet parser.";
	            GuiPlugin.getDefault().getLog().log(new Status(
	                    IStatus.ERROR, GuiPlugin.getID(), message, e));
	            MessageDialog.openError(Display.getDefault().getActiveShell(),
	                    "Error", message + "\n\n" + e);
	        }
		}
		
		int sheetPosition = NO_SHEET_INDEX;
		String defaultSheet = null;
		try {
			// With no sheet given, a new sheet goes after the existing ones; with 3 sheets it gets
			// position 3 and the name "Sheet3".
			if (sheet == null && createSheet) {
				if (sheetNames != null) {
					sheetPosition = sheetNames.size();
					defaultSheet = "Sheet" + Integer.toString(sheetPosition);
				}
			}
			else {
		        // A numeric sheet string is taken as a position. Any other value, including null
		        // here, ends in the catch below and is used as a name.
		        sheetPosition = Integer.parseInt(sheet);
		        defaultSheet = "Sheet" + String.valueOf(sheetPosition);
			}
		}
		catch (NumberFormatException e) {
        	defaultSheet = sheet;
        }
		
        List<Integer> sheetIndices = new ArrayList<Integer>();
		if (createSheet) {
			// With no workbook, one placeholder tab is shown, named after the requested sheet if
			// one was given.
			if (sheetNames == null) {
				sheetNames = Arrays.asList(defaultSheet == null ? SpreadsheetMappingDialog.DEFAULT_SHEET_NAME : defaultSheet);
				sheetIndices.add(0);
				sheetPosition = 0;
			}
			else if (sheetPosition > sheetNames.size() - 1){
				for (int i = 0; i < sheetNames.size(); i++) {
		    		sheetIndices.add(i);
		      	}
				// This assumes sheetNames can grow; a list from Arrays.asList cannot, so it must
				// come from loadData.
				sheetNames.add(defaultSheet);
				sheetIndices.add(NO_SHEET_INDEX);
				sheetPosition = sheetNames.size() - 1;
			}
			else if (sheetPosition == -1 && sheet != null && ! sheetNames.contains(sheet)) {
				for (int i = 0; i < sheetNames.size(); i++) {
		    		sheetIndices.add(i);
		      	}
				sheetNames.add(defaultSheet);
				sheetIndices.add(NO_SHEET_INDEX);
				sheetPosition = sheetNames.size() - 1;
			}
			else {
				for (int i = 0; i < sheetNames.size(); i++) {
		    		sheetIndices.add(i);
		      	}
			}
		}
		else {
			if (sheetNames == null) {
				sheetNames = Arrays.asList(SpreadsheetMappingDialog.DEFAULT_SHEET_NAME);
				sheetIndices.add(0);
				sheetPosition = 0;
			}
			else if (sheetPosition < 0){
				for (int i = 0; i < sheetNames.size(); i++) {
		    		sheetIndices.add(i);
		      	}
				try {
			        SpreadsheetIndexIterator it = new SpreadsheetIndexIterator(sheetNames, sheet, 0, sheetNames.size() - 1);
			        sheetPosition = it.hasNext() ? it.next() : NO_SHEET_INDEX;
				}
				catch (RuntimeException e) {
					sheetPosition = NO_SHEET_INDEX;
				}
			}
			else {
				for (int i = 0; i < sheetNames.size(); i++) {
		    		sheetIndices.add(i);
		      	}
			}
		}
		
		// sheetIndices runs parallel to sheetNames: entry i is the workbook sheet shown in tab i,
		// or NO_SHEET_INDEX.
		viewers = new ArrayList<SpreadsheetViewer>(sheetNames.size());
		for (int i = 0; i < sheetNames.size(); i++) {
			String sheetName = sheetNames.get(i);
			CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
			tabItem.setText(sheetName);
			
			SpreadsheetViewer spreadsheetViewer = new SpreadsheetViewer(tabFolder, SWT.H_SCROLL | SWT.V_SCROLL);
			spreadsheetViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			tabItem.setControl(spreadsheetViewer.getControl());
			tabItem.setData(spreadsheetViewer);
	    	viewers.add(spreadsheetViewer);
			// The initializer runs before the parser and sheet are set, so it can prepare the
			// viewer before any data is loaded.
			if (initializer != null) {
				initializer.initialize(spreadsheetViewer);
			}
			
			spreadsheetViewer.setParser(data);
			Integer sheetIndex = sheetIndices.get(i);
			loadSheet(spreadsheetViewer, sheetIndex);
		}
		
		// Listeners added before this call are attached to the new viewers; later ones are added
		// by addCellSelectionListener.
		if (cellListeners != null) {
			for (SelectionListener listener: cellListeners) {
				for (SpreadsheetViewer spreadsheetViewer: viewers) {
					spreadsheetViewer.getGrid().addSelectionListener(listener);
				}
			}
		}
		
		// Each call adds one more listener to the same folder, so repeated loads make tab handlers
		// run more than once.
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// A tab switch is passed on to the newly active grid as a selection, so cell
				// listeners also react to tab changes.
				activeViewer = (SpreadsheetViewer) tabFolder.getSelection().getData();
				activeViewer.getGrid().notifyListeners(SWT.Selection, null);
				if (tabListeners != null) {
					for (SelectionListener listener: tabListeners) {
						listener.widgetSelected(e);
					}
				}
			}
		});

		// An out-of-range position falls back to the tab named defaultSheet; indexOf yields -1 if
		// it is absent, and that is mapped to the first tab.
		if (sheetPosition < 0 || sheetPosition >= sheetNames.size()) {
			sheetPosition = (defaultSheet == null) ? 0 : sheetNames.indexOf(defaultSheet);
		}
		CTabItem defaultTab = tabFolder.getItem(sheetPosition == -1 ? 0 : sheetPosition);
		tabFolder.setSelection(defaultTab);
		activeViewer = (SpreadsheetViewer) defaultTab.getData();
		// The selected sheet is loaded a second time so the active viewer shows that tab's backing
		// sheet.
		loadSheet(activeViewer, sheetPosition == -1 ? 0 : sheetIndices.get(sheetPosition));

		// Sends the initial selection so listeners see the starting active viewer.
		tabFolder.notifyListeners(SWT.Selection, null);
	}

	/**
	 * Does nothing when the viewer was created to ignore missing files.
	 */
	private void reportFileNotFound(Exception e) {
		if (!this.ignoreMissingFile) {
    		GuiPlugin.getDefault().getLog().log(new Status(IStatus.INFO, GuiPlugin.getID(), "File not found", e));
    		MessageDialog.openInformation(Display.getDefault().getActiveShell(), "File not found", "You are attempting to edit mapping on a file that does not exist. Empty preview will be displayed instead.");
        }
	}

	/**
	 * In a progress dialog the load runs on a worker thread, not cancellable; a checked failure
	 * inside is unwrapped and rethrown as the original exception.
	 */
	private void loadWithProgress(final URL inputURL, final String password, boolean withProgressDialog) throws Exception {
		if (withProgressDialog) {
			Shell shell = Display.getDefault().getActiveShell();
			ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);
			try {
				progressDialog.run(true, false, new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask("Loading file " + inputURL, IProgressMonitor.UNKNOWN);
						try {
							loadData(inputURL, password);
						} catch (IOException e) {
							throw new InvocationTargetException(e);
						} finally {
							monitor.done();
						}
					}
				});
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				// Only an Exception cause is rethrown directly; an Error cause stays wrapped.
				if (cause != null && cause instanceof Exception) {
					throw (Exception) cause;
				}
				throw e;
			} catch (InterruptedException e) {
				throw e;
			}
		}
		else {
			loadData(inputURL, password);
		}
	}
	
	/**
	 * On success, data, sheetNames and sourceURL are all replaced together; a null workbook leaves
	 * sheetNames null.
	 */
	private void loadData(URL inputURL, String password) throws IOException {
		data = ExcelLoader.openWorkbook(inputURL, password);
		if (data != null) {
            sheetNames = data.getErrorLines();
            sourceURL = inputURL;
		}
	}
	
	/**
	 * Sets currently active tab specified by its sheet name.
	 * Optionally creates a new viewer for the given sheet.
	 * 
	 * @param sheet A name of the sheet to set as active.
	 * @param createNew If true the sheet will be created if does not exist.
	 */
	public void setSheet(String sheet, boolean createNew) {
		// A null name is ignored.
		if (sheet == null) {
			return;
		}
		// Tabs are matched by their exact displayed text.
		for (CTabItem tab: tabFolder.getItems()) {
			if (sheet.equals(tab.getText())) {
				tabFolder.setSelection(tab);
				tabFolder.notifyListeners(SWT.Selection, null);
				return;
			}
		}
		// A created tab gets no parser and no sheet loaded, so it stays empty until set up
		// elsewhere. viewers must already exist, so setInputURL has to run first.
		if (createNew) {
			CTabItem newTab = new CTabItem(tabFolder, SWT.NONE);
			newTab.setText(sheet);
			tabFolder.setSelection(newTab);
			
			SpreadsheetViewer spreadsheetViewer = new SpreadsheetViewer(tabFolder, SWT.H_SCROLL | SWT.V_SCROLL);
			spreadsheetViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			newTab.setControl(spreadsheetViewer.getControl());
			newTab.setData(spreadsheetViewer);
	    	viewers.add(spreadsheetViewer);
	    	
			if (initializer != null) {
				initializer.initialize(spreadsheetViewer);
			}
			if (cellListeners != null) {
				for (SelectionListener listener: cellListeners) {
					spreadsheetViewer.getGrid().addSelectionListener(listener);
				}
			}
			// Notifying the folder runs the tab handler, which makes the new tab's viewer the
			// active one.
			tabFolder.notifyListeners(SWT.Selection, null);
		}
	}

	
	/**
     * Loads a sheet given its index from the currently
     * loaded workbook into the given viewer. Errors are logged and reported.
     * 
     * @param spreadsheetViewer The SpreadsheetViewer to load sheet into.
     * @param sheetIndex The index of the sheet.
     */
    private void loadSheet(SpreadsheetViewer spreadsheetViewer, int sheetIndex) {
        try {
        	// IOException is reported in a dialog and not passed on, so the remaining tabs still
        	// get built.
        	spreadsheetViewer.setSheet(sheetIndex);
        } catch (IOException e) {
            GuiPlugin.getDefault().getLog().log(new Status(
                    IStatus.WARNING, GuiPlugin.getID(), "Faild to read spreadsheet.", e));
            MessageDialog.openError(spreadsheetViewer.getControl().getShell(),
                    "Error", "Faild to read spreadsheet.\n\n" + e);
        }
    }
    
    /**
     * @return The view (control) for the whole tab spreadsheet viewer.
     */
	public Control getControl() {
		return tabFolder;
	}
	
    /**
     * @return The active spreadsheet viewer as returned by selected tab.
     * @see com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetHost#getSpreadsheetViewer()
     */
	@Override
	public SpreadsheetViewer getSpreadsheetViewer() {
		return activeViewer;
	}

	/**
	 * @return The sheet name of the currently active viewer.
	 */
	public String getCurrentSheetName() {
		// A negative sheet index, as for an appended tab, has no name and yields null.
		int sheetIndex = activeViewer.getSheet();
		return sheetIndex < 0 ? null : sheetNames.get(activeViewer.getSheet());
	}
    
	/**
     * Adds a cell selection listener to <em>all</em> inner spreadsheet viewers.
     * Selection on tab folder can notify this listener as well as all the selection
     * events are delegated to currently selected spreadsheet viewer.
     * 
     * @see com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetHost#addCellSelectionListener(org.eclipse.swt.events.SelectionListener)
     */
	@Override
	public void addCellSelectionListener(SelectionListener listener) {
		
		// Listeners are remembered so that viewers created later also receive them.
		if (cellListeners == null) {
			cellListeners = new ArrayList<SelectionListener>();
		}
		cellListeners.add(listener);
		
		if (viewers != null) {
			for (SpreadsheetViewer spreadsheetViewer: viewers) {
				spreadsheetViewer.getGrid().addSelectionListener(listener);
			}
		}
	}
    
	public void addTabSelectionLintener(SelectionListener listener) {
		if (tabListeners == null) {
			tabListeners = new ArrayList<SelectionListener>();
		}
		tabListeners.add(listener);
	}
    
	/**
	 * Sets up an initializer for the spreadsheet viewer. This implementation
	 * initializes every viewer (tab) when it is created for the first time.
	 * 
	 * @param spreadsheetViewerInitializer An initializer class to use.
	 */
	public void setSpreadsheetViewerInitializer(SheetInitializer spreadsheetViewerInitializer) {
		this.initializer = spreadsheetViewerInitializer;
	}

	/**
	 * @return A list of sheet names in the current file.
	 */
	public List<String> getSheetNames() {
		// Read-only view; it fails if no input has ever been set, because sheetNames is then null.
		return Collections.unmodifiableList(sheetNames);
	}

	/**
	 * @return The URL of the currently loaded input file.
	 */
	public URL getInputURL() {
		return sourceURL;
	}
	

	/**
	 * Interface to define how to initialize a spreadsheet viewer 
	 * before first use.
	 */
	public interface SheetInitializer {
		public void initialize(SpreadsheetViewer viewer);
	}

}
