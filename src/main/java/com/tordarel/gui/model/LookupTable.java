package com.tordarel.gui.model;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.LookupTableDescriptor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.property.PropertyRefResolver;
import org.aldetec.util.property.RefResFlag;
import org.aldetec.util.string.StringUtils;

/**
 * A lookup table that can be used in the graph.
 */
public abstract class LookupTable extends ElementBase implements Lockable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; subclasses pass the table kind here and it never changes afterwards.
	 */
	private final java.lang.String type;
	
	protected static final TextResource METADATA_ERROR_TITLE = GraphEditor.getResources().createText("AddLookupTableAction.MetadataErrorTitle", "Metadata loading error");
	protected static final TextResource METADATA_ERROR_MESSAGE = GraphEditor.getResources().createText("AddLookupTableAction.MetadataErrorMessage", "Metadata file could not be loaded: ");
	protected static final TextResource CONNECTION_ERROR_TITLE = GraphEditor.getResources().createText("AddLookupTableAction.ConnectionErrorTitle", "Connection loading error");
	protected static final TextResource CONNECTION_ERROR_MESSAGE = GraphEditor.getResources().createText("AddLookupTableAction.ConnectionErrorMessage", "Connection file could not be loaded: ");

	public static final java.lang.String LOCK_PROPERTY = LookupTableDescriptor.LOCK_PROPERTY.getName();
	public static final java.lang.String LOCK_MESSAGE_PROPERTY = LookupTableDescriptor.LOCK_MESSAGE_PROPERTY.getName();
	
	/**
	 * Creates a new lookup table with the given id, type and descriptor.
	 * @param id id of the lookup table
	 * @param type type of the lookup table
	 * @param descriptor descriptor
	 */
	public LookupTable(java.lang.String id, java.lang.String type, DescriptorBase descriptor) {
		super(id, descriptor);
		this.type = type;
	}
	
	/**
	 * Creates a new lookup table with the given id, type and descriptor. Properties are set to the specified properties object.
	 * @param id id of the lookup table
	 * @param type type of the lookup table
	 * @param descriptor descriptor
	 * @param properties map with properties
	 */
	public LookupTable(java.lang.String id, java.lang.String type, DescriptorBase descriptor, Map properties) {
		super(id, descriptor, properties);
		this.type = type;
	}
	
	/**
	 * Returns the type of the lookup table
	 * @return
	 */
	public java.lang.String getType() {
		return type;
	}
	
	/**
	 * For external lookup tables, return the corresponding internal lookup table (with same id and metadata). 
	 * The internal table is used for resolving fields and for copying to clipboard.
	 * 
	 * The implementation returns 'this' by default.
	 * 
	 * @return
	 */
	public LookupTable getInternalizedTable() {
		return this;
	}
	
	/**
	 * Creates a copy of this lookup table
	 * @return
	 */
	@Override
	public abstract LookupTable createCopy();
	
	/**
	 * Returns true if the table allows viewing of the data. 
	 * The default implementation returns true.
	 * @return
	 */
	public boolean isViewDataSupported() {
		return true;
	}
	
	/**
	 * Returns the metadata of this lookup table.
	 * @return
	 */
	public DataRecordMetadata getMetadata() {
		// The typed property value is tried first; when it holds no value, the raw "metadata"
		// entry of the property map is used instead.
		java.lang.String sMetadata = ((ExString)getPropertyValue("metadata")).getValue();
		if (sMetadata == null) {
			sMetadata = getPropertiesAsProperties().getProperty("metadata");
		}
		
		DataRecordMetadata metadata = null;
		// Without a metadata reference the method returns null rather than failing.
		if (sMetadata != null) {
			try {
				GraphMetadata mfModel = getGraph().getMetadata(sMetadata);
				org.aldetec.metadata.DataRecordMetadata mf = mfModel.getMetadata();
				metadata = mf;
			} catch (MetadataException e) {
				e.printStackTrace();
			}			
		}
		return metadata; 
	}
	
	/**
	 * Add this lookup table to a new graph during copy/paste operation
	 * @param workbenchPart
	 * @param invalidPaths if contains some references and they cannot be resolved, they will be added to this list
	 * @param metaToPassList graph metadata which have to be added to the target graph as well
	 * @param connToPassList connections which have to be added to the target graph as well
	 */
	public void addLookupTable(IWorkbenchPart workbenchPart, List<java.lang.String> invalidPaths, List<GraphMetadata> metaToPassList, List<Connection> connToPassList) {
		addLookupTable(workbenchPart.getSite().getShell(), invalidPaths, metaToPassList, connToPassList);
	}
	
	/**
	 * Add this lookup table to a new graph during copy/paste operation
	 * @param shell
	 * @param invalidPaths if contains some references and they cannot be resolved, they will be added to this list
	 * @param metaToPassList graph metadata which have to be added to the target graph as well
	 * @param connToPassList connections which have to be added to the target graph as well
	 */	
	public void addLookupTable(Shell shell, List<java.lang.String> invalidPaths, List<GraphMetadata> metaToPassList, List<Connection> connToPassList) {
		// For an external table, property values are read from its internalized counterpart, which
		// carries the same id and metadata.
		LookupTable loadedLookupTable = getInternalizedTable();
		
		// copy metadata
		ExString metadataLocString = (ExString) loadedLookupTable.getPropertyValue(AbstractLookupTable.METADATA_PROPERTY);
		// The location is rebased onto this table's graph before use, so it resolves relative to
		// the target graph.
		metadataLocString = metadataLocString.reparent(getGraph()); 
		if (metadataLocString != null && !StringUtils.isEmpty(metadataLocString.toString())) {
			// This may only add an entry to invalidPaths; the metadata copy below is still
			// attempted either way.
			collectInvalidPath(invalidPaths, metadataLocString.toString());
			
			try {
				// The id is made unique in this graph from the "Metadata0" base, so the pasted
				// metadata cannot clash with existing ids.
				GraphMetadata meta = new GraphMetadata(getGraph().getUniqueId("Metadata0"), metadataLocString);
				metaToPassList.add(meta);
			} catch (Exception e) {
				// Failure to build the metadata shows an error dialog and skips only that
				// metadata; the method does not throw.
				MessageDialog.openError(shell, METADATA_ERROR_TITLE.toString(),
						METADATA_ERROR_MESSAGE.toString() + e.getMessage());
			}
		}
	}
	
	/**
	 * Adds the given reference path to invalid paths if it contains a property reference
	 * and the lookup path of this table does not point to an existing resource
	 * @param invalidPaths
	 * @param refPath
	 */
	protected void collectInvalidPath(List<java.lang.String> invalidPaths, java.lang.String refPath) {
		// Paths without a property reference are never reported, even when the file they name is
		// missing.
		if (PropertyRefResolver.containsProperty(refPath)) {
			java.lang.String lookupPath = getPropertyValue(ExternalLookupTable.LOOKUP_PATH_PROPERTY).toString();  
			java.lang.String absLookupPath = getGraph().resolveRef(lookupPath, RefResFlag.SPEC_CHARACTERS_OFF);
			ICommonResource resource = ResourceUtil.getResource(
					getGraph(), absLookupPath);
	        // Only workspace-backed resources are checked for existence; other resource kinds are
	        // never reported.
	        if (resource instanceof EclipseIResource) {
	            IResource iResource = ((EclipseIResource)resource).getIResource();
	            if (!iResource.exists()) {
	            	// Each entry ends with a newline, so the collected list can be joined directly
	            	// into one message.
	            	invalidPaths.add(refPath + "\n");
	            }
	        }
		}
	}
	
	/**
	 * Get connection set for this lookup table
	 */
	public Connection getConnection() {
		ExString id = getConnectionId();
		// Tables whose type has no connection property return null here.
		if (id == null) {
			return null;
		}
		return getGraph().getConnection(id.getValue());	
	}
	
	/**
	 * @return connection property id of this lookup table. NULL ID there is no connection for this lookup table.
	 */
	public ExString getConnectionId() {
		java.lang.String prop = getConnectionPropertyName();
		if (prop != null) {
			return (ExString) getPropertyValue(prop);
		}		
		return null;
	}
	
	/**
	 * Set connection id
	 * @param path
	 */
	public void setExternalConnectionProperty(ExString path) {
		java.lang.String prop = getConnectionPropertyName();
		if (prop != null) {
			setPropertyValue(prop, path);
		}		
	}
	
	/**
	 * Set connection
	 * @param newProps
	 * @param path
	 */
	public void setExternalConnectionProperty(Properties newProps, ExString path) {
		java.lang.String prop = getConnectionPropertyName();
		if (prop != null) {
			// Unlike the single-argument variant, this writes the string form into the given
			// Properties rather than into the model.
			newProps.put(prop, path.toString());
		}		
	}
	
	/**
	 * If this table allows connecting to external database, return name of the property of the lookup table,
	 * otherwise return null
	 */
	protected java.lang.String getConnectionPropertyName() {
		// Subclasses that support an external database connection override this; returning null
		// turns the connection methods into no-ops.
		return null;
	}

	@Override
	public java.lang.String getLockMessage() {
		ExString message = (ExString) getPropertyValue(LookupTable.LOCK_MESSAGE_PROPERTY);
		if (message != null) {
			return message.toString();
		}
		return null;
	}

	@Override
	public void lock(java.lang.String lockMessage) {
		setPropertyValue(LOCK_PROPERTY, new ExBoolean(Boolean.valueOf(true)));
		setPropertyValue(LOCK_MESSAGE_PROPERTY, new ExString(lockMessage));		
	}

	@Override
	public void unlock() {
		// Unlocking clears both values to null instead of writing false; isLocked treats a null
		// value as unlocked.
		setPropertyValue(LOCK_PROPERTY, new ExBoolean((Boolean) null));
		setPropertyValue(LOCK_MESSAGE_PROPERTY, new ExString(null));		
	}
	
	@Override
	public boolean isLocked() {
		boolean result = false;
		ExType value = (ExType) getPropertyValue(LookupTable.LOCK_PROPERTY);
		// The lock flag can be stored either as a string, for example "true" read from a file, or
		// as a typed boolean; both forms are accepted.
		if (value instanceof ExString) {
			if (value != null && value.getValue() != null) {
				// Boolean.parseBoolean returns true only for "true", ignoring case; any other text
				// counts as unlocked.
				result = Boolean.parseBoolean((java.lang.String) value.getValue());		
			}
		} else if (value instanceof ExBoolean) {
			if (value != null && value.getValue() != null) {
				result = ((ExBoolean) value).getValue();
			}
		}
		return result;		
	}
	
	/**
	 * Creates engine representation of the lookup table
	 * 
     * @param refResolve should references be resolved?
     * @param initialize should the engine element be initialized?
	 * @return lookup table
	 * @throws ComponentNotReadyException
	 * @throws IOException
	 */
	public org.aldetec.data.lookup.LookupTable createEngineLookupTable(boolean refResolve, boolean initialize) throws ComponentNotReadyException, IOException {
		// A fresh engine graph is built from the whole model, and the table is looked up in it by
		// this table's id.
		TransformationGraph graph = getGraph().createTransformationGraphForCompiler();
		org.aldetec.data.lookup.LookupTable ret = graph.getLookupTable(getId());
		// The graph is attached only when the engine table has none, which keeps any graph already
		// set.
		if (ret.getGraph() == null) {
			ret.setGraph(graph);
		}
		// The refResolve argument does not change what this method does; only initialize does.
		if (initialize) {
			ret.init();
		}
		return ret;
	}

}
