package com.tordarel.gui.model;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;

import com.jcraft.jsch.JSchException;

public class SftpUrlResourceTest {

	/**
	 * No SSH server is to be had here: an sftp URL's file is read and written through its jsch session (the connection to
	 * a closed port is what fails), not refused as a protocol without streams.
	 */
	@Test
	public void sftpFileStreamsGoThroughTheSshSession() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		UrlResource resource = new UrlResource(null, "sftp://user:secret@localhost:" + port + "/data/in.csv");
		for (int write = 0; write < 2; write++) {
			try {
				if (write == 0) resource.getInputStream();
				else resource.getOutputStream();
				fail("no SSH server listens on port " + port);
			} catch (Exception e) {
				assertTrue(e.toString(), e.getCause() instanceof JSchException);
			}
		}
	}
}
