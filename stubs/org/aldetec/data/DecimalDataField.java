// Stand-in for the engine's DecimalDataField: a decimal value (Decimal).
package org.aldetec.data;

import java.math.BigDecimal;

import org.aldetec.data.primitive.Decimal;
import org.aldetec.metadata.DataFieldMetadata;

public class DecimalDataField extends DataField {

	public DecimalDataField(DataFieldMetadata metadata) {
		super(metadata);
	}

	@Override
	protected Object parse(String text) {
		return new Decimal(new BigDecimal(text.trim()));
	}

	@Override
	protected Object convert(Object o) {
		return o instanceof Decimal ? o : parse(o.toString());
	}
}
