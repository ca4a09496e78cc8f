/*
 * Runs the DB metadata wizard's column extraction against a live PostgreSQL server, with a fresh
 * schema holding one table for each test. The columns helper runs a DbSchemaLoader and turns each
 * result node into "label TYPE SIZE length,scale". It handles a loader whose parent is a table
 * node and a loader given a query. Other tests build a schema tree through ExtractTablesOperation
 * to check that DBSchemaFilter keeps the schema visible, and check that a rejected login surfaces
 * as the cause of the loader's exception.
 */
package com.tordarel.gui.wizard.metadata.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.aldetec.database.sql.DBConnection;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tordarel.gui.PluginFixture;
import com.tordarel.gui.plugin.runtime.CloverRuntimeRepository;

/** Column extraction of the DB metadata wizard against the local PostgreSQL (PG* variables, CI defaults). */
public class DbSchemaLoaderTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a schema name from the current
	 * nanoTime.
	 */
	private final String schema = "dbtest_" + Long.toHexString(System.nanoTime());
	private DBConnection connection;

	/** The properties the connection page gives when the PostgreSQL driver is picked; the page's way to the engine connection. */
	public static DBConnection connect(String password) throws Exception {
		Properties p = new Properties();
		p.setProperty("name", "pg");
		p.setProperty("database", "POSTGRE");
		p.setProperty("jdbcSpecific", "POSTGRE");
		p.setProperty("dbURL", "jdbc:postgresql://" + env("PGHOST", "localhost") + ":" + env("PGPORT", "5432") + "/" + env("PGDATABASE", "postgres"));
		p.setProperty("user", env("PGUSER", "postgres"));
		p.setProperty("password", password);
		DBConnection c = CloverRuntimeRepository.INSTANCE.getDefaultRuntime().getDBConnection(null, "_engine_connection_", p);
		// init is called before returning; the wrong-password test expects the failure later, from
		// run.
		c.init();
		return c;
	}

	@BeforeClass
	public static void startPlugin() {
		// Started once for the class, since connect needs the default runtime from the repository.
		PluginFixture.start();
	}

	/**
	 * Unset and empty both fall back, so PGPORT set to "" still gives "5432".
	 */
	public static String env(String name, String dflt) {
		String v = System.getenv(name);
		return v == null || v.isEmpty() ? dflt : v;
	}

	private void sql(String statement) throws Exception {
		// Every setup statement goes through the connection key "setup", which dropTable closes.
		try (Statement st = connection.getConnection("setup").createStatement()) {
			st.execute(statement);
		}
	}

	@Before
	public void createTable() throws Exception {
		connection = connect(env("PGPASSWORD", "postgres"));
		sql("create schema " + schema);
		sql("create table " + schema + ".item (id integer, name varchar(20), price numeric(10,2))");
	}

	@After
	public void dropTable() throws Exception {
		// cascade also drops the item table.
		sql("drop schema " + schema + " cascade");
		connection.closeConnection("setup");
	}

	private List<String> columns(DbSchemaLoader loader) throws Exception {
		// Each call reuses the test's connection and runs the loader again, so one loader can be
		// checked for a table and then for a query.
		loader.setConnection(connection);
		loader.run(new NullProgressMonitor());
		List<String> result = new ArrayList<String>();
		for (ConnectionObject c : loader.getResult()) {
			Properties p = c.getProperties();
			result.add(c.getLabel() + " " + p.getProperty("TYPE") + " " + p.getProperty("SIZE") + " " + p.getProperty("length") + "," + p.getProperty("scale"));
		}
		return result;
	}

	@Test
	public void columnsOfATableAndOfAQueryAreRead() throws Exception {
		DbSchemaLoader loader = new DbSchemaLoader(null);
		// The table node sits under a node for the test schema, which tells the loader where item
		// lives.
		loader.setParent(new ConnectionObject("item", "table", new ConnectionObject(schema, "database", null, null), null));
		// Only price carries length and scale (10,2); the other columns report SIZE instead.
		List<String> expected = List.of("id 4 11 null,null", "name 12 20 null,null", "price 2 null 10,2");
		assertEquals(expected, columns(loader));
		// the query's own condition stays; the query is read with no rows
		loader.setQuery("select id, name, price from " + schema + ".item WHERE id > 5");
		// The query already has its own WHERE, and the result must still match the table's
		// columns.
		assertEquals(expected, columns(loader));
	}

	@Test
	public void columnsOfAnOrderedQueryAndOfAColumnNamedWithWhereAreRead() throws Exception {
		DbSchemaLoader loader = new DbSchemaLoader(null);
		loader.setQuery("select id, name, price from " + schema + ".item order by name");
		assertEquals(List.of("id 4 11 null,null", "name 12 20 null,null", "price 2 null 10,2"), columns(loader));
		// The alias contains the letters "where"; the result must still be that one column.
		loader.setQuery("select id as elsewhere from " + schema + ".item");
		assertEquals(List.of("elsewhere 4 11 null,null"), columns(loader));
	}

	@Test
	public void schemaStaysVisibleWhenAFieldOfItsTableMatches() throws Exception {
		Shell shell = new Shell();
		try {
			DbSchemaLoader columns = new DbSchemaLoader(null);
			columns.setConnection(connection);
			// The table operation gets the column loader, so extracting tables can go on to their
			// fields.
			ExtractTablesOperation tables = new ExtractTablesOperation(new DBSchemaViewer(shell), columns);
			tables.setConnection(connection);
			ConnectionObject schemaNode = new ConnectionObject(schema, null, null, tables);
			// Two levels down, so the table and its fields hang under the schema node before
			// filtering.
			schemaNode.extract(new NullProgressMonitor(), 2);
			DBSchemaFilter filter = new DBSchemaFilter();
			filter.setFilterText("pri"); // the field price of the table item
			// Both FIELD and ALL must keep the schema that holds a matching field.
			for (DBSchemaViewer.FilterType type : List.of(DBSchemaViewer.FilterType.FIELD, DBSchemaViewer.FilterType.ALL)) {
				filter.setFilterType(type);
				assertTrue(type.toString(), filter.select(null, null, schemaNode));
			}
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void wrongPasswordIsReportedAsTheError() throws Exception {
		DbSchemaLoader loader = new DbSchemaLoader(null);
		// The wrong-password error is expected only when run uses this connection.
		loader.setConnection(connect("not-the-password"));
		loader.setQuery("select 1");
		try {
			loader.run(new NullProgressMonitor());
			fail("connected with a wrong password");
		} catch (InvocationTargetException e) {
			// The server's message is checked through the cause, and it is also shown if the
			// assertion fails.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("password authentication failed"));
			// A failed run leaves no result behind.
			assertNull(loader.getResult());
		}
	}
}
