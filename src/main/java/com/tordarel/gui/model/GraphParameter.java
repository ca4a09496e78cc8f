package com.tordarel.gui.model;

import com.tordarel.commons.Assert;
import com.tordarel.commons.bean.OrderElement;
import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.properties.AnnotatedProperties;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.ParameterDescriptor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.aldetec.util.property.PropertiesUtils;
import org.aldetec.util.property.RefResFlag;

/**
 * Parameter of graph represented by model. Container of values like name, value, parameter file and lock.
 * These values are described by {@link ParameterDescriptor}. {@link ElementBase} provides
 * implementation of operations.
 * 
 */
public class GraphParameter extends ElementBase implements OrderElement, Lockable {

	private static final long serialVersionUID = 1L;

	public static final String NAME_PROPERTY = ParameterDescriptor.NAME_PROPERTY.getName();
	public static final String VALUE_PROPERTY = ParameterDescriptor.VALUE_PROPERTY.getName();
	/**
	 * Property containing name of file from which parameter was loaded.
	 */
	public static final String PARAMETER_FILE_PROPERTY = ParameterDescriptor.PARAMETER_FILE_PROPERTY.getName();
	/** Property that is set when parameter is protected. */
	public static final String LOCK_PROPERTY = ParameterDescriptor.LOCKED_PROPERTY.getName();
	/** Property containing lock message explaining why the parameter is locked. */
	public static final String LOCK_MESSAGE_PROPERTY = ParameterDescriptor.LOCK_MESSAGE_PROPERTY.getName();
	
	public static final String PROJECT_SERIAL_PREFIX = "#Project path";
	public static final String PROJECT_SERIAL_POSTFIX = "\n\n";

	/** Flag indicating that this parameter has been loaded from an external file. */
	private boolean external;
	
	/**
	 * Creates undefined instance of graph parameter with specified id.
	 * This instance is complete uninitialized. One can use it only as result
	 * of {@link #createCopy()} operation. Any other use is prohibited.  
	 */
	private GraphParameter(String id) {
		super(id, ComponentRegistry.PARAMETER_DESCRIPTOR);
	}
	
	/**
	 * Creates instance of graph parameter with specified name and value.
	 * 
	 * @param id id of parameter
	 * @param name name of parameter
	 * @param value value of parameter
	 */
	public GraphParameter(String id, ExString name, ExString value) {
		super(id, ComponentRegistry.PARAMETER_DESCRIPTOR);
		external = false;
		setPropertyValue(NAME_PROPERTY, name);
		setPropertyValue(VALUE_PROPERTY, value);
	}
	
	/**
	 * Creates instance of parameter loaded from external file.
	 * @param id id of parameter
	 * @param parameterFile name of file from which is parameter loaded
	 * @param name
	 * @param value
	 */
	public GraphParameter(String id, ExString parameterFile, ExString name, ExString value) {
		// Uses the external descriptor and sets the external flag. getFile and getExternalData
		// assert that flag.
		super(id, ComponentRegistry.EXTERNAL_PARAMETER_DESCRIPTOR);
		external = true;
		setPropertyValue(NAME_PROPERTY, name);
		setPropertyValue(VALUE_PROPERTY, value);
		setPropertyValue(PARAMETER_FILE_PROPERTY, parameterFile);
	}	
	
	@Override
	public GraphParameter createCopy() {
		GraphParameter ret = new GraphParameter(null);
		super.copyTo(ret);
		// external is a plain field, not a property, so it is set explicitly after copyTo.
		ret.external = external;
		return ret;
	}

	/**
	 * @return parameter's name
	 */
	public ExString getName() {
		return (ExString)getPropertyValue(GraphParameter.NAME_PROPERTY);
	}

	/**
	 * @return parameter's value
	 */
	public ExString getValue() {
		return (ExString)getPropertyValue(GraphParameter.VALUE_PROPERTY);
	}
	
	/**
	 * @return file name of this parameter, which was loaded from external file
	 */
	public ExString getFile() {
		Assert.isTrue(isExternal(), "internal/external conflict");
		return (ExString) getPropertyValue(PARAMETER_FILE_PROPERTY);
	}

	/**
	 * @return true if this parameter has been loaded from an external file.
	 */
	public boolean isExternal() {
		return external;
	}
	
	/**
	 * @return {@link ICommonResource} representation of file referenced by {@link #PARAMETER_FILE_PROPERTY} property
	 */
	public ICommonResource getExternalData() {
		Assert.isTrue(isExternal(), "internal/external conflict");
		ETLGraph graph = getGraph();
		Assert.notNull(graph, "null graph");
		// The file path is resolved with special characters off before lookup.
		return ResourceUtil.getResource(graph, getFile().getValue(RefResFlag.SPEC_CHARACTERS_OFF));
	}

	public IFile getIFile() {
		ETLGraph graph = getGraph();
		Assert.notNull(graph, "null graph");
		// Requires an external parameter, since getFile asserts it. The path is resolved with the
		// default getValue, unlike getExternalData.
		ICommonResource resource = ResourceUtil.getResource(graph, getFile().getValue());

		// Gives null when the resource is not an Eclipse workspace resource or is not a file.
		if (!(resource instanceof EclipseIResource)) {
			return null;
		}
		IResource iResource = ((EclipseIResource)resource).getIResource();
		return iResource instanceof IFile ? (IFile)iResource : null;
	}

