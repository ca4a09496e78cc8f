package com.tordarel.gui.wizard.createTable;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.database.sql.SqlConnection;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tordarel.gui.wizard.metadata.db.DbSchemaLoaderTest;

/** The create-table wizard's DDL from metadata, run on the local PostgreSQL as the create-table dialog runs it. */
public class CreateTablePageTest {

	@BeforeClass
	public static void startPlugin() {
		DbSchemaLoaderTest.startPlugin();
		Display.getDefault(); // the page's colours
	}

	@Test
	public void ddlFromMetadataCreatesTheTableWithLabelsDefaultsAndNotNull() throws Exception {
		DataRecordMetadata metadata = new DataRecordMetadata("item", DataRecordMetadata.DELIMITED_RECORD);
		metadata.setLabel("Item copy");
		metadata.addField(new DataFieldMetadata("id", DataFieldType.INTEGER, "|"));
		DataFieldMetadata name = new DataFieldMetadata("full_name", DataFieldType.STRING, "|");
		name.setLabel("Full name");
		name.setDefaultValueStr("none");
		name.setNullable(false);
		metadata.addField(name);
		DataFieldMetadata price = new DataFieldMetadata("price", DataFieldType.DECIMAL, "\n");
		// These become numeric(10,2) in the DDL.
		price.getFieldProperties().setProperty("length", "10");
		price.getFieldProperties().setProperty("scale", "2");
		metadata.addField(price);
		// The method is private and static, hence setAccessible and invoke with a null target.
		Method createTableDdl = CreateTablePage.class.getDeclaredMethod("createTableDdl", DataRecordMetadata.class, JdbcSpecific.class, boolean.class);
		createTableDdl.setAccessible(true);

		DBConnection connection = DbSchemaLoaderTest.connect(DbSchemaLoaderTest.env("PGPASSWORD", "postgres"));
		String schema = "dbtest_" + Long.toHexString(System.nanoTime());
		SqlConnection sql = connection.getConnection("ddl", JdbcSpecific.OperationType.WRITE);
		sql.setAutoCommit(true);
		try (Statement st = sql.createStatement()) {
			// The search path sends the DDL's unqualified table into the new schema.
			st.execute("create schema " + schema + "; set search_path to " + schema);
			try {
				st.executeUpdate((String) createTableDdl.invoke(null, metadata, connection.getJdbcSpecific(), true));
				// The table is named by the record label "Item copy". Only id is given, so
				// full_name takes its default "none" and price stays null.
				st.executeUpdate("insert into \"Item copy\"(id) values (7)");
				ResultSet rs = st.executeQuery("select * from \"Item copy\"");
				rs.next();
				ResultSetMetaData columns = rs.getMetaData();
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= columns.getColumnCount(); i++) {
					row.append(columns.getColumnLabel(i)).append(' ').append(columns.getColumnTypeName(i)).append('(').append(columns.getPrecision(i)).append(',')
							.append(columns.getScale(i)).append(")=").append(rs.getString(i)).append(columns.isNullable(i) == ResultSetMetaData.columnNoNulls ? " not null; " : "; ");
				}
				// A string field with no length becomes varchar(80). The labels "Full name" and
				// "Item copy" name the column and table in place of the field names.
				assertEquals("id int4(10,0)=7; Full name varchar(80,0)=none not null; price numeric(10,2)=null; ", row.toString());
			} finally {
				// The schema and everything in it go even when the assertion fails.
				st.execute("drop schema " + schema + " cascade");
			}
		} finally {
			connection.closeConnection("ddl", JdbcSpecific.OperationType.WRITE);
		}
	}
}
