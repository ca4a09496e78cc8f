/*
 * Tests reading and writing record metadata. MetadataBuilder parses the FMT XML into a
 * GraphMetadata, SetPropertyCommand edits run on a CommandStack, writeMetadataToStream serialises
 * the result, and a second read checks what survived. Skip source rows is read from the XML and
 * then set directly. Another test takes an engine DataRecordMetadata into a GraphMetadata and
 * builds it back with getMetadata. The plugin is started once, before the tests.
 */
package com.tordarel.gui.model.builder;

import static org.junit.Assert.assertEquals;

import com.tordarel.gui.PluginFixture;
import com.tordarel.gui.SetPropertyCommand;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.eclipse.gef.commands.CommandStack;
import org.junit.BeforeClass;
import org.junit.Test;

public class MetadataBuilderTest {

	/**
	 * A record of two fields. "born" carries a description in a CDATA attr child, which the round
	 * trip must keep while its type and format change. The Java escape \\n puts a backslash and an
	 * n into the XML, not a newline.
	 */
	private static final String FMT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Record name=\"customers\" type=\"delimited\" fieldDelimiter=\";\" recordDelimiter=\"\\n\">\n"
			+ "<Field name=\"id\" type=\"integer\"/>\n"
			+ "<Field name=\"born\" type=\"string\"><attr name=\"description\"><![CDATA[birth day]]></attr></Field>\n"
			+ "</Record>\n";

	@BeforeClass
	public static void startPlugin() {
		PluginFixture.start();
	}

	/** As the .fmt editor: read the file, edit a field through its command stack, save, open again. */
	@Test
	public void editedFmtIsWrittenAndReadBack() throws Exception {
		GraphMetadata metadata = new GraphMetadata(null, new ExString(""));
		MetadataBuilder.readMetadataFromStream(metadata, new ByteArrayInputStream(FMT.getBytes("UTF-8")));
		// Index 1 is "born", the second child of the record.
		FieldMetadata born = metadata.getFields().get(0).getChildFields().get(1);
		CommandStack stack = new CommandStack();
		// The edits run through the stack as an editor's edits would, so each one also goes onto
		// the stack's undo history.
		stack.execute(new SetPropertyCommand(born, "type", "date"));
		stack.execute(new SetPropertyCommand(born, "format", "yyyy-MM-dd"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MetadataBuilder.writeMetadataToStream(metadata, out);
		// The read goes into a fresh GraphMetadata, so every value checked below comes from the
		// written bytes, not from the edited object.
		GraphMetadata reread = new GraphMetadata(null, new ExString(""));
		MetadataBuilder.readMetadataFromStream(reread, new ByteArrayInputStream(out.toByteArray()));

		FieldMetadata record = reread.getFields().get(0);
		assertEquals("customers", record.getName().toString());
		assertEquals(";", record.getPropertyValue("fieldDelimiter").toString());
		assertEquals(2, record.getChildFields().size());
		FieldMetadata field = record.getChildFields().get(1);
		assertEquals("born", field.getName().toString());
		assertEquals("date", field.getType().toString());
		assertEquals("yyyy-MM-dd", field.getPropertyValue("format").toString());
		assertEquals("birth day", field.getPropertyValue("description").toString());
	}

	/** Skip source rows read from a .fmt, then set as the flat file guesser sets it, read back from the metadata. */
	@Test
	public void skipSourceRowsReadsBack() throws Exception {
		GraphMetadata metadata = new GraphMetadata(null, new ExString(""));
		// The replace puts skipSourceRows="2" as the first attribute of Record. It is read back as
		// the string "2".
		MetadataBuilder.readMetadataFromStream(metadata, new ByteArrayInputStream(FMT.replace("<Record ", "<Record skipSourceRows=\"2\" ").getBytes("UTF-8")));
		assertEquals("2", metadata.getSkipSourceRows().getValue());
		metadata.setSkipSourceRows(new ExString("1"));
		assertEquals("1", metadata.getSkipSourceRows().getValue());
	}

	/** Engine metadata taken into the graph model and built back keeps record type, delimiters, sizes and formats. */
	@Test
	public void engineMetadataRoundTrip() throws Exception {
		DataRecordMetadata md = new DataRecordMetadata("orders", DataRecordMetadata.MIXED_RECORD);
		md.setFieldDelimiter("|");
		// In Java this text is \r\n\|\n with literal backslashes. The escaped \| separates two
		// delimiters, which come back as real CR LF and LF, as the assertion on
		// getRecordDelimiters shows.
		md.setRecordDelimiter("\\r\\n\\|\\n");
		md.setSkipSourceRows(1);
		// A size of 4 makes "code" a fixed-length part of the mixed record, while "when" and
		// "amount" are given by delimiter. The null delimiter of "when" is cast to String to pick
		// that constructor.
		md.addField(new DataFieldMetadata("code", DataFieldType.STRING, 4));
		DataFieldMetadata when = new DataFieldMetadata("when", DataFieldType.DATE, (String) null);
		when.setFormatStr("dd.MM.yyyy");
		md.addField(when);
		md.addField(new DataFieldMetadata("amount", DataFieldType.DECIMAL, ";"));

		// The GraphMetadata constructor takes the engine metadata into the model, and getMetadata
		// builds a new engine object from it.
		DataRecordMetadata back = new GraphMetadata("m1", md).getMetadata();

		assertEquals(DataRecordMetadata.MIXED_RECORD, back.getRecType());
		assertEquals("orders", back.getName());
		assertEquals(1, back.getSkipSourceRows());
		assertEquals("[\r\n, \n]", java.util.Arrays.toString(back.getRecordDelimiters()));
		assertEquals(4, back.getField("code").getSize());
		assertEquals(DataFieldType.DATE, back.getField("when").getDataType());
		assertEquals("dd.MM.yyyy", back.getField("when").getFormatStr());
		// "when" was given no delimiter of its own, yet it reports the record's "|". "amount"
		// keeps its own ";".
		assertEquals("|", back.getField("when").getDelimiter());
		assertEquals(";", back.getField("amount").getDelimiter());
		assertEquals(DataFieldType.DECIMAL, back.getField("amount").getDataType());
	}
}
