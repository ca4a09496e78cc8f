/*
 * Models one sequence of a graph whose settings either live as properties on this object
 * (internal) or are read from a properties file named by the sequence-config property (external).
 * Reads go through getSequenceData, which picks the file or the own properties and can resolve
 * references through the graph, so getSequence, reset and the computed current value all need a
 * graph to be set. The current value is not stored as a property: getPropertyValue reads it as an
 * eight-byte long from the file named by the file property, writing the start value there first if
 * the file is absent, and reset overwrites that file with the start value. Lock state is kept in
 * two ordinary properties.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.Assert;
import com.tordarel.commons.bean.OrderElement;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.SequenceDescriptor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.sequence.SequencePage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.Object;
import java.lang.String;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.aldetec.sequence.PrimitiveSequence;
import org.aldetec.sequence.SimpleSequence;
import org.aldetec.util.property.PropertiesUtils;
import org.aldetec.util.property.RefResFlag;
import org.aldetec.util.string.StringUtils;

/**
 * This class is used to describe individual sequence instances. It may either be internal (keeping whole configuration inside of the graph)
 * or external (sequence is only defined by some path to sequence configuration file).
 */
public class GraphSequence extends Sequence implements OrderElement, Lockable {

	private static final long serialVersionUID = 1L;

	public static final String NAME_PROPERTY = SequenceDescriptor.NAME_PROPERTY.getName();
	public static final String TYPE_PROPERTY = SequenceDescriptor.TYPE_PROPERTY.getName();
	public static final String START_PROPERTY = SequenceDescriptor.START_PROPERTY.getName();
	public static final String STEP_PROPERTY = SequenceDescriptor.STEP_PROPERTY.getName();
	public static final String CACHED_PROPERTY = SequenceDescriptor.CACHED_PROPERTY.getName();
	public static final String FILE_PROPERTY = SequenceDescriptor.FILE_PROPERTY.getName();
	public static final String VALUE_PROPERTY = SequenceDescriptor.VALUE_PROPERTY.getName();
	public static final String SEQ_CONFIG_PROPERTY = SequenceDescriptor.SEQ_CONFIG_PROPERTY.getName();
	
	public static final String SIMPLE_SEQUENCE_TYPE = "SIMPLE_SEQUENCE";
	public static final String PRIMITIVE_SEQUENCE_TYPE = "PRIMITIVE_SEQUENCE";
	
	public static final String LOCK_PROPERTY = SequenceDescriptor.LOCK_PROPERTY.getName();
	public static final String LOCK_MESSAGE_PROPERTY = SequenceDescriptor.LOCK_MESSAGE_PROPERTY.getName();

	/**
	 * Fixed by the constructor used and copied by copyTo; it decides whether settings come from
	 * loadExternalData or from this object's own properties, and each conversion method accepts
	 * only one of the two states.
	 */
	private boolean external;

	/**
	 * Creates new internal instance
	 */
	public GraphSequence(String id) {
		super(id, ComponentRegistry.transient_);
		this.setType(null);
		external = false;
	}
	
	/**
	 * Creates new internal instance with specified type
	 */
	public GraphSequence(String id, String type) {
		super(id, ComponentRegistry.transient_);
		this.setType(type);
		external = false;
	}

	/**
	 * Creates new external instance
	 * 
	 * @param seqConfig
	 *            path to the external sequence configuration
	 * @param graph
	 *            parent graph (used for reference-resolving)
	 */
	public GraphSequence(String id, ExString seqConfig, ETLGraph graph) {
		// The external flag and the graph are set before setType(null) runs, because setType then
		// looks the type up in the external file through the graph; if that read fails, the type
		// falls back to SIMPLE_SEQUENCE.
		super(id, ComponentRegistry.private_);
		external = true;
		setGraph(graph);
		setSeqConfig(seqConfig);
		this.setType(null);
	}
	
	/**
	 * Creates new external instance with specified type
	 */
	public GraphSequence(String id, ExString seqConfig, String type) {
		super(id, ComponentRegistry.private_);
		// Here the type is set while external is still false, so a null type becomes
		// SIMPLE_SEQUENCE without the configuration file being read.
		this.setType(type);
		this.setSeqConfig(seqConfig);
		external = true;
	}

	/**
	 * Creates new internal instance with the given data
	 */
	public GraphSequence(String id, Properties sequenceData) {
		super(id, ComponentRegistry.transient_);
		external = false;
		this.setType(null);
		this.setSequenceData(sequenceData);
	}

