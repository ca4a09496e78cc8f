/*
 * Changes four debug settings of a Connector as one undoable step: filter expression, maximum
 * records, and the last-records and sample-data flags. The constructor stores the connector's
 * current values and the requested ones. The old values are therefore those at construction time,
 * not at execution. Execute and redo write the new values; undo writes the stored old ones back.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.gef.commands.Command;

public class ConnectorDebugCommand extends Command {

	private final Connector connector;
	
	private final ExString oldFilterExpression;
	private final ExString newFilterExpression;
	private final ExInteger oldMaxRecords;
	private final ExInteger newMaxRecords;
	private final ExBoolean oldLastRecords;
	private final ExBoolean newLastRecords;
	private final ExBoolean oldSampleData;
	private final ExBoolean newSampleData;

	
	public ConnectorDebugCommand(Connector connector, ExString newFilterExpression, ExInteger newNumberOfRecords, 
			ExBoolean newStoreLastRecords, ExBoolean newSampleRecords) {
		this.connector = connector;

		oldFilterExpression = connector.getDebugFilterExpression();
		// A null filter expression keeps the current one. The other three new values are stored
		// exactly as given, null included, and overwrite the connector on execute.
		this.newFilterExpression = newFilterExpression != null ? newFilterExpression : oldFilterExpression;
		oldMaxRecords = connector.getDebugMaxRecords();
		newMaxRecords = newNumberOfRecords;
		oldLastRecords = connector.getDebugLastRecords();
		newLastRecords = newStoreLastRecords;
		oldSampleData = connector.getDebugSampleData();
		newSampleData = newSampleRecords;
	}

	@Override
	public void execute() {
		redo();
	}
	
	@Override
	public void redo() {
		connector.setDebugFilterExpression(newFilterExpression);
		connector.setDebugMaxRecords(newMaxRecords);
		connector.setDebugLastRecords(newLastRecords);
		connector.setDebugSampleData(newSampleData);
	}

	@Override
	public void undo() {
		connector.setDebugFilterExpression(oldFilterExpression);
		connector.setDebugMaxRecords(oldMaxRecords);
		connector.setDebugLastRecords(oldLastRecords);
		connector.setDebugSampleData(oldSampleData);
	}

}
