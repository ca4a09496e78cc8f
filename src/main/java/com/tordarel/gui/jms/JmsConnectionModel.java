/*
 * Holds the properties of one JMS connection in a graph and moves them between the dialog's
 * Properties, an XML element, an external properties file and an engine JmsConnection. An external
 * model writes only its id, type, name and file URL to the element and keeps the remaining values
 * in the file named by its file URL, resolved against its own graph or a fallback graph. Passwords
 * flagged as encrypted are encrypted or decrypted with a key the user types into a
 * PasswordInputDialog; the first key entered is remembered in encryptPasswordValue. The model can
 * be converted between internal and external forms and locked with a message.
 */
package com.tordarel.gui.jms;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.dbconnection.PasswordInputDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.aldetec.connection.jms.JmsConnection;
import org.aldetec.database.IConnection;
import org.aldetec.exception.AldetecException;
import org.aldetec.util.crypto.Enigma;
import org.w3c.dom.Element;

/**
 * A unified model class of a JMS connection. It's attributes can be edited by user, the edited values are then used
 * get a fully configured {@link JmsConnection} instance.
 * 
 */
public class JmsConnectionModel extends Connection implements Lockable {

    private static final long SERIAL_VERSION_UID = 1L;

    /**
     * Keys are the descriptor names, so the same strings serve the model, the page's Properties,
     * element attributes and the external file.
     */
    public static final String TYPE_PROPERTY = JmsConnectionDescriptors.typeDescriptor.getName();
    public static final String NAME_PROPERTY = JmsConnectionDescriptors.nameDescriptor.getName();
    public static final String LIBRARIES_PROPERTY = JmsConnectionDescriptors.librariesDescriptor.getName();
    public static final String INITCTX_FACTORY_PROPERTY = JmsConnectionDescriptors.iniCtxFactoryDescriptor.getName();
    public static final String PROVIDER_URL_PROPERTY = JmsConnectionDescriptors.providerUrlDescriptor.getName();
    public static final String CONN_FACTORY_PROPERTY = JmsConnectionDescriptors.connectionFactoryDescriptor.getName();
    public static final String DESTINATION_PROPERTY = JmsConnectionDescriptors.destIdDescriptor.getName();
    public static final String USERNAME_PROPERTY = JmsConnectionDescriptors.usernameDescriptor.getName();
    public static final String PASSWORD_PROPERTY = JmsConnectionDescriptors.passwordDescriptor.getName();
    public static final String PASSWORD_ENCRYPTED_PROPERTY = JmsConnectionDescriptors.passwordEncryptedDescriptor.getName();
    public static final String FILE_URL_PROPERTY = JmsConnectionDescriptors.configDescriptor.getName();
    public static final String LOCK_PROPERTY = JmsConnectionDescriptors.lockedDescriptor.getName();
    public static final String LOCK_MESSAGE_PROPERTY = JmsConnectionDescriptors.lockMessageDescriptor.getName();

    public static final String JMS_TYPE = "JMS"; //$NON-NLS-1$

    private static final TextResource ENCRYPT_PASSWORD_MESSAGE = GraphEditor.getResources().createText(
            "ConnectionPage.NoEncryptPassword", "Invalid encrypt/decrypt password."); //$NON-NLS-1$ //$NON-NLS-2$


    private static final TextResource ERROR_TITLE = GraphEditor.getResources().createText("ConnectionPage.ErrorTitle", //$NON-NLS-1$  
            "Read/write error"); //$NON-NLS-1$

    private static final TextResource SAVE_ERROR_MESSAGE = GraphEditor.getResources().createText(
            "ConnectionPage.SavingErrorMessage", "Connection saving error: "); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Encryption key remembered from the user or the constructor; passed to later password dialogs
     * and carried over by copyTo and getInternalInstance.
     */
    protected String encryptPasswordValue;

    /**
     * True when the engine values live in an external file; decides what write stores and which
     * conversion is allowed.
     */
    private boolean external;