	/**
	 * Loads properties describing parameters from external file.
	 * @param graph
	 * @param fileURL
	 * @return loaded properties
	 * @throws IOException 
	 */
	public static AnnotatedProperties loadExternalData(ETLGraph graph, String fileURL) throws IOException {
		return loadExternalData(graph, new ExString(fileURL, graph));
	}

	/**
	 * Loads properties describing parameters from external file.
	 * @param graph
	 * @param fileURL
	 * @return loaded properties
	 * @throws IOException 
	 */
	public static AnnotatedProperties loadExternalData(ETLGraph graph, ExString fileURL) throws IOException {
		AnnotatedProperties data = new AnnotatedProperties();
		// The path is resolved with special characters off before the resource lookup.
		String resolvedFileURL = fileURL.getValue(RefResFlag.SPEC_CHARACTERS_OFF);
		ICommonResource resource = ResourceUtil.getResource(graph, resolvedFileURL);

		Assert.notNull(graph, "null graph");

		InputStream is;
		try {
			is = resource.getInputStream();
		} catch (Exception e) {
			// The original exception is replaced. Only the file reference is kept in the message.
			throw new IOException("Unable to open input stream for " + fileURL.toString());
		}
		try {
			PropertiesUtils.loadProperties(data, is);
		} finally {
			// The stream is closed even when loading fails.
			is.close();
		}
		return data;
	}

	/**
	 * Load failures surface as RuntimeException, not IOException. A failure to close is only
	 * printed.
	 */
	public static List<GraphParameter> loadExternalDataAsGraphParameters(ICommonResource resource) {
		AnnotatedProperties data = new AnnotatedProperties();
		List<GraphParameter> ret = new ArrayList<GraphParameter>();

		InputStream is;
		try {
			is = resource.getInputStream();
		} catch (Exception e) {
			throw new RuntimeException("Unable to open input stream for " + resource.toAbsolutePath());
		}
		try {
			PropertiesUtils.loadProperties(data, is);
		} catch (IOException e) {
			throw new RuntimeException("Unable to load properties for " + resource.toAbsolutePath());
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Enumeration<?> e = data.keys();

		// Every parameter read from the resource records the same project path as its file.
		String optimalPath = ResourceUtil.toProjectPath(resource);
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			GraphParameter gp = new GraphParameter(null, new ExString(optimalPath), new ExString(key), new ExString(data.getProperty(key)));

			// The lock check does not depend on the key, so either all parameters from one file
			// are locked, with the same message, or none are.
			if (data.containsAnnotation(LOCK_PROPERTY)) {
				gp.lock(data.getAnnotation(LOCK_MESSAGE_PROPERTY));
			}

			ret.add(gp);
		}

		return ret;
	}

	@Override
	public String getOrderKey() {
		// External parameters sort by file path, so parameters from one file group together.
		// Internal ones sort by name.
		return isExternal() ? getFile().getValue() : ((ExString)getPropertyValue(NAME_PROPERTY)).toString();
	}
	
	public boolean isDirectoryParameter() {
		return isDirectoryParameter(getName().getValue());
	}

	/**
	 * Example: "DATAIN_DIR" counts as a directory parameter, as does the project directory
	 * property name.
	 */
	public static boolean isDirectoryParameter(String parameterName) {
		// this method assume names of parameters which have string with value dir path
		return parameterName.endsWith("_DIR") ||
				parameterName.equals(ProjectDirs.PROJECT_DIR.getPropertyName()); 
	}

	/**
	 * @return lock message explaining why the parameter is locked
	 */
	public String getLockMessage() {
		ExString message = (ExString) getPropertyValue(LOCK_MESSAGE_PROPERTY);
		// Gives null when no lock message property is set.
		if (message != null) {
			return message.toString();
		}
		return null;
	}

	@Override
	public void lock(String lockMessage) {
		setPropertyValue(LOCK_PROPERTY, new ExBoolean(true));
		setPropertyValue(LOCK_MESSAGE_PROPERTY, new ExString(lockMessage));
	}

	@Override
	public void unlock() {
		// Unlocking stores null-valued wrappers instead of removing the properties. isLocked reads
		// a null value as unlocked.
		setPropertyValue(LOCK_PROPERTY, new ExBoolean((Boolean) null));
		setPropertyValue(LOCK_MESSAGE_PROPERTY, new ExString((String) null));
	}

	@Override
	public boolean isLocked() {
		boolean result = false;

		// The lock may be held as ExString or ExBoolean. A string is parsed with parseBoolean, and
		// any other type counts as unlocked.
		ExType value = (ExType) getPropertyValue(LOCK_PROPERTY);
		if (value instanceof ExString) {
			if (value != null && value.getValue() != null) {
				result = Boolean.parseBoolean((String) value.getValue());
			}
		} else if (value instanceof ExBoolean) {
			if (value != null && value.getValue() != null) {
				result = ((ExBoolean) value).getValue();
			}
		}

		return result;
	}
}
