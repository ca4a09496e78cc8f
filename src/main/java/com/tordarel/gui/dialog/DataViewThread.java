/*
 * Reads records from a connector's debug file on a background thread, optionally filters them with
 * an expression, and passes matching ones to the dialog. open, which shows error dialogs directly
 * and so belongs on the UI thread, must run first: it sets up the edge debugger and metadata. run
 * skips records before the start ordinal, stops after the requested count or at end of data, and
 * posts errors and the finished signal to the UI thread.
 */
package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.MetadataException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.graph.EdgeDebuger;
import org.aldetec.interpreter.ASTnode.CLVFStartExpression;
import org.aldetec.interpreter.TransformLangExecutor;
import org.aldetec.interpreter.TransformLangParser;
import org.aldetec.interpreter.data.TLBooleanValue;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * This class represents thread which loads data records from debug file using data debugger and EdgeDebugger class
 */

public class DataViewThread extends DataLoaderThread {
	private static final TextResource errorTitle = GraphEditor.getResources().createText("ConnectorSimulation.ErrorTitle", "Data view error");
	private static final TextResource metadataErrorMessage = GraphEditor.getResources().createText("ConnectorSimulation.MetadataErrorMessage", "Can't open metadata file.");
	private static final TextResource debugFileErrorMessage = GraphEditor.getResources().createText("ConnectorSimulation.DebugFileErrorMessage", "Can't open temp debug file: ");
	private static final TextResource parseErrorMessage = GraphEditor.getResources().createText("ConnectorSimulation.ParseErrorMessage", "Error when parsing expression: ");
	private static final TextResource executorErrorMessage = GraphEditor.getResources().createText("ConnectorSimulation.TLExecutorErrorMessage", "Error when initializing expression executor: ");
	
	private Connector connector;
	private int startRecord;
	private int recordCount;
	private Shell shell;
	/**
	 * Assigned only in open; run needs it for the record and the filter parser.
	 */
	DataRecordMetadata metadata;
	private EdgeDebuger debugger;
	private java.lang.String filterExpression;
	
	public DataViewThread(Shell shell, Connector connector, int from, int length, java.lang.String filterExpresion){
		this.shell=shell;
		this.connector=connector;
		this.startRecord=from;
		this.recordCount=length;
		this.filterExpression=filterExpresion;
	}
	
	@Override
	public void run() {
		try {
			// One record is reused: each readRecord overwrites it, and the executor is bound to it
			// once below.
			DataRecord record = DataRecordFactory.newRecord(metadata);
			record.init();
			int recordOrdinal;
			int recordCounter=0;
			
			//filters
			TransformLangParser parser = null;
			CLVFStartExpression recordFilter = null;
			TransformLangExecutor executor = null;
			// An empty expression means no filter; executor stays null and every record in range
			// is accepted.
			if (!StringUtils.isEmpty(filterExpression)) {
	        	parser = new TransformLangParser(metadata, filterExpression);
	        }
	        
	        if (parser != null) {
	            try {
	            	recordFilter = parser.StartExpression();
	            } catch (Exception ex) {
	                // A parse failure is reported, but loading goes on unfiltered because
	                // recordFilter stays null.
	                showError(parseErrorMessage.toString() + ex.getMessage());
	            }
	            
	            if (recordFilter != null) {
		        	try {
		        		recordFilter.init();
		        		// Bound to the shared record once, so each visit after a read tests the
		        		// freshly read data.
		        		executor = new TransformLangExecutor();
		        		executor.setInputRecords(new DataRecord[] { record });
		        	} catch (Exception e) {
		        		showError(executorErrorMessage.toString() + e.getMessage());
		        	}
	            }
	        }
			
			//load and display valid records
			recordOrdinal = debugger.readRecord(record);
			// Example: with startRecord 100 and recordCount 50, records with ordinals below 100
			// are read and dropped, then reading goes on until 50 records pass or the ordinal is
			// no longer positive.
			while (recordOrdinal > 0 && recordCounter<this.recordCount) {
				
				//check start record
				if (recordOrdinal < startRecord) {
					// Skipped records are still read, one read per record before the start
					// ordinal.
					recordOrdinal = debugger.readRecord(record);
					continue;
				}
				
				if (executor != null) {
					executor.visit(recordFilter, null);
				}
				
				// Only a result identical to the TRUE constant keeps the record; dropped records
				// don't count toward recordCount.
				if (executor == null || executor.getResult() == TLBooleanValue.TRUE) {
					dialog.addRecord(record, recordOrdinal);
					recordCounter++;
				}
				
				recordOrdinal = debugger.readRecord(record);
			}
			
			//inform dialog about end of data (-2 means the last record was reached)
			if (recordOrdinal == -2) {
				// Called on this background thread, unlike finished, which is posted to the UI
				// thread.
				dialog.endOfDataReached();
			}
			
			// Reached only after a normal pass; if an exception is thrown, only the error message
			// is shown.
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					dialog.finished();
				}
			});
		} catch (Exception e){
			showError(debugFileErrorMessage.toString() + e.getMessage());
			return;
		} finally {
			// Runs on every exit from run, including the early return, so the debug file is
			// released.
			debugger.close();
		}
	}//end of run function

	/**
	 * Shows the error from this reading thread on the UI thread.
	 */
	private void showError(final java.lang.String message) {
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
						errorTitle.toString(), 
						message);
			}
		});
	}

	@Override
	public boolean open() {
		debugger = new EdgeDebuger(null, connector.getDebugFileName(), true);
		try {
	        debugger.init();
        } catch (Exception e1) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
					errorTitle.toString(), 
					debugFileErrorMessage.toString() + "\n" + connector.getDebugFileName() + "\n(" + e1.getMessage() + ")");
			return false;
        }
		try {
			// setDialog must already have been called, since the metadata goes to the dialog
			// before true is returned.
			metadata = connector.getMetadata().getMetadata();
			dialog.setMetadata(metadata);
			return true;
		} catch (MetadataException e){
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
                    errorTitle.toString(), 
                    metadataErrorMessage.toString() + e.getMessage());
			debugger.close();
			return false;
		}
	}
}//end of class
