/*
 * Checks how the flat-file sample reader turns sample text into records for the wizard's preview.
 * Each test builds metadata from an XML record definition and wraps it in a model whose input
 * stream and reader both serve the in-memory sample. The reader loads that model, and createRecord
 * then gives one parsed record per call and null past the end. getFields lists the values that
 * failed to parse, as record number and field index.
 */
package com.tordarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataModel;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.model.primitive.ExString;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.aldetec.data.DataRecord;
import org.junit.BeforeClass;
import org.junit.Test;

/** The flat-file wizard's preview: the sample file parsed into records by the model's metadata. */
public class FlatFileSampleReaderTest {

	@BeforeClass
	public static void startPlugin() {
		PluginFixture.start();
	}

	/**
	 * Both getInputStream and getReader are overridden, so the reader sees the sample through
	 * either way of reading.
	 */
	private static FlatFileMetadataModel model(String record, String fields, final String sample, int skipRows) throws Exception {
		// Wraps the record attributes and fields in one Record inside a Metadata element with id
		// m.
		String xml = "<Metadata id=\"m\"><Record name=\"r\" " + record + ">" + fields + "</Record></Metadata>";
		GraphMetadata md = new GraphMetadata("m");
		MetadataBuilder.readMetadata(md, DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
		return new FlatFileMetadataModel('D', new ExString("sample.txt"), null, null, null, md, skipRows) {
			@Override
			public InputStream getInputStream() throws Exception {
				return new ByteArrayInputStream(sample.getBytes("UTF-8"));
			}

			@Override
			public Reader getReader() {
				return new StringReader(sample);
			}
		};
	}

	private static FlatFileSampleReader read(String record, String fields, final String sample, int skipRows) throws Exception {
		FlatFileSampleReader reader = new FlatFileSampleReader();
		reader.loadFromFlatFile(model(record, fields, sample, skipRows), 10);
		return reader;
	}

	private static String values(DataRecord record) {
		StringBuilder sb = new StringBuilder();
		// Joins the field values with '|', e.g. '1|Anna|12.5'; a null value is appended as 'null'.
		for (int i = 0; i < record.getNumFields(); i++) sb.append(i == 0 ? "" : "|").append(record.getField(i).getValue());
		return sb.toString();
	}

	@Test
	public void delimitedSampleParsedIntoRecords() throws Exception {
		FlatFileSampleReader reader = read("type=\"delimited\" fieldDelimiter=\";\" recordDelimiter=\"\\n\"",
				"<Field name=\"id\" type=\"integer\"/><Field name=\"name\" type=\"string\"/><Field name=\"price\" type=\"number\"/>",
				"1;Anna;12.5\n2;Bob Smith;7\n", 0);
		assertEquals("1|Anna|12.5", values(reader.createRecord()));
		// The number field prints 7 as 7.0, and the space inside 'Bob Smith' is kept.
		assertEquals("2|Bob Smith|7.0", values(reader.createRecord()));
		assertNull(reader.createRecord());
		// No value failed here, so getFields is empty.
		assertEquals(0, reader.getFields().size());
	}

	@Test
	public void badValueReportedWithItsRecordAndField() throws Exception {
		FlatFileSampleReader reader = read("type=\"delimited\" fieldDelimiter=\",\" recordDelimiter=\"\\n\"",
				"<Field name=\"name\" type=\"string\"/><Field name=\"qty\" type=\"integer\"/>",
				"a,1\nb,x\nc,3\n", 0);
		assertEquals("a|1", values(reader.createRecord()));
		// Record b,x fails on qty and is left out, so the next record read is c,3.
		assertEquals("c|3", values(reader.createRecord()));
		// MetadataField(2, 1) names the second record (b,x) and field index 1, qty.
		assertEquals(Arrays.asList(new MetadataField(2, 1)), reader.getFields());
	}

	@Test
	public void fixedLengthSampleParsedBySizes() throws Exception {
		FlatFileSampleReader reader = read("type=\"fixed\" recordDelimiter=\"\\r\\n\"",
				"<Field name=\"code\" type=\"string\" size=\"3\"/><Field name=\"qty\" type=\"integer\" size=\"2\"/>",
				"AB 12\r\nCDE 7\r\n", 0);
		// Sizes 3 and 2 split 'AB 12' into 'AB ' and '12', so the string keeps its trailing space;
		// in the second record ' 7' reads as the integer 7.
		assertEquals("AB |12", values(reader.createRecord()));
		assertEquals("CDE|7", values(reader.createRecord()));
		assertNull(reader.createRecord());
	}

	@Test
	public void quotedValueKeepsItsDelimiter() throws Exception {
		FlatFileSampleReader reader = read("type=\"delimited\" fieldDelimiter=\";\" recordDelimiter=\"\\n\" quotedStrings=\"true\" quoteChar=\"&quot;\"",
				"<Field name=\"name\" type=\"string\"/><Field name=\"qty\" type=\"integer\"/>",
				"\"Smith; \"\"J\"\"\";1\n", 0);
		// The doubled quotes become one quote, and the ';' inside the quotes stays part of the
		// value.
		assertEquals("Smith; \"J\"|1", values(reader.createRecord()));
	}

	/** The preview skips the header rows itself (AbstractPreviewComposite), so the reader must not skip them too. */
	@Test
	public void headerRowIsLeftToThePreview() throws Exception {
		FlatFileSampleReader reader = read("type=\"delimited\" fieldDelimiter=\";\" recordDelimiter=\"\\n\"",
				"<Field name=\"name\" type=\"string\"/><Field name=\"qty\" type=\"string\"/>",
				"name;qty\na;1\n", 1);
		// skipRows is 1, yet the header still comes back as the first record.
		assertEquals("name|qty", values(reader.createRecord()));
		assertEquals("a|1", values(reader.createRecord()));
	}

	/**
	 * A file with a header and a date column as the wizard's preview reads it: the analyser guesses the fields
	 * (the date with its format), the typed reader finds no bad value past the header, and the all-string copy (AbstractPreviewComposite)
	 * gives the header, which the preview skips, and then every data row.
	 */
	@Test
	public void previewReadsEveryRowOfAFileWithHeaderAndDates() throws Exception {
		// The field list is empty, so the analyser must find the fields from the sample.
		FlatFileMetadataModel model = model("type=\"delimited\"", "", "id;born\n1;2024-01-05\n2;1999-12-31\n", 1);
		new FlatFileInputAnalyzer().process(model);
		// getFields().get(0) is the record; its second child is the born column.
		FieldMetadata born = model.getMetadataModel().getFields().get(0).getChildFields().get(1);
		assertEquals("date|yyyy-MM-dd", born.getType() + "|" + born.getPropertyValue("format"));
		// Both readers load the same model. typed keeps the guessed types, while preview is
		// reloaded below from an all-string copy.
		FlatFileSampleReader typed = new FlatFileSampleReader(), preview = new FlatFileSampleReader();
		typed.loadFromFlatFile(model, 10);
		preview.loadFromFlatFile(model, 10);
		GraphMetadata display = model.getMetadataModel().createCopy();
		display.setPreviewAttachmentCharset(new ExString("UTF-8"));
		// With every field a string no value can fail, so the header row reads as a record too.
		for (FieldMetadata field : display.getFields().get(0).getChildFields()) field.setType(new ExString("string"));
		preview.loadFromGraph(display);
		assertEquals("id|born", values(preview.createRecord()));
		assertEquals("1|2024-01-05", values(preview.createRecord()));
		assertEquals("2|1999-12-31", values(preview.createRecord()));
		assertNull(preview.createRecord());
		while (typed.createRecord() != null);
		assertEquals(Arrays.asList(new MetadataField(1, 0)), typed.getFields());
	}
}
