/*
 * Title-area dialog that edits one JMS connection through a JmsConnectionPage and writes the
 * values back to the model when OK is pressed. The constructor sets up locking on the connection
 * itself or, for an external one, on the internal copy built from its config file. The caller sets
 * the reference resolver, context URL and graph before create(); createDialogArea then loads an
 * external connection's file, with references resolved only for that read, and fills the page.
 * okPressed resolves paths in the libraries and file URL fields, lets the base class check the
 * lock, then updates the model and saves an external file.
 */
package com.tordarel.gui.jms;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.LockData;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.jface.dialogs.LockableTitleAreaDialog;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;

import java.net.URL;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.util.property.PropertyRefResolver;

/**
 * Dialog for JMS connection properties.
 * 
 */
public class JmsConnectionEditDialog extends LockableTitleAreaDialog {

    private static final TextResource EDIT_TITLE = GraphEditor.getResources().createText(
            "EditJmsConnectionDialog.Message", "Edit JMS connection");

    /**
     * Graph used by resolvePaths to infer parameters; set through setGraph.
     */
    private ETLGraph graph;
    private JmsConnectionPage page;
    private JmsConnectionModel connection;

    /**
     * When null, neither the references in an external connection's stored properties nor the
     * paths in okPressed are resolved.
     */
    private PropertyRefResolver refResolver;
    private URL contextUrl;

    public JmsConnectionEditDialog(Shell shell, JmsConnectionModel connection) {
        super(shell, JmsConnectionModel.class);
        setShellStyle(getShellStyle() | SWT.MIN | SWT.MAX | SWT.RESIZE);
        this.connection = connection;

        if (connection != null && connection.isExternal()) {
            JmsConnectionModel model = null;
            try {
                // An external connection locks against the model read from its config file; if
                // that read fails the error is printed and no lock data is set.
                model = (JmsConnectionModel) connection.getInternalInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (model != null) {
                getLockHelper().setLockData(new LockData(model));
            }

        } else if (connection != null) {
            getLockHelper().setLockData(new LockData(connection));
        }
    }

    public void setRefResolver(PropertyRefResolver propertyRefResolver) {
        this.refResolver = propertyRefResolver;
    }

    public void setContextUrl(URL contextURL) {
        this.contextUrl = contextURL;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Properties props = null;
        if (connection == null) {
            // With no connection the page starts from empty properties.
            props = new Properties();
        } else {
            Properties propertiesOrig = null;
            if (connection.isExternal()) {
                if (refResolver != null) {
                    // resolve references before loading the external connection file

                    // keep the properties exactly as stored in the graph
                    Properties properties = propertiesOrig = connection.getPropertiesAsProperties();
                    // The clone keeps the values as stored, because resolveAll works on the
                    // properties object it is given.
                    propertiesOrig = (Properties) propertiesOrig.clone();

                    refResolver.resolveAll(properties);
                    // Loading the resolved basic properties lets loadFromConfigFile read the file
                    // at the resolved location, e.g. a file URL holding a ${} reference is read
                    // from its substituted path.
                    connection.loadBasicProperties(properties);
                }
                try {
                    connection.loadFromConfigFile();

                } catch (Exception e) {
                    MessageBox mb = new MessageBox(parent.getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
                    mb.setText(""); //$NON-NLS-1$
                    mb.setMessage("Cannot load the external connection file."); //$NON-NLS-1$
                    mb.open();
                    // After the error box the failure is rethrown unchecked, so no dialog area is
                    // built.
                    throw new RuntimeException(e);
                } finally {
                    // The finally block puts the unresolved basic properties back even when the
                    // read fails, so only the engine values loaded from the file remain in the
                    // model.
                    if (refResolver != null) {
                        // restore original properties
                        connection.loadBasicProperties(propertiesOrig);
                    }
                }
            }
            // The page receives the model's properties after any file load, so an external
            // connection shows the values from its file.
            props = connection.getPropertiesAsProperties();
        }

        page = new JmsConnectionPage(props);
        page.setContextURL(contextUrl);
        page.createControl(parent);
        page.setEditDialog(this);
        setTitle(EDIT_TITLE.toString());
        HelpSupport.setHelp(page.getControl(), "JmsConnectionDialog"); //$NON-NLS-1$
        return page.getControl();
    }

    @Override
    protected Control createContents(Composite parent) {
        Control c = super.createContents(parent);
        // Packing sizes the shell to the page; it is then placed for that new size.
        getShell().pack();
        getShell().setLocation(getInitialLocation(getShell().getSize()));

        return c;
    }

    /**
     * @return the page, which exists once the dialog is created
     */
    public JmsConnectionPage getPage() {
        return page;
    }

    /**
     * @return connection created based on selected properties
     */
    public Connection getEditedConnection() {
        // Before a successful OK this is the connection given to the constructor; after it, the
        // model returned by JmsConnectionModel.getConnection.
        return connection;
    }

    /**
     * Splits a semicolon-separated list, infers graph parameters in each part and joins the parts
     * again with semicolons; null gives an empty string. For "a;b" the result is the inferred "a",
     * a semicolon and the inferred "b".
     */
    private String resolvePaths(String paths) {
        String[] parts;
        if (paths == null) {
            parts = new String[0];
        } else {
            parts = paths.split(";"); //$NON-NLS-1$
        }

        StringBuilder sb = new StringBuilder();

        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(";"); //$NON-NLS-1$
            }
            sb.append(new ExString(part, graph).inferAllParameters(true).toString());
        }

        return sb.toString();
    }

    @Override
    public void okPressed() {

        // Paths are resolved before super.okPressed, so the properties the model is rebuilt from
        // already hold the resolved values.
        Properties props = page.getConnectionProperties();

        String library = props.getProperty(JmsConnectionModel.LIBRARIES_PROPERTY);
        String fileUrl = props.getProperty(JmsConnectionModel.FILE_URL_PROPERTY);

        if (refResolver != null) {

            // resolve ${}
            if (library != null) {
                library = resolvePaths(library);
                props.setProperty(JmsConnectionModel.LIBRARIES_PROPERTY, library);
            }

            if (fileUrl != null) {
                fileUrl = resolvePaths(fileUrl);
                props.setProperty(JmsConnectionModel.FILE_URL_PROPERTY, fileUrl);
            }
        }

        // The base class handles the lock; when it is not granted the model is left unchanged.
        super.okPressed();

        if (!getLockHelper().isLockGranted()) {
            return;
        }

        // getConnection reloads the existing model in place, or builds a new one when the dialog
        // was opened with null, and may ask for the encryption key.
        connection = JmsConnectionModel.getConnection(getShell(), props, connection);
        // The lock data is applied after the reload because loadBasicProperties resets the lock
        // properties from the page's values.
        getLockHelper().getLockData().applyTo(connection);
        if (connection.isExternal()) {
            // An external connection writes its properties back to its file.
            connection.saveConfigFile();
        }
    }

    public void setGraph(ETLGraph graph) {
        this.graph = graph;
    }

    public ETLGraph getGraph() {
        return graph;
    }
}
