package com.tordarel.gui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.tordarel.gui.dialog.url.resource.handler.RemoteResourceHandler;
import com.tordarel.gui.dialog.url.resource.model.URLResource;

/** Over the local SSH server that src/test/sftp/start-sshd.sh starts (user sftptest/sftptest on localhost:2222). */
public class SftpUrlResourceTest {

	private static final String SERVER = "sftp://sftptest:sftptest@localhost:2222";

	/** A file stored through an sftp URL is listed by the URL dialog's model of its folder, after "..", with its URL and size. */
	@Test
	public void storedFileIsListedInItsSftpFolder() throws Exception {
		byte[] data = ("id;name\n1;" + System.nanoTime() + "\n").getBytes(StandardCharsets.UTF_8);
		new UrlResource(null, SERVER + "/home/sftptest/in.csv").storeData(new ByteArrayInputStream(data));
		URLResource[] listed = new RemoteResourceHandler().createResourceModel(null, SERVER + "/home/sftptest").listURLResources();
		assertEquals("..", listed[0].getName());
		assertEquals(SERVER + "/home", listed[0].getPathFile());
		URLResource stored = null;
		for (URLResource r : listed) {
			if (r.getName().equals("in.csv")) stored = r;
		}
		assertEquals(SERVER + "/home/sftptest/in.csv", stored.getPathFile());
		assertEquals(data.length, stored.getFileSize());
		assertFalse(stored.isDirectory());
	}

	/** The modification time of an sftp file is given in milliseconds, like the listing's, so it is today and not near 1970. */
	@Test
	public void sftpFileModelGivesItsModificationTimeInMilliseconds() throws Exception {
		new UrlResource(null, SERVER + "/home/sftptest/dated.csv").storeData(new ByteArrayInputStream("a\n".getBytes(StandardCharsets.UTF_8)));
		long modified = new RemoteResourceHandler().createResourceModel(null, SERVER + "/home/sftptest/dated.csv").getLastModified();
		assertTrue(String.valueOf(modified), Math.abs(System.currentTimeMillis() - modified) < 24 * 3600 * 1000L);
	}
}