    /**
     * Graph used by getGraph when the element has no graph of its own.
     */
    private ETLGraph fallbackGraph;

    /**
     * Constructor used for external connections.
     * 
     * @param id
     * @param filePath
     */
    public JmsConnectionModel(String id, String filePath) {
        super(id, JmsConnectionDescriptors.getInstance());
        setPropertyValue(TYPE_PROPERTY, new ExString(JMS_TYPE));
        setPropertyValue(FILE_URL_PROPERTY, new ExString(filePath));
        // Only type and file URL are set here; the other values come later from
        // loadFromConfigFile.
        external = true;
    }

    /**
     * Constructor used for values obtained as {@link Properties}.
     * 
     * @param id
     * @param properties
     * @param encryptPassword
     */
    public JmsConnectionModel(String id, Properties properties, String encryptPassword) {
        super(id, JmsConnectionDescriptors.getInstance());
        setPropertyValue(TYPE_PROPERTY, new ExString(JMS_TYPE));

        // A non-empty file URL makes the model external; a missing or empty one leaves it
        // internal.
        if (properties.getProperty(FILE_URL_PROPERTY) != null && properties.getProperty(FILE_URL_PROPERTY).length() > 0) {
            external = true;
        } else {
            external = false;
        }

        // Both property sets are loaded even for an external model, so it starts with every value
        // given.
        loadBasicProperties(properties);
        loadEngineProperties(properties);

        // override default password
        if (encryptPassword != null) {
            // Only a non-null key is stored, so otherwise the field stays null and the first
            // dialog entry is remembered.
            setEncryptPassword(encryptPassword);
        }
    }

    /**
     * Used by createCopy; external stays false until copyTo sets it.
     */
    private JmsConnectionModel(String id) {
        super(id, JmsConnectionDescriptors.getInstance());
        setPropertyValue(TYPE_PROPERTY, new ExString(JMS_TYPE));
    }

    /**
     * Does nothing unless the encrypted flag is true, with a missing flag counted as false.
     * Otherwise asks for the key and replaces the stored password with its decryption; on cancel
     * the password stays as stored, and an error dialog is shown instead when decryption fails.
     */
    public void decryptPassword() {
        ExBoolean passwordEncrypted = (ExBoolean) getPropertyValue(PASSWORD_ENCRYPTED_PROPERTY);
        if (!Boolean.TRUE.equals((passwordEncrypted == null ? new ExBoolean(false) : passwordEncrypted).getValue())) {
            return;
        }
        String password = isPropertySet(PASSWORD_PROPERTY) ? ((ExString) getPropertyValue(PASSWORD_PROPERTY)).getValue()
                : ""; //$NON-NLS-1$

        PasswordInputDialog passwordDialog = new PasswordInputDialog(null, "Encrypt password", "Enter password", encryptPasswordValue, null);
        if (passwordDialog.open() == Dialog.OK) {
            if (encryptPasswordValue == null) {
                // Only the first key entered is remembered; a later key is used for this
                // decryption but not stored.
                encryptPasswordValue = passwordDialog.getValue();
            }
            try {
                Enigma enigma = new Enigma(passwordDialog.getValue());
                setPropertyValue(PASSWORD_PROPERTY, new ExString(enigma.decrypt(password)));
            } catch (AldetecException e) {
                MessageDialog.openError(null, "Encrypt error", ENCRYPT_PASSWORD_MESSAGE.toString());
            }
        }
    }

    /**
     * Turns the plain password back into its encrypted form when the flag is true; getConnection
     * calls this after loading the dialog's values.
     */
    public void encryptPassword(Shell shell) {
        if (!Boolean.TRUE.equals(((ExBoolean) getPropertyValue(PASSWORD_ENCRYPTED_PROPERTY)).getValue())) {
            return;
        }

        // get either current ExString or default one
        String password = isPropertySet(PASSWORD_PROPERTY) ? ((ExString) getPropertyValue(PASSWORD_PROPERTY)).getValue()
                : ""; //$NON-NLS-1$

        String pass = encryptPassword(shell, encryptPasswordValue, password);

        // When the dialog is cancelled or encryption fails, the stored password is kept.
        if (pass != null) {
            setPropertyValue(PASSWORD_PROPERTY, new ExString(pass));
        }
    }

