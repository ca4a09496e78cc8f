/*
 * Streams the records saved for one debugged edge to a record receiver. run opens the edge's debug
 * data file, builds a record from the edge metadata and compiles the filter expression if one is
 * given. It then reads records in order, passing on those numbered at or after the start record
 * that pass the filter, until the count is reached, the data ends or the receiver stops. Failures
 * go to the receiver as errors or a warning instead of being thrown.
 */
package com.tordarel.gui.plugin.runtime;

import com.tordarel.gui.DebugConnector;
import com.tordarel.gui.model.MetadataException;

import java.io.IOException;

import org.aldetec.component.RecordFilter;
import org.aldetec.component.RecordFilterFactory;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.exception.BadDataFormatException;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.EdgeDebuger;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public class EdgeDebugSimulation extends NewSimulation {

	private final EdgeDebugOptions options; 
	
	public EdgeDebugSimulation(EdgeDebugOptions options, RecordReceiver receiver) {
		super(receiver);
		this.options = options;
	}
	
	@Override
	public void run() {
		// The data location must be set to a DebugConnector before run; otherwise the cast or the
		// next line throws.
		DebugConnector dataLocation = (DebugConnector) options.getDataLocation();
		EdgeDebuger edgeDebuger = new EdgeDebuger(null, dataLocation.getDebugDataFile().getAbsolutePath(), true);
		try {
			edgeDebuger.init();
		} catch (ComponentNotReadyException e) {
			reportInitError(e);
			return;
		} catch (IOException e) {
			reportWarning("No Data Record found for the edge.");
			return;
		} catch (InterruptedException e){
			reportInitError(e);
			return;
		}
		DataRecordMetadata recordMetadata;
		try {
			recordMetadata = options.getEdge().getMetadata().getMetadata();
		} catch (MetadataException e) {
			receiver.error(new CloverRuntimeException("Failed to create edge metadata: " + e.getMessage(), e), true);
			// These early returns close the debugger themselves, because the try-finally below
			// starts only at the read loop.
			edgeDebuger.close();
			return;
		}
		// One record instance is reused for every read, so the receiver is handed the same object
		// on each addRecord call.
		DataRecord record = DataRecordFactory.newRecord(recordMetadata);
		record.init();
		RecordFilter recordFilter = null;
		String filterExpression = options.getFilterExpression();
		if (!StringUtils.isEmpty(filterExpression)) {
			try {
				recordFilter = RecordFilterFactory.createFilter(filterExpression, recordMetadata, null, "__ID__", null);
			} catch (ComponentNotReadyException e) {
				receiver.error(new CloverRuntimeException("Filter expression error: " + e.getMessage(), e), true);
				edgeDebuger.close();
				return;
			}
		}
    	try {
    		// readRecord returns the record's number; the loop goes on only while that number is
    		// positive.
    		int recordNumber = edgeDebuger.readRecord(record);
    		int recordsProcessed = 0;
    		// Records before the start record are read but skipped and not counted. For example,
    		// start 5 and count 3 pass records 5, 6 and 7 when all pass the filter, then leave the
    		// loop.
    		while (recordNumber > 0 && recordsProcessed < options.getRecordCount()) {
    			if (recordNumber >= options.getStartRecord() && (recordFilter == null || recordFilter.isValid(record))) {
    				try {
    					// A receiver that stops accepting or throws ends the read quietly; the
    					// finally block still closes the debugger and calls finished.
    					if(!receiver.accepting()) {
    						return;
    					}
    					receiver.addRecord(record, recordNumber);
    					recordsProcessed++;
    				}catch(IllegalStateException e) {
    					return;
    				}catch(RecordReceiverException e) {
    					return;
    				}
                }
				recordNumber = edgeDebuger.readRecord(record);
    		}
    		// Only the -2 status tells the receiver the data ended; stopping at the record count
    		// or at a receiver's request does not.
    		if (recordNumber == -2) {
    			receiver.endOfDataReached();
    		}
    	} catch (BadDataFormatException edgeException) {
			// A bad data format is reported to the user as a null value in a non-nullable field.
			reportEdgeError(new Exception("Value of non-nullable field is null.", edgeException));
		} catch (IOException edgeException){
			reportEdgeError(edgeException);
		} catch (InterruptedException edgeException){
			reportEdgeError(edgeException);
		} catch (Exception edgeException){
			reportEdgeError(new Exception("Unknown error (please check edge metadata)", edgeException));
		}finally {
    		edgeDebuger.close();
    		receiver.finished();
    	}
	}

	private void reportInitError(Exception e) {
		receiver.error(new CloverRuntimeException("Failed to initialize edge debugger: " + e.getMessage(), e), true);
	}
	
	private void reportWarning(String message) {
		receiver.warning(message, true);
	}

	private void reportEdgeError(Exception e){
		receiver.error(new CloverRuntimeException("Edge debug error: " + e.getMessage(), e), true);
	}


}
