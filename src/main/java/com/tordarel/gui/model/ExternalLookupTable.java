package com.tordarel.gui.model;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.LookupTableConfigDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.lookup.LookupTableRegistry;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.property.RefResFlag;

/**
 * Shared lookup table: its definition is the key=value properties of an external lookup config file
 * (the lookupConfig property), as the lookup table wizards write it. The file is read into an internal
 * table on first use; properties this table does not describe itself (name, metadata, ...) are those
 * of the internal table. Its type property is its own, so the graph keeps it shared; its kind (getType)
 * is the internal table's, whose edit page edits it.
 */
public class ExternalLookupTable extends LookupTable {

	public static final String CONFIG_PROPERTY_NAME = LookupTableConfigDescriptor.LOOKUP_CONFIG_PROPERTY.getName();
	public static final String PATH_PROPERTY = CONFIG_PROPERTY_NAME;
	public static final String LOOKUP_PATH_PROPERTY = CONFIG_PROPERTY_NAME;
	public static final String NAME_PROPERTY = AbstractLookupTable.NAME_PROPERTY;
	public static final String TABLE_NAME_PROPERTY = NAME_PROPERTY;
	public static final String EXTERNAL_NAME_PROPERTY = NAME_PROPERTY;

	private LookupTable internalizedTable;

	public ExternalLookupTable(String id, String type, DescriptorBase descriptor, Properties properties) {
		super(id, type, descriptor);
		// The type is stored as this table's own property, which keeps it shared in the graph.
		setPropertyValue(AbstractLookupTable.TYPE_PROPERTY, new ExString(type));
		setPropertiesFromProperties(properties);
	}

	@Override
	public ExternalLookupTable createCopy() {
		// super.getType() passes this table's own type to the copy, not the internal table's kind.
		ExternalLookupTable ret = new ExternalLookupTable(null, super.getType(), getDescriptor(), getPropertiesAsProperties());
		copyTo(ret);
		return ret;
	}

	@Override
	public String getType() {
		// The first call reads the config file.
		return getInternalizedTable().getType();
	}

	@Override
	public Object getPropertyValue(Object o) {
		// The id, the type and properties described by this table's descriptor come from this
		// table; every other key is delegated, which may read the config file.
		if (ID_PROPERTY.equals(o) || AbstractLookupTable.TYPE_PROPERTY.equals(o) || getDescriptor().getProperty((String) o) != null) {
			return super.getPropertyValue(o);
		}
		return getInternalizedTable().getPropertyValue(o);
	}

	/** Replaces this table's own properties (the config path); the config is read again. */
	public void setProperties(Properties properties) {
		setPropertiesFromProperties(properties);
		// Clearing the cached table makes the next access read the config again.
		internalizedTable = null;
	}

	/** The table read from the config file, or a missing table if the file cannot be read. */
	@Override
	public LookupTable getInternalizedTable() {
		if (internalizedTable == null) {
			try (InputStream is = getConfigResource().getInputStream()) {
				Properties properties = new Properties();
				properties.load(is);
				internalizedTable = LookupTableRegistry.createLookupTable(getId(), properties);
			} catch (Exception e) {
				// Any failure, such as a missing file or unreadable content, yields a missing
				// table, so this method never returns null.
				internalizedTable = LookupTableRegistry.createUnknownLookupTable(getId(), new Properties());
			}
			// The graph is set in both cases so the table can resolve graph references.
			internalizedTable.setGraph(getGraph());
		}
		return internalizedTable;
	}

	/** Sets the properties of the shared table and writes them to its config file. */
	public void setInternalizedProperties(Properties properties) {
		// The in-memory table changes first; if writing fails, only a log entry records that the
		// file still holds the old values.
		getInternalizedTable().setPropertiesFromProperties(properties);
		try (OutputStream os = getConfigResource().getOutputStream()) {
			properties.store(os, null);
		} catch (Exception e) {
			GuiPlugin.logErrorMessage("Cannot write the shared lookup table " + getId(), e);
		}
	}

	private ICommonResource getConfigResource() {
		// super reads this table's own config path instead of delegating to the internal table.
		String path = super.getPropertyValue(CONFIG_PROPERTY_NAME).toString();
		// The path is resolved against the graph's parameters with special characters off.
		return ResourceUtil.getResource(getGraph(), getGraph().resolveRef(path, RefResFlag.SPEC_CHARACTERS_OFF));
	}

	/** The record metadata read from the shared table's metadata file URL (not a graph metadata id). */
	@Override
	public DataRecordMetadata getMetadata() {
		// The metadata property comes from the internal table and is wrapped in an element with a
		// null id.
		GraphMetadata metadata = new GraphMetadata(null, (ExString) getPropertyValue(AbstractLookupTable.METADATA_PROPERTY));
		metadata.setGraph(getGraph());
		try {
			return metadata.getMetadata();
		} catch (MetadataException e) {
			e.printStackTrace();
			// Unreadable metadata gives null.
			return null;
		}
	}

	public DataRecordMetadata getRecordMetadata() {
		return getMetadata();
	}

	public DataRecordMetadata getJoinMetadata() {
		return getMetadata();
	}
}
