package com.tordarel.gui.propertytoolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Statement;
import java.util.Arrays;

import org.aldetec.database.sql.DBConnection;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.jface.dialogs.RecordPatternEditorDialog;
import com.tordarel.gui.jface.viewers.AggregateMappingCellEditor;
import com.tordarel.gui.jface.viewers.PortMetadataCellEditor;
import com.tordarel.gui.jface.viewers.QueryCellEditor;
import com.tordarel.gui.jface.viewers.SQLQueryCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.descriptors.TypeDescriptors;
import com.tordarel.gui.wizard.metadata.db.DbSchemaLoaderTest;

/** The toolkits the registry gives for property types (the "field" and "table" choosers and others), on a graph read from .grf text. */
public class ComponentChooserToolkitsWorkbenchTest {

	/**
	 * Each call writes a new file, g0.grf, g1.grf and so on, so no graph overwrites another in the
	 * shared project.
	 */
	private static int graphs;

	/** The graph as the graph editor has it, opened from a .grf file of a project. */
	private static ETLGraph graph(String edge) throws Exception {
		// Connection c uses the PG* variables or their defaults. Only the writer w names it, so
		// the reader r has neither a connection nor an input port. The edge text goes into the
		// phase; "" leaves w's port without an edge.
		String grf = "<Graph name='g'><Global><Metadata id='m'><Record name='r' type='delimited' fieldDelimiter=';' recordDelimiter='\\n'>"
				+ "<Field name='id' type='integer'/><Field name='name' type='string'/></Record></Metadata>"
				+ "<Connection id='c' type='JDBC' name='pg' database='POSTGRE' jdbcSpecific='POSTGRE' dbURL='jdbc:postgresql://"
				+ DbSchemaLoaderTest.env("PGHOST", "localhost") + ":" + DbSchemaLoaderTest.env("PGPORT", "5432") + "/"
				+ DbSchemaLoaderTest.env("PGDATABASE", "postgres") + "' user='" + DbSchemaLoaderTest.env("PGUSER", "postgres")
				+ "' password='" + DbSchemaLoaderTest.env("PGPASSWORD", "postgres") + "'/></Global><Phase number='0'>"
				+ "<Node id='r' type='DATA_READER'/><Node id='w' type='DATA_WRITER' dbConnection='c'/>" + edge + "</Phase></Graph>";
		IProject p = WorkbenchFixture.project("choosers");
		return WorkbenchFixture.openGraph(WorkbenchFixture.file(p, "graph/g" + (graphs++) + ".grf", grf)).getModel();
	}

	private static CellEditor editor(ETLComponent writer, BasicTypeDescriptor type, Shell shell) {
		UIPropertyToolkit toolkit = ToolkitRegistry.getInstance().createToolkit(new PropertyDescriptor("p", "P", type, true, true));
		// The toolkit gets the component and its property source before it is asked for an editor.
		toolkit.setEditableValue(writer);
		toolkit.setPropertySource(new ElementPropertySource(writer));
		return toolkit.getEditor(shell);
	}

	@Test
	public void fieldOffersTheFieldsOfThePortElseFreeText() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			ETLGraph g = graph("<Edge id='e' fromNode='r:0' toNode='w:0' metadata='m'/>");
			CCombo combo = (CCombo) editor(g.getComponent("w"), TypeDescriptors.FIELD_TYPE, shell).getControl();
			// Metadata m on the edge into w:0 gives the fields id and name. The combo stays
			// editable, so a name outside the list can still be typed.
			assertArrayEquals(new String[] { "id", "name" }, combo.getItems());
			assertTrue(combo.getEditable());
			// no edge on the port: the name is typed
			assertTrue(editor(graph("").getComponent("w"), TypeDescriptors.FIELD_TYPE, shell).getControl() instanceof Text);
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void tableChooserListsTheTablesOfThePostgreSqlConnection() throws Exception {
		// The hex of nanoTime gives each run its own schema, so runs do not collide over tables.
		String schema = "tabletest_" + Long.toHexString(System.nanoTime());
		DBConnection setup = DbSchemaLoaderTest.connect(DbSchemaLoaderTest.env("PGPASSWORD", "postgres"));
		Shell shell = new Shell(Display.getDefault());
		try (Statement st = setup.getConnection("setup").createStatement()) {
			st.execute("create schema " + schema);
			st.execute("create table " + schema + ".orders (id integer)");
			st.execute("create view " + schema + ".big_orders as select id from " + schema + ".orders");
			ETLGraph g = graph("");
			CCombo combo = (CCombo) editor(g.getComponent("w"), TypeDescriptors.TABLE_TYPE, shell).getControl();
			// containsAll is used because the connection also sees tables of other schemas. The
			// view is listed as well as the table.
			assertTrue(Arrays.toString(combo.getItems()), Arrays.asList(combo.getItems()).containsAll(
					Arrays.asList(schema + ".orders", schema + ".big_orders")));
			// System catalog tables are not offered.
			assertEquals(-1, Arrays.asList(combo.getItems()).indexOf("pg_catalog.pg_class"));
		} finally {
			shell.dispose();
			try (Statement st = setup.getConnection("setup").createStatement()) {
				// The schema is dropped even when an assertion failed. "if exists" keeps a failed
				// create from also failing the cleanup.
				st.execute("drop schema if exists " + schema + " cascade");
			}
			setup.closeConnection("setup");
		}
	}

	/** Where the port or the connection property a toolkit reads is missing (a reader has no input port), its editor is still made. */
	@Test
	public void editorsOfTheReaderWithoutItsInputPort() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			ETLComponent reader = graph("").getComponent("r");
			assertTrue(editor(reader, TypeDescriptors.getTypeDescriptor("aggregationMapping", null), shell) instanceof AggregateMappingCellEditor);
			assertTrue(editor(reader, TypeDescriptors.getTypeDescriptor("queryParameters", null), shell) instanceof QueryCellEditor);
			assertTrue(editor(reader, TypeDescriptors.getTypeDescriptor("dbCloverMapping", null), shell) instanceof PortMetadataCellEditor);
			assertTrue(editor(reader, TypeDescriptors.getTypeDescriptor("dbQuery", null), shell) instanceof SQLQueryCellEditor);
		} finally {
			shell.dispose();
		}
	}

	/** The record pattern dialog of a component that is no generator lists the fields of its port's metadata. */
	@Test
	public void recordPatternListsTheFieldsOfThePort() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			ETLGraph g = graph("<Edge id='e' fromNode='r:0' toNode='w:0' metadata='m'/>");
			CellEditor pattern = editor(g.getComponent("w"), TypeDescriptors.getTypeDescriptor("recordPattern", null), shell);
			shell.open();
			pattern.getControl().setVisible(true); // as the property sheet shows it
			// An array lets the handler write the count. If it stays at -1, the dialog never
			// opened.
			int[] rows = { -1 };
			// The handler is registered before the button below is fired. It counts the rows and
			// then cancels the dialog.
			WorkbenchFixture.onShell(RecordPatternEditorDialog.class, s -> {
				rows[0] = WorkbenchFixture.all(s, Table.class).get(0).getItemCount();
				WorkbenchFixture.press(s, IDialogConstants.CANCEL_ID);
			});
			WorkbenchFixture.all((Composite) pattern.getControl(), Button.class).get(0).notifyListeners(SWT.Selection, null);
			// The two rows are the fields id and name of metadata m.
			assertEquals(2, rows[0]);
		} finally {
			shell.dispose();
		}
	}
}
