// Stand-in for the engine's XSLTransformer: runs an XSLT style sheet (javax.xml.transform).
package org.aldetec.component.transform;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XSLTransformer {
	private Templates templates;

	public void init(InputStream xslt) throws TransformerException {
		templates = TransformerFactory.newInstance().newTemplates(new StreamSource(xslt));
	}
	public void transform(Source source, OutputStream out) throws TransformerException {
		templates.newTransformer().transform(source, new StreamResult(out));
	}
}
