/*
 * Lists the canonical names of the charsets the running JVM supports, sorted because
 * availableCharsets returns a sorted map, and rebuilt on each call.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import java.nio.charset.Charset;

public class CharsetType extends ChoiceAttributeType {

	@Override
	protected String[] getItems() {
		return Charset.availableCharsets().keySet().toArray(new String[0]);
	}

}
