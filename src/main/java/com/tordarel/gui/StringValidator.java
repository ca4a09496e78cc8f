/*
 * Single-method contract for deciding whether a string value is acceptable.
 */
package com.tordarel.gui;

public interface StringValidator {
	boolean isValid(String value);
}
