/*
 * Creates a project with two CTL2 files that differ only in their return value, builds the CTL2
 * text merge viewer in a new shell with a DiffNode of the two files as input, and lets the display
 * process pending events. It then collects every StyledText under the shell and checks each
 * non-empty one. Each must colour the word "function", and together they must hold exactly the two
 * sources.
 */
package com.tordarel.gui.editors.ctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.jface.viewers.Viewer;
import org.junit.Test;

/** Compare With > Each Other on two .ctl files: the CTL compare viewer shows both, with CTL colouring. */
public class CtlMergeViewerWorkbenchTest {

	/**
	 * Depth-first walk that adds every StyledText under the control; because a StyledText is
	 * itself a Composite, its children are searched too.
	 */
	private static void texts(Control control, List<StyledText> found) {
		if (control instanceof StyledText) found.add((StyledText) control);
		if (control instanceof Composite) for (Control child : ((Composite) control).getChildren()) texts(child, found);
	}

	@Test
	public void twoCtlFilesAreShownSideBySideColoured() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("compared");
		project.create(null);
		project.open(null);
		String[] sources = { "//#CTL2\nfunction integer transform() {\n\treturn ALL;\n}\n", "//#CTL2\nfunction integer transform() {\n\treturn OK;\n}\n" };
		project.getFile("a.ctl").create(new ByteArrayInputStream(sources[0].getBytes(StandardCharsets.UTF_8)), true, null);
		project.getFile("b.ctl").create(new ByteArrayInputStream(sources[1].getBytes(StandardCharsets.UTF_8)), true, null);
		Shell shell = new Shell(Display.getCurrent());
		try {
			Viewer viewer = new CTL2TextMergeViewerCreator().createViewer(shell, new CompareConfiguration());
			viewer.setInput(new DiffNode(new ResourceNode(project.getFile("a.ctl")), new ResourceNode(project.getFile("b.ctl"))));
			// readAndDispatch returns false once no event is waiting, so the loop ends when the
			// queue is empty.
			while (Display.getCurrent().readAndDispatch()) {
				// let the viewer lay out and colour its documents
			}
			List<StyledText> shown = new ArrayList<StyledText>();
			texts(shell, shown);
			List<String> contents = new ArrayList<String>();
			for (StyledText text : shown) {
				// Only non-empty texts are counted, so an empty StyledText in the viewer does not
				// count as one of the two sides.
				if (text.getText().length() == 0) continue;
				contents.add(text.getText());
				// Both sources start with "//#CTL2\n", eight characters, so "function" is at
				// offset 8, and a style with a foreground colour there shows the keyword was
				// coloured.
				StyleRange keyword = text.getStyleRangeAtOffset(text.getText().indexOf("function"));
				assertTrue(text.getText(), keyword != null && keyword.foreground != null);
			}
			assertEquals(2, contents.size());
			assertTrue(contents.toString(), contents.contains(sources[0]) && contents.contains(sources[1]));
		} finally {
			// Disposing the shell also disposes the viewer's controls.
			shell.dispose();
		}
	}
}
