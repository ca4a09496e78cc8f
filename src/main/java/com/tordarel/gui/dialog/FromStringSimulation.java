package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.plugin.runtime.NewSimulation;
import com.tordarel.gui.plugin.runtime.RecordReceiver;
import com.tordarel.gui.plugin.runtime.RecordReceiverException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.aldetec.component.RecordFilter;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.data.parser.Parser;
import org.aldetec.data.parser.TextParserFactory;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * Parses a text source with the given metadata and feeds each record to the receiver, numbering
 * only the records the receiver accepts. Parsing stops early when the receiver stops accepting or
 * after maxErrors parse failures.
 */
public class FromStringSimulation extends NewSimulation {
	private static final TextResource errorTitle = GraphEditor.getResources().createText("FromStringSimulation.ErrorTitle", "Error");
	private static final TextResource initErrorMessage = GraphEditor.getResources().createText("FromStringSimulation.InitializingErrorMessage", "Error when initializing parser: ");
	private static final TextResource maxErrorMessage = GraphEditor.getResources().createText("FromStringSimulation.MaxErrorMessage", "More errors ocurred. Interrupting parsing process.");
	// number of parser errors after which parsing is stopped
	private static final int maxErrors = 5;

	private DataRecordMetadata metadata;
	private String source;
	private String charset;
	private Parser parser;
	private boolean showEmptyInsertingRecord = true;
	
	private RecordFilter recordFilter;

	public FromStringSimulation(DataRecordMetadata metadata, String source, RecordReceiver receiver) {
		super(receiver);
		this.metadata = metadata;
		this.source = source;
		initParser();
	}
	
	/**
	 * Sets new record filter. Only valid records are passed to the receiver.
	 * @param recordFilter
	 */
	public void setRecordFilter(RecordFilter recordFilter) {
		this.recordFilter = recordFilter;
	}
	
	/**
	 * Sets if a empty marker record should be sent at the end of data flow.
	 * @param showEmptyInsertingRecord
	 */
	public void setShowEmptyInsertingRecord(boolean showEmptyInsertingRecord) {
		this.showEmptyInsertingRecord = showEmptyInsertingRecord;
	}

	private void initParser() {
		parser = TextParserFactory.getParser(metadata, charset);
		try {
			parser.init();
			// The source goes through stringToSpecChar before encoding. getBytes() uses the
			// platform default charset, not the charset field.
			parser.setDataSource(new ByteArrayInputStream(StringUtils.stringToSpecChar(source).getBytes()));
		} catch (ComponentNotReadyException e) {
			receiver.error(new Exception(initErrorMessage.toString() + e.getMessage(), e), true);
		} catch (IOException e) {
			receiver.error(new Exception(initErrorMessage.toString() + e.getMessage(), e), true);
		}
	}
	
	@Override
	public void run() {
		DataRecord record = DataRecordFactory.newRecord(metadata);
		record.init();
		int counter = 0;
		int errCounter = 0;
		// getNext refills and returns the same record instance, and returns null at the end of
		// data.
		while (record != null) {
			try {
				record = parser.getNext(record);
				if (record == null) {
					break;
				}
				
				// Filtered-out records skip the counter, so accepted records are numbered 1, 2,
				// 3... without gaps.
				if (recordFilter != null && !recordFilter.isValid(record)) {
					continue;
				}
				
				try {
					if (receiver.accepting()) {
						receiver.addRecord(record, ++counter);
					} else {
						// end the parsing process, all records are not needed
						return;
					}
				} catch(IllegalStateException ise) {
					return;
				} catch(RecordReceiverException e) {
					// end the parsing process, the receiver rejected the last record
					return;
				}
			} catch (Exception e) {
				// Errors are counted over the whole run, not consecutively. With maxErrors 5,
				// errors 1-4 are reported as non-final, and the 5th is reported as final and ends
				// the loop. The marker and finished() still follow.
				errCounter++;
				if (errCounter < maxErrors) {
					receiver.error(e, false);
				} else {
					receiver.error(e, true);
					break;
				}
			}
		}
		
		// The marker takes the next number after the last accepted record.
		if (showEmptyInsertingRecord) {
			// send an empty marker record at the end of the data
			record = DataRecordFactory.newRecord(metadata);
			record.init();
			record.reset();
			try {
				receiver.addRecord(record, ++counter);
			} catch(IllegalStateException e) {
				return;
			} catch(RecordReceiverException e) {
				// the receiver rejected the last record
				return;
			}
		}
		receiver.finished();
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

}
