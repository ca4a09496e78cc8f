/*
 * Compiles one or more XML schemas with XmlBeans under a modal progress dialog and returns their
 * global elements. The compilation runs in SchemaLoadOperation, which stores any exception and the
 * XmlBeans error list instead of throwing them. loadSchemas then rethrows the stored exception so
 * its catch clauses choose a title and message, and it shows any gathered errors in an error
 * dialog. Includes and imports are resolved relative to the project URL.
 */
package com.tordarel.gui;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.aldetec.exception.XMLConfigurationException;
import org.aldetec.util.file.FileUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SchemaLoader {
	
	public static SchemaGlobalElement[] loadSchemas(final URL projectURL, final URL schemaURL) {
		return loadSchemas(projectURL, new URL[]{schemaURL});
	}

	/**
	 * Must be called on the UI thread, because Display.getCurrent() supplies the shell. Returns
	 * null when compilation did not finish, since schemas is set only after compileXsd succeeds.
	 */
	public static SchemaGlobalElement[] loadSchemas(final URL projectURL, final URL[] schemaURL) {
		ProgressMonitorDialog progressDialog = 
			new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
		
		SchemaLoadOperation schemaInitOperation = new SchemaLoadOperation(projectURL, schemaURL);
		String errorMessage = null;
		String errorTitle = null;
		try {
			// fork=true runs the operation off the UI thread, and cancelable=false shows no cancel
			// button.
			progressDialog.run(true, false, schemaInitOperation);
			Exception e = schemaInitOperation.getException();
			if (e != null) {
				// Rethrowing the stored exception lets the catch clauses below pick a message by
				// its type; exceptions from the dialog itself end up in the last clause.
				throw e;
			}
		} catch (IOException e) {
			errorMessage = "I/O Error occured during schema reading: " + e.getMessage();
			errorTitle = "I/O Error";
		} catch (XmlException e) {
			errorMessage = "XML parse error in schema: " + e.getMessage();
			errorTitle = "XML Schema not valid";
		} catch (XMLConfigurationException e) {
			errorMessage = "XML parse error in mapping: " + e.getMessage();
			errorTitle = "XML mapping not valid";
		} catch (Exception e) {
			errorMessage = "Error occured during schema reading: " + e;
			errorTitle = "Error";
		}
		
		if (errorMessage != null) {
			// show pop-up dialog with all gathered errors
			IStatus status;
			List<XmlError> errors = schemaInitOperation.getErrors();
			// With no XmlBeans errors only the message is shown; otherwise each error becomes a
			// child status, and the multi-status takes ERROR severity from those children.
			if (errors.isEmpty()) {
				status = new Status(IStatus.ERROR, GuiPlugin.getID(), errorMessage);
			} else {
				MultiStatus multiStatus = new MultiStatus(GuiPlugin.getID(), IStatus.OK, errorMessage, null);
				for (XmlError error : schemaInitOperation.getErrors()) {
					multiStatus.add(new Status(IStatus.ERROR, GuiPlugin.getID(), error.getMessage()));
				}
				status = multiStatus;
			}
			ErrorDialog.openError(Display.getCurrent().getActiveShell(), errorTitle, "Failed to load schema.", status);
		}
		
		return schemaInitOperation.getSchemas();
	}
	
	
	private static class SchemaLoadOperation implements IRunnableWithProgress {
		private Exception exception;

		private List<XmlError> errors = new ArrayList<XmlError>();

		private final URL projectURL;

		private final URL[] schemaURLs;

		private SchemaGlobalElement[] schemas;

		public SchemaLoadOperation(URL projectURL, URL[] schemaURL) {
			this.projectURL = projectURL;
			this.schemaURLs = schemaURL;
		}

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			monitor.beginTask("Loading schema...", IProgressMonitor.UNKNOWN);
			try {
				XmlOptions options = new XmlOptions();
				// Allows imported schemas to be downloaded from URLs and skips the unique particle
				// attribution check; errors go into the errors list, which loadSchemas reads
				// afterwards.
				options.setCompileDownloadUrls();
				options.setCompileNoUpaRule();
				options.setErrorListener(errors);
				options.setEntityResolver(new SchemaEntityResolver(projectURL));
				XmlObject[] schema = null;
				SchemaTypeSystem sts = null;
				schema = new XmlObject[schemaURLs.length];
				for (int i = 0; i < schemaURLs.length; i++) {
					schema[i] = XmlObject.Factory.parse(schemaURLs[i]);
				}
				sts = XmlBeans.compileXsd(schema, XmlBeans.getBuiltinTypeSystem(), options);
				// Only the global elements of the compiled type system are kept.
				this.schemas = sts.globalElements();
			} catch (Exception e) {
				// The failure is kept for the caller instead of being thrown out of run, so
				// schemas stays null.
				this.exception = e;
			}
			// Reached on both success and failure, so the progress task always ends.
			monitor.done();
		}

		public Exception getException() {
			return exception;
		}

		public List<XmlError> getErrors() {
			return errors;
		}

		public SchemaGlobalElement[] getSchemas() {
			return schemas;
		}
	}
		
	/**
	 * Resolves references relative to the project directory (schemas using xsd:include or xsd:import/@schemaLocation)
	 */
	private static class SchemaEntityResolver implements EntityResolver {
		
		private final URL projectURL;
		
		private SchemaEntityResolver(URL projectURL) {
			this.projectURL = projectURL;
		}
		
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
			// The system id is resolved against the project URL, so a relative schemaLocation is
			// looked up under the project.
			URL url = FileUtils.getFileURL(projectURL, systemId, true);
			return new InputSource(url.openStream());
		}
		
	}
	
}
