/*
 * Singleton holding three texts decoded from byte tables. The texts are filled on the first
 * getInstance call whose argument equals the constant, and every call returns the same instance.
 * Decoding reverses each table, xors every byte with a fixed key, and reads the result in the
 * charset named by getCharsetName.
 */
package com.tordarel.gui.graph;

import com.tordarel.commons.Assert;

public class LicenseInfo {
	private static final long CHECKING_DATE = 1168431673578L;

	private static final LicenseInfo instance = new LicenseInfo();

	public String firstText;
	public String secondText;
	public String thirdText;

	public static LicenseInfo getInstance(long activationNumber) {
		// Decoding runs at most once, because later calls find firstText set. A non-matching
		// argument before that returns the instance with all three texts still null.
		if (instance.firstText == null && activationNumber == CHECKING_DATE) {
			final byte[][] SCRAMBLED_TEXTS = { {35 , 34 , 43 , 46 ,38 , 33 , 103, 62 , 51 , 46 ,35 , 46 , 43 , 38 , 17 },
					{105, 32, 41, 46, 52, 38, 47, 36, 53, 50, 55, 103, 53, 40, 103, 32, 41, 46, 36, 41, 34, 36, 46, 43, 
					103, 51, 50, 40, 37, 38, 103, 41, 40, 46, 51, 38, 42, 53, 40, 33, 41, 46, 103, 34, 53, 40, 42, 
					103, 51, 34, 32, 103, 40, 51, 103, 61, 36, 105, 32, 41, 46, 51, 43, 50, 52, 41, 40, 36, 41, 46, 
					43, 49, 38, 45,  7, 46, 50, 32, 53, 34, 49, 40, 43, 36, 103, 51, 36, 38, 51, 41, 40, 36, 103, 
					34, 52, 38, 34, 43, 23,  103, 105, 35, 34, 53, 46, 55, 63, 34, 103, 53, 40, 51, 46, 35, 2, 
					103, 14, 18, 0, 103, 11, 19,  2, 105, 53, 34, 49, 40, 43, 4 },
					{105, 32, 41, 46, 52, 38, 47, 36, 53, 50, 55, 103, 53, 40, 103, 32, 41, 46, 36, 41, 34, 36, 46, 43, 
					103, 51, 50, 40, 37, 38, 103, 41, 40, 46, 51, 38, 42, 53, 40, 33, 41, 46, 103, 34, 53, 40, 42, 
					103, 51, 34, 32, 103, 40, 51, 103, 61, 36, 105, 32, 41, 46, 51, 43, 50, 52, 41, 40, 36, 41, 46, 
					43, 49, 38, 45,  7, 46, 50, 32, 53, 34, 49, 40, 43, 36, 103, 51, 36, 38, 51, 41, 40, 36, 103, 
					34, 52, 38, 34, 43, 23, 77, 102, 35, 34, 49, 38, 52, 103, 34, 37, 103, 41, 38, 36, 103, 52, 34, 
					32, 41, 38, 47, 36, 103, 40, 41, 103, 51, 50, 37, 103, 35, 34, 41, 34, 55, 40, 103, 34, 37, 103, 
					43, 43, 46, 48, 103, 47, 55, 38, 53, 0, 103, 105, 35, 34, 53, 46, 55, 63, 34, 103, 53, 40, 51, 
					46, 35, 2, 103, 14, 18, 0, 103, 11, 19,  2, 105, 53, 34, 49, 40, 43, 4 } };
			instance.firstText = decode(SCRAMBLED_TEXTS[0]);
			instance.secondText = decode(SCRAMBLED_TEXTS[1]);
			instance.thirdText = decode(SCRAMBLED_TEXTS[2]);
		}
		return instance;
	}

	private LicenseInfo() {
	}

	/**
	 * Builds the name step by step: "F", then "F-", then "tF-". Appending 5 + 3 gives "tF-8",
	 * prefixing the trimmed "U" gives "UtF-8", and uppercasing yields "UTF-8".
	 */
	private static String getCharsetName() {		
		String ret = "F";
		ret += '-';
		ret = 't' + ret;
		ret += Integer.parseInt(String.valueOf(5)) + 3;
		return new String("   U   ".trim() + ret).toUpperCase();
	}

	/** Decodes scrambled text: the bytes are reversed and xored with MAGIC. */
	private static String decode(byte[] bytes) {
		final byte MAGIC = 71;

		byte[] decoded = new byte[bytes.length];
		int i = 0;
		// i walks forward while j walks backward, so input byte i lands at index length-1-i. For
		// input {0, 72} the result is {15, 71}, that is 71^72 and 71^0.
		for (int j = bytes.length - 1; j >= 0; j--) {
			decoded[j] = (byte)(MAGIC ^ bytes[i]);
			i++;
		}

		try {
			return new String(decoded, getCharsetName());
		}
		catch (Exception e) {
			Assert.fail();
			return null;
		}
	}
}
