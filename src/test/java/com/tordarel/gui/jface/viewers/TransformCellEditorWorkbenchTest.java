package com.tordarel.gui.jface.viewers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.aldetec.metadata.DataRecordMetadata;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.transform.VariablesViewer;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.editors.transform.model.TransformMappingModelTE;
import com.tordarel.gui.editors.transform.model.TransformVariable;
import com.tordarel.gui.jface.dialogs.TransformEditorDialog;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;

/** The visual mapping of the transform editor, there and back. */
public class TransformCellEditorWorkbenchTest {

	public static final String GRAPH = WorkbenchFixture.GRAPH
			.replace("</Global>", "<Metadata id=\"Metadata1\">\n<Record name=\"out\" type=\"delimited\" fieldDelimiter=\";\" recordDelimiter=\"\\n\">\n"
					+ "<Field name=\"name\" type=\"string\"/>\n<Field name=\"years\" type=\"integer\"/>\n</Record>\n</Metadata>\n</Global>")
			.replace("<Node id=\"TRASH0\"", "<Node id=\"REFORMAT0\" type=\"REFORMAT\" guiX=\"150\" guiY=\"20\"/>\n<Node id=\"TRASH0\"")
			.replace("toNode=\"TRASH0:0\" metadata=\"Metadata0\"/>", "toNode=\"REFORMAT0:0\" metadata=\"Metadata0\"/>\n"
					+ "<Edge id=\"Edge1\" fromNode=\"REFORMAT0:0\" toNode=\"TRASH0:0\" metadata=\"Metadata1\"/>");

