/*
 * Loads and stores ETL graph models as XML. Loading parses the input into a DOM with a builder
 * that merges CDATA into text and turns off external entities and external DTD loading.
 * ETLGraphBuilder.build then fills a new ETLGraph that resolves resources through a ResourceLoader
 * for the given project. Storing runs the other way: ETLGraphBuilder.write fills an empty DOM,
 * which is serialized through an identity stylesheet into indented UTF-8. The String overloads
 * wrap the stream versions and use UTF-8 for bytes in both directions.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.builder.ETLGraphBuilder;
import com.tordarel.gui.model.builder.ETLGraphFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Provider of ETL graph model (operations load/store).
 * 
 */
public class GraphModelProvider {
    /**
     * Localizable texts, each given a key and a default that applies when no translation is found.
     */
    private static final TextResource   errorTitle                    = GraphEditor.getResources().createText("GraphModelProvider.ErrorTitle", "Read/write error");
    private static final TextResource   parseErrorMessage             = GraphEditor.getResources().createText("GraphModelProvider.ParseErrorMessage", "Graph XML parse error: ");
    private static final TextResource   loadingErrorMessage           = GraphEditor.getResources().createText("GraphModelProvider.LoadingErrorMessage", "Graph loading error: ");
    private static final TextResource   savingErrorMessage            = GraphEditor.getResources().createText("GraphModelProvider.SavingErrorMessage", "Graph saving error: ");
    
    private static final String utf8Encoding = "UTF-8";
	/**
	 * Copies the element children of the document root unchanged, so comments or processing
	 * instructions outside the root element are not written. It also sets indentation, UTF-8
	 * output, and CDATA sections for the text of 'attr' elements.
	 */
	private static final String identityStylesheet = "<?xml version='1.0' encoding='UTF-8'?><xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output encoding='UTF-8' indent='yes' method='xml'/><xsl:output cdata-section-elements='attr'/><xsl:template match='/'><xsl:copy-of select='*'/></xsl:template></xsl:stylesheet>";

    public static ETLGraph loadModel(InputStream in, IProject project) throws ETLGraphFormatException {
        try {
            Document doc = createDocumentBuilder().parse(in);
            ResourceLoader loader = new ResourceLoader(project);
            ETLGraphBuilder builder = new ETLGraphBuilder();
            return builder.build(doc, new ETLGraph(null, loader));
        }
        catch (SAXParseException e) {
            throw new ETLGraphFormatException(
                    parseErrorMessage.toString() 
                        + "\nLine number: " + e.getLineNumber() 
                        + "\nColumn number: " + e.getColumnNumber() 
                        + "\nReason: " + e.getMessage()
                        + "\n(" + e.getLocalizedMessage() + ")");
        } catch (IOException e) {
            throw new ETLGraphFormatException(e);
        } catch (SAXException e) {
            throw new ETLGraphFormatException(e);
        } catch (ParserConfigurationException e) {
            throw new ETLGraphFormatException(e);
        }
    }
    
    /**
     * Parses the string as UTF-8 bytes, so any encoding declared in the XML text has to be UTF-8.
     */
    public static ETLGraph loadModel(String xml, IProject project) throws ETLGraphFormatException {
        try {
            DocumentBuilder domBuilder = createDocumentBuilder();
            Document doc = parseString(domBuilder, xml, utf8Encoding);
            
            ResourceLoader loader = new ResourceLoader(project);
            ETLGraphBuilder builder = new ETLGraphBuilder();
            return builder.build(doc, new ETLGraph(null, loader));
        } catch (ETLGraphFormatException e) {
            throw e;
        } catch (Exception e) { //make unchecked exceptions checked
            throw new ETLGraphFormatException(e);
        }
    }
    
    /**
     * Parses a string as XML document with given encoding of source string
     * (due to SAX parser, the XML encoding directive in source text must be the same)
     */
    private static Document parseString(DocumentBuilder builder, String xml, String encoding) throws IOException {
    	// getBytes with a charset name can throw UnsupportedEncodingException, which is an
    	// IOException.
    	ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes(encoding));
    	try {
    		return builder.parse(bis);
    	} catch (SAXException e) {
    		// Only the parse message is kept; details such as the line and column from a
    		// SAXParseException are lost here.
    		throw new IOException("XML parse error: " + e.getMessage());
    	} finally {
    		bis.close();
    	}
    }
    
    /**
     * Failures are passed to the caller as an IOException: the stack trace is printed, and an error dialog is
     * shown only when the active window's shell is visible.
     */
    public static void storeModel(OutputStream out, ETLGraph model) throws IOException {
        try {
            Document doc = createDocumentBuilder().newDocument();
            ETLGraphBuilder builder = new ETLGraphBuilder();
            builder.write(model, doc);
            
        	StreamSource formSrc = new StreamSource(new StringReader(identityStylesheet));
            Transformer transformer = TransformerFactory.newInstance().newTransformer(formSrc);
			
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(out);

			// The stylesheet writes to the caller's stream, which this method does not close.
			transformer.transform(source, result);
        }
        catch (Exception e) {   //e.g. ETLGraphFormatException, ParserConfigurationException, TransformerException
            // The dialog needs the active workbench window; the error is still printed and
            // rethrown whether the shell is shown or not.
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            if (shell.isVisible()) {
                MessageDialog.openError(shell, errorTitle.toString(), savingErrorMessage.toString() + e.getMessage() + "\n(" + e.getLocalizedMessage() + ")");
            }
            e.printStackTrace();
            IOException ioe = new IOException(savingErrorMessage.toString() + e.getMessage());
            // Keeps the original exception as the cause, because the message carries only its
            // text.
            ioe.initCause(e);
            throw ioe;
        }
    }
    
    public static String storeModel(ETLGraph model) throws IOException {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	try {
    		storeModel(bos, model);
    	} finally {
    		// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read
    		// afterwards.
    		bos.close();
    	}
    	// Decoding as UTF-8 matches the output encoding that the identity stylesheet sets.
    	return new String(bos.toByteArray(), utf8Encoding);
    }

    public static ETLGraph createModel() {
        // A new graph gets a fresh identifier and no resource loader, unlike graphs built by
        // loadModel, which get a null id and a project loader.
        return new ETLGraph(ETLGraph.createGraphIdentifier(), null);
    }

    private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setCoalescing(true);        //convert CDATA nodes to Text nodes
        // do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // setFeature throws ParserConfigurationException if the parser does not support a feature,
        // and loadModel reports that as a format error.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Entity references stay as reference nodes instead of being replaced by their text.
        dbf.setExpandEntityReferences(false);
        return dbf.newDocumentBuilder();
    }
    
}
