package com.tordarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tordarel.gui.editors.metadata.type.attribute.NameAttribute;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import org.junit.Test;

/** The command the metadata editors' cells and property pane run when a field property is edited. */
public class SetPropertyCommandTest {

	/** An emptied name stays an (invalid) empty name that the views can read; other emptied properties are cleared. */
	@Test
	public void emptiedNameIsKeptEmptyAndOtherPropertiesAreCleared() {
		FieldMetadata field = new FieldMetadata(null, null);
		field.setName(new ExString("id"));
		field.setLabel(new ExString("Id"));
		// An empty string for the name keeps an empty value; for the label (next line) it clears
		// the property to null.
		new SetPropertyCommand(field, FieldMetadata.NAME_PROPERTY, "").execute();
		new SetPropertyCommand(field, FieldMetadata.LABEL_PROPERTY, "").execute();
		assertEquals("", field.getName().toString());
		// The empty name must still read as text and be reported as an error by NameAttribute.
		assertNotNull(new NameAttribute().getError(field.getName().toString(), field));
		assertNull(field.getLabel());
	}
}