	@Test
	public void automappedFieldsReachTheSourceAndReopenAsMapping() throws Exception {
		ETLComponent reformat = WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("mapping"), "graph/map.grf", GRAPH))
				.getModel().getComponent("REFORMAT0");
		Shell parent = new Shell(WorkbenchFixture.shell());
		TransformEditorDialog dialog = null;
		try {
			TransformCellEditor cell = new TransformCellEditor(parent, null, reformat, "transform", null, false, null, null);
			dialog = open(cell, cell.getInitialValue(true));
			CTabFolder tabs = find(dialog.getShell(), CTabFolder.class, null);
			assertEquals("a new transform opens as a mapping", 0, tabs.getSelectionIndex());
			find(tabs, ToolItem.class, "Automap by name").notifyListeners(SWT.Selection, null);
			find(dialog.getShell(), Button.class, "OK").notifyListeners(SWT.Selection, null);
			String code = dialog.getValue();
			assertTrue(code, code.contains("$out.0.name = $in.0.name;"));
			assertFalse(code, code.contains("years"));

			dialog = open(cell, code);
			tabs = find(dialog.getShell(), CTabFolder.class, null);
			assertEquals("the mapping reopens as a mapping", 0, tabs.getSelectionIndex());
			assertTrue(tabs.getSelection().getControl().isVisible());
			assertFalse("the read-only panel is hidden", find(tabs, Label.class, "Warning:\n  This transformation cannot be edited").isVisible());
		} finally {
			if (dialog != null) dialog.close();
			parent.dispose();
		}
	}

	/** One click on a row of templated Java's Transformations list opens the inline editor on the row's text, and the edit reaches the mapping. */
	@Test
	public void templatedJavaRowEditsInline() throws Exception {
		Shell parent = new Shell(WorkbenchFixture.shell());
		try {
			TransformCellEditor cell = reformatCell(parent, "inline.grf");
			String[] shown = new String[1];
			WorkbenchFixture.onDialog(s -> {
				WorkbenchFixture.spin(1000);
				Table table = WorkbenchFixture.find(s, Table.class).stream().filter(t -> t.getColumn(0).getText().equals("Transformations")).findFirst().get();
				table.setSelection(0);
				Rectangle row = table.getItem(0).getBounds(0);
				Event click = new Event();
				click.x = row.x + 5;
				click.y = row.y + row.height / 2;
				click.button = 1;
				click.count = 1;
				table.notifyListeners(SWT.MouseDown, click);
				Text text = WorkbenchFixture.find(table, Text.class).stream().filter(Text::isVisible).findFirst().get();
				shown[0] = text.getText();
				text.setText("${in.0.name}");
				text.notifyListeners(SWT.DefaultSelection, new Event());
				WorkbenchFixture.press(WorkbenchFixture.button(s, "OK"));
			});
			cell.setValue(new ExString("\t${out.0.years} = ${in.0.age};\n"));
			String code = String.valueOf(cell.openDialogBox(cell.getControl()));
			assertEquals("${in.0.age}", shown[0]);
			assertEquals("\t${out.0.years} = ${in.0.name};\n", code);
		} finally {
			parent.dispose();
		}
	}

	/** Templated Java in the editor's own layout opens as a mapping, Automap adds to it, and the code OK gives opens as a mapping again; so does a record mapping, with its output. */
	@Test
	public void templatedJavaOpensAsMappingAndRoundTrips() throws Exception {
		Shell parent = new Shell(WorkbenchFixture.shell());
		try {
			TransformCellEditor cell = reformatCell(parent, "java.grf");
			String code = edit(cell, "\t${out.0.years} = ${in.0.age};\n", true);
			assertEquals("\t${out.0.years} = ${in.0.age};\n\t${out.0.name} = ${in.0.name};\n", code);
			assertEquals(code, edit(cell, code, false));
			assertEquals("\t${out.0.*} = ${in.0.*};\n", edit(cell, "\t${out.0.*} = ${in.0.*};\n", false));
		} finally {
			parent.dispose();
		}
	}

	/** A Data Generator's mapping of a random function, as its editor writes it, opens as a mapping and OK gives it back. */
	@Test
	public void generatorMappingRoundTrips() throws Exception {
		Shell parent = new Shell(WorkbenchFixture.shell());
		try {
			RecordGenerateCellEditor cell = generatorCell(parent, "graph/generate.grf");
			String code = cell.getInitialValue(true).replace("generate() {\n", "generate() {\n\t$out.0.age = randomInteger();\n");
			assertEquals(code, edit(cell, code, false));
		} finally {
			parent.dispose();
		}
	}

	/** The variables tab made without a configuration offers the built-in type names. */
	@Test
	public void variablesTabWithoutConfigurationOffersBuiltInTypes() throws Exception {
		Shell parent = new Shell(WorkbenchFixture.shell());
		try {
			TransformEditorConfiguration conf = new TransformEditorConfiguration();
			TransformCellEditor cell = reformatCell(parent, "variables.grf");
			conf.setComponentProvider(cell.metadataProvider);
			conf.setPortTEFactory(cell.getPortTEFactory());
			conf.setGraph(cell.component.getGraph());
			TransformMappingModelTE model = new TransformMappingModelTE.Factory().create(conf, "");
			Table table = (Table) new VariablesViewer(parent, model, null, null).getTableControl();
			assertArrayEquals(TransformVariable.getCloverTypeNames(false), find(table, CCombo.class, null).getItems());
		} finally {
			parent.dispose();
		}
	}

	/** The transform cell editor of the Reformat of a graph opened from a file of that name, as the Properties view gives it. */
	private static TransformCellEditor reformatCell(Shell parent, String name) throws Exception {
		ETLComponent reformat = WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("mapping"), "graph/" + name, GRAPH))
				.getModel().getComponent("REFORMAT0");
		return new TransformCellEditor(parent, null, reformat, "transform", null, false, null, new ElementPropertySource(reformat));
	}

	/** Opens the cell editor's dialog on the code, asserts that it shows the mapping, automaps if asked, and gives what OK stores. */
	private static String edit(AbstractTransformCellEditor cell, String code, boolean automap) {
		boolean[] mapping = new boolean[1];
		WorkbenchFixture.onDialog(s -> {
			WorkbenchFixture.spin(1000);
			CTabFolder tabs = find(s, CTabFolder.class, null);
			mapping[0] = tabs.getSelectionIndex() == 0 && !find(tabs, Label.class, "Warning:\n  This transformation cannot be edited").isVisible();
			if (automap) find(tabs, ToolItem.class, "Automap by name").notifyListeners(SWT.Selection, null);
			WorkbenchFixture.press(WorkbenchFixture.button(s, "OK"));
		});
		cell.setValue(new ExString(code));
		String stored = String.valueOf(cell.openDialogBox(cell.getControl()));
		assertTrue("opens as a mapping: " + code, mapping[0]);
		return stored;
	}

	/** The transform editor dialog as the cell editor sets it up for CTL2 code. */
	private static TransformEditorDialog open(TransformCellEditor cell, String code) throws Exception {
		TransformEditorConfiguration conf = new TransformEditorConfiguration();
		conf.setTransformType(cell.getId());
		conf.setComponentProvider(cell.metadataProvider);
		conf.setGraph(cell.component.getGraph());
		conf.setComponentId(cell.component.getId());
		conf.setPortTreeContentProviderProvider(cell.getPortTreeContentProviderProvider());
		conf.setPortTreeLabelProviderProvider(cell.getPortTreeLabelProviderProvider());
		conf.setPortTEFactory(cell.getPortTEFactory());
		conf.setCharset(cell.getCharset());
		conf.setEngineGraph(cell.component.getGraph().createTransformationGraphForCompiler());
		conf.setCTL(true);
		conf.setNewCTL(true);
		DataRecordMetadata[] in = cell.metadataProvider.getInMetadata().toEngineMetadataListStrictly().toArray(new DataRecordMetadata[0]);
		DataRecordMetadata[] out = cell.metadataProvider.getOutMetadata().toEngineMetadataListStrictly().toArray(new DataRecordMetadata[0]);
		conf.setCTLTextEditor(!cell.isSimpleTransform(conf.getEngineGraph(), in, out, code, cell.getCharset()));
		TransformEditorDialog dialog = new TransformEditorDialog(WorkbenchFixture.shell(), "Transform", code, cell.getInitialValue(true), null, conf);
		dialog.setBlockOnOpen(false);
		dialog.open();
		WorkbenchFixture.spin(500);
		return dialog;
	}

	/** The first widget of that type under the control whose text or tooltip starts with the given text (any, if null). */
	public static <T> T find(Control control, Class<T> type, String text) {
		if (type.isInstance(control) && (text == null || text(control).startsWith(text))) return type.cast(control);
		if (control instanceof ToolBar) {
			for (ToolItem item : ((ToolBar) control).getItems()) {
				String t = item.getToolTipText() != null ? item.getToolTipText() : item.getText();
				if (type.isInstance(item) && t.startsWith(text)) return type.cast(item);
			}
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String text(Control control) {
		return control instanceof Button ? ((Button) control).getText() : control instanceof Label ? ((Label) control).getText() : "";
	}

	/** Templated Java of a port the Reformat lacks opens, and OK gives it back: with no such output port on the Source tab, its mapping tab read-only. */
	@Test
	public void templatedJavaOfMissingPortOpens() throws Exception {
		Shell parent = new Shell(WorkbenchFixture.shell());
		try {
			TransformCellEditor cell = reformatCell(parent, "port.grf");
			assertEquals("Source tab, read-only mapping", "1 true", openMissingPort(cell, "\t${out.3.*} = ${in.0.*};\n"));
			assertNotNull("opens", openMissingPort(cell, "\t${out.0.*} = ${in.3.*};\n"));
		} finally {
			parent.dispose();
		}
	}

	/** Opens the cell editor's dialog on the code, asserts that OK gives it back, and tells the tab it opened on and whether the mapping tab then shows the read-only panel's warning (null if it did not open). */
	private static String openMissingPort(AbstractTransformCellEditor cell, String code) {
		String[] shown = new String[1];
		WorkbenchFixture.onDialog(s -> {
			WorkbenchFixture.spin(1000);
			CTabFolder tabs = find(s, CTabFolder.class, null);
			shown[0] = tabs.getSelectionIndex() + " ";
			tabs.setSelection(0);
			tabs.notifyListeners(SWT.Selection, new Event());
			WorkbenchFixture.spin(1000);
			shown[0] += find(tabs, Label.class, "Warning:").isVisible();
			WorkbenchFixture.press(WorkbenchFixture.button(s, "OK"));
		});
		cell.setValue(new ExString(code));
		assertEquals(code, String.valueOf(cell.openDialogBox(cell.getControl())));
		return shown[0];
	}

	/** In a Data Generator's mapping, choosing a random function shows its parameters with the random seed. */
	@Test
	public void generatorFunctionShowsItsSeed() throws Exception {
		Shell parent = new Shell(WorkbenchFixture.shell());
		try {
			RecordGenerateCellEditor cell = generatorCell(parent, "graph/seed.grf");
			StringBuilder shown = new StringBuilder();
			WorkbenchFixture.onDialog(s -> {
				WorkbenchFixture.spin(1000);
				for (Tree tree : WorkbenchFixture.find(s, Tree.class))
					for (TreeItem port : tree.getItems())
						for (TreeItem field : port.getItems())
							if (field.getText().startsWith("randomInteger(")) {
								tree.setSelection(field);
								Event select = new Event();
								select.item = field;
								tree.notifyListeners(SWT.Selection, select);
							}
				WorkbenchFixture.spin();
				for (Table table : WorkbenchFixture.find(s, Table.class))
					if (table.getColumnCount() == 2 && table.getColumn(0).getText().equals("Parameter"))
						for (int i = 0; i < table.getItemCount(); i++) shown.append(i > 0 ? ", " : "").append(table.getItem(i).getText(0));
				WorkbenchFixture.press(WorkbenchFixture.button(s, "OK"));
			});
			cell.setValue(new ExString(cell.getInitialValue(true)));
			cell.openDialogBox(cell.getControl());
			assertEquals("min, max, random seed", shown.toString());
		} finally {
			parent.dispose();
		}
	}

	/** The generate cell editor of a Data Generator in a new graph of the given file. */
	private static RecordGenerateCellEditor generatorCell(Shell parent, String graphFile) throws Exception {
		ETLComponent generator = WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("mapping"), graphFile,
				WorkbenchFixture.GRAPH.replace("\"DATA_READER\"", "\"DATA_GENERATOR\""))).getModel().getComponent("DATA_READER0");
		return new RecordGenerateCellEditor(parent, null, generator, "generate", null, new ElementPropertySource(generator));
	}
}
