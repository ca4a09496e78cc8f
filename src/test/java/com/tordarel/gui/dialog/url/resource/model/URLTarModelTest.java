package com.tordarel.gui.dialog.url.resource.model;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.tordarel.gui.dialog.url.resource.data.ProtocolEnum;

public class URLTarModelTest {

	/**
	 * Writes the ASCII text at the offset given; bytes not written stay zero.
	 */
	private static void put(byte[] header, int at, String field) {
		byte[] bytes = field.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, header, at, bytes.length);
	}

	/** A POSIX (ustar) tar, as tar and most tools write it today, is offered as an archive to open. */
	@Test
	public void posixTarIsRecognised() {
		// Two zero-filled 512-byte tar blocks; only header fields are written, each at its ustar
		// offset.
		byte[] header = new byte[1024];
		put(header, 0, "in.csv");
		put(header, 100, "0000644\0");
		put(header, 108, "0001750\0");
		put(header, 116, "0001750\0");
		put(header, 124, "00000000004\0");
		put(header, 136, "14712345670\0");
		put(header, 148, "0012345\0 ");
		put(header, 156, "0");
		put(header, 257, "ustar\0" + "00"); // magic and version
		put(header, 265, "user");
		put(header, 297, "user");
		put(header, 329, "0000000\0");
		put(header, 337, "0000000\0");
		assertEquals(ProtocolEnum.TAR, ResourceUtil.getArchiveType(new ByteArrayInputStream(header)));
	}
}
