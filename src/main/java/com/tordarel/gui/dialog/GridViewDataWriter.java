/*
 * Acts as the last node of a preview graph. It reads records from input port 0, numbers them from
 * 1, and hands each one from fromRecord onward to the dialog together with the value of its
 * counter field. The records it hands over use a view layout without the counter field. Once
 * recordCount records have been handed over it aborts the whole graph through the watchdog;
 * otherwise it runs until the input ends or runIt turns false.
 */
package com.tordarel.gui.dialog;

import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.graph.InputPort;
import org.aldetec.graph.Node;
import org.aldetec.graph.Result;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.SynchronizeUtils;
import org.w3c.dom.Element;

/**
 * Edge writer for copying data from edge to {@link GridViewDataDialog}. This is
 * Metatada specific, because it needs to know the table structure.
 *
 */
class GridViewDataWriter extends Node {

	public static final String TYPE_NAME = "WRITER";
	private static final int PORT_INDEX = 0;
	
	private final GridViewDataDialog dialog;
	private int fromRecord;
	private int recordCount;

	public GridViewDataWriter(String id, GridViewDataDialog dialog, int fromRecord, int recordCount) {
		super(id);
		this.dialog = dialog;
		this.fromRecord = fromRecord;
		this.recordCount = recordCount;
	}

	@Override
	public Result execute() throws Exception {
		int recCounter = 1;
		InputPort inPort = getInputPort(PORT_INDEX);
		boolean isData = true;
		DataRecordMetadata metadata = getInputPort(PORT_INDEX).getMetadata();
		DataRecord dataRecord = null;
		dataRecord = DataRecordFactory.newRecord(metadata);
		dataRecord.init();

		// the real metadata for display in the table (without the dummy
		// "counter" field)
		DataRecordMetadata viewMetadata = metadata.duplicate();
		// Deleting from a duplicate leaves the port's own metadata untouched.
		viewMetadata.delField("counter");

		DataRecord viewRecord = DataRecordFactory.newRecord(viewMetadata);
		viewRecord.init();
		while (isData && runIt) {
			if (inPort.readRecord(dataRecord) != null) {
				if (recCounter >= fromRecord) {
					// The same viewRecord instance is refilled and passed to the dialog on every
					// iteration.
					viewRecord.copyFrom(dataRecord);
					dialog.addRecord(viewRecord, (Integer) dataRecord.getField("counter").getValue());
					// With fromRecord 5 and recordCount 3, records 5, 6 and 7 are handed over and
					// the abort happens at 7, since 7-5+1 = 3; a recordCount below 1 never
					// matches, so reading continues to the end.
					if (recCounter - fromRecord + 1 == recordCount) {
						getGraph().getWatchDog().abort();
					}
				}
				recCounter++;
			} else {
				isData = false;
			}
			SynchronizeUtils.cloverYield();
		}
		broadcastEOF();
		// Returns ABORTED when runIt turned false during the loop.
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	@Override
	public void init() throws ComponentNotReadyException {
		if (isInitialized()) {
			return;
		}
		super.init();
		// execute reads port 0, so at least one input port is required.
		if (inPorts.size() < 1) {
			throw new ComponentNotReadyException("At least one input port has to be defined!");
		}
	}

	public void toXML(Element xmlElement) {
	}

	public static Node fromXML(org.w3c.dom.Node nodeXML) {
		return null;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		return status;
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}

}
