// Stand-in for the engine's ByteDataField: a byte array value (byte and cbyte fields), text read and written in UTF-8.
package org.aldetec.data;

import java.nio.charset.StandardCharsets;

import org.aldetec.metadata.DataFieldMetadata;

public class ByteDataField extends DataField {

	public ByteDataField(DataFieldMetadata metadata) {
		super(metadata);
	}

	@Override
	protected Object parse(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected Object convert(Object o) {
		return o instanceof byte[] ? o : parse(o.toString());
	}

	@Override
	protected String format(Object o) {
		return new String((byte[]) o, StandardCharsets.UTF_8);
	}

	/** Sets the bytes of the text in the charset. */
	public void fromString(CharSequence seq, String charset) {
		value = seq == null ? null : seq.toString().getBytes(java.nio.charset.Charset.forName(charset));
	}

	public byte[] getByteArray() {
		return (byte[]) value;
	}
}
