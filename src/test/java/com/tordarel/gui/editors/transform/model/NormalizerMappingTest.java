/*
 * Builds delimited metadata of string fields and an older-CTL TransformEditorConfiguration. The
 * test checks that isSimpleCTLTransform accepts a transform(idx) made only of field copies, and
 * refuses an expression, an unknown field, or code without transform(idx).
 */
package com.tordarel.gui.editors.transform.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.junit.Test;

public class NormalizerMappingTest {

	/**
	 * Each field is a string field with ";" as its delimiter.
	 */
	private static DataRecordMetadata record(String name, String... fields) {
		DataRecordMetadata record = new DataRecordMetadata(name, DataRecordMetadata.DELIMITED_RECORD);
		for (String field : fields) record.addField(new DataFieldMetadata(field, DataFieldType.STRING, ";"));
		return record;
	}

	/** An older-CTL normalizer whose transform(idx) holds only field assignments opens as a mapping; other code opens as source. */
	@Test
	public void normalizerOfPlainAssignmentsOpensAsMapping() {
		TransformEditorConfiguration conf = new TransformEditorConfiguration();
		conf.setTransformType(2);
		conf.setNewCTL(false);
		DataRecordMetadata[] in = { record("orders", "id", "items") }, out = { record("items", "order", "item") };
		// The head holds a comment and a count() function, so the check must look past code other
		// than transform(idx).
		String head = "//#CTL1\n// Normalizes orders.\nfunction count() {\n\treturn 2;\n}\n\n";
		// Both kinds of source reference are accepted: by port number ($0.id) and by record name
		// ($orders.items).
		assertTrue(conf.isSimpleCTLTransform(null, in, out, head + "function transform(idx) {\n\t$0.order := $0.id;\n\t$0.item := $orders.items;\n}\n"));
		// Adding idx turns the copy into an expression, so the code is refused.
		assertFalse(conf.isSimpleCTLTransform(null, in, out, head + "function transform(idx) {\n\t$0.order := $0.id + idx;\n}\n"));
		// The input record has no field named missing, so the code is refused.
		assertFalse(conf.isSimpleCTLTransform(null, in, out, head + "function transform(idx) {\n\t$0.order := $0.missing;\n}\n"));
		// Without a transform(idx) function there is nothing to show as a mapping.
		assertFalse(conf.isSimpleCTLTransform(null, in, out, head));
	}
}
