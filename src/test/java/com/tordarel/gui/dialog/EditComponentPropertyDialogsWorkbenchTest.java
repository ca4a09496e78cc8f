/*
 * Opens one shared graph with a node for each component type under test, then exercises the
 * dialogs that the property editors of these nodes open. The edit helper opens a component's
 * EditComponentDialog and gets the editor for the property. That editor is either created from the
 * dialog's property source or activated by clicking the property's cell in the Properties view.
 * The helper then presses the editor's button while a display timer finds the dialog that opens,
 * drives it and presses the chosen button. Finally it applies the cell value, executes the edit
 * dialog's command on the graph editor's stack and returns the dialog, so the tests can read the
 * model and the command stack. The tests share the graph, so an edit one test makes stays visible
 * to the others.
 */
package com.tordarel.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertySheet;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tordarel.gui.ComponentEditorTabs;
import com.tordarel.gui.FieldModel;
import com.tordarel.gui.XMLNodeModel;
import com.tordarel.gui.XmlSchemaReaderSetup;
import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.mapping.modular.EditorsMappingModularMessages;
import com.tordarel.gui.editors.tree.reader.TreeMappingEditor;
import com.tordarel.gui.editors.tree.reader.XmlMappingViewer;
import com.tordarel.gui.editors.tree.reader.validation.MappingValidator;
import com.tordarel.gui.editors.tree.reader.validation.ValidationResult.ValidityType;
import com.tordarel.gui.jface.dialogs.AttachmentDialog;
import com.tordarel.gui.jface.dialogs.XmlSchemaGeneratorDialog;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;

/**
 * Property dialogs opened from the edit dialog of components of the palette's definitions
 * (DefaultComponents.xml), each through the toolkit of its property type; the value OK gives lands in the model.
 */
public class EditComponentPropertyDialogsWorkbenchTest {

	/**
	 * Set once in openGraph; propertySourceDialogFromPropertiesView reassigns it after opening the
	 * graph again.
	 */
	private static ETLGraph graph;

