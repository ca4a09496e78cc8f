/*
 * Transforms a graph stream with an XSLT stylesheet loaded as a classpath resource looked up
 * relative to this class, which subclasses such as the 1.x convertor share. The whole result is
 * buffered in memory and returned as a new stream.
 */
package com.tordarel.gui.inport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Converts a graph with an XSLT stylesheet read from this package's resources.
 */
public class Xslt2xConvertor implements StreamTransformer {

	private final String stylesheet;

	public Xslt2xConvertor(String stylesheet) {
		this.stylesheet = stylesheet;
	}

	@Override
	public InputStream convert(InputStream in) throws Exception {
		InputStream xslt = Xslt2xConvertor.class.getResourceAsStream(stylesheet);
		if (xslt == null) {
			throw new FileNotFoundException("Conversion stylesheet " + stylesheet + " is not present");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer(new StreamSource(xslt)).transform(new StreamSource(in), new StreamResult(out));
			return new ByteArrayInputStream(out.toByteArray());
		} finally {
			// The stylesheet stream is closed whether or not the transform fails.
			xslt.close();
		}
	}
}
