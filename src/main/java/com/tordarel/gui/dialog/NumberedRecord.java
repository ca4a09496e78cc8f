/*
 * Pairs a data record with its number so they travel together.
 */
package com.tordarel.gui.dialog;

import org.aldetec.data.DataRecord;

class NumberedRecord {
	
	DataRecord record;
	int number;
	
	public NumberedRecord(DataRecord record, int number) {
		this.record = record;
		this.number = number;
	}

}
