/*
 * Builds components and notes directly and runs single-element commands on them without an editor,
 * checking execute and undo. The plug-in fixture is started once for the class before any
 * component is created. The last test checks the configuration check of a reader for its required
 * file URL.
 */
package com.tordarel.gui.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tordarel.gui.PluginFixture;
import com.tordarel.gui.ConfigurationStatus2;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.Note;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;

/**
 * Graph editor operations on single elements, through the commands the editor's actions run.
 * Component types come from the plug-in's DefaultComponents.xml, read by its ComponentRegistry.
 */
public class GraphElementCommandsTest {

	@BeforeClass
	public static void startPlugin() {
		PluginFixture.start();
	}

	/**
	 * Returns a new reader each time, so tests never share a component.
	 */
	private static ETLComponent reader() {
		return new ETLComponent(ComponentRegistry.getInstance().getDescriptor("DATA_READER"));
	}

	/**
	 * One note starts open and one already folded, so undo must restore each note's own previous
	 * state rather than one common value.
	 */
	@Test
	public void foldNotesAndUndoToEachFormerState() {
		Note open = new Note("n1"), folded = new Note("n2");
		folded.setFolded(new ExBoolean(true));
		SetNoteFoldedCommand cmd = new SetNoteFoldedCommand(new Note[] { open, folded }, true);
		cmd.execute();
		assertTrue(open.isFolded().getValue());
		cmd.undo();
		assertFalse(open.isFolded().getValue());
		assertTrue(folded.isFolded().getValue());
	}

	@Test
	public void disableAndSetPhaseAreUndone() {
		ETLComponent c = reader();
		ComponentEnabledCommand disable = new ComponentEnabledCommand(new ETLComponent[] { c }, false);
		ComponentPhaseCommand phase = new ComponentPhaseCommand(c, new ExInteger(3));
		// The two commands are undone in reverse order of execution, as a stack would undo them;
		// the phase returns to 0, the value of a new reader.
		disable.execute();
		phase.execute();
		assertFalse(c.isEnabled());
		assertEquals(3, c.getPhase().getValue().intValue());
		phase.undo();
		disable.undo();
		assertTrue(c.isEnabled());
		assertEquals(0, c.getPhase().getValue().intValue());
	}

	/**
	 * The same restore-per-element rule as for notes: undo brings back true for the first edge and
	 * false for the second.
	 */
	@Test
	public void edgeDebugSetAndUndone() {
		Connector on = new Connector("e1"), off = new Connector("e2");
		on.setDebug(new ExBoolean(true));
		SetConnectionDebugCommand cmd = new SetConnectionDebugCommand(new Connector[] { on, off }, new ExBoolean(false));
		cmd.execute();
		assertFalse(on.getDebug().getValue());
		cmd.undo();
		assertTrue(on.getDebug().getValue());
		assertFalse(off.getDebug().getValue());
	}

	/**
	 * A new reader without a file URL gives exactly one warning naming File URL; disabling it
	 * empties the check, and a reader with fileURL set gives no findings at all.
	 */
	@Test
	public void checkReportsMissingRequiredPropertyOfEnabledComponentOnly() {
		ETLComponent c = reader();
		ConfigurationStatus2 status = c.checkConfig(null);
		assertEquals(1, status.size());
		assertEquals(ConfigurationStatus2.Severity.WARNING, status.get(0).getSeverity());
		assertTrue(status.get(0).getMessage(), status.get(0).getMessage().contains("File URL"));
		new ComponentEnabledCommand(new ETLComponent[] { c }, false).execute();
		assertTrue(c.checkConfig(null).isEmpty());
		ETLComponent set = reader();
		set.setPropertyValue("fileURL", new ExString("data/in.txt"));
		assertTrue(set.checkConfig(null).isEmpty());
	}
}