    /**
     * Asks the user for the encryption password and encrypts the password with it.
     * 
     * @param shell
     * @param encryptPassword the encryption password offered in the dialog
     * @param password
     * @return the encrypted password, or null if the dialog was cancelled or the encryption failed
     */
    public static String encryptPassword(Shell shell, String encryptPassword, String password) {
        // Returns null both on cancel and when encryption fails, so a caller cannot tell the two
        // apart.
        PasswordInputDialog passwordDialog = new PasswordInputDialog(shell, "Encrypt password", "Enter password", encryptPassword, null);
        if (passwordDialog.open() == Dialog.OK) {
            if (encryptPassword == null) {
                encryptPassword = passwordDialog.getValue();
            }
            try {
                Enigma enigma = new Enigma(passwordDialog.getValue());
                return enigma.encrypt(password);
            } catch (AldetecException e) {
                MessageDialog.openError(null, "Encrypt error", ENCRYPT_PASSWORD_MESSAGE.toString());
                return null;
            }
        }
        return null;
    }

    @Override
    public IConnection getEngineConnection() {
        // Passing no suffix uses the destination as stored.
        return createEngineConnection(null);
    }

    /**
     * When the password is flagged encrypted the user must first confirm a key; cancel returns
     * null and the first key entered is remembered. The stored password is passed with the flag.
     * For the destination "queue/orders" and suffix "a" the connection uses "queue/orders/a".
     */
    public JmsConnection createEngineConnection(String destinationSuffix) {

        // A missing flag counts as not encrypted.
        boolean isPasswordEncrypted = isPropertySet(PASSWORD_ENCRYPTED_PROPERTY) ? ((ExBoolean) getPropertyValue(PASSWORD_ENCRYPTED_PROPERTY)).getValue()
                : false;

        if (isPasswordEncrypted) {
            PasswordInputDialog passwordDialog = new PasswordInputDialog(null, "Encrypt password", "Enter password",
                    encryptPasswordValue, null);
            if (passwordDialog.open() == Dialog.OK) {
                if (encryptPasswordValue == null) {
                    encryptPasswordValue = passwordDialog.getValue();
                }
            } else {
                return null;
            }
        }
        
        String dest = ((ExString) getPropertyValue(DESTINATION_PROPERTY)).getValue();
        if (destinationSuffix != null) {
            dest = dest + "/" + destinationSuffix; //$NON-NLS-1$
        }

        return new JmsConnection(
                getId(),
                ((ExString) getPropertyValue(INITCTX_FACTORY_PROPERTY)).getValue(),
                ((ExString) getPropertyValue(PROVIDER_URL_PROPERTY)).getValue(),
                ((ExString) getPropertyValue(CONN_FACTORY_PROPERTY)).getValue(),
                ((ExString) getPropertyValue(USERNAME_PROPERTY)).getValue(),
                ((ExString) getPropertyValue(PASSWORD_PROPERTY)).getValue(),
                dest,
                isPasswordEncrypted,
                ((ExString) getPropertyValue(LIBRARIES_PROPERTY)).getValue());
    }

