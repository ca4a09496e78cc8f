package com.tordarel.gui.utils;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;

/**
 * Formats a schema type as a sample XML document of that type (e.g. the body of a request).
 */
public class SchemaTypeFormatter {

	/**
	 * @param withComments whether the occurrence comments (such as "Optional:") are kept
	 */
	public static String formatDocumentation(SchemaType type, boolean withComments) {
		String sample = SampleXmlUtil.createSampleForType(type);
		// Drops each comment with its leading blanks and the line break after it; a comment
		// spanning lines stays, since "." matches no line break.
		return withComments ? sample : sample.replaceAll("[ \t]*<!--.*?-->\\s*?(\r?\n)?", "");
	}
}
