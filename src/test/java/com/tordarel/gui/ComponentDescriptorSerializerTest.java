/*
 * Checks that a component's properties survive a read, write and read again through the
 * serializer. The XML is read into descriptors, written to a byte stream and read back, and each
 * property's required value and multiplicity must come out as they went in.
 */
package com.tordarel.gui;

import static org.junit.Assert.assertEquals;

import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Custom components (CustomComponents.xml) are written and read back by the serializer. */
public class ComponentDescriptorSerializerTest {

	/**
	 * The three properties cover the required forms: true, false, and the expression
	 * '!file,charset', which must come back as that exact text.
	 */
	private static final String COMPONENTS = "<ETLComponentList><ETLComponent type='MY_READER' name='My reader' className='a.B'>"
			+ "<properties>"
			+ "<property name='file' displayName='File' category='basic' required='true' multiplicity='default'><singleType name='string'/></property>"
			+ "<property name='mask' displayName='Mask' category='basic' required='!file,charset' multiplicity='default'><singleType name='string'/></property>"
			+ "<property name='note' displayName='Note' category='basic' required='false' multiplicity='default'><singleType name='string'/></property>"
			+ "</properties></ETLComponent></ETLComponentList>";

	private static ETLComponentDescriptor[] read(byte[] xml) throws Exception {
		// The second argument to readComponents is passed as null.
		return new ComponentDescriptorSerializer().readComponents(new ByteArrayInputStream(xml), null);
	}

	@Test
	public void requiredAndMultiplicityAreSavedAndReadBack() throws Exception {
		// Sets up the plug-in first; start returns at once if it is already set up.
		PluginFixture.start();
		ETLComponentDescriptor[] components = read(COMPONENTS.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		new ComponentDescriptorSerializer().writeComponentsTo(components, saved);
		// The saved XML is each assertion's message, so a failure shows what was written.
		String xml = saved.toString("UTF-8");
		java.util.Map<String, String> required = new java.util.HashMap<String, String>();
		// Only the first component, read back from the saved bytes, is checked.
		for (PropertyDescriptor property : read(saved.toByteArray())[0].getPropertiesEx()) {
			required.put(property.getName(), property.getRequired().toString());
			assertEquals(xml, "default", property.getMultiplicity().toString());
		}
		assertEquals(xml, "true", required.get("file"));
		assertEquals(xml, "!file,charset", required.get("mask"));
		assertEquals(xml, "false", required.get("note"));
	}
}
