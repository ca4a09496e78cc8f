// Stand-in for the engine's DataFormatter: writes records as delimited, fixed-length or mixed text.
package org.aldetec.data.formatter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.aldetec.data.DataRecord;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class DataFormatter {

	private DataRecordMetadata metadata;
	private Writer writer;

	public void init(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	public void setDataTarget(OutputStream out) throws IOException {
		close();
		writer = new OutputStreamWriter(out, Defaults.DataFormatter.DEFAULT_CHARSET_ENCODER);
	}

	/** Writes the record: delimited values with their delimiter, fixed values padded or cut to their size. */
	public int write(DataRecord record) throws IOException {
		StringBuilder sb = new StringBuilder();
		String[] recordDelims = metadata.getRecordDelimiters();
		boolean endsRecord = false;
		int n = record.getNumFields();
		for (int i = 0; i < n; i++) {
			DataFieldMetadata f = metadata.getField(i);
			String value = record.getField(i).toString();
			if (f.isDelimited()) {
				String[] delims = f.getDelimiters();
				if (i == n - 1 && f.getDelimiterStr() == null && recordDelims != null) {
					delims = recordDelims;
					endsRecord = true;
				}
				String delim = delims == null ? "" : delims[0];
				char q = metadata.getQuoteChar() == null ? '"' : metadata.getQuoteChar();
				if (metadata.isQuotedStrings() && (!delim.isEmpty() && value.contains(delim) || value.indexOf(q) >= 0)) {
					value = q + value.replace(String.valueOf(q), "" + q + q) + q;
				}
				sb.append(value).append(delim);
			} else {
				sb.append(String.format("%-" + f.getSize() + "." + f.getSize() + "s", value));
			}
		}
		if (recordDelims != null && !endsRecord) sb.append(recordDelims[0]);
		writer.write(sb.toString());
		return sb.length();
	}

	public void close() throws IOException {
		if (writer != null) writer.close();
		writer = null;
	}
}
