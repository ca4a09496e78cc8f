// Stand-in for the engine's DBFTypes: DBF file types and code pages (language driver ids) with their Java charsets.
package org.aldetec.database.dbf;

import java.util.HashMap;
import java.util.Map;

public class DBFTypes {
	private static final Map<Byte, String> types = new HashMap<Byte, String>(), codepages = new HashMap<Byte, String>();
	static {
		Object[] t = { 0x02, "FoxBASE", 0x03, "dBASE III / FoxPro", 0x30, "Visual FoxPro", 0x31, "Visual FoxPro (autoincrement)",
				0x43, "dBASE IV SQL table", 0x83, "dBASE III+ with memo", 0x8B, "dBASE IV with memo", 0xCB, "dBASE IV SQL table with memo",
				0xF5, "FoxPro with memo", 0xFB, "FoxBASE" };
		for (int i = 0; i < t.length; i += 2) types.put((byte) (int) (Integer) t[i], (String) t[i + 1]);
		Object[] c = { 0x01, "IBM437", 0x02, "IBM850", 0x03, "windows-1252", 0x57, "windows-1252", 0x64, "IBM852", 0x65, "IBM866",
				0x66, "IBM865", 0x67, "IBM861", 0x6A, "x-IBM737", 0x6B, "IBM857", 0x13, "Shift_JIS", 0x4D, "GBK", 0x4E, "EUC-KR", 0x4F, "Big5",
				0x7D, "windows-1255", 0x7E, "windows-1256", 0xC8, "windows-1250", 0xC9, "windows-1251", 0xCA, "windows-1254", 0xCB, "windows-1253" };
		for (int i = 0; i < c.length; i += 2) codepages.put((byte) (int) (Integer) c[i], (String) c[i + 1]);
	}

	public static String dbfType2Name(byte type) { return types.get(type); }
	/** ISO-8859-1 for an unknown or unset code page. */
	public static String dbfCodepage2Java(byte codepage) { return codepages.getOrDefault(codepage, "ISO-8859-1"); }
}
