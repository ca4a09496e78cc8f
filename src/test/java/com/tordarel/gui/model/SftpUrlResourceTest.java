package com.tordarel.gui.model;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SftpUrlResourceTest {

	/**
	 * An sftp URL's file is written and read back through its jsch session against the local SSH server
	 * that src/test/sftp/start-sshd.sh starts (user sftptest/sftptest on localhost:2222).
	 */
	@Test
	public void sftpFileIsWrittenAndReadOverSsh() throws Exception {
		UrlResource resource = new UrlResource(null, "sftp://sftptest:sftptest@localhost:2222/home/sftptest/in.csv");
		String text = "id;name\n1;" + System.nanoTime() + "\n";
		try (OutputStream out = resource.getOutputStream()) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = resource.getInputStream()) {
			assertEquals(text, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
