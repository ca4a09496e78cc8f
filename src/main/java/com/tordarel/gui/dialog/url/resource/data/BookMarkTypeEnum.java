package com.tordarel.gui.dialog.url.resource.data;

/**
 * Enum what type of bookmark is.
 */
public enum BookMarkTypeEnum {
	/**
	 * The order of constants defines their ordinal and compareTo order.
	 */
	LOCAL_PARAMETER, 
	RSE_PARAMETER, 
	LOCAL_DISK, 
	LOCAL_SYSTEM_DIR;
}
