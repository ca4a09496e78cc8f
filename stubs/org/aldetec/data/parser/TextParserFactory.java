// Stand-in for the engine's TextParserFactory: a parser of delimited, fixed-length and mixed text records.
package org.aldetec.data.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.exception.AbstractParserExceptionHandler;
import org.aldetec.exception.BadDataFormatException;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.PolicyType;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class TextParserFactory {

	public static Parser getParser(DataRecordMetadata metadata) {
		return getParser(new TextParserConfiguration(metadata));
	}

	public static Parser getParser(DataRecordMetadata metadata, String charset) {
		TextParserConfiguration cfg = new TextParserConfiguration(metadata);
		cfg.setCharset(charset);
		return getParser(cfg);
	}

	public static Parser getParser(TextParserConfiguration cfg) {
		return new TextParser(cfg);
	}

	private static class TextParser implements Parser {
		private final TextParserConfiguration cfg;
		private final DataRecordMetadata metadata;
		private final StringBuilder buf = new StringBuilder();
		private Reader reader;
		private int pos;
		private boolean eof;
		private AbstractParserExceptionHandler handler;
		private int recordNumber;

		TextParser(TextParserConfiguration cfg) {
			this.cfg = cfg;
			this.metadata = cfg.getMetadata();
		}

		@Override
		public void init() throws ComponentNotReadyException {
			if (metadata == null) throw new ComponentNotReadyException("Parser has no metadata");
		}

		@Override
		public void setDataSource(Object source) throws IOException {
			close();
			if (source instanceof ReadableByteChannel) source = Channels.newInputStream((ReadableByteChannel) source);
			reader = source instanceof Reader ? (Reader) source : new InputStreamReader((InputStream) source, cfg.getCharset());
			buf.setLength(0);
			pos = 0;
			eof = false;
			recordNumber = 0; // skipSourceRows is left to the caller: the wizard preview skips them itself
		}

		@Override
		public void setExceptionHandler(AbstractParserExceptionHandler handler) {
			this.handler = handler;
		}

		@Override
		public DataRecord getNext() throws IOException {
			DataRecord record = DataRecordFactory.newRecord(metadata);
			record.init();
			return getNext(record);
		}

		/** A bad record is thrown as BadDataFormatException without a handler or with a strict one; else it goes to the handler and is skipped. */
		@Override
		public DataRecord getNext(DataRecord record) throws IOException {
			while (true) {
				try {
					recordNumber++;
					return parseNext(record);
				} catch (BadDataFormatException e) {
					e.setRecordNumber(recordNumber);
					if (handler == null || handler.getType() == PolicyType.STRICT) throw e;
					handler.populateHandler(e.getMessage(), record, recordNumber, e.getFieldNumber(), e.getOffendingValue(), e);
					handler.handleException();
				}
			}
		}

		private DataRecord parseNext(DataRecord record) throws IOException {
			if (!available(1)) return null;
			String[] recordDelims = metadata.getRecordDelimiters();
			BadDataFormatException error = null;
			int n = metadata.getNumFields();
			boolean endsRecord = false;
			for (int i = 0; i < n; i++) {
				DataFieldMetadata field = metadata.getField(i);
				String text;
				if (field.isDelimited()) {
					String[] delims = field.getDelimiters();
					if (i == n - 1 && field.getDelimiterStr() == null && recordDelims != null) {
						delims = recordDelims;
						endsRecord = true;
					}
					text = readDelimited(delims == null ? new String[0] : delims, i == n - 1 || field.isEofAsDelimiter());
				} else {
					available(field.getSize());
					int end = Math.min(pos + field.getSize(), buf.length());
					text = buf.substring(pos, end);
					pos = end;
				}
				if (text == null) {
					error = new BadDataFormatException("Unexpected end of file in record field " + field.getName());
					break;
				}
				try {
					record.getField(i).fromString(text);
				} catch (BadDataFormatException e) {
					e.setFieldNumber(i);
					e.setOffendingValue(text);
					if (error == null) error = e;
					else error.setNextException(e);
				}
			}
			if (recordDelims != null && !endsRecord) skipAny(recordDelims);
			if (error != null) throw error;
			return record;
		}

		/** Text up to the first of the delimiters (consumed); null if the data ends first and EOF may not end it. */
		private String readDelimited(String[] delims, boolean eofEnds) throws IOException {
			Character q = cfg.getQuoteChar();
			if (cfg.isQuotedStrings() && available(1) && (q == null ? buf.charAt(pos) == '"' || buf.charAt(pos) == '\'' : buf.charAt(pos) == q)) {
				char quote = buf.charAt(pos++);
				StringBuilder sb = new StringBuilder();
				while (available(1)) {
					char c = buf.charAt(pos++);
					if (c != quote) sb.append(c);
					else if (available(1) && buf.charAt(pos) == quote) sb.append(buf.charAt(pos++));
					else break;
				}
				String rest = readDelimited(delims, eofEnds);
				return rest == null ? null : sb.append(rest).toString();
			}
			StringBuilder sb = new StringBuilder();
			while (true) {
				for (String d : longestFirst(delims)) {
					if (available(d.length()) && buf.substring(pos, pos + d.length()).equals(d)) {
						pos += d.length();
						return sb.toString();
					}
				}
				if (!available(1)) return eofEnds ? sb.toString() : null;
				sb.append(buf.charAt(pos++));
			}
		}

		private void skipAny(String[] delims) throws IOException {
			for (String d : longestFirst(delims)) {
				if (available(d.length()) && buf.substring(pos, pos + d.length()).equals(d)) {
					pos += d.length();
					return;
				}
			}
		}

		private static String[] longestFirst(String[] delims) {
			String[] s = delims.clone();
			java.util.Arrays.sort(s, (a, b) -> b.length() - a.length());
			return s;
		}

		/** Reads ahead until count characters from the position are buffered; false if the data ends first. */
		private boolean available(int count) throws IOException {
			if (pos > 65536) {
				buf.delete(0, pos);
				pos = 0;
			}
			char[] chunk = new char[8192];
			while (buf.length() - pos < count && !eof && reader != null) {
				int r = reader.read(chunk);
				if (r < 0) eof = true;
				else buf.append(chunk, 0, r);
			}
			return buf.length() - pos >= count;
		}

		@Override
		public void reset() {
			buf.setLength(0);
			pos = 0;
			eof = false;
		}

		@Override
		public void close() throws IOException {
			if (reader != null) reader.close();
			reader = null;
		}
	}
}