	@BeforeClass
	public static void openGraph() throws Exception {
		IProject p = WorkbenchFixture.project("propertyDialogs");
		StringBuilder g = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Graph id=\"g\" name=\"g\">\n<Global>\n"
				+ "<Metadata id=\"M\"><Record name=\"person\" type=\"delimited\" fieldDelimiter=\";\" recordDelimiter=\"\\n\">"
				+ "<Field name=\"name\" type=\"string\"/><Field name=\"age\" type=\"integer\"/></Record></Metadata>\n"
				+ "</Global>\n<Phase number=\"0\">\n");
		// Each row holds a node id, a component type, the number of input ports to feed and
		// optional extra attributes. For example, HJ gets generators G0 and G1 on ports 0 and 1,
		// so G0 is the generator that later cases use directly.
		String[][] nodes = { { "HJ", "EXT_HASH_JOIN", "2", "joinKey=\"$name=$name\"" }, { "MJ", "EXT_MERGE_JOIN", "2" }, { "RJ", "RELATIONAL_JOIN", "2" },
				{ "AJ", "APROX_MERGE_JOIN", "2" }, { "AG", "AGGREGATE", "1" }, { "FM", "FIELD_MAPPER", "1" }, { "DD", "DEDUP", "1" },
				{ "SO", "EXT_SORT", "1" }, { "DO", "DB_OUTPUT_TABLE", "1" }, { "DX", "DB_EXECUTE", "1", "sqlQuery=\"insert into t values(?)\"" }, { "XW", "EXT_XML_WRITER", "1" },
				{ "PA", "PARTITION", "1", "partitionKey=\"name\"" }, { "EM", "EMAIL_SENDER", "1" }, { "OW", "ORACLE_DATA_WRITER", "1" },
				{ "XR", "XML_READER", "0" }, { "SR", "SPREADSHEET_READER", "0" }, { "SX", "SYS_EXECUTE", "0" },
				{ "HC", "HTTP_CONNECTOR", "0" }, { "JR", "JMS_READER", "0" }, { "XE", "XML_EXTRACT", "0" },
				{ "XL", "XLS_READER", "0", "fileURL=\"./data/people.xlsx\" metadataRow=\"1\"" } };
		// Counts generators over all nodes, so every generator id and edge id is unique.
		int gen = 0;
		for (String[] n : nodes) {
			g.append("<Node id=\"").append(n[0]).append("\" type=\"").append(n[1]).append("\" ").append(n.length > 3 ? n[3] : "").append("/>\n");
			// port and gen advance together: one generator and one edge for each fed port.
			for (int port = 0; port < Integer.parseInt(n[2]); port++, gen++) {
				g.append("<Node id=\"G").append(gen).append("\" type=\"DATA_GENERATOR\"/>\n<Edge id=\"E").append(gen)
						.append("\" fromNode=\"G").append(gen).append(":0\" toNode=\"").append(n[0]).append(':').append(port)
						.append("\" metadata=\"M\"/>\n");
			}
			// Only these types get a TRASH node on output port 0, with metadata M; for FM, for
			// instance, that is node TFM and edge OFM.
			if (n[1].matches("EXT_HASH_JOIN|EXT_MERGE_JOIN|RELATIONAL_JOIN|AGGREGATE|FIELD_MAPPER|XLS_READER")) {
				g.append("<Node id=\"T").append(n[0]).append("\" type=\"TRASH\"/>\n<Edge id=\"O").append(n[0]).append("\" fromNode=\"")
						.append(n[0]).append(":0\" toNode=\"T").append(n[0]).append(":0\" metadata=\"M\"/>\n");
			}
		}
		graph = WorkbenchFixture.openGraph(WorkbenchFixture.file(p, "graph/dialogs.grf", g + "</Phase>\n</Graph>\n")).getModel();
	}

	/** The XLS reader's field mapping, mapped automatically to the header cells of its sheet, keeps each field's column. */
	@Test
	public void xlsMappingByCell() throws Exception {
		// Writes the workbook at project/data/people.xlsx, the file that XL's fileURL
		// ./data/people.xlsx names.
		File data = new File(WorkbenchFixture.project("propertyDialogs").getLocation().toFile(), "data/people.xlsx");
		data.getParentFile().mkdirs();
		// The header has name in column A and age in column B. Automapping must therefore give
		// "$name:=#A;$age:=#B;".
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(data)) {
			XSSFRow header = workbook.createSheet("People").createRow(0);
			header.createCell(0).setCellValue("name");
			header.createCell(1).setCellValue("age");
			workbook.write(out);
		}
		// Presses every button whose tooltip is the automapping tooltip, then OK.
		edit("XL", "fieldMap", dialog -> WorkbenchFixture.all(dialog.getShell(), Button.class).stream()
				.filter(b -> EditorsMappingModularMessages.MappingEditor_automapping_tooltip.equals(b.getToolTipText()))
				.forEach(WorkbenchFixture::press));
		assertEquals("$name:=#A;$age:=#B;", value("XL", "fieldMap"));
	}

	/**
	 * The system execute's Properties dialog shows the component's properties; an edit there lands in the
	 * component on OK and not on Cancel.
	 */
	@Test
	public void propertySourceDialogEditsComponent() throws Exception {
		String before = value("SX", "workingDirectory");
		// Cancels the Properties dialog after changing the working directory. The value read
		// before must still be there.
		edit("SX", "propertySource", false, IDialogConstants.CANCEL_ID, edit -> {}, dialog -> workingDirectory(dialog, "./dropped"));
		assertEquals(before, value("SX", "workingDirectory"));
		edit("SX", "propertySource", dialog -> workingDirectory(dialog, "./work"));
		assertEquals("./work", value("SX", "workingDirectory"));
	}

	/** The Properties dialog opened from the edit dialog shows the edits pending there. */
	@Test
	public void propertySourceDialogShowsPendingEdits() throws Exception {
		// One-element array so the drive lambda can hand out what the sheet showed.
		String[] shown = { null };
		// prepare sets "./pending" in the edit dialog's own sheet before the Properties dialog
		// opens; drive passes null and so only reads.
		edit("SX", "propertySource", false, IDialogConstants.CANCEL_ID, edit -> workingDirectory(edit, "./pending"),
				dialog -> shown[0] = workingDirectory(dialog, null));
		assertEquals("./pending", shown[0]);
	}

	/**
	 * The Properties dialog from the Properties view, through its own cell: Cancel leaves the component as it was; OK's edit is undone
	 * by the editor's Undo, and nothing logs an error.
	 */
	@Test
	public void propertySourceDialogFromPropertiesView() throws Exception {
		// Collects every status logged while the listener is registered; the test ends by
		// requiring the list to be empty.
		ArrayList<IStatus> errors = new ArrayList<>();
		ILogListener listener = (status, plugin) -> errors.add(status);
		Platform.addLogListener(listener);
		try {
			graph = WorkbenchFixture.openGraph(WorkbenchFixture.project("propertyDialogs").getFile("graph/dialogs.grf")).getModel(); // the view shows an open editor
			String before = value("SX", "workingDirectory");
			edit("SX", "propertySource", true, IDialogConstants.CANCEL_ID, edit -> {}, dialog -> workingDirectory(dialog, "./cancelled"));
			assertEquals(before, value("SX", "workingDirectory"));
			edit("SX", "propertySource", true, IDialogConstants.OK_ID, edit -> {}, dialog -> workingDirectory(dialog, "./view"));
			assertEquals("./view", value("SX", "workingDirectory"));
			// Undoes the command that edit executed on the graph editor's stack; the component
			// must be back at its earlier value.
			graph.getGraphEditor().getCommandStack().undo();
			assertEquals(before, value("SX", "workingDirectory"));
			assertEquals(new ArrayList<IStatus>(), errors);
		} finally {
			Platform.removeLogListener(listener);
		}
	}

	/** Sets the Working directory of the dialog's sheet to value, unless null; returns what the sheet showed before. */
	private static String workingDirectory(Dialog dialog, String value) {
		// Only the first Tree found is searched, and only items that sit directly under its
		// top-level items.
		Tree tree = find(dialog.getShell(), Tree.class);
		for (TreeItem category : tree.getItems()) {
			for (TreeItem item : category.getItems()) {
				if (item.getText().equals("Working directory")) {
					IPropertySheetEntry entry = (IPropertySheetEntry) item.getData();
					String shown = entry.getValueAsString();
					if (value == null) return shown;
					// Setting the editor's value and then applying it is how the sheet commits a
					// cell edit, so the new value passes through the entry to its source.
					entry.getEditor(tree).setValue(value);
					entry.applyEditorValue();
					return shown;
				}
			}
		}
		return null;
	}

	/**
	 * Shorthand for the usual case: no Properties view, no preparation, and OK pressed at the end.
	 */
	private static Dialog edit(String componentId, String property, Consumer<Dialog> drive) throws Exception {
		return edit(componentId, property, false, IDialogConstants.OK_ID, edit -> {}, drive);
	}

	/**
	 * Opens the edit dialog of the component, on which prepare acts, the editor its toolkit gives the property and,
	 * through that editor's button, the property's dialog; drive acts on that dialog, then the button buttonId. The edit
	 * dialog's command is run on the editor's stack. With view, the editor is the cell editor that the Properties view,
	 * showing the component, activates for the property instead. Returns the property dialog.
	 */
	private static Dialog edit(String componentId, String property, boolean view, int buttonId, Consumer<Dialog> prepare, Consumer<Dialog> drive)
			throws Exception {
		ETLComponent component = graph.getComponent(componentId);
		// With view, the cell comes from the Properties view before the edit dialog opens;
		// otherwise it is set below from the created cell editor.
		Composite cell = view ? viewCell(component, property) : null;
		EditComponentDialog edit = new EditComponentDialog(WorkbenchFixture.shell(), component, null);
		// With blocking off, open returns at once, so the test keeps running on the UI thread
		// while the dialog is shown.
		edit.setBlockOnOpen(false);
		edit.open();
		try {
			prepare.accept(edit);
			// The private editor field holds the property source that the edit dialog's own sheet
			// uses. Pending edits made by prepare are therefore what the cell editor starts from.
			Field f = EditComponentDialog.class.getDeclaredField("editor");
			f.setAccessible(true);
			IPropertySource source = ((ComponentEditorTabs) f.get(edit)).getComponentWrapper().getPropertySource();
			CellEditor cellEditor = null;
			if (!view) {
				// If several descriptors match, the editor of the last one is kept. If none
				// matches, cellEditor stays null and the setValue call below throws.
				for (IPropertyDescriptor d : source.getPropertyDescriptors()) {
					if (d.getId().equals(property)) cellEditor = d.createPropertyEditor(edit.getShell());
				}
				cellEditor.setValue(source.getPropertyValue(property));
				cellEditor.getControl().setVisible(true); // as the property sheet shows it
				cell = (Composite) cellEditor.getControl();
			}
			Dialog[] opened = { null };
			Display display = Display.getCurrent();
			Runnable[] poll = { null };
			int[] tries = { 0 };
			// Every 100 ms the poll looks at the active shell. The first Dialog it finds that is
			// neither the edit dialog nor a progress monitor is taken as the property dialog;
			// drive acts on it and then buttonId is pressed. Polling ends once that dialog's shell
			// is gone. After 150 tries, about 15 s, it closes the found dialog or any other active
			// shell, so a dialog left open cannot hang the run.
			poll[0] = () -> {
				Shell s = display.getActiveShell();
				Object d = s == null ? null : s.getData();
				if (opened[0] != null && opened[0].getShell() == null) return; // closed
				if (++tries[0] > 150) {
					if (opened[0] != null) opened[0].close();
					else if (s != null && d != edit) s.close();
					return;
				}
				// The next poll is scheduled before drive runs, so polling goes on even if drive
				// or the button press enters a nested dialog's loop.
				display.timerExec(100, poll[0]);
				if (opened[0] == null && d instanceof Dialog && d != edit && !(d instanceof ProgressMonitorDialog)) {
					opened[0] = (Dialog) d;
					drive.accept(opened[0]);
					button(opened[0], buttonId).notifyListeners(SWT.Selection, null);
				}
			};
			display.timerExec(100, poll[0]);
			// Presses the editor's button; the poll already scheduled deals with the dialog this
			// opens.
			find(cell, Button.class).notifyListeners(SWT.Selection, null);
			WorkbenchFixture.spin(); // what the editor left to the event loop
			// Without view, the cell editor's value is copied into the source here; with view,
			// nothing is applied at this point.
			if (!view) source.setPropertyValue(property, cellEditor.getValue());
			// The edit dialog's command runs on the graph editor's stack, which is what makes the
			// change undoable.
			component.getGraph().getGraphEditor().getCommandStack().execute(edit.createEditCommand());
			// Fails, naming the property, if the poll never found a dialog.
			assertNotNull(property, opened[0]);
			return opened[0];
		} finally {
			// Closes the edit dialog even when an assertion or the drive callback failed.
			edit.close();
		}
	}

	/** Shows the component in the Properties view and clicks the value of its property there; returns the cell editor's control. */
	private static Composite viewCell(ETLComponent component, String property) throws Exception {
		// Activating the graph editor and selecting the component's part makes the Properties view
		// show that component's properties.
		PropertySheet view = (PropertySheet) WorkbenchFixture.page().showView(IPageLayout.ID_PROP_SHEET, null, IWorkbenchPage.VIEW_VISIBLE);
		WorkbenchFixture.page().activate(graph.getGraphEditor().getMultiPageGraphEditor());
		EditPart part = (EditPart) graph.getGraphEditor().getGraphicalViewer().getEditPartRegistry().get(component);
		graph.getGraphEditor().getGraphicalViewer().select(part);
		WorkbenchFixture.spin();
		String displayName = null;
		// The sheet labels rows by display name, so the display name is looked up from the part's
		// own property descriptors.
		for (IPropertyDescriptor d : ((IAdaptable) part).getAdapter(IPropertySource.class).getPropertyDescriptors()) {
			if (d.getId().equals(property)) displayName = d.getDisplayName();
		}
		Tree tree = (Tree) view.getCurrentPage().getControl();
		for (TreeItem category : tree.getItems()) {
			for (TreeItem item : category.getItems()) {
				// A MouseDown 1 px inside column 1, the value column, is what the sheet treats as
				// a click that activates the cell editor.
				if (item.getText().equals(displayName)) {
					Rectangle r = item.getBounds(1);
					Event click = new Event();
					click.x = r.x + 1;
					click.y = r.y + 1;
					click.button = 1;
					tree.notifyListeners(SWT.MouseDown, click);
				}
			}
		}
		// The first Button under the tree, in depth-first order, is taken to be the cell editor's
		// button; its parent is returned as the cell.
		return find(tree, Button.class).getParent();
	}

	/**
	 * Dialog.getButton is protected, so it is called through reflection, and any reflection
	 * failure is rethrown unchecked. The result is null if the dialog has no button with that id.
	 */
	static Button button(Dialog d, int id) {
		try {
			Method m = Dialog.class.getDeclaredMethod("getButton", int.class);
			m.setAccessible(true);
			return (Button) m.invoke(d, id);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Composite c, Class<T> type) {
		for (Control child : c.getChildren()) {
			if (type.isInstance(child)) return (T) child;
			if (child instanceof Composite) {
				T t = find((Composite) child, type);
				if (t != null) return t;
			}
		}
		return null;
	}

	/**
	 * Reads the property from the component currently in the graph; a missing value gives null
	 * rather than "null".
	 */
	private static String value(String componentId, String property) {
		Object v = graph.getComponent(componentId).getPropertyValue(property);
		return v == null ? null : v.toString();
	}

	/**
	 * Each case: component, property, the dialog its editor opens and the value OK stores, as a pattern (where the
	 * dialog is driven, also the text it is given).
	 */
	private static void check(String[][] cases) throws Exception {
		// Each case row holds a component id, a property, the simple class name of the dialog and
		// a regex for the stored value. For control and dedupKey, c[3] is also the text typed in;
		// for example, DD adds "age" to the list and must store "age".
		for (String[] c : cases) {
			Dialog d = edit(c[0], c[1], dialog -> {
				if (c[1].equals("control")) find(dialog.getShell(), Text.class).setText(c[3]);
				if (c[1].equals("dedupKey")) find(dialog.getShell(), List.class).add(c[3]);
				if (c[0].equals("XR")) generateSchema(dialog);
			});
			// The dialog's class is checked first, with the property as the failure message.
			assertEquals(c[1], c[2], d.getClass().getSimpleName());
			// Matches the whole stored value against c[3]; an empty pattern therefore requires an
			// empty value. A null value throws here instead of failing the match.
			assertTrue(c[0] + "." + c[1] + ": " + value(c[0], c[1]), value(c[0], c[1]).matches(c[3]));
		}
	}

	/**
	 * Simple class name of the dialog that the generate button opened. It is static because the
	 * timer runnable sets it, and eachDialogStoresItsValue checks it.
	 */
	private static String generator;

	/** The tree mapping editor of a reader with no schema offers to generate one; its dialog is cancelled. */
	private static void generateSchema(Dialog mappingDialog) {
		Display display = Display.getCurrent();
		Runnable[] cancel = { null };
		// Polls until a dialog other than the mapping dialog is active, records its class name and
		// closes it. It stops rescheduling once generator is set.
		cancel[0] = () -> {
			Shell s = display.getActiveShell();
			if (s != null && s.getData() instanceof Dialog && s.getData() != mappingDialog) {
				generator = s.getData().getClass().getSimpleName();
				((Dialog) s.getData()).close();
			} else if (generator == null) display.timerExec(100, cancel[0]);
		};
		display.timerExec(100, cancel[0]);
		// Pressing Generate opens the dialog that the timer above records and closes.
		pressGenerate(mappingDialog.getShell());
	}

	/**
	 * Unlike find, this visits every child and fires Selection on every button whose label
	 * matches, not just the first.
	 */
	private static void pressGenerate(Composite c) {
		for (Control child : c.getChildren()) {
			if (child instanceof Button && ((Button) child).getText().equals(TreeMappingEditor.GENERATE_TREE_BUTTON_LABEL)) {
				child.notifyListeners(SWT.Selection, null);
			} else if (child instanceof Composite) pressGenerate((Composite) child);
		}
	}

	/**
	 * Untouched dialogs store their empty value; a join key with no slave field and an empty tree mapping (no well-formed
	 * XML) are refused, and the value stays empty.
	 */
	@Test
	public void eachDialogStoresItsValue() throws Exception {
		// G0 is the first generator, the one feeding HJ's port 0. FM maps M onto M field by field,
		// so "$name:=$name;$age:=$age;" is expected.
		String[][] cases = { { "HJ", "joinKey", "HashJoinKeyDialog", "\\$name=\\$name" }, { "MJ", "joinKey", "KeyMappingDialog", "" },
				{ "RJ", "joinKey", "JoinKeyDialog", "" }, { "AJ", "joinKey", "AproxJoinKeyDialog", "" },
				{ "AG", "mapping", "AggregationMappingDialog", "" }, { "FM", "mapping", "MetadataMappingDialog", "\\$name:=\\$name;\\$age:=\\$age;" },
				{ "DD", "dedupKey", "KeyEditorDialog", "age" }, { "SO", "sortKey", "MultiPortKeyEditorDialog", "" },
				{ "G0", "sequenceFields", "SequenceMappingDialog", "" },
				{ "XW", "mapping", "TreeWriterMappingDialog", "(?s)<\\?xml .*<root xmlns:clover=\"http://www.tordarel.com/ns/xmlmapping\">\\s*<element0></element0>\\s*</root>\\s*" },
				{ "XR", "mapping", "TreeReaderMappingDialog", "" },
				{ "SR", "mapping", "SpreadsheetMappingDialog", "(?s)<\\?xml .*<mapping>.*<orientation>VERTICAL</orientation>.*<defaultSkip>1</defaultSkip>.*</mapping>\\s*" },
				{ "DX", "startDate", "CalendarDialog", "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d" }, { "SX", "environment", "EnvironmentDialog", "" },
				{ "DX", "errorActions", "ErrorActionsDialog", "" }, { "EM", "attachments", "AttachmentsDialog", "" },
				{ "EM", "message", "MaskEditorDialog", "" }, { "OW", "control", "ScriptInputDialog", "LOAD DATA INFILE 'people.txt'" },
				{ "OW", "parameters", "PropertiesDialog", "" }, { "HC", "headerProperties", "PropertiesDialog", "" },
				{ "JR", "properties", "PropertiesAdvEditorDialog", "selector=null\nmaxMsgCount=null\n" }, { "G0", "recordPattern", "RecordPatternEditorDialog", ";;" },
				{ "XE", "xmlFeatures", "XmlFeaturesDialog", "" }, { "PA", "ranges", "AdjustableRangeDialog", "" },
				{ "DX", "inParameters", "QueryParametersMappingDialog", "" } };
		check(cases);
		// Confirms that the XR case reached the schema generator through the Generate button.
		assertEquals("XmlSchemaGeneratorDialog", generator);
	}

	/** Each click on an option of the attachment dialog selects that option, the first click too. */
	@Test
	public void attachmentOptionFollowsClicks() {
		AttachmentDialog dialog = new AttachmentDialog(WorkbenchFixture.shell(), "Attachment", "[$name,a.txt,text/plain]", null, graph, null);
		dialog.create();
		try {
			java.util.List<Button> radios = WorkbenchFixture.all(dialog.getShell(), Button.class);
			// Keeps only the radio buttons, in the order they appear in the dialog.
			radios.removeIf(b -> (b.getStyle() & SWT.RADIO) == 0);
			// Clicking options 1, 0 and 2 clicks each option once and starts away from the first
			// one. After each click, exactly the clicked radio must be selected.
			for (Button clicked : Arrays.asList(radios.get(1), radios.get(0), radios.get(2))) {
				WorkbenchFixture.press(clicked);
				for (Button radio : radios) assertEquals(clicked.getData() + " clicked", radio == clicked, radio.getSelection());
			}
		} finally {
			dialog.close();
		}
	}

	/** The schema generator opens without a prior create, its OK disabled while no source is given. */
	@Test
	public void schemaGeneratorOpens() {
		XmlSchemaGeneratorDialog dialog = new XmlSchemaGeneratorDialog(WorkbenchFixture.shell(), "Generator", graph.getComponent("XR"));
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			// Opening without an earlier create must still build the buttons, and OK must start
			// disabled.
			assertFalse(button(dialog, IDialogConstants.OK_ID).isEnabled());
		} finally {
			dialog.close();
		}
	}

	/** The Pass Through Input port editor lists the empty choice and the input port; the chosen port is stored. */
	@Test
	public void passThroughInputPortEditor() throws Exception {
		IPropertySource source = ((IAdaptable) graph.getGraphEditor().getGraphicalViewer().getEditPartRegistry()
				.get(graph.getComponent("SX"))).getAdapter(IPropertySource.class);
		for (IPropertyDescriptor d : source.getPropertyDescriptors()) {
			if (!d.getId().equals("passThroughInputPort")) continue;
			CellEditor cellEditor = d.createPropertyEditor(WorkbenchFixture.shell());
			CCombo combo = (CCombo) cellEditor.getControl();
			// The combo lists an empty choice followed by input port 0.
			assertEquals(Arrays.asList("", "Port 0 (Input)"), Arrays.asList(combo.getItems()));
			// Selecting index 1 and firing DefaultSelection makes the cell editor take the choice,
			// which is stored as "0".
			combo.select(1);
			combo.notifyListeners(SWT.DefaultSelection, null);
			source.setPropertyValue(d.getId(), cellEditor.getValue());
			cellEditor.dispose();
		}
		assertEquals("0", value("SX", "passThroughInputPort"));
	}

	/** A tree reader's field mapped from an input field that only the second input metadata has is valid. */
	@Test
	public void readerFieldMappedFromLaterInputIsValid() throws Exception {
		// Adds metadata M1 with the field city and an edge carrying M1 from a reader into port 1
		// of TRASH0. Only TRASH0's second input therefore has city.
		ETLComponent trash = WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("propertyDialogs"), "graph/inputs.grf", WorkbenchFixture.GRAPH
				.replace("</Global>", "<Metadata id=\"M1\"><Record name=\"place\" type=\"delimited\" fieldDelimiter=\";\" recordDelimiter=\"\\n\"><Field name=\"city\" type=\"string\"/></Record></Metadata>\n</Global>")
				.replace("</Phase>", "<Node id=\"DATA_READER1\" type=\"DATA_READER\"/>\n<Edge id=\"Edge1\" fromNode=\"DATA_READER1:0\" toNode=\"TRASH0:1\" metadata=\"M1\"/>\n</Phase>")))
				.getModel().getComponent("TRASH0");
		XmlSchemaReaderSetup config = new XmlSchemaReaderSetup();
		config.setComponent(trash);
		XMLNodeModel model = new XMLNodeModel("item");
		// Maps the input field city to the output name name.
		model.getInputFieldMap().put(new FieldModel("city", true), "name");
		FieldMetadata name = new FieldMetadata(null, null);
		name.setName(new ExString("name"));
		TitleAreaDialog dialog = new TitleAreaDialog(WorkbenchFixture.shell());
		dialog.create();
		try {
			// The overrides give the viewer the fixed model and no parent metadata, so validation
			// sees only the mapping built above.
			XmlMappingViewer viewer = new XmlMappingViewer(dialog.getShell(), trash, SWT.NONE, config, dialog) {
				@Override
				public XMLNodeModel getCurrentModel() {
					return model;
				}

				@Override
				public GraphMetadata getParentMetadata() {
					return null;
				}
			};
			assertEquals(ValidityType.VALID, new MappingValidator(viewer).validateInputField(name).getValidity());
		} finally {
			dialog.close();
		}
	}
}
