/*
 * Parses sample records from a flat file so that metadata can be checked against real input.
 * loadFromFlatFile must run first, because it stores the model and creates the error collector
 * that the other methods use. The first call, and the first call after reset, builds a new parser.
 * Other calls only reset the existing parser and rebind it to the model's input stream.
 * createRecord pulls records one at a time, and getFields drains the parse errors gathered
 * meanwhile. loadFromGraph swaps in a parser built from graph metadata, with quoting taken from
 * the stored model.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataModel;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.aldetec.data.DataRecord;
import org.aldetec.data.parser.Parser;
import org.aldetec.data.parser.TextParserConfiguration;
import org.aldetec.data.parser.TextParserFactory;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.util.DataRecordUtils;

public class FlatFileSampleReader implements MetadataSource {

	private Parser parser;
	/**
	 * True before the first load and again after reset; it makes the next loadFromFlatFile build a
	 * new parser.
	 */
	private boolean needsInit = true;
	private ParserErrorCollector fieldBuffer; //stores parse error
	private FlatFileMetadataModel metadataModel;


	/**
	 * Sets up the parser to read the sample input.
	 *
	 * @param importedMetadata - ImportedMetadata to parse
	 *
	 */

	public void loadFromFlatFile(FlatFileMetadataModel importedMetadata, int exampleLines) throws Exception {
		metadataModel = importedMetadata;
		if (needsInit) {
			// Any parser left from an earlier load is closed before being replaced.
			if (parser != null) {
				parser.close();
			}
			fieldBuffer = new ParserErrorCollector();

			TextParserConfiguration parserConfig = new TextParserConfiguration(importedMetadata.getMetadataModel().getMetadata());
			parserConfig.setCharset(importedMetadata.getRecordCharsetName());
			// Longer delimiter matching is turned on only when the metadata has a delimiter that
			// is a prefix of another.
			parserConfig.setTryToMatchLongerDelimiter(DataRecordUtils.containsPrefixDelimiters(parserConfig.getMetadata()));
			parser = TextParserFactory.getParser(parserConfig);
				
			// The collector is installed before init, so parse errors are gathered rather than
			// thrown.
			parser.setExceptionHandler(fieldBuffer);
			parser.init();
			parser.setDataSource(importedMetadata.getInputStream());
		} else {
			// With the parser already configured, only its position and input stream change.
			parser.reset();
			parser.setDataSource(importedMetadata.getInputStream());
		}

		needsInit=false;
	}

	
	@Override
	public DataRecord createRecord() throws Exception {
		try {
			return parser.getNext();
		} catch(IllegalArgumentException illegalArgument) {
			// A record the parser rejects with an IllegalArgumentException comes back as null.
			return null;
		}
	}

	/**
	 * Retrieves  field or fields which value was wrong (couldn't been parsed)
	 *
	 * @return MetadataField which value didn't match field definition
     */
	@Override
	public List<MetadataField> getFields() {
        // Empty until loadFromFlatFile has created the collector.
        List<MetadataField> result = new ArrayList<MetadataField>();
        if (fieldBuffer == null) {
            return result;
        }
		MetadataField field;
		// Removes errors from the collector as it reads them, so each error is returned at most
		// once.
		while ((field = fieldBuffer.nextError()) != null) {
			result.add(field);
		}
		return result;
	}

	@Override
	public void loadFromGraph(GraphMetadata metadata) throws ComponentNotReadyException {
		try {
			TextParserConfiguration parserConfig = new TextParserConfiguration(metadata.getMetadata());
			parserConfig.setCharset(metadata.getPreviewAttachmentCharset().getValue());
			parserConfig.setQuotedStrings(metadataModel.isQuotedStrings());
			parserConfig.setQuoteChar(metadataModel.getQuoteChar());

			// The preview's parser reads by this configuration; loadFromFlatFile must have run
			// first for the model and the error collector.
			parser.close();
			parser = TextParserFactory.getParser(parserConfig);
			parser.setExceptionHandler(fieldBuffer);
			parser.init();
			parser.setDataSource(metadataModel.getInputStream());
		} catch (MetadataException e) {
			// Failures are printed and not passed on to the caller.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reset() {
		// Only marks the state; the actual rebuild happens on the next loadFromFlatFile.
		needsInit = true;
	}
}
