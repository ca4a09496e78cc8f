// Stand-in for the engine's Base64: decodes Base64 bytes (line breaks allowed).
package org.aldetec.util.crypto;

import java.util.Arrays;

public class Base64 {

	public static byte[] decode(byte[] data, int offset, int length) {
		return java.util.Base64.getMimeDecoder().decode(Arrays.copyOfRange(data, offset, offset + length));
	}
}
