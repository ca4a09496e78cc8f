// Stand-in for the engine's StringDataField: a string value.
package org.aldetec.data;

import org.aldetec.metadata.DataFieldMetadata;

public class StringDataField extends DataField {

	public StringDataField(DataFieldMetadata metadata) {
		super(metadata);
	}

	@Override
	protected Object parse(String text) {
		return metadata.isTrim() ? text.trim() : text;
	}

	public CharSequence getCharSequence() {
		return (CharSequence) value;
	}
}
