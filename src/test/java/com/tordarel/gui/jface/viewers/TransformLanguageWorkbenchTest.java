/*
 * Checks that CTL2 code with no header line opens in a TransformEditorDialog whose configuration
 * reports new CTL. The helper open() first schedules a self-repeating display timer and then calls
 * the blocking openDialogBox. The timer closes the first matching active dialog and leaves it in
 * the static field opened. The test builds its graph straight from XML text and then reads the
 * dialog's private configuration field through reflection.
 */
package com.tordarel.gui.jface.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.jface.dialogs.TransformEditorDialog;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.model.builder.ETLGraphBuilder;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class TransformLanguageWorkbenchTest {

	/**
	 * The timer callback writes this field while openDialogBox is still blocking, and each call to
	 * open resets it to null first.
	 */
	private static Object opened;

	/** Opens the reformat's transform cell editor on the code; the dialog it opened, closed as soon as it shows. */
	private static Object open(ETLComponent reformat, Shell shell, String code) {
		TransformCellEditor editor = new TransformCellEditor(shell, new LabelProvider(), reformat, "transform", null, false, new HashMap<String, ExString>(), new ElementPropertySource(reformat));
		editor.setValue(new ExString(code));
		opened = null;
		Display display = shell.getDisplay();
		// A one-element array lets the lambda schedule itself again, since a lambda cannot refer
		// to the variable it is being assigned to.
		Runnable[] closer = new Runnable[1];
		closer[0] = () -> {
			Shell active = display.getActiveShell();
			Object dialog = active == null ? null : active.getData();
			// Only a MessageDialog, or shell data whose class name ends in "EditorDialog", is
			// taken. When there is another active shell or none at all, the timer polls again
			// every 100 ms.
			if (dialog != null && (dialog instanceof MessageDialog || dialog.getClass().getName().endsWith("EditorDialog"))) {
				// The first dialog found is kept; one closed later does not replace it.
				opened = opened == null ? dialog : opened;
				active.close();
			} else {
				// Rescheduling keeps the poll alive until a dialog shows. Without it, a dialog
				// that appeared after the first tick would stay open and openDialogBox would never
				// return.
				display.timerExec(100, closer[0]);
			}
		};
		// The timer is scheduled before openDialogBox, because that call runs the dialog's event
		// loop and returns only once the dialog has closed.
		display.timerExec(100, closer[0]);
		editor.openDialogBox(shell);
		return opened;
	}

	/** CTL2 code without a header line opens in the transform editor as CTL2 (not as Java source). */
	@Test
	public void headerlessCtlOpensInTheCtlEditor() throws Exception {
		String grf = "<Graph name='g'><Global><Metadata id='m'><Record name='r' type='delimited' fieldDelimiter=';' recordDelimiter='\\n'>"
				+ "<Field name='name' type='string'/></Record></Metadata></Global><Phase number='0'><Node id='r' type='DATA_READER'/>"
				+ "<Node id='t' type='REFORMAT'/><Node id='w' type='TRASH'/><Edge id='e0' fromNode='r:0' toNode='t:0' metadata='m'/>"
				+ "<Edge id='e1' fromNode='t:0' toNode='w:0' metadata='m'/></Phase></Graph>";
		// Edges e0 and e1 both carry metadata m, whose single string field name is the field the
		// transform code maps from $in.0 to $out.0.
		ETLGraph graph = new ETLGraphBuilder().build(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(grf.getBytes("UTF-8"))),
				new ETLGraph(null, new ResourceLoader(null)), false);
		Shell shell = new Shell(Display.getDefault());
		try {
			// configuration is private to TransformEditorDialog, so reflection is the test's only
			// way to see which language the dialog was set up for.
			Field configuration = TransformEditorDialog.class.getDeclaredField("configuration");
			configuration.setAccessible(true);
			// The code starts directly with the function declaration, with no header comment line.
			Object ctl = open(graph.getComponent("t"), shell, "function integer transform() {\n\t$out.0.name = $in.0.name;\n\treturn ALL;\n}\n");
			assertTrue(String.valueOf(ctl), ctl instanceof TransformEditorDialog);
			assertEquals(true, ((TransformEditorConfiguration) configuration.get(ctl)).isNewCTL());
		} finally {
			shell.dispose();
		}
	}
}
