// Stand-in for the engine's Parser: reads records of a metadata from a data source.
package org.aldetec.data.parser;

import java.io.IOException;

import org.aldetec.data.DataRecord;
import org.aldetec.exception.AbstractParserExceptionHandler;
import org.aldetec.exception.ComponentNotReadyException;

public interface Parser {

	void init() throws ComponentNotReadyException;

	/** An InputStream, Reader or ReadableByteChannel. */
	void setDataSource(Object source) throws IOException, ComponentNotReadyException;

	void setExceptionHandler(AbstractParserExceptionHandler handler);

	/** The next record, null at the end of the data. */
	DataRecord getNext() throws IOException;

	/** Fills the given record with the next record; null at the end of the data. */
	DataRecord getNext(DataRecord record) throws IOException;

	void reset() throws ComponentNotReadyException;

	void close() throws IOException;
}
