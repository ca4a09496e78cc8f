package com.tordarel.gui.model;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UrlResourceTest {

	@Rule
	public TemporaryFolder project = new TemporaryFolder();

	private static String read(InputStream is) throws Exception {
		try (InputStream in = is) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void resourceIsStoredAndReadRelativeToTheProject() throws Exception {
		new File(project.getRoot(), "conn").mkdir();
		URL projectURL = project.getRoot().toURI().toURL();
		new UrlResource(projectURL, "conn/db.cfg").storeData(new ByteArrayInputStream("user=sa\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals("user=sa\n", new String(java.nio.file.Files.readAllBytes(new File(project.getRoot(), "conn/db.cfg").toPath()), StandardCharsets.UTF_8));
		assertEquals("user=sa\n", read(new UrlResource(projectURL, "./conn/db.cfg").getInputStream()));
	}

	@Test
	public void entryOfAZipInTheProjectIsRead() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(project.getRoot(), "in.zip")))) {
			zip.putNextEntry(new ZipEntry("a.txt"));
			zip.write("first".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("dir/b.csv"));
			zip.write("x;y".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("x;y", read(new UrlResource(project.getRoot().toURI().toURL(), "zip:(./in.zip)#dir/b.csv").getInputStream()));
	}
}
