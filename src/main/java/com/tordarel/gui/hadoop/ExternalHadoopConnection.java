/*
 * Models a Hadoop connection whose settings live in a properties file named by the file URL
 * property, not in the graph itself. loadFromFile reads that file through initType and copies its
 * values into this model's properties, setting loadedFromFile. saveToFile writes the non-empty
 * values back to the file. write puts only the type and file URL into the graph XML.
 * getInternalInstance reloads the file and builds a ManagedHadoopConnection from the values.
 * getEngineConnection passes the non-empty values to the engine and drops the file URL once the
 * file has been loaded.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ConnectionException;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.aldetec.database.IConnection;
import org.w3c.dom.Element;

/**
 * An external connection (defined in file)
 */
public class ExternalHadoopConnection extends HadoopConnectionModel {

	private static final long serialVersionUID = -1560200225589225149L;

	/**
	 * HadoopConnectionReaderWriter checks for this same key when reading XML, so its presence
	 * marks a connection as external.
	 */
	public static final String FILE_URL_PROPERTY = ExternalHadoopConnectionDescriptor.FILE_URL.getName();

	private static final TextResource errorTitle = 
		GraphEditor.getResources().createText("ExternalHadoopConnection.ErrorTitle", "Read/write error");
	private static final TextResource savingErrorMessage = GraphEditor.getResources().createText("ExternalHadoopConnection.SavingErrorMessage", "Connection saving error: ");
	
	/**
	 * Set to true only at the end of a successful loadFromFile and never reset;
	 * getEngineConnection uses it to decide whether the file URL goes to the engine.
	 */
	private boolean loadedFromFile;
    
    /**
     * Private, so within this class only createCopy calls it; the id starts as null.
     */
    private ExternalHadoopConnection() {
    	this(null);
    }
    
    public ExternalHadoopConnection(String id) {
    	super(id, ExternalHadoopConnectionDescriptor.getDescriptor());
    }
    
