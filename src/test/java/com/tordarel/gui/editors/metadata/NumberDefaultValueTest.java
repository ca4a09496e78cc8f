/*
 * Checks that the metadata editor's default-value checks accept a default that fits the field's
 * format. Each test reads a one-field delimited record from XML held in memory into a fresh
 * GraphMetadata, takes the record's only field, and expects getError to give null for the value.
 * The plugin is started once, before any test runs.
 */
package com.tordarel.gui.editors.metadata;

import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tordarel.gui.PluginFixture;
import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.model.primitive.ExString;

/** The metadata editor's check of a field's default value. */
public class NumberDefaultValueTest {

	@BeforeClass
	public static void startPlugin() {
		// @BeforeClass runs this once for the class, before the first test.
		PluginFixture.start();
	}

	@Test
	public void defaultMatchingTheFieldFormatIsAccepted() throws Exception {
		GraphMetadata metadata = new GraphMetadata(null, new ExString(""));
		MetadataBuilder.readMetadataFromStream(metadata, new ByteArrayInputStream(("<Record name=\"r\" type=\"delimited\" "
				+ "fieldDelimiter=\";\" recordDelimiter=\"\\n\"><Field name=\"amount\" type=\"number\" format=\"#\"/></Record>").getBytes("UTF-8")));
		// getFields().get(0) is the record "r", and getChildFields().get(0) is its only field,
		// "amount".
		FieldMetadata amount = metadata.getFields().get(0).getChildFields().get(0);
		// "12" is made only of digits, so it fits the decimal pattern "#", and null means no
		// error.
		assertNull(AttributeConstants.NUMERIC_2.getError("12", amount));
	}

	@Test
	public void dateDefaultIsParsedWithTheFieldLocale() throws Exception {
		GraphMetadata metadata = new GraphMetadata(null, new ExString(""));
		MetadataBuilder.readMetadataFromStream(metadata, new ByteArrayInputStream(("<Record name=\"r\" type=\"delimited\" "
				+ "fieldDelimiter=\";\" recordDelimiter=\"\\n\"><Field name=\"day\" type=\"date\" format=\"d MMMM yyyy\" "
				+ "locale=\"de\" description=\"Order day\"/></Record>").getBytes("UTF-8")));
		FieldMetadata day = metadata.getFields().get(0).getChildFields().get(0);
		// "Mai" is the German name of the month, so "3 Mai 2020" parses against "d MMMM yyyy" only
		// with the field's locale "de" and not with an English one.
		assertNull(AttributeConstants.DATE_DEFAULT.getError("3 Mai 2020", day));
	}
}
