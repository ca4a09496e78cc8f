package com.tordarel.gui.plugin.runtime;

import org.aldetec.data.DataRecord;

/**
 * Interface for classes that receive simulated records.
 * 
 *
 */
public interface RecordReceiver {
	
	/**
	 * Adds the record to records accumulated in this receiver.
	 * @param dataRecord new record to be accumulated
	 * @param sourceRecordCounter source record counter
	 * @return true if receiver accepts another record, false if not
	 * @throws RecordReceiverException thrown if error occurs while processor is using this record
	 * @throws IllegalStateException when user closes RecordReceiver in the margin time between accepting() and addRecord() 
	 */
	public boolean addRecord (DataRecord dataRecord, int sourceRecordCounter) throws RecordReceiverException, IllegalStateException;
	
	/**
	 *Checks if receiver accepts any more records. 
	 * @return true if receiver accepts more records, false if not
	 */
	public boolean accepting();
	
	/**
	 * Tells the receiver that the processing has successfully ended. 
	 */
	public void finished();
	
	/**
	 * Tells the receiver that an error occurred during the processing. 
	 * This should end the processing.
	 * @param t reason of failure
	 * @param criticalError if true, the simulation has irreversibly failed and should be disposed
	 */
	public void error(Exception t, boolean criticalError);
	
	/**
	 * Tells the receiver that the data source was exhausted and no more records will be given.
	 * Does not need to be received in order to finish the processing - that is achieved by
	 * finished().
	 */
	public void endOfDataReached();
	
	/**
	 * Tells the receiver that a warning has occurred during the processing. The receiver
	 * may display it to the user or ignore.
	 * @param warning warning message
	 * @param criticalWarning if true, the simulation has irreversibly failed and should be disposed
	 */
	public void warning(String warning, boolean criticalWarning);
}
