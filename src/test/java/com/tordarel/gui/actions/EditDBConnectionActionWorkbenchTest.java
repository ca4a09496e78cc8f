/*
 * Workbench tests for editing a graph's DB connection and for the driver handling of DriverViewer.
 * The first test opens a graph with one JDBC connection and selects the connection's part in the
 * outline. It sends that part an open request, changes the URL in the dialog this opens, and
 * checks both the graph and undo. The other two tests build a DriverViewer in a child shell of the
 * fixture's shell. One checks that re-adding a driver without a library asks nothing; the other
 * checks that driver classes are found in a jar that appears only after a failed lookup.
 */
package com.tordarel.gui.actions;

import static com.tordarel.gui.WorkbenchFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.junit.Test;
import org.postgresql.Driver;

import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.runtime.CloverRuntimeException;
import com.tordarel.gui.wizard.DBConnectionDialog;
import com.tordarel.gui.wizard.MessageSink;
import com.tordarel.gui.wizard.dbconnection.DriverViewer;

/** A DB connection of a graph edited from the outline (double-click) in its dialog; its driver in the driver tree. */
public class EditDBConnectionActionWorkbenchTest {

	/**
	 * A minimal graph with one connection, JDBC0, and an empty phase 0. Its URL starts with
	 * "jdbc:", which is how the dialog's URL combo is recognised below.
	 */
	static final String GRAPH = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Graph id=\"g\" name=\"g\">\n<Global>\n"
			+ "<Connection id=\"JDBC0\" type=\"JDBC\" name=\"pg\" dbDriver=\"org.postgresql.Driver\" user=\"postgres\" password=\"postgres\""
			+ " dbURL=\"jdbc:postgresql://localhost:5432/postgres\"/>\n</Global>\n<Phase number=\"0\">\n</Phase>\n</Graph>\n";

	@Test
	public void editedUrlIsInTheGraph() throws Exception {
		IProject p = project("dbconn");
		MultiPageGraphEditor editor = openGraph(file(p, "graph/db.grf", GRAPH));
		ETLGraph graph = editor.getModel();
		Connection old = graph.getConnection("JDBC0");
		ConnectionEditPart2 part = (ConnectionEditPart2) editor.getGraphEditor().getOutlinePage().getEditPartRegistry().get(old);
		page().showView(IPageLayout.ID_OUTLINE);
		part.getViewer().select(part);
		spin();
		// The handler is registered before the request opens the dialog. It rewrites every CCombo
		// whose text starts with "jdbc:" and then presses Finish.
		onShell(DBConnectionDialog.class, s -> {
			for (CCombo c : all(s, CCombo.class)) {
				if (c.getText().startsWith("jdbc:")) c.setText("jdbc:postgresql://localhost:5432/template1");
			}
			press(s, IDialogConstants.FINISH_ID);
		});
		// REQ_OPEN is the request GEF sends on a double-click; the dialog it opens is handled by
		// the onShell handler above.
		part.performRequest(new Request(RequestConstants.REQ_OPEN));
		spin();
		assertEquals("jdbc:postgresql://localhost:5432/template1", graph.getConnection("JDBC0").getPropertyValue("dbURL").toString());
		// Undo must bring back the identical Connection instance, not merely an equal one, hence
		// assertSame.
		editor.getGraphEditor().getCommandStack().undo();
		assertSame(old, graph.getConnection("JDBC0"));
	}

	@Test
	public void knownDriverWithoutLibraryIsKept() {
		Shell s = new Shell(shell());
		try {
			DriverViewer drivers = new DriverViewer(s, s, (MessageSink) null, new ISelectionChangedListener[0], null);
			// The first add registers the driver. The message count is taken after it, so only the
			// two later adds are checked.
			drivers.addDriver("com.example.NoLibDriver", null);
			int asked = messagesClosed.size();
			// A null library and an empty one both stand for "no library". Each add must return
			// true without closing any further message box, so the count stays at asked.
			assertTrue(drivers.addDriver("com.example.NoLibDriver", null)); // a connection naming no library
			assertTrue(drivers.addDriver("com.example.NoLibDriver", ""));
			assertEquals(messagesClosed.toString(), asked, messagesClosed.size());
		} finally {
			s.dispose();
		}
	}

	@Test
	public void driversOfAJarMissingAtFirstAreFoundOnceItIsThere() throws Exception {
		Shell s = new Shell(shell());
		// createTempFile followed by delete gives a unique path with no file behind it, so the
		// first lookup must throw CloverRuntimeException.
		File jar = File.createTempFile("driver", ".jar");
		jar.delete();
		try {
			DriverViewer drivers = new DriverViewer(s, s, (MessageSink) null, new ISelectionChangedListener[0], null);
			String path = jar.toURI().toURL().toString();
			assertThrows(CloverRuntimeException.class, () -> drivers.findDriverClasses(path));
			// Copies the jar that holds the PostgreSQL Driver class, found through its code source
			// location, to that path. The same path string is then looked up again and must now
			// yield org.postgresql.Driver.
			Files.copy(Paths.get(Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()), jar.toPath());
			assertTrue(drivers.findDriverClasses(path).stream().anyMatch(c -> c.getName().equals(Driver.class.getName())));
		} finally {
			s.dispose();
			jar.delete();
		}
	}
}
