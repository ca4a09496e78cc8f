/*
 * run gathers the view options, then chooses a data provider. The engine-backed provider is used
 * for "persistentLookup" tables; every other type uses the properties-based provider. Plain-text
 * mode hands the provider to a file viewer dialog. Grid mode reads one chunk from the provider,
 * optionally compiles a filter expression against the table metadata, and feeds both into a
 * simulation that fills the grid dialog. Exceptions from provider creation and display are caught
 * at the end of run, where they are logged and shown.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.FromStringSimulation;
import com.tordarel.gui.dialog.GridViewDataDialog;
import com.tordarel.gui.dialog.ReadFileURLDialog;
import com.tordarel.gui.dialog.ReadFileURLDialog.DataLoadException;
import com.tordarel.gui.dialog.ReadFileURLDialog.PlainDataProvider;
import com.tordarel.gui.dialog.ViewDataDialog;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.runtime.CloverRuntime;
import com.tordarel.gui.plugin.runtime.CloverRuntimeRepository;
import com.tordarel.gui.utils.ErrorDialogs;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.aldetec.component.ExtFilter;
import org.aldetec.component.RecordFilter;
import org.aldetec.data.DataRecord;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.Edge;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.file.SandboxUrlUtils;

/**
 * Acts on one selected lookup table. It asks for view options, then shows the rows as plain text
 * (MODE_PLAIN_TEXT) or in a grid through a simulation (MODE_GRID).
 */
public class ViewDataAction2 extends SelectionAction {
	
	/**
	 * Reused as the title of the plain-text and grid dialogs.
	 */
	private final static TextResource title = GraphEditor.getResources().createText("ViewDataComponentAction.Title", "View data");
	private final static TextResource tooltip = GraphEditor.getResources().createText("ViewDataComponentAction.Tooltip", "View data");

	public final static String ACTION_ID = "ViewDataLookup";

    public ViewDataAction2(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected void init() {
        super.init();
        setId(ACTION_ID);
        setText(title.toString());
        setToolTipText(tooltip.toString());
    }

    /**
     * Enabled only for exactly one selected edit part whose model is a LookupTable. The decision
     * is left to the internalized table's isViewDataSupported().
     */
    @Override
	protected boolean calculateEnabled() {
        List<?> selected = getSelectedObjects();
        if (selected.size() != 1) {
            return false;
        }
        Object o = selected.get(0);
        if (!(o instanceof AbstractEditPart)) {
            return false;
        }
        AbstractEditPart epart = (AbstractEditPart) o;

        if (epart.getModel() instanceof LookupTable) {
        	LookupTable lookupTable = (LookupTable) epart.getModel();
        	// we have to work with already internalized lookup table
        	LookupTable internalLookupTable = lookupTable.getInternalizedTable();
        	return internalLookupTable.isViewDataSupported();
        }

        return false;
    }
    
    /**
     * Both the original and the internalized table are kept. The original is used for the dialog
     * element, the graph, the runtime and the metadata, while the internalized one supplies the
     * type, the charset and the data.
     */
    @Override
    public void run() {
        List<?> selected = getSelectedObjects();
		// convert edit part to lookup table
		AbstractEditPart aep = (AbstractEditPart) selected.get(0);
		LookupTable lookupTable = (LookupTable) aep.getModel();
		LookupTable internalizedLookupTable = lookupTable.getInternalizedTable();

        // basic information (displayMode, truncateStrings, Charset)
        String sCharset = getInternalProperty(internalizedLookupTable, "charset");
        // Falls back to ISO-8859-1 when neither the "charset" property value nor the properties
        // entry is set.
        ExString charset = new ExString(sCharset == null ? "ISO-8859-1" : sCharset, lookupTable); 
		ViewDataDialog dialog = new ViewDataDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), true, true, charset != null ? charset.getValue() : null);
        dialog.setElement(lookupTable);
		dialog.create();
	    ShellUtils.centerBest(dialog.getShell());
		// Cancelling the options dialog ends the action before any data is read.
		if (dialog.open() == ViewDataDialog.CANCEL) {
			return;
		}
	
