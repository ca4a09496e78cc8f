/*
 * Builds the schema tree part of a reader dialog and loads the schema into it behind a progress
 * dialog. The constructor turns the configured namespace bindings into a map. createControl
 * creates a SchemaTreeComposite, loads the schema through SchemaLoadOperation on a background
 * thread, checks the configured and required nodes, and refreshes the tree. A load failure is
 * stored by the operation, rethrown on the UI thread, logged and shown. getDocumentation reads the
 * tree built by createControl, so it needs createControl to have run first.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.XMLNodeModel;
import com.tordarel.gui.MappedSchemaType;
import com.tordarel.gui.jface.viewers.SchemaNamespaceCellEditor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ErrorDialogs;
import com.tordarel.gui.utils.SchemaTypeFormatter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.aldetec.exception.XMLConfigurationException;

/**
 * Creates the schema tree control of a tree reader dialog and loads the schema into it.
 */
public class SchemaReaderDialog {

	private ReaderConfig<?> config;
	/**
	 * Map of prefixes to namespaces handed to the tree loader; it is an empty map, not null, when
	 * the property is unset or holds a null value.
	 */
	private Map<String, String> namespaceBindings;
	private final TitleAreaDialog parentDialog;
	private SchemaTreeComposite treeComposite;

	public SchemaReaderDialog(ReaderConfig<?> config, TitleAreaDialog parentDialog) {
		this.config = config;
		this.parentDialog = parentDialog;

		// get the namespace bindings
		ExString bindings = (ExString)config.getPropertySource().getPropertyValue("namespaceBindings");
		if (bindings != null && !bindings.isNull()) {
			this.namespaceBindings = SchemaNamespaceCellEditor.parseNamespaceBindings(bindings.getValue());
		} else {
			this.namespaceBindings = new HashMap<String, String>();
		}
	}

    /**
     * loadSchema must finish before the root elements are checked, since both steps walk the
     * loaded schema root. refreshTree comes last so the viewer shows the final check state.
     */
    public Control createControl(Composite parent) {
    	treeComposite = new SchemaTreeComposite(parent, config.getComponent(), SWT.NONE, config, parentDialog);
    	treeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
        loadSchema();
    	treeComposite.checkRootElements();
    	treeComposite.expandRootElements();
        treeComposite.refreshTree();
		
        return parent;
    }
    
    /**
     * Joins the formatted documentation of each checked top-level node, each followed by a blank
     * line. With nothing checked the result is an empty string.
     */
    public String getDocumentation() {
    	StringBuilder sb = new StringBuilder();

    	for (XMLNodeModel node : treeComposite.getSchemaRoot().getChildNodes()) {
    		if (node.isMappingChecked()) {
    			SchemaType st = node.getDocumentType();
    			MappedSchemaType nmst = new MappedSchemaType(
    					st, node);
    			sb.append(SchemaTypeFormatter.formatDocumentation(nmst, true));
    			sb.append("\n\n");
    		}
    	}
    	
    	return sb.toString();
    }

    /**
     * Keeps any load failure instead of letting it leave run, so loadSchema can rethrow it with
     * its original type.
     */
    private class SchemaLoadOperation implements IRunnableWithProgress {
		private Exception loadError; 
    	
    	@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {	       
	        monitor.beginTask("Loading schema...", IProgressMonitor.UNKNOWN);
	        try {
	    		treeComposite.loadSchema(namespaceBindings);
			} catch (Exception e) {
				loadError = e;
				e.printStackTrace();
			}	        
	        monitor.done();
		}
    	
		public Exception getError() {
			return loadError;
		}
    }
    
	/**
	 * Forks the load with no cancel button, then rethrows any stored error so the catch blocks
	 * give I/O, schema and mapping failures their own titles. An exception from the progress
	 * dialog itself reaches the generic catch with ex still null, so ex is set there for the error
	 * dialog.
	 */
	private void loadSchema() {
		String errorMessage = null;
		String errorTitle = null;
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(parentDialog.getShell());
		
		SchemaLoadOperation schemaInitOperation = new SchemaLoadOperation();
		Exception ex = null;
		
		try {
			progressDialog.run(true, false, schemaInitOperation);
			
			ex = schemaInitOperation.getError();			
			if (ex != null)
				throw ex;
		} catch(IOException e) {
			errorMessage = "I/O Error occured during schema reading: " + e.getMessage();
			errorTitle = "I/O Error";		
			GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), errorMessage, e));
		} 
		catch (XmlException e) {
			errorMessage = "XML parse error in schema: " + e.getMessage();
			errorTitle = "XML Schema not valid";
			GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), errorMessage, e));
		} 
		catch (XMLConfigurationException e) {
			errorMessage = "XML parse error in mapping: " + e.getMessage();
			errorTitle = "XML mapping not valid";
			GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), errorMessage, e));
		}
		catch (Exception e) {
			errorMessage = "Error occured during schema reading.";
			errorTitle = "Error";
			GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), errorMessage, e));
			ex = e;
		} 
		if (errorMessage != null) {
			ErrorDialogs.showErrorDialog(Display.getCurrent().getActiveShell(), errorTitle, errorMessage, ex);
		}
		
	}
}
