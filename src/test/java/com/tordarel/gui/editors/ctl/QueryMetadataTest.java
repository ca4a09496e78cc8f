/*
 * Reads metadata from, and validates, queries against a live PostgreSQL database, so both tests
 * need a reachable server. The plugin is started once for the class before any test runs. Each
 * test takes a connection from the schema loader test's helper and frees it at the end.
 */
package com.tordarel.gui.editors.ctl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordarel.gui.PluginFixture;
import com.tordarel.gui.editors.query.QueryValidator;
import com.tordarel.gui.wizard.metadata.db.DbSchemaLoaderTest;

import java.util.Properties;

import org.aldetec.connection.jdbc.SQLIncremental;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryMetadataTest {

	@BeforeClass
	public static void startPlugin() {
		PluginFixture.start();
	}

	/** Metadata of a PostgreSQL query reads its columns (a timestamp as a date); its uuid column, of no field type, is reported as unknown. */
	@Test
	public void queryColumnsAreReadAndUuidIsReportedUnknown() throws Exception {
		// The password comes from the `PGPASSWORD` environment variable through the loader test's
		// helper.
		DBConnection connection = DbSchemaLoaderTest.connect(DbSchemaLoaderTest.env("PGPASSWORD", "postgres"));
		Properties props = new Properties();
		// The query casts each column to a fixed type, so the mapping can be checked: integer,
		// varchar to string, timestamp to date, and uuid to no field type.
		props.setProperty("sqlQuery", "select 7 as id, 'Ann'::varchar as name, now()::timestamp as stamp, '6e8bc430-9c3a-11d9-9669-0800200c9a66'::uuid as ref");
		MetadataExtractor extractor = new MetadataExtractor(connection, props);
		// No progress monitor is passed to `run`.
		extractor.run(null);
		DataRecordMetadata metadata = extractor.getMetadata();
		assertArrayEquals(new String[] { "id", "name", "stamp", "ref" }, metadata.getFieldNamesArray());
		assertEquals(DataFieldType.INTEGER, metadata.getField("id").getDataType());
		assertEquals(DataFieldType.STRING, metadata.getField("name").getDataType());
		assertEquals(DataFieldType.DATE, metadata.getField("stamp").getDataType());
		assertTrue(metadata.getField("ref").isUnknownType() && metadata.hasFieldOfUnknownType());
		connection.free();
	}

	/** With incremental reading, a query changed only in the case of a literal is the one validated, not the one before. */
	@Test
	public void queryChangedOnlyInCaseIsTheOneValidated() throws Exception {
		DBConnection connection = DbSchemaLoaderTest.connect(DbSchemaLoaderTest.env("PGPASSWORD", "postgres"));
		QueryValidator validator = new QueryValidator();
		validator.setConnection(connection);
		// The incremental settings are built with the first query text; the two `setQuery` calls
		// then differ only in the case of the literal.
		validator.setIncremental(new SQLIncremental(new Properties(), "select 'A' as v", new Properties()));
		validator.setQuery("select 'A' as v");
		validator.setQuery("select 'a' as v");
		validator.run(new NullProgressMonitor());
		assertNull(validator.getErrorMessage());
		assertTrue(validator.getResultSet().next());
		// The value `a`, not `A`, shows that the last query set is the one that ran.
		assertEquals("a", validator.getResultSet().getString("v"));
		// The validator is closed before the connection is freed.
		validator.close();
		connection.free();
	}
}