		try {
			PlainDataProvider lookupTablePlainDataProvider = null;
			// Persistent tables in a project whose URL is a sandbox URL get an information message
			// and no data view.
			if (internalizedLookupTable.getType().equals("persistentLookup")) {
				if (SandboxUrlUtils.isSandboxUrl(lookupTable.getGraph().getProjectURL())) {
					MessageDialog.openInformation(Display.getDefault().getActiveShell(), "View Data Unavailable",
							"Sorry, View Data on Persistent lookup table in Server project is not yet supported.");
					return;
				}
				// The engine lookup table is built inside this constructor. A failure here is
				// thrown into the outer catch and is reported as an initialization failure.
				lookupTablePlainDataProvider = new EngineDataProvider(internalizedLookupTable, dialog.getStartRecord(), dialog.getRecordCount(), dialog.getCharset());
			} else {
				lookupTablePlainDataProvider = new PropertiesDataProvider(internalizedLookupTable, dialog.getStartRecord(), dialog.getRecordCount(), dialog.getCharset());
			}

			// show as plain text
			if (dialog.getDisplayMode() == ViewDataDialog.MODE_PLAIN_TEXT) {
				ReadFileURLDialog readFileURLDialog = new ReadFileURLDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						title.toString(), 
						lookupTablePlainDataProvider);
				// The dialog is created and opened only when loadData() reports success.
				if (readFileURLDialog.loadData()) {
					readFileURLDialog.create();
					ShellUtils.center(readFileURLDialog.getShell());
	    			readFileURLDialog.open();
				}
			// show in a grid
			} else if (dialog.getDisplayMode() == ViewDataDialog.MODE_GRID) {
				CloverRuntime runtime = CloverRuntimeRepository.INSTANCE.getRuntime(lookupTable.getGraph());
				// Without a runtime for the graph, grid mode ends without any message.
				if (runtime == null) {
					return;
				}
				DataRecordMetadata metadata = getLookupMetadata(lookupTable);
				// prepare simulation
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				final GridViewDataDialog gridViewDataDialog = new GridViewDataDialog(shell,
						title.toString(), dialog.isTruncateStrings());
				gridViewDataDialog.setMetadata(metadata);
			
				String sData = null;
				try {
					// Only one chunk is read, and the whole grid is filled from that single
					// string.
					sData = lookupTablePlainDataProvider.readChunk();
				} catch (Exception e) {
					gridViewDataDialog.error(new Exception("Cannot read data from the lookup table's input file.", e), true);
					return;
				}
				
				final FromStringSimulation finalSimulation = new FromStringSimulation(metadata, sData, gridViewDataDialog);
				finalSimulation.setShowEmptyInsertingRecord(false);
				// A filter is set only for a non-empty expression. An expression that fails to
				// initialize is reported, and the simulation is never started.
				if (dialog.getFilter() != null && !dialog.getFilter().equals("")) {
					RecordFilter recordFilter = createRecordFilter(dialog.getFilter(), metadata);
					if (recordFilter == null) {
						gridViewDataDialog.error(new Exception("Cannot initialize the record filter."), true);
						return;
					}
					finalSimulation.setRecordFilter(recordFilter);
				}
				gridViewDataDialog.create();
				// The start is queued with asyncExec, so it runs on the UI thread only after this
				// method returns to event processing, such as inside open() below, once the dialog
				// has been created.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
		                // run simulation
						finalSimulation.start();					
					}
				});

                ShellUtils.center(gridViewDataDialog.getShell());
                gridViewDataDialog.open();
			}

		} catch (Exception e) {
			String message = "Initialization of lookup table has failed.";
			GuiPlugin.logErrorMessage(message, e);
			ErrorDialogs.showErrorDialog(Display.getDefault().getActiveShell(), "View Data Error", message, e);
		}
	}
	
	/**
	 * Reads the metadata from the original table, not the internalized copy.
	 */
	private DataRecordMetadata getLookupMetadata(LookupTable lookupTable) {
		return lookupTable.getMetadata();
	}
	
    
    /**
     * Gets value of property from lookup table - firstly property value, secondly properties 
     */
    private String getInternalProperty(LookupTable lookupTable, String key) {
    	// The property value is used only when it is an ExString with a non-null value. Otherwise
    	// the raw properties are consulted, which may also return null.
    	ExString value = (ExString) lookupTable.getPropertyValue(key);
    	if (value != null && value.getValue() != null) {
    		return value.getValue();
    	}
    	return lookupTable.getPropertiesAsProperties().getProperty(key);
    }

    /**
     * The ExtFilter is given a fresh empty TransformationGraph and one input edge carrying the
     * table metadata, so init() can compile the expression against those record fields. Returns
     * null when init() throws ComponentNotReadyException, and run reports this as an error.
     */
    private RecordFilter createRecordFilter(String sExptression, DataRecordMetadata metadata) {
    	ExtFilter extFilter = new ExtFilter("_extFilter_");
    	extFilter.setFilterExpression(sExptression);
    	extFilter.setGraph(new TransformationGraph());
    	Edge edge = new Edge("_edge_reader_counter_", metadata);
    	extFilter.addInputPort(0, edge);
    	try {
			extFilter.init();
		} catch (ComponentNotReadyException e) {
			return null; // cannot initialize filter
		}
    	return extFilter.getRecordFilter();
	}
    
    /**
     * Reads lookup table data from its properties (inline data or a data file).
     */
	private static class PropertiesDataProvider extends PlainDataProvider {

		/**
		 * Kept here because readChunk needs getPropertiesAsProperties() from the lookup table.
		 */
		private LookupTable lookupTable;

		public PropertiesDataProvider(LookupTable lookupTable, int from, int length,	String charset) {
			super(lookupTable, from, length, charset);
			this.lookupTable = lookupTable;
		}

		@Override
		public String readChunk() throws IOException, CoreException, DataLoadException {
			Properties prop = lookupTable.getPropertiesAsProperties();
			String sData = prop.getProperty("data");   // inline data
			if (sData != null && !sData.equals("")) {
				// Character offsets clamped to the data length. For example, "abcdef" with
				// startLine 3 and lineCount 2 gives substring(2, 4) = "cd".
				return sData.substring(sData.length() < startLine - 1 ? sData.length() : startLine - 1, sData.length() < startLine - 1 + lineCount ? sData.length() : startLine - 1 + lineCount);
			} else {
				String sFileURL = prop.getProperty("fileURL");
				if (sFileURL != null && !sFileURL.equals("")) {
					// The raw property text is wrapped in an ExString tied to this table, and its
					// resolved value is the URL passed to readFile.
					sFileURL = new ExString(sFileURL, lookupTable).getValue();   // encoded string
					return readFile(sFileURL);				
				} else {
					sFileURL = prop.getProperty("dataFileUrl");
					if (sFileURL != null && !sFileURL.equals("")) {
						sFileURL = new ExString(sFileURL, lookupTable).getValue();   // encoded string
						return readFile(sFileURL);						
					} else {
						return ""; // empty record
					}
				}
			}
		}
	}
	
	/**
	 * Reads lookup table data through the engine lookup table.
	 */
	private static class EngineDataProvider extends PlainDataProvider {
		
		/**
		 * Built once in the constructor and iterated in readChunk.
		 */
		private final org.aldetec.data.lookup.LookupTable engineLookupTable;
		
		
		public EngineDataProvider(LookupTable lookupTable, int from, int length, String charset) throws ComponentNotReadyException, IOException {
			super(lookupTable, from, length, charset);
			engineLookupTable = lookupTable.createEngineLookupTable(true, true);
		}

		
		@Override
		public String readChunk() throws IOException, CoreException, DataLoadException {
	        // Every record of the table is appended. Fields are joined with the first field
	        // delimiter of the record's metadata, and each record ends with the first record
	        // delimiter. For example, fields "a" and "b" with ";" and "\n" give "a;b\n".
	        StringBuilder sb = new StringBuilder();
	        int records = 0;
	        for (DataRecord record : engineLookupTable) {
	            records++;
	            for (int i = 0; i < record.getNumFields(); i++) {
	                sb.append(record.getField(i));
	                if (i + 1 < record.getNumFields()) {
	                    sb.append(record.getMetadata().getFieldDelimiters()[0]);
	                }
	            }
	            sb.append(record.getMetadata().getRecordDelimiters()[0]);
	        }
	        // The table is read whole, so its resources are released now by freeing the engine
	        // graph built for it.
	        engineLookupTable.getGraph().free();
	        // End of file is marked and the lines-read count is set to the number of records
	        // appended, since the table is consumed in this single call.
	        setEndOfFile(true);
	        setLinesRead(records);
	        return sb.toString();
		}
	}

}