	/**
	 * Only internal instances hold their data as properties; for an external one Assert.fail is
	 * called and, if it returns, nothing is changed.
	 */
	public void setSequenceData(Properties data) {
		if (isExternal()){
			Assert.fail("cannot set connection data for external connections");
			return;
		}
		setPropertiesFromProperties(data);
	}

	/**
	 * A null type on an external instance is looked up in its configuration file, with any read
	 * error swallowed. A null, empty or SIMPLE_SEQUENCE value stores SIMPLE_SEQUENCE, and
	 * PRIMITIVE_SEQUENCE also clears the file property to an empty string. Any other value leaves
	 * the type property as it was.
	 */
	public void setType(String type) {
		if (isExternal() && type == null) {
			try {
				Properties data = loadExternalData();
				type = data.getProperty(TYPE_PROPERTY);
			} catch (Exception e) { }
		}
		
		if (type == null || type.isEmpty() || type.equals(SIMPLE_SEQUENCE_TYPE)){
			setPropertyValue(TYPE_PROPERTY, new ExString(SIMPLE_SEQUENCE_TYPE));
		} else if (type.equals(PRIMITIVE_SEQUENCE_TYPE)){
			setPropertyValue(TYPE_PROPERTY, new ExString(PRIMITIVE_SEQUENCE_TYPE));
			setPropertyValue(FILE_PROPERTY, "");
		}
	}

	@Override
	public GraphSequence createCopy() {
		// The copy gets a null id and is built with the same kind and type; copyTo then carries
		// over the remaining properties, the config path, the external flag and the graph.
		GraphSequence ret = external ? new GraphSequence(null, this.getSeqConfig(), getType())
				: new GraphSequence(null, getType());
		copyTo(ret);
		return ret;
	}

	@Override
	public void copyTo(ElementBase eb) {
		super.copyTo(eb);
		GraphSequence conn = (GraphSequence) eb;
		conn.setSeqConfig(this.getSeqConfig());
		// Written straight to the field, so the target ends up with the source's internal/external
		// kind whichever constructor built it.
		conn.external = external;
		conn.setGraph(getGraph());
	}

	public ExString getSeqConfig() {
		return (ExString) getPropertyValue(SEQ_CONFIG_PROPERTY);
	}

	public void setSeqConfig(ExString newSeqConfig) {
		setPropertyValue(SEQ_CONFIG_PROPERTY, newSeqConfig);
	}

	/**
	 * External data is re-read from its file on each call, while internal data is taken from this
	 * object's properties. With refResolve the graph's reference resolver rewrites the values of
	 * the returned Properties, which needs a graph to be attached.
	 */
	public Properties getSequenceData(boolean refResolve) throws Exception {
		Properties ret;

		if (isExternal()) {
			ret = loadExternalData();
		} else {
			ret = getPropertiesAsProperties();
		}

		if (refResolve){
			getGraph().getRefResolver().resolveAll(ret);
		}
		return ret;
	}

	@Override
	public org.aldetec.data.sequence.Sequence getSequence() {
		// Returns null when the settings cannot be loaded. A non-empty file name gives a
		// SimpleSequence backed by that file with the parsed start, step and cached values; an
		// empty or absent file name gives a PrimitiveSequence with only id and name.
		Properties sequenceProperties = null;
		
		try {
			sequenceProperties = getSequenceData(true);
		} catch (Exception e1) {
			return null;
		}
				
		String name = (String)sequenceProperties.get(NAME_PROPERTY);
		String fileName = (String)sequenceProperties.get(FILE_PROPERTY);
		
		String fullFileName = null;		// prepare full file name
		// A missing file property becomes an empty string, while a present one is resolved against
		// the graph's project URL and turned into a project path.
		if (fileName != null){
			fullFileName = ResourceUtil.toProjectPath(ResourceUtil.getResource(getGraph(), getGraph().getProjectURL(), fileName));
		} else {
			fullFileName = "";
		}

		// Start, step and cached are parsed before the branch, so they must be present numeric
		// strings even in the primitive case; a missing or non-numeric value throws
		// NumberFormatException out of this method.
		long start = Long.valueOf((String)sequenceProperties.get(START_PROPERTY));
		int step = Integer.valueOf((String)sequenceProperties.get(STEP_PROPERTY));
		int cached = Integer.valueOf((String)sequenceProperties.get(CACHED_PROPERTY));
		
		if (fileName != null && !fileName.isEmpty()){
			return new SimpleSequence(getId(), null, name, fullFileName, start, step, cached);
		} else {
			return new PrimitiveSequence(getId(), null, name);
		}
		
	}

	@Override
	public String getType() {
		return getPropertyValue(TYPE_PROPERTY).toString();
	}
	