    /**
     * Writes the type attribute first; an external model then writes id, name, type and file URL
     * and rewrites its file, while an internal one writes every property as an attribute.
     */
    public void write(Element element) {

        // save prop type first
        element.setAttribute(JmsConnectionDescriptors.typeDescriptor.getName(), ((ExString) getPropertyValue(JmsConnectionDescriptors.typeDescriptor.getName())).toString());

        Properties properties = getPropertiesAsProperties();

        if (external) {
            element.setAttribute("id", getId()); //$NON-NLS-1$
            element.setAttribute(JmsConnectionDescriptors.nameDescriptor.getName(),
                    properties.getProperty(JmsConnectionDescriptors.nameDescriptor.getName()));
            element.setAttribute(JmsConnectionDescriptors.typeDescriptor.getName(),
    				properties.getProperty(JmsConnectionDescriptors.typeDescriptor.getName()));
            element.setAttribute(FILE_URL_PROPERTY,
                    properties.getProperty(FILE_URL_PROPERTY));
            // Saving here brings the external file up to date each time the element is written.
            saveConfigFile();
        } else {
            for (Object key : properties.keySet()) {
                String keyString = (String) key;
                element.setAttribute(keyString, properties.getProperty(keyString));
            }
        }

    }

    /**
     * Only valid for an external model; the file URL passes through ExString with this model as
     * context before it is resolved against the graph.
     */
    public ICommonResource getExternalDataPath() {
        Assert.isTrue(external, "internal/external conflict"); //$NON-NLS-1$
        Properties props = getPropertiesAsProperties();
        String fileURL = props.getProperty(FILE_URL_PROPERTY, null);
        return resolveResource(new ExString(fileURL, this).getValue());
    }

    /**
     * Resolves the resource URL against the graph.
     */
    private ICommonResource resolveResource(String fileUrl) {
        ETLGraph graph = getGraph();
        // Needs either the own graph or the fallback set by setFallbackGraph.
        Assert.notNull(graph, "null graph");

        return ResourceUtil.getResource(graph, fileUrl);
    }

