package com.tordarel.gui.propertytoolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.junit.Test;

import com.tordarel.gui.model.primitive.ExString;

/**
 * The key record that ForeignKeyMetadataFilter derives from a component's foreignKey property and
 * its port metadata.
 */
public class ForeignKeyMetadataFilterTest {

	private static DataRecordMetadata filter(final String foreignKey) {
		DataRecordMetadata port = new DataRecordMetadata("orders");
		for (String name : new String[] { "orderId", "custId", "region", "amount" }) {
			port.addField(new DataFieldMetadata(name, "|"));
		}
		IPropertySource component = new IPropertySource() {
			public Object getEditableValue() { return null; }
			public IPropertyDescriptor[] getPropertyDescriptors() { return new IPropertyDescriptor[0]; }
			// Only the foreignKey property is answered; every other id gives null.
			public Object getPropertyValue(Object id) { return "foreignKey".equals(id) ? new ExString(foreignKey) : null; }
			public boolean isPropertySet(Object id) { return false; }
			public void resetPropertyValue(Object id) { }
			public void setPropertyValue(Object id, Object value) { }
		};
		return new ForeignKeyMetadataFilter().filterMetadata(component, port);
	}

	@Test
	public void foreignKeyFieldsOfTheFirstGroupMakeTheKeyRecord() {
		// '#' separates groups and ';' separates pairs. The left-hand names of the first group
		// give region then custId, in key order, not port order. amount, in the second group, is
		// left out.
		DataRecordMetadata key = filter("$region=$code; $custId=$id#$amount=$x");
		assertArrayEquals(new String[] { "region", "custId" }, key.getFieldNamesArray());
		// The last key field gets ";" though the port's fields use "|".
		assertEquals(";", key.getField(1).getDelimiter());
		// A key field the port lacks makes the whole result null.
		assertNull(filter("$custId=$id;$missing=$code"));
	}
}
