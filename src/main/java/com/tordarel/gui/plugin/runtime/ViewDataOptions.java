package com.tordarel.gui.plugin.runtime;

import com.tordarel.gui.model.ETLComponent;

import org.aldetec.metadata.DataRecordMetadata;

/**
 * Contains all options necessary to run the View Data 
 * 
 *
 */
public class ViewDataOptions {

	//view data parameters
	private final ETLComponent component;
	private final DataRecordMetadata metadata;
	private final int startRecord;
	private final int recordCount;
	private final String filterExpression;
	/**
	 * Only stored here; this class itself never truncates anything.
	 */
	private final boolean truncate; // truncate fields of type String and Byte arrays
	
   
    /**
     * Constructs ViewDataOptions.
     * @param component component to receive data from
     * @param metadata metadata to extract
     * @param startRecord number of the first record to display
     * @param recordCount number of records to receive
     * @param filterExpression filter expression
     * @param truncateStringsAndByteArrays whether to truncate long String and Byte array fields.
     */
    public ViewDataOptions(ETLComponent component, DataRecordMetadata metadata, 
    		int startRecord, int recordCount, String filterExpression, boolean truncateStringsAndByteArrays) {
    	this.component = component;
    	this.metadata = metadata;
    	this.startRecord = startRecord;
    	this.recordCount = recordCount;
    	this.filterExpression = filterExpression;
    	this.truncate = truncateStringsAndByteArrays;
    }

	/**
	 * @return the component
	 */
	public ETLComponent getComponent() {
		return component;
	}

	/**
	 * @return the metadata
	 */
	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	/**
	 * @return the startRecord
	 */
	public int getStartRecord() {
		return startRecord;
	}

	/**
	 * @return the recordCount
	 */
	public int getRecordCount() {
		return recordCount;
	}

	/**
	 * @return the filterExpression
	 */
	public String getFilterExpression() {
		return filterExpression;
	}
	
	public boolean truncateStringsAndByteArrays() {
		return truncate;
	}

}
