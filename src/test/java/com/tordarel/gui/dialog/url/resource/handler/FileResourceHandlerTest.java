/*
 * Resolves file URLs against the URL of a temporary project folder holding a data folder with two
 * files, and checks the file that the handler's model points at. Covers a relative path, a
 * wildcard and an absolute file URL.
 */
package com.tordarel.gui.dialog.url.resource.handler;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tordarel.gui.dialog.url.resource.model.URLFileModel;

public class FileResourceHandlerTest {

	/**
	 * A new folder is created for each test and deleted after it.
	 */
	@Rule
	public TemporaryFolder project = new TemporaryFolder();

	/**
	 * The returned URL is the folder's file: URL; for an existing directory toURI ends it with a
	 * slash, so relative paths resolve inside it.
	 */
	private URL projectURL() throws Exception {
		new File(project.getRoot(), "data").mkdir();
		Files.write(new File(project.getRoot(), "data/in1.csv").toPath(), "a;b\n".getBytes());
		Files.write(new File(project.getRoot(), "data/notes.txt").toPath(), "x\n".getBytes());
		return project.getRoot().toURI().toURL();
	}

	private File open(URL context, String fileURL) throws Exception {
		// The handler's model is cast to the file model to get at the resolved File.
		return ((URLFileModel) new FileResourceHandler().createResourceModel(context, fileURL)).getResource();
	}

	@Test
	public void relativeFileUrlIsResolvedAgainstTheProject() throws Exception {
		// The leading "./" resolves against the project folder to data/notes.txt.
		assertEquals(new File(project.getRoot(), "data/notes.txt").getAbsoluteFile(), open(projectURL(), "./data/notes.txt"));
	}

	@Test
	public void wildcardUrlOpensTheMatchingFile() throws Exception {
		assertEquals(new File(project.getRoot(), "data/in1.csv").getAbsoluteFile(), open(projectURL(), "data/*.csv"));
	}

	@Test
	public void fileProtocolUrlIsTakenAsItIs() throws Exception {
		File notes = new File(project.getRoot(), "data/notes.txt");
		// An absolute file URL names the same file whatever the context URL is.
		assertEquals(notes.getAbsoluteFile(), open(projectURL(), notes.toURI().toString()));
	}
}