	public ExString getName(){
		return ((ExString)getPropertyValue(NAME_PROPERTY));
	}
	
	public ExString getFileName(){
		return ((ExString)getPropertyValue(FILE_PROPERTY));
	}
	
	public ExInteger getStart(){
		return ((ExInteger)getPropertyValue(START_PROPERTY));
	}
	
	public ExInteger getStep(){
		return ((ExInteger)getPropertyValue(STEP_PROPERTY));
	}
	
	public ExInteger getCached(){
		return ((ExInteger)getPropertyValue(CACHED_PROPERTY));
	}
	
	public ExString getCurrentValue(){
		return ((ExString)getPropertyValue(VALUE_PROPERTY));
	}

	/**
	 * Writes the start value to the sequence file as an eight-byte big-endian long, as
	 * DataOutputStream encodes it, so the next read of the current value returns the start; for
	 * example, start 100 stores 00 00 00 00 00 00 00 64. Returns null on success and the
	 * unavailable label when loading the settings or writing fails.
	 */
	public String reset(){
		
		Properties sequenceProperties = null;	

		try {
			sequenceProperties = getSequenceData(true);
		} catch (Exception e1) {
			return SequencePage.UNAVAILABLE_VALUE_LABEL.toString();
		}
		
		String filenameProperty = (String)sequenceProperties.get(FILE_PROPERTY);
		// The start is parsed outside the second try, so a missing or non-numeric start propagates
		// as NumberFormatException instead of giving the label.
		long sequenceValue = Long.valueOf((String)sequenceProperties.get(START_PROPERTY));
		
		try {	
			ICommonResource filePath = resolveResource(filenameProperty);
			
			if (filePath instanceof EclipseIResource){
				((EclipseIResource)filePath).refresh();
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeLong(sequenceValue);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			filePath.storeData(bais);
			
			return null;		
			
		} catch (Exception e) {
			return SequencePage.UNAVAILABLE_VALUE_LABEL.toString();
		}	
	}

	public boolean isExternal() {
		return external;
	}

	/**
	 * Resolves the sequence-config path through the graph with special-character handling off,
	 * after asserting that the instance is external and has a graph.
	 */
	public ICommonResource getExternalDataPath() {
		Assert.isTrue(isExternal(), "internal/external conflict");
		ETLGraph graph = getGraph();
		Assert.notNull(graph, "null graph");
		return ResourceUtil.getResource(graph, getSeqConfig().getValue(RefResFlag.SPEC_CHARACTERS_OFF));
	}

	/**
	 * Parses the external file in Properties format on every call; nothing is cached, so edits to
	 * the file show up on the next read.
	 */
	public Properties loadExternalData() throws Exception {
		Properties data = new Properties();
		ICommonResource resource = getExternalDataPath();
		ETLGraph graph = getGraph();
		Assert.notNull(graph, "null graph");
		InputStream is = resource.getInputStream();
		PropertiesUtils.loadProperties(data, is);
		return data;
	}

	/**
	 * Saves this instance's data to {@code path}, creates new instance of {@code GraphSequence} referring to {@code path}, and returns it
	 * 
	 * @param path
	 * @return new external instance
	 */
	public GraphSequence getExternalInstance(IFile path) throws Exception {
		// Only internal instances convert. The current settings, without reference resolving, are
		// written in Properties format over the contents of path, and the returned external
		// instance points at that file by its project path, with the same id and graph. This
		// object is left unchanged.
		if (external)
			throw new UnsupportedOperationException();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		this.getSequenceData(false).store(bos, null);
		ByteArrayInputStream source = new ByteArrayInputStream(bos.toByteArray());
		// With force set to true the write goes ahead even when the workspace is out of sync with
		// the file system, and keepHistory false keeps no local history copy.
		path.setContents(source, true, false, null);
		// create a new instance referring to the created resource
		ICommonResource resource = ResourceUtil.getResource(getGraph(), path.getFullPath().toPortableString());
		ExString sequencePath = ResourceUtil.toProjectPath(getGraph(), resource);
		return new GraphSequence(getId(), sequencePath, getGraph());
	}

	/**
	 * 
	 * @return new internal data instance
	 * @throws Exception
	 */
	public GraphSequence getInternalInstance() throws Exception {
		// Only external instances convert; the file's settings become the properties of a new
		// internal instance with the same id.
		if (!external)
			throw new UnsupportedOperationException();

		GraphSequence newSequence = new GraphSequence(getId(), loadExternalData());

		// set default name if the sequence config doesn't have one and the connection which references the config does
		Object seqConfigFile = this.getPropertiesAsProperties().get(SEQ_CONFIG_PROPERTY);
		if (seqConfigFile != null && newSequence.getProperties().get(NAME_PROPERTY) == null) {
			String sSeqConfigFile = seqConfigFile.toString();

			sSeqConfigFile = new File(sSeqConfigFile).getName();
			if (sSeqConfigFile.lastIndexOf('.') != -1)
				sSeqConfigFile = sSeqConfigFile.substring(0, sSeqConfigFile.lastIndexOf('.'));
			newSequence.getProperties().put(NAME_PROPERTY, sSeqConfigFile);
		}

		// The graph is attached only after construction, so the new instance has no reference
		// resolver until this line.
		newSequence.setGraph(getGraph());

		return newSequence;
	}

	/**
	 * Returns corresponding ICommonResource for a value of a property containing relative reference (path) to the resource
	 * 
	 * @param filename
	 * @return the resource, or null if there is no graph
	 */
	private ICommonResource resolveResource(String filename) {
		ETLGraph graph = getGraph();
		if (graph == null) {
			return null;
		}

		return ResourceUtil.getResource(graph, filename);
	}
	
	@Override
    public Object getPropertyValue(Object propName) {
		
		// The current value is computed here rather than stored. It is null if the settings cannot
		// be loaded, the file property is empty, or any I/O step fails, and a missing start counts
		// as 0. An absent file is created holding the start value, which is then returned;
		// otherwise the file's first eight bytes are read as a long. For example, a new file with
		// start 1 yields "1".
		if (VALUE_PROPERTY.equals(propName)){
			
			Properties sequenceProperties = null;	
			
			try {
				sequenceProperties = getSequenceData(true);
			} catch (Exception e1) {
				return null;
			}
			
			String filenameProperty = (String)sequenceProperties.get(FILE_PROPERTY);
			if (StringUtils.isEmpty(filenameProperty)) {
				return null;
			}
			
			String startValue = (String)sequenceProperties.get(START_PROPERTY);
			long sequenceValue = startValue == null ? 0 : Long.valueOf(startValue);
			
			try {	
				ICommonResource filePath = resolveResource(filenameProperty);
				
				if (filePath instanceof EclipseIResource){
					((EclipseIResource)filePath).refresh();
				}
				
				if (!filePath.exists()){
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					
					dos.writeLong(sequenceValue);
					
					ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
					filePath.storeData(bais);
				} else {
					InputStream is = filePath.getInputStream();
					try {
						DataInputStream dis = new DataInputStream(is);
						
						sequenceValue = dis.readLong();
					} finally {
						is.close();
					}
				}
				
			} catch (Exception e) {
				return null;
			}	
			
			String value = Long.toString(sequenceValue);
			return new ExString(value, this);
		}
		
		// For external instances the name comes from the config file without reference resolving;
		// if reading fails, it falls through to the stored property.
		if (isExternal() && propName.equals(NAME_PROPERTY)){
			try {
				Properties seqProperties = getSequenceData(false);
				String name = seqProperties.getProperty(NAME_PROPERTY);
				return new ExString(name, this);
			} catch (Exception e){
				// ignore
			}
		}

        return super.getPropertyValue(propName);
    }

	@Override
	public String getOrderKey() {
		// Sorting uses the config path for external instances and the name for internal ones.
		return isExternal() ? getSeqConfig().toString(): ((ExString)getPropertyValue(NAME_PROPERTY)).toString();
	}

	@Override
	public String getLockMessage() {
		final ExString message = (ExString) getPropertyValue(LOCK_MESSAGE_PROPERTY);
		if (message != null) {
			return message.toString();
		}
		
		return null;
	}

	@Override
	public void lock(String lockMessage) {
		this.setPropertyValue(LOCK_PROPERTY, new ExBoolean(true));
		this.setPropertyValue(LOCK_MESSAGE_PROPERTY, new ExString(lockMessage));
	}

	@Override
	public void unlock() {
		// Unlocking stores wrappers holding null rather than removing the properties; isLocked
		// reads these as unlocked.
		this.setPropertyValue(LOCK_PROPERTY, new ExBoolean((Boolean) null));
		this.setPropertyValue(LOCK_MESSAGE_PROPERTY, new ExString((String) null));
	}

	@Override
	public boolean isLocked() {
		boolean result = false;
		// The lock property may hold an ExString, parsed with Boolean.parseBoolean so that only
		// "true" in any letter case counts, or an ExBoolean. A null value, or any other type,
		// means unlocked.
		final ExType value = (ExType) getPropertyValue(LOCK_PROPERTY);
		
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