    public ExternalHadoopConnection createCopy() {
    	ExternalHadoopConnection connection = new ExternalHadoopConnection();
    	copyTo(connection);
    	// The copy gets this connection's graph so ResourceUtil resolves its file URL against the
    	// same graph.
    	connection.setGraph(getGraph());
    	return connection;
    }
   
    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Assumes the file URL property is set; a missing value makes the cast result null and
        // this call fails.
        return ((ExString) getPropertyValue(FILE_URL_PROPERTY)).toString() + " (id:" + getId() + ")";
    }
    
    public String getFileURL() {
    	return ((ExString) getPropertyValue(FILE_URL_PROPERTY)).getValue();
    }
    
    public void setFileURL(ExString string) {
    	setPropertyValue(FILE_URL_PROPERTY, string);
    }

    /**
     * Reads the config file pointed to by the file URL property.
     * @return config file parsed as a properties file
     * @throws ConnectionException
     */
    private Properties initType() throws ConnectionException {
    	InputStream is = null;
		Properties config = new Properties();

		// The URL is resolved relative to the current graph, so setGraph must be called before
		// reading.
		try {
			is = ResourceUtil.getResource(getGraph(), getFileURL()).getInputStream();
			config.load(is);
		} catch (Exception ex) {
	        // Any failure to resolve, open or parse the file becomes a ConnectionException that
	        // carries the cause's message.
	        throw new ConnectionException("Cannot open connection configuration file: " + ex.getMessage(), ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					// nothing to do...
				}
			}
		}

        return config;
    }
    
    /**
     * @return <code>true</code> if the config file for this connection can be read
     * and its type matches the type of this connection,
     * <code>false</code> otherwise (a reason is written to log)
     */
    public boolean isValidConfig() {
    	try {
	    	Properties config = initType();
	    	String type = config.getProperty(HadoopConnectionModel.TYPE_PROPERTY);
    		
	    	// A file with no type entry yields null here, so the check fails; only a type equal to
	    	// HADOOP passes.
	    	return getType().equals(type);
    	} catch (ConnectionException ex) {
    		// An unreadable file is only logged as a warning and reported as false, never thrown.
    		LogFactory.getLog(ExternalHadoopConnection.class).warn(ex.getMessage());
    		return false;
    	}
    }
    
    /**
     * Loads all values from referenced dbconfig file and stores them
     * in the object properties.
     */
    public void loadFromFile() throws ConnectionException {
    	Properties properties = initType();
    	
    	String name = properties.getProperty(NAME_PROPERTY);
    	String hdfsHost = properties.getProperty(HDFS_HOST_PROPERTY);
    	String hdfsPort = properties.getProperty(HDFS_PORT_PROPERTY);
    	String mapredHost = properties.getProperty(MAPRED_HOST_PROPERTY);
    	String mapredPort = properties.getProperty(MAPRED_PORT_PROPERTY);
    	String user = properties.getProperty(USER_PROPERTY);
    	String hadoopJarString = properties.getProperty(HADOOPJAR_PROPERTY);
    	String hadoopParamsString = properties.getProperty(HADOOPPARAMS_PROPERTY);
    	
    	// Name, jar, user and params are always overwritten, even with ExString(null) when the key
    	// is absent from the file.
    	setPropertyValue(NAME_PROPERTY, new ExString(name));
    	setPropertyValue(HDFS_HOST_PROPERTY, new ExString(hdfsHost));
    	// Ports and the MapReduce host are overwritten only when non-empty; for example, a file
    	// without a MapReduce port keeps the value already in the model.
    	if (!StringUtils.isEmpty(hdfsPort)) 
    		setPropertyValue(HDFS_PORT_PROPERTY, new ExInteger(hdfsPort));
    	if (!StringUtils.isEmpty(mapredHost))
    		setPropertyValue(MAPRED_HOST_PROPERTY, new ExString(mapredHost));		
    	if (!StringUtils.isEmpty(mapredPort))
    		setPropertyValue(MAPRED_PORT_PROPERTY, new ExInteger(mapredPort));
    	
    	setPropertyValue(HADOOPJAR_PROPERTY, new ExString(hadoopJarString));
    	setPropertyValue(USER_PROPERTY, new ExString(user));
    	setPropertyValue(HADOOPPARAMS_PROPERTY, new ExString(hadoopParamsString));
    	
    	// Reached only when initType succeeded, so a failed load leaves the flag as it was.
    	loadedFromFile = true;
    }
    
    public void saveToFile() {
    	Properties properties = getNonEmptyProperties();
    	String url = ((ExString)getPropertyValue(FILE_URL_PROPERTY)).getValue();
    	ICommonResource resource = ResourceUtil.getResource(getGraph(), url);
    	
		// The file URL is removed after the URL was read, so the saved file never contains a
		// pointer to itself.
		properties.remove(FILE_URL_PROPERTY);
		
    	try {
            OutputStream out = resource.getOutputStream();
            properties.store(out, null);
            out.close();
    	} catch(Exception e) {
    		// Write errors are shown to the user in a dialog and are not rethrown to the caller.
    		MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
        			errorTitle.toString(), savingErrorMessage.toString() + e.getMessage()
        			+ "\n(" + e.getLocalizedMessage() + ")");
    	}
    	// Runs whether or not the write succeeded, so the workspace reflects the file's current
    	// state.
    	if (resource instanceof EclipseIResource){
    		((EclipseIResource) resource).refresh();
    	}
    }
    
    /** {@inheritDoc} */
	@Override
	public void write(Element designer) {
    	// Only type and file URL go into the XML; every other setting stays in the external file
    	// and is read back by loadFromFile.
    	Properties handler = null;
    	try {
    		handler = getPropertiesAsProperties();
    		designer.setAttribute(TYPE_PROPERTY, handler.getProperty(TYPE_PROPERTY));
    		designer.setAttribute(FILE_URL_PROPERTY, handler.getProperty(FILE_URL_PROPERTY));
		} catch (Exception e) {
			LogFactory.getLog(ExternalHadoopConnection.class).warn(e.getMessage());
		} 
	}

	/**
	 * Together with isInternalizable, this allows conversion to an internal connection only;
	 * getExternalInstance throws.
	 */
	public boolean isExternalizable() {
		return false;
	}
	
	public boolean isInternalizable() {
        return true;
	}

	/**
	 * Returns the value if set; returns null for an unset optional property; throws
	 * IllegalStateException for an unset required one.
	 */
	private String getStringProperty(String property, boolean nullable) {
		if(isPropertySet(property)) return ((ExString) getPropertyValue(property)).getValue();
		if(nullable) return null;
		
		throw new IllegalStateException("Required property " + property +" could not be found.");
	}
	
	/**
	 * Returns def when the property was never set.
	 */
	private boolean getBooleanProperty(String property, boolean def) {
    	if (isPropertySet(property)) {
    		return ((ExBoolean)getPropertyValue(property)).getValue();
    	} else {
    		return def;
    	}
	}

	@SneakyThrows
	public Connection getInternalInstance() throws IOException {
		try {
			loadFromFile();
		} catch (Exception ex) {
	        // A load failure surfaces as an IOException that wraps the original exception.
	        throw new IOException(ex);
		} 
		
		// NAME is the only required value. Ports are read in their string form, since loadFromFile
		// stores them as ExInteger.
		Properties nonEmpty = getNonEmptyProperties();
		return new ManagedHadoopConnection(getId(), getStringProperty(NAME_PROPERTY, false), getStringProperty(HADOOPJAR_PROPERTY, true), getStringProperty(HDFS_HOST_PROPERTY, true), nonEmpty.getProperty(HDFS_PORT_PROPERTY), getStringProperty(MAPRED_HOST_PROPERTY, true), nonEmpty.getProperty(MAPRED_PORT_PROPERTY), getStringProperty(USER_PROPERTY, true), getStringProperty(HADOOPPARAMS_PROPERTY, true));
	}
	
    @Override
	public IConnection getEngineConnection() throws ConnectionException {
    	Properties properties = getNonEmptyProperties();
		// Before a successful load the file URL is passed to the engine connection; after it, only
		// the loaded values are passed.
		if (loadedFromFile) {
			properties.remove(FILE_URL_PROPERTY);
		}
		
    	return getEngineConnection(properties);
	}

	/**
	 * @return {@link Properties} with connection properties.
	 * Empty properties are not included.
	 */
	private Properties getNonEmptyProperties() {
		// remove empty properties
    	Properties properties = getPropertiesAsProperties();
    	// Only these optional keys are dropped when empty; for example, an HDFS port of "" is
    	// removed, so getProperty returns null, while an empty name or jar is kept.
    	final String[] propertyNames = new String[] { 
    			HDFS_HOST_PROPERTY, 
    			HDFS_PORT_PROPERTY,
    			MAPRED_HOST_PROPERTY,
    			MAPRED_PORT_PROPERTY,
    			USER_PROPERTY,
    			HADOOPPARAMS_PROPERTY };
    	for (String name : propertyNames) {
    		if ("".equals(properties.getProperty(name))) {
    			properties.remove(name);
    		}
    	}

		return properties;
	} 

    public Connection getExternalInstance(IFile file) throws UnsupportedOperationException {
    	// Always throws, in line with isExternalizable returning false.
    	throw new UnsupportedOperationException();
    }

}
