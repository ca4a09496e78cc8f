/*
 * Builds a graph with a REFORMAT node, opens that node's transform property in a
 * TransformCellEditor, and checks the dialog that opens. The handler given to
 * WorkbenchFixture.onDialog is registered before openDialogBox is called, because that call
 * returns only after the dialog is gone. The handler collects the dialog's tab titles and presses
 * OK. The test then expects the value returned to equal the code that was set, and expects at
 * least one tab title, with none empty and none marked "NLS missing".
 */
package com.tordarel.gui.jface.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;

/** The transform editor opens from a component's transform property with its labels, and OK gives back the code. */
public class TransformEditorDialogWorkbenchTest {

	private static final String CODE = "//#CTL2\nfunction integer transform() {\n\t$out.0.* = $in.0.*;\n\treturn ALL;\n}\n";

	@Test
	public void opensWithItsTabsAndGivesTheCodeBack() throws Exception {
		// The first replace puts a REFORMAT0 node before TRASH0. The second makes every "TRASH0:0"
		// reference point at "REFORMAT0:0", so the edge into the trash now ends at the reformat.
		ETLComponent reformat = WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("transformEditor"), "graph/t.grf",
				WorkbenchFixture.GRAPH.replace("<Node id=\"TRASH0\"", "<Node id=\"REFORMAT0\" type=\"REFORMAT\"/>\n<Node id=\"TRASH0\"")
						.replace("TRASH0:0", "REFORMAT0:0"))).getModel().getComponent("REFORMAT0");
		// A child of the fixture shell gives the dialog a parent, and the finally block disposes
		// it.
		Shell parent = new Shell(WorkbenchFixture.shell());
		List<String> tabs = new ArrayList<>();
		try {
			TransformCellEditor cell = new TransformCellEditor(parent, null, reformat, "transform", null, false, null,
					new ElementPropertySource(reformat));
			WorkbenchFixture.onDialog(s -> {
				for (CTabFolder folder : WorkbenchFixture.find(s, CTabFolder.class))
					for (CTabItem item : folder.getItems()) tabs.add(item.getText());
				WorkbenchFixture.press(WorkbenchFixture.button(s, "OK"));
			});
			cell.setValue(new ExString(CODE));
			assertEquals(CODE, String.valueOf(cell.openDialogBox(parent)));
		} finally {
			parent.dispose();
		}
		// This is checked after the finally block, and the message shows the collected titles when
		// the check fails.
		assertTrue(tabs.toString(), !tabs.isEmpty() && tabs.stream().noneMatch(t -> t.isEmpty() || t.contains("NLS missing")));
	}
}
