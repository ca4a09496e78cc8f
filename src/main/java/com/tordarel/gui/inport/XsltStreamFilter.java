/*
 * Re-serializes an XML input stream through a fixed XSLT 2.0 stylesheet run by Saxon and returns
 * the result as a new in-memory stream. The input is parsed by a namespace-aware SAX reader with
 * external entities and external DTD loading switched off. The whole transformed document is
 * buffered before it is handed back. A private helper can also log the transform attribute text of
 * LOOKUP_JOIN nodes in a DOM document, using a shared Saxon XPath evaluator.
 */
package com.tordarel.gui.inport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.tinytree.TinyNodeImpl;
import net.sf.saxon.trans.XPathException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Stream filter filtering XML content using XSL transformation.
 * 
 */
public class XsltStreamFilter implements StreamTransformer {
	private static Log log = LogFactory.getLog(XsltStreamFilter.class);

	private static final String ENCODING = "UTF-8";
	/**
	 * The stylesheet copies the root element unchanged, writes it as indented UTF-8 and emits the
	 * text of every attr element as a CDATA section.
	 */
	private static final String STYLESHEET = 
			"<?xml version='1.0' encoding='" + ENCODING + "'?>" +
			"<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:date='http://www.jclark.com/xt/java/com.tordarel.gui.inport.Random'>" +
				"<xsl:output encoding='" + ENCODING + "' indent='yes' method='xml'/>" +
				"<xsl:output cdata-section-elements='attr'/>" +
				"<xsl:template match='/'>" +
					"<xsl:copy-of select='*'/>" +
				"</xsl:template>" +
			"</xsl:stylesheet>";
	
	@Override
	public InputStream convert(InputStream input) throws Exception {
		// Saxon is loaded by class name, so the XSLT 2.0 stylesheet is handled by that processor
		// rather than the default JAXP factory.
		Class cls = Class.forName("net.sf.saxon.TransformerFactoryImpl");
		TransformerFactory tf = (TransformerFactory) cls.newInstance();
		Source formSrc = new StreamSource(new StringReader(STYLESHEET));
		// A new factory and transformer are created on every call, so no transformer state carries
		// over between conversions.
		Transformer transformer = tf.newTransformer(formSrc);
		
		// parse the input without resolving external entities or DTDs
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		XMLReader reader = parserFactory.newSAXParser().getXMLReader();
		// Passing the configured reader in a SAXSource makes the transformer parse with these
		// settings instead of using its own parser.
		Source source = new SAXSource(reader, new InputSource(input));
		
		ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream(); 
		StreamResult result = new StreamResult(resultBuffer);
		// The full output is held in memory, so large inputs need a matching amount of heap.
		transformer.transform(source, result);
		
		// TODO: avoid this conversion
		return new ByteArrayInputStream(resultBuffer.toByteArray());
	}
	
	
	/**
	 * Static, so one evaluator serves every instance.
	 */
	private static XPathEvaluator xpathEvaluator = new XPathEvaluator();
	
	private void logLookupJoinTransforms(Document document) throws XPathException {
		DOMSource documentSource = new DOMSource(document);
		XPathExpression expression = xpathEvaluator.createExpression("/Graph/Phase/Node[@type='LOOKUP_JOIN']/attr[@name='transform']");
		List transformElements = expression.evaluate(documentSource);
		for (Object elemObject : transformElements) {
			// Each result is a node of the evaluated tree; its string value is the text of the
			// transform attr element, including any CDATA content.
			NodeInfo elem = (TinyNodeImpl) elemObject;
			log.info(elem.getStringValue());
		}
	}

}
