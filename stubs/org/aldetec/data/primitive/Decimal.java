// Stand-in for the engine's Decimal: a decimal number value.
package org.aldetec.data.primitive;

import java.math.BigDecimal;

public class Decimal {

	private final BigDecimal value;

	public Decimal(BigDecimal value) {
		this.value = value;
	}

	public BigDecimal getBigDecimal() {
		return value;
	}

	public double getDouble() {
		return value.doubleValue();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Decimal && ((Decimal) o).value.compareTo(value) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(getDouble());
	}

	@Override
	public String toString() {
		return value.toPlainString();
	}
}
