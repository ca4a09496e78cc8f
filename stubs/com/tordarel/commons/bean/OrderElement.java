// Stand-in for the maker's commons OrderElement: an element sorted in lists by its order key.
package com.tordarel.commons.bean;

public interface OrderElement {
	String getOrderKey();
}
