// Stand-in for the engine's TextParserConfiguration: the settings of a text parser.
package org.aldetec.data.parser;

import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataRecordMetadata;

public class TextParserConfiguration {

	private final DataRecordMetadata metadata;
	private String charset = Defaults.DataParser.DEFAULT_CHARSET_DECODER;
	private boolean quotedStrings, tryToMatchLongerDelimiter;
	private Character quoteChar;

	public TextParserConfiguration(DataRecordMetadata metadata) {
		this.metadata = metadata;
		this.quotedStrings = metadata.isQuotedStrings();
		this.quoteChar = metadata.getQuoteChar();
	}

	public DataRecordMetadata getMetadata() { return metadata; }
	public String getCharset() { return charset; }
	public void setCharset(String charset) { this.charset = charset == null ? Defaults.DataParser.DEFAULT_CHARSET_DECODER : charset; }
	public boolean isQuotedStrings() { return quotedStrings; }
	public void setQuotedStrings(boolean quotedStrings) { this.quotedStrings = quotedStrings; }
	public Character getQuoteChar() { return quoteChar; }
	public void setQuoteChar(Character quoteChar) { this.quoteChar = quoteChar; }
	public boolean isTryToMatchLongerDelimiter() { return tryToMatchLongerDelimiter; }
	public void setTryToMatchLongerDelimiter(boolean tryToMatchLongerDelimiter) { this.tryToMatchLongerDelimiter = tryToMatchLongerDelimiter; }
}