    /**
     * Resolves the file, creates it when missing and stores the properties in Properties format;
     * any failure is shown in an error dialog instead of being thrown.
     */
    public void saveConfigFile() {
        try {
            Properties props = getPropertiesAsProperties();
            String fileURL = props.getProperty(FILE_URL_PROPERTY, null);
            fileURL = new ExString(fileURL, this).getValue();
            ICommonResource resource = resolveResource(fileURL);
            if (!resource.exists()) {
                resource.create();
            }

            OutputStream os = resource.getOutputStream();

            // The file URL is removed before storing, so the file does not hold its own location.
            props.remove(FILE_URL_PROPERTY);
            props.store(os, null);

            os.close();
        } catch (Exception e) {
            MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ERROR_TITLE.toString(),
                    SAVE_ERROR_MESSAGE.toString() + e.getMessage() + "\n(" + e.getLocalizedMessage() + ")");
        }
    }

    /**
     * @return the encryptPassword
     */
    public String getEncryptPassword() {
        return encryptPasswordValue;
    }

    /**
     * Stores the encryption password for later encryption/decryption. Does not affect actual decryption
     * state.
     * 
     * @param encryptPassword the encryptPassword to set
     */
    public void setEncryptPassword(String encryptPassword) {
        encryptPasswordValue = encryptPassword;
    }

    @Override
    public String getType() {
        return JMS_TYPE;
    }

    /* *** COPY INTERFACE *** */

    @Override
    public JmsConnectionModel createCopy() {
        // Starts from a model with a null id and lets copyTo carry the values over.
        JmsConnectionModel ret = new JmsConnectionModel(null);
        copyTo(ret);
        return ret;
    }

    @Override
    public void copyTo(ElementBase eb) {
        super.copyTo(eb);
        JmsConnectionModel conn = (JmsConnectionModel) eb;

        // Besides the base copy, the external flag, the key and the graph are copied but not the
        // fallback graph; since getGraph may return the fallback, the copy can receive it as its
        // own graph.
        conn.external = external;
        conn.setEncryptPassword(getEncryptPassword());
        conn.setGraph(getGraph());
    }

    /**
     * For an internal model readConfigProperties returns the model's own properties, so the engine
     * values are reloaded from themselves; for an external one they come from the file.
     */
    public void loadFromConfigFile() throws Exception {
        Properties properties = readConfigProperties();
        if (properties == null) {
            return;
        }

        loadEngineProperties(properties);
    }

    /**
     * Loads the values an external model keeps in the graph: type, always JMS, name, file URL and
     * lock state. A missing key becomes a null value.
     */
    void loadBasicProperties(Properties properties) {
        setPropertyValue(TYPE_PROPERTY, new ExString(JMS_TYPE));
        setPropertyValue(NAME_PROPERTY, new ExString(properties.getProperty(NAME_PROPERTY)));
        setPropertyValue(FILE_URL_PROPERTY, new ExString(properties.getProperty(FILE_URL_PROPERTY)));
        setPropertyValue(LOCK_PROPERTY, new ExBoolean(properties.getProperty(LOCK_PROPERTY)));
        setPropertyValue(LOCK_MESSAGE_PROPERTY, new ExString(properties.getProperty(LOCK_MESSAGE_PROPERTY)));
    }

    /**
     * Loads the connection values that an external model reads from its file; name is set here
     * too.
     */
    void loadEngineProperties(Properties properties) {
        setPropertyValue(NAME_PROPERTY, new ExString(properties.getProperty(NAME_PROPERTY)));
        setPropertyValue(LIBRARIES_PROPERTY, new ExString(properties.getProperty(LIBRARIES_PROPERTY)));
        setPropertyValue(INITCTX_FACTORY_PROPERTY, new ExString(properties.getProperty(INITCTX_FACTORY_PROPERTY)));
        setPropertyValue(PROVIDER_URL_PROPERTY, new ExString(properties.getProperty(PROVIDER_URL_PROPERTY)));
        setPropertyValue(CONN_FACTORY_PROPERTY, new ExString(properties.getProperty(CONN_FACTORY_PROPERTY)));
        setPropertyValue(DESTINATION_PROPERTY, new ExString(properties.getProperty(DESTINATION_PROPERTY)));
        setPropertyValue(USERNAME_PROPERTY, new ExString(properties.getProperty(USERNAME_PROPERTY)));
        setPropertyValue(PASSWORD_PROPERTY, new ExString(properties.getProperty(PASSWORD_PROPERTY)));
        setPropertyValue(PASSWORD_ENCRYPTED_PROPERTY, new ExBoolean(properties.getProperty(PASSWORD_ENCRYPTED_PROPERTY)));
    }

    /**
     * Without a file URL, or with an empty one, the model's own properties are returned; otherwise
     * the file is read through getExternalDataPath, which asserts that the model is external.
     */
    private Properties readConfigProperties() throws Exception {
        Properties properties = getPropertiesAsProperties();
        String file = properties.getProperty(FILE_URL_PROPERTY, null);
        if (file == null || file.length() == 0) {
            return properties;
        }
        
        Properties data = new Properties();

        ICommonResource resource = getExternalDataPath();
        InputStream is = resource.getInputStream();
        data.load(is);
        return data;
    }

    @Override
    public ETLGraph getGraph() {
        ETLGraph g = super.getGraph();
        if (g == null) {
            // Falls back to the graph set by setFallbackGraph when the element itself has no graph.
            g = fallbackGraph;
        }
        return g;
    }

    public ETLGraph getFallbackGraph() {
        return fallbackGraph;
    }

    /**
     * Sets a fallback graph used when the connection has no graph of its own.
     * 
     * @param graph
     */
    public void setFallbackGraph(ETLGraph graph) {
        this.fallbackGraph = graph;
    }

    @Override
    public String toString() {
        // Appends the name in parentheses when one is set, e.g. "(Orders)" after the base string.
        String name = ((ExString) getPropertyValue(NAME_PROPERTY)).getValue();
        if (name != null) {
            return super.toString() + " (" + name + ")"; //$NON-NLS-1$
        } else {
            return super.toString();
        }
    }

    /**
     * With no model a new one is built under the value of the id key, and a non-empty file URL
     * makes it external; otherwise both property sets are reloaded into the given model, which
     * keeps its identity. Either way a flagged password is encrypted afterwards.
     */
    public static JmsConnectionModel getConnection(Shell shell, Properties properties, JmsConnectionModel connModel) {
        if (connModel == null) {
            connModel = new JmsConnectionModel(properties.getProperty("id"), //$NON-NLS-1$
                    properties, null);
        } else {
            connModel.loadBasicProperties(properties);
            connModel.loadEngineProperties(properties);
        }
        // Asks for the encryption password when the encrypted flag is set; on cancel the password
        // is kept.
        connModel.encryptPassword(shell);
        return connModel;
    }

    /**
     * Returns the property {@link #FILE_URL_PROPERTY} of a connection (if internal or external).
     * When the resource URL contains a reference, it's not substituted.
     */
    public ExString getDBConfig() {
        return (ExString) getPropertyValue(FILE_URL_PROPERTY);
    }

    public boolean isExternal() {
        return external;
    }
    
	@Override
	public boolean isExternalizable() {
		// Only an internal model can be made external, and only an external one internal.
		return !external;
	}
	
	@Override
	public Connection getExternalInstance(IFile path) throws UnsupportedOperationException, MalformedURLException  {
		if(external) {
			throw new UnsupportedOperationException();
		} 
        // The workspace file is mapped to a resource and then to a project path, which becomes the
        // new model's file URL.
        ICommonResource resource = ResourceUtil.getResource(getGraph(), path.getFullPath().toPortableString());
        ExString exConnectionPath = ResourceUtil.toProjectPath(getGraph(), resource);
        JmsConnectionModel newJms = new JmsConnectionModel(getId(), exConnectionPath.toString());
        newJms.setGraph(getGraph());
        // All current properties are copied onto the new model before its file is saved.
        newJms.setPropertiesFromProperties(getPropertiesAsProperties());
        // An encrypted password is stored encrypted with the user's encryption password, so it is
        // copied as it is.
        newJms.saveConfigFile();
		return newJms;
	}

	@Override
	public boolean isInternalizable() {
		return external;
	}

	@Override
	public Connection getInternalInstance()
			throws UnsupportedOperationException, IOException {
		if(!external) {
			throw new UnsupportedOperationException();
		}
		try {
			// A file written by saveConfigFile has no file URL, so the constructor marks the copy
			// internal; the remembered key goes along.
			return new JmsConnectionModel(getId(), readConfigProperties(), getEncryptPassword());
		} catch (Exception e) {
			// Any read failure becomes an IOException with the same message.
			throw new IOException(e.getMessage());
		}
	}
	
    @Override
    public String getLockMessage() {
        // Returns the ExString's string form, or null when no message value is set.
        ExString message = (ExString) getPropertyValue(LOCK_MESSAGE_PROPERTY);
        if (message != null) {
            return message.toString();
        } else {
            return null;
        }
    }

    @Override
    public void lock(String lockMessage) {
        // Sets the flag true and stores the message; unlock stores null values, which isLocked
        // reads as unlocked.
        setPropertyValue(LOCK_PROPERTY, new ExBoolean(true));
        setPropertyValue(LOCK_MESSAGE_PROPERTY, new ExString(lockMessage));
    }

    @Override
    public void unlock() {
        setPropertyValue(LOCK_PROPERTY, new ExBoolean((Boolean) null));
        setPropertyValue(LOCK_MESSAGE_PROPERTY, new ExString(null));
    }

    @Override
    public boolean isLocked() {
        // The lock value may be an ExBoolean or an ExString; a string is parsed as a Boolean, so
        // only "true" in any letter case locks, e.g. "yes" counts as unlocked.
        ExType value = (ExType) getPropertyValue(LOCK_PROPERTY);
        if (value == null || value.getValue() == null) {
            return false;
        }

        boolean result = false;
        if (value instanceof ExBoolean) {
            result = ((ExBoolean) value).getValue();
        } else {
            result = new Boolean(((ExString) value).getValue());
        }

        return result;
    }
}
