// Stand-in for the engine's OrderedKey: a key field name with its sort order.
package org.aldetec.util.joinKey;

import org.aldetec.enums.OrderEnum;

public class OrderedKey {

	private String keyName;
	private OrderEnum ordering;

	public OrderedKey(String keyName, OrderEnum ordering) {
		this.keyName = keyName;
		this.ordering = ordering;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public OrderEnum getOrdering() {
		return ordering;
	}

	public void setOrdering(OrderEnum ordering) {
		this.ordering = ordering;
	}
}
