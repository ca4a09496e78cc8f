/*
 * Maps an int type code to a readable type name. Each code from 64 to 75 has its own name, and any
 * other code returns unknown.
 */
package com.tordarel.gui;

public class TypeNames {
	public static String typeName(int type) {
		if (type == 64) { return "int"; }
		if (type == 65) { return "long"; }
		if (type == 66) { return "date"; }
		if (type == 67) { return "double"; }
		if (type == 68) { return "decimal"; }
		if (type == 69) { return "boolean"; }
		if (type == 70) { return "string"; }
		if (type == 71) { return "bytearray"; }
		if (type == 72) { return "list"; }
		if (type == 73) { return "map"; }
		if (type == 74) { return "record"; }
		if (type == 75) { return "object"; }
			return "unknown";
	}
}
