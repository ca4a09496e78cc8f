/*
 * Checks resources that are looked up at run time. The first test walks the folder GuiPlugin was
 * loaded from. For each class whose name ends in Messages and that extends NLS, it collects every
 * public static non-final field whose value is null or starts with NLS's missing-message text. The
 * second test expects a runtime repository to reject an unknown id with the id in the message. The
 * third expects the SQL editor's completion items to include SELECT.
 */
package com.tordarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tordarel.gui.editors.query.Proposal;
import com.tordarel.gui.editors.query.SQLQueryEditor;
import com.tordarel.gui.plugin.runtime.BaseRuntimeRepository;
import com.tordarel.gui.plugin.runtime.NamedRuntime;

/** The resources the code loads: every message bundle resolves, and the query editor proposes the keywords of its list. */
public class MessageResourcesTest {

	@BeforeClass
	public static void startPlugin() {
		PluginFixture.start();
		Display.getDefault();
	}

	@Test
	public void everyMessageClassFieldIsResolved() throws Exception {
		// The location GuiPlugin's classes were loaded from is the root of the scan.
		Path classes = Paths.get(GuiPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> unresolved = new ArrayList<>();
		int messageClasses = 0;
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith("Messages.class"))::iterator) {
				// Turns the path relative to the root into a class name, e.g. a/b/XMessages.class
				// into a.b.XMessages.
				String name = classes.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
				// Loaded without initialising; reading a field below runs the class's static
				// setup, which is what fills the messages.
				Class<?> c = Class.forName(name, false, getClass().getClassLoader());
				if (!NLS.class.isAssignableFrom(c)) continue;
				messageClasses++;
				for (Field f : c.getDeclaredFields()) {
					// Keeps fields whose modifiers include public and static but not final; a
					// public static final field is skipped.
					if ((f.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL)) != (Modifier.PUBLIC | Modifier.STATIC)) continue;
					String text = (String) f.get(null);
					if (text == null || text.startsWith("NLS missing message")) unresolved.add(name + "." + f.getName());
				}
			}
		}
		// Pins how many message classes the scan finds, so one it stops finding fails here.
		assertEquals(26, messageClasses);
		assertEquals("[]", unresolved.toString());
	}

	@Test
	public void unknownRuntimeIsReportedWithItsId() {
		BaseRuntimeRepository<NamedRuntime> repository = new BaseRuntimeRepository<NamedRuntime>() {
			@Override
			public NamedRuntime getDefaultRuntime() {
				return null;
			}
		};
		try {
			repository.getRuntime("no.such.runtime");
			fail();
		} catch (RuntimeException e) {
			assertEquals("No runtime with the ID no.such.runtime is registered.", e.getMessage());
		}
	}

	@Test
	public void queryEditorProposesTheKeywordsOfItsList() {
		List<String> proposals = new ArrayList<>();
		for (Proposal p : SQLQueryEditor.buildCompletionItems(null, null)) proposals.add(p.getName());
		// The collected proposal names are the failure message.
		assertTrue(proposals.toString(), proposals.contains("SELECT"));
	}
}
