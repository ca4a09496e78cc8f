package com.tordarel.gui.model;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.builder.ETLGraphBuilder;
import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.LookupTableConfigDescriptor;
import com.tordarel.gui.plugin.lookup.LookupTableRegistry;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.property.RefResFlag;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Shared lookup table: its definition is one LookupTable element in an external lookup config file
 * (the lookupConfig property). The file is read into an internal table on first use; properties
 * this table does not describe itself (name, metadata, ...) are those of the internal table.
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
		setPropertiesFromProperties(properties);
	}

	@Override
	public ExternalLookupTable createCopy() {
		ExternalLookupTable ret = new ExternalLookupTable(null, getType(), getDescriptor(), getPropertiesAsProperties());
		copyTo(ret);
		return ret;
	}

	@Override
	public Object getPropertyValue(Object o) {
		if (ID_PROPERTY.equals(o) || getDescriptor().getProperty((String) o) != null) {
			return super.getPropertyValue(o);
		}
		return getInternalizedTable().getPropertyValue(o);
	}

	/** Replaces this table's own properties (the config path); the config is read again. */
	public void setProperties(Properties properties) {
		setPropertiesFromProperties(properties);
		internalizedTable = null;
	}

	/** The table read from the config file, or a missing table if the file cannot be read. */
	@Override
	public LookupTable getInternalizedTable() {
		if (internalizedTable == null) {
			try (InputStream is = getConfigResource().getInputStream()) {
				Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
				internalizedTable = LookupTableRegistry.createLookupTable(getId(), ETLGraphBuilder.readProperties(getGraph(), element));
			} catch (Exception e) {
				internalizedTable = LookupTableRegistry.createUnknownLookupTable(getId(), new Properties());
			}
			internalizedTable.setGraph(getGraph());
		}
		return internalizedTable;
	}

	/** Sets the properties of the shared table and writes them to its config file. */
	public void setInternalizedProperties(Properties properties) {
		getInternalizedTable().setPropertiesFromProperties(properties);
		try (OutputStream os = getConfigResource().getOutputStream()) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element element = doc.createElement(ETLGraphBuilder.LOOKUP_TABLE_ELEMENT);
			doc.appendChild(element);
			for (String key : properties.stringPropertyNames()) {
				element.setAttribute(key, properties.getProperty(key));
			}
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
		} catch (Exception e) {
			GuiPlugin.logErrorMessage("Cannot write the shared lookup table " + getId(), e);
		}
	}

	private ICommonResource getConfigResource() {
		String path = super.getPropertyValue(CONFIG_PROPERTY_NAME).toString();
		return ResourceUtil.getResource(getGraph(), getGraph().resolveRef(path, RefResFlag.SPEC_CHARACTERS_OFF));
	}

	public DataRecordMetadata getRecordMetadata() {
		return getMetadata();
	}

	public DataRecordMetadata getJoinMetadata() {
		return getMetadata();
	}
}
