/*
 * Models one record-metadata definition of an ETL graph for the GUI as a list of FieldMetadata
 * whose first entry is the record itself. Name, type, locale, lock and other record-level settings
 * are read and written through that record and announced as property-change events. Instances are
 * internal, external (backed by a file URL), or built from engine DataRecordMetadata through an
 * XML DOM round trip. getMetadata goes the other way: it reads the external file, queries a
 * database connection when a connection property is set, or serializes the fields to DOM and
 * parses them. The static loadExternalMetadata helpers create external instances and use dialogs
 * to ask the user when a file cannot be opened or is not metadata.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.Assert;
import com.tordarel.commons.bean.ListPropertySupport;
import com.tordarel.commons.bean.OrderElement;
import com.tordarel.commons.collections.CompoundIterator;
import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.dialog.QuestionDialog;
import com.tordarel.gui.model.builder.ETLGraphFormatException;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.FileDataDescriptor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.aldetec.data.DataRecordNature;
import org.aldetec.database.IConnection;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.GraphConfigurationException;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.metadata.DataRecordMetadataStub;
import org.aldetec.metadata.DataRecordMetadataXMLReaderWriter;
import org.aldetec.util.property.RefResFlag;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GraphMetadata extends MetaElement implements OrderElement, Lockable {
	/**
	 * Keys come from the descriptor's property definitions, so names stored and fired here match
	 * the ones the descriptor declares.
	 */
	public final static String FILE_URL_PROPERTY = FileDataDescriptor.fileURLProperty.getName();
	public final static String NAME_PROPERTY = FileDataDescriptor.nameProperty.getName();
	public final static String TYPE_PROPERTY = FileDataDescriptor.typeProperty.getName();
	public final static String LOCALE_PROPERTY = FileDataDescriptor.localeProperty.getName();
	public final static String PREVIEW_ATTACHMENT_PROPERTY = FileDataDescriptor.previewAttachmentProperty.getName();
	public final static String PREVIEW_ATTACHMENT_CHARSET_PROPERTY = FileDataDescriptor.previewAttachmentCharsetProperty.getName();
	public final static String PREVIEW_ATTACHMENT_METADATA_ROW_PROPERTY = FileDataDescriptor.previewAttachmentMetadataRowProperty.getName();
	public final static String PREVIEW_ATTACHMENT_SAMPLE_DATA_ROW_PROPERTY = FileDataDescriptor.previewAttachmentSampleDataRowProperty.getName();
	public final static String CONNECTION_PROPERTY = FileDataDescriptor.connectionProperty.getName();
	public final static String SQL_QUERY_PROPERTY = FileDataDescriptor.sqlQueryProperty.getName();
	public final static String QUOTED_STRINGS_PROPERTY = FileDataDescriptor.quotedStringsProperty.getName();
	public final static String QUOTE_CHAR_PROPERTY = FileDataDescriptor.quoteCharProperty.getName();
	public final static String SKIP_SOURCE_ROWS_PROPERTY = FileDataDescriptor.skipSourceRowsProperty.getName();
	public final static String LOCK_PROPERTY = FileDataDescriptor.lockedProperty.getName();
	public final static String LOCK_MESSAGE_PROPERTY = FileDataDescriptor.lockMessageProperty.getName();
	public final static String KEY_FIELD_NAMES_PROPERTY = FileDataDescriptor.keyFieldNamesProperty.getName();
	
	/**
	 * Event name fired by the inner FieldList on every change to the field list.
	 */
	public final static String FIELDS_PROPERTY = "fields";

	/**
	 * Names that properties() puts ahead of the inherited ones: the first list for internal
	 * metadata, the second, holding only the file URL, for external metadata.
	 */
	private final static String[] propertyNames;
	private final static String[] externalPropertyNames;

	static {
		propertyNames = new String[] {
				NAME_PROPERTY,
				TYPE_PROPERTY,
				LOCALE_PROPERTY,
				CONNECTION_PROPERTY,
				SQL_QUERY_PROPERTY,
				QUOTED_STRINGS_PROPERTY,
				QUOTE_CHAR_PROPERTY,
				KEY_FIELD_NAMES_PROPERTY,
				LOCK_PROPERTY,
				LOCK_MESSAGE_PROPERTY,
		};
		
		externalPropertyNames = new String[] {
				FILE_URL_PROPERTY,
		};
	}

	/**
	 * Set true only by the file-URL constructor and carried over by copyTo; it chooses the branch
	 * taken in getMetadata, properties() and getOrderKey, and the internal-only setters assert it
	 * is false.
	 */
	private boolean external;

	/**
	 * Entry 0 is the record that holds the record-level properties; an empty list means no record,
	 * so record getters return null.
	 */
	private	FieldList fieldList = new FieldList();
	
	
	
	public GraphMetadata(String id) {
		super(id, ComponentRegistry.defaultDescriptor);
	}
	
	/**
	 * External metadata keeps only the URL here; its fields stay empty until
	 * loadExternalMetadata() reads the file.
	 */
	public GraphMetadata(String id, ExString fileURL) {
		super(id, ComponentRegistry.externalDescriptor);
		
		setFileURL(fileURL);
		this.external = true;
	}
	
	/**
	 * Record properties are copied into a new map, then storeEngineMetadata converts the engine
	 * fields into this object's field list.
	 */
	public GraphMetadata(String id, DataRecordMetadata metadata) {
		super(id, ComponentRegistry.defaultDescriptor, GraphMetadata.copyRecordProperties(metadata));

		storeEngineMetadata(metadata);
		
		this.external = false;
	}
	
	/**
	 * Parses the file into a temporary external instance with the same id and URL, then adopts its
	 * record as this object's only field. A graph must be set, and getExternalFile needs one to
	 * resolve the URL.
	 */
	public void loadExternalMetadata() throws Exception {

		if (!isExternal()) {
			throw new IllegalStateException("Cannot load external metadata to non-external metadata");
		}

		ICommonResource resource = getExternalFile();
		InputStream in;
		try {
			in = resource.getInputStream();
		}
		catch (Exception e) {
			// Any failure to open becomes an IOException, which the static loaders report as
			// "cannot open" instead of "not a metadata file".
			throw new IOException("Cannot open the metadata configuration file");
		}
		
		ETLGraph graph = getGraph();
		Assert.notNull(graph, "null graph");
		
		GraphMetadata extMetadata = new GraphMetadata(getId(), getFileURL());
		extMetadata.setGraph(graph);
		
		MetadataBuilder.readMetadataFromStream(extMetadata, in);
		
		FieldMetadata record = extMetadata.getRecord();
		// Fields read into the temporary instance point at it as parent, so the whole tree is
		// repointed to this object before adoption.
		setParentRecursive(record, this);
		
		// Clearing and then adding leaves exactly one field, the loaded record; each list change
		// fires a FIELDS_PROPERTY event.
		fieldList.clear();
		fieldList.add(record);
	}
	
	/**
	 * Walks the field tree depth-first so every descendant, not just the top field, gets the new
	 * parent.
	 */
	private void setParentRecursive(FieldMetadata field, GraphMetadata metadata) {
		field.setParentMetadata(metadata);
		for(FieldMetadata child: field.getChildFields()) {
			setParentRecursive(child, metadata);
		}
	}
	
	
	@Override
	public GraphMetadata createCopy() {
		GraphMetadata ret;
		if (isExternal()) {
			ret = new GraphMetadata(null, getFileURL());
		}
		else {
			ret = new GraphMetadata(null);			
		}
		ret.setGraph(getGraph());
		copyTo(ret);
		List<FieldMetadata> fieldsToCopy = getFields();
		for (FieldMetadata field : fieldsToCopy) {
			FieldMetadata copy = field.createCopy();
			copy.setGraph(getGraph());
			setParentRecursive(copy, ret);
			ret.getFields().add(copy);
		}
		ret.setParent(getParent());	
		return ret;
	}

	@Override
	public void setGraph(ETLGraph graph) {
		super.setGraph(graph);
		List<FieldMetadata> fields = getFields();
		for (FieldMetadata field : fields) {
			field.setGraph(graph);
		}
	}
	
	@Override
	public void copyTo(ElementBase eb) {
		super.copyTo(eb);
		GraphMetadata meta = (GraphMetadata) eb;
		meta.external = external;
	}	

	/**
	 * Three sources, in this order: an external file, a database connection when
	 * CONNECTION_PROPERTY is set, otherwise the fields of this object. For example, internal
	 * metadata with a connection id set takes the second branch. When a graph is attached, the
	 * result's nature is then set from the graph's job type.
	 */
	public DataRecordMetadata getMetadata() throws MetadataException {
		DataRecordMetadata result = null;
		if(isExternal()) {
			try {
				result = loadExternalEngineMetadata();
			} catch (Exception e) {
				throw new MetadataException(e);
			}
		} else if(isDynamic()) {
			//connection metadata
			IConnection connection = null;
			try {

				// The dynamic branch reads the connection id from the property value and looks it
				// up in the graph, so a graph must be attached.
				String connectionId = ((ExString) getPropertyValue(CONNECTION_PROPERTY)).getValue();
				Connection guiConnection = getGraph().getConnection(connectionId);
				if (guiConnection != null) {
					connection = guiConnection.getEngineConnection();
				}
				
            } catch (ConnectionException e) {
            	throw new MetadataException(e);
            } 
            
            // An id with no matching connection is reported as a MetadataException wrapping a
            // GraphConfigurationException that names the id.
            if(connection == null) {
                throw new MetadataException(new GraphConfigurationException(
                        "Can't find Connection id - " + ((ExString) getPropertyValue(CONNECTION_PROPERTY)).toString() + "."));
            }
			// The properties go through the graph's reference resolver before the stub reads them,
			// so it sees resolved values rather than raw references.
			Properties props = getPropertiesAsProperties();
			getGraph().getRefResolver().resolveAll(props);
            DataRecordMetadataStub metaStub = new DataRecordMetadataStub(connection, props);
            try {
				result = metaStub.createMetadata();
			} catch (ComponentNotReadyException e) {
				throw new MetadataException(e);
			} catch (SQLException e) {
				throw new MetadataException(e);
			}
		} else {
			result = buildEngineMetadata();
		}
		if (getGraph() != null) {
			result.setNature(DataRecordNature.fromJobType(getGraph().getNature().getJobType()));
		}
		return result;
	}

	/**
	 * @return Returns the fields.
	 */
	public List<FieldMetadata> getFields() {
		return fieldList;
	}
	
	public ExString getFileURL() {
		return (ExString) getPropertyValue(FILE_URL_PROPERTY);
	}
	
	public void setFileURL(ExString newUrl) {
		setPropertyValue(FILE_URL_PROPERTY, newUrl);
	}

	/**
	 * Returns null when there are no fields, so record getters are usable on empty metadata.
	 */
	private Object getRecordProperty(String propertyName) {
		if (getRecord() == null) {
			return null;
		}
		return getRecord().getPropertyValue(propertyName);
	}
	
	/**
	 * Stores the value on the record and fires an event named after the property, with the old
	 * unwrapped value and the new ExString. At least one field must exist, since the record is
	 * dereferenced without a check.
	 */
	private void setRecordProperty(String propertyName, ExString newValue) {
		Object oldValue = null;
		
		FieldMetadata record = getRecord();
		ExString propertyValue = (ExString) record.getPropertyValue(propertyName);
		if (propertyValue != null) {
			oldValue = propertyValue.getValue();
			if (ObjectUtils.equals(oldValue, newValue)) {
				return;
			}
		}

		record.setPropertyValue(propertyName, newValue);
		firePropertyChange(propertyName, oldValue, newValue);
	}

	public ExString getQuotedStrings() {
		return (ExString) getRecordProperty(QUOTED_STRINGS_PROPERTY);
	}

	public void setQuotedStrings(ExString quotedStrings) {
		setRecordProperty(QUOTED_STRINGS_PROPERTY, quotedStrings);
	}

	public ExString getQuoteChar() {
		return (ExString) getRecordProperty(QUOTE_CHAR_PROPERTY);
	}

	public void setQuoteChar(ExString quoteChar) {
		setRecordProperty(QUOTE_CHAR_PROPERTY, quoteChar);
	}

	public ExString getSkipSourceRows() {
		return (ExString) getRecordProperty(SKIP_SOURCE_ROWS_PROPERTY);
	}

	public void setSkipSourceRows(ExString skipSourceRows) {
		setRecordProperty(SKIP_SOURCE_ROWS_PROPERTY, skipSourceRows);
	}

	public boolean isExternal() {
		return external;
	}
	
	@Override
	public String getName() {
		Object name = getPropertyValue(NAME_PROPERTY);
		return name == null ? "<unknown>" : name.toString();
	}
	
	@Override
	public void setName(String newName) {
		Assert.isFalse(external, "Available only for internal metadata");
		
		String oldName = null;
		FieldMetadata record = getRecord();
		if (record.getName() != null) {
			oldName = record.getName().getValue();
			if (ObjectUtils.equals(oldName, newName)) {
				return;
			}
		}

		record.setName(new ExString(newName));
		firePropertyChange(NAME_PROPERTY, oldName, newName);
	}
	
	public void setType(String newType) {
		Assert.isFalse(external, "Available only for internal metadata");
		
		String oldType = null;
		FieldMetadata record = getRecord();
		if (record.getType() != null) {
			oldType = record.getType().getValue();
			if (ObjectUtils.equals(oldType, newType)) {
				return;
			}
		}
		record.setType(new ExString(newType));

		firePropertyChange(TYPE_PROPERTY, oldType, newType);
	}
	
	/**
	 * Null when there is no record or the record has no type.
	 */
	public String getType() {
		if (getRecord() != null && getRecord().getType() != null) {
			return getRecord().getType().toString();
		}
		return null;
	}
	
	/**
	 * A null locale is still wrapped in an ExString before it reaches the record.
	 */
	public void setLocale(String newLocale) {
		Assert.isFalse(external, "Available only for internal metadata");
		
		setRecordProperty(LOCALE_PROPERTY, new ExString(newLocale));
	}
	
	public ExString getPreviewAttachment() {
		return (ExString) getRecordProperty(PREVIEW_ATTACHMENT_PROPERTY);
	}
	
	public void setPreviewAttachment(ExString newUrl) {
		setRecordProperty(PREVIEW_ATTACHMENT_PROPERTY, newUrl);
	}
	
	public ExString getPreviewAttachmentCharset() {
		return (ExString) getRecordProperty(PREVIEW_ATTACHMENT_CHARSET_PROPERTY);
	}
	
	public void setPreviewAttachmentCharset(ExString newCharset) {
		setRecordProperty(PREVIEW_ATTACHMENT_CHARSET_PROPERTY, newCharset);
	}
	
	public ExString getPreviewAttachmentMetadataRow() {
		return (ExString) getRecordProperty(PREVIEW_ATTACHMENT_METADATA_ROW_PROPERTY);
	}

	public void setPreviewAttachmentMetadataRow(ExString newMetadataRow) {
		setRecordProperty(PREVIEW_ATTACHMENT_METADATA_ROW_PROPERTY, newMetadataRow);
	}

	public ExString getPreviewAttachmentSampleDataRow() {
		return (ExString) getRecordProperty(PREVIEW_ATTACHMENT_SAMPLE_DATA_ROW_PROPERTY);
	}

	public void setPreviewAttachmentSampleDataRow(ExString newSampleDataRow) {
		setRecordProperty(PREVIEW_ATTACHMENT_SAMPLE_DATA_ROW_PROPERTY, newSampleDataRow);
	}
	
	public ExString getKeyFieldNames() {
		return (ExString) getRecordProperty(KEY_FIELD_NAMES_PROPERTY);
	}
	
	public void setKeyFieldNames(ExString keyFieldNames) {
		setRecordProperty(KEY_FIELD_NAMES_PROPERTY, keyFieldNames);
	}

	/**
	 * The record is always the first field.
	 */
	private FieldMetadata getRecord() {
		List<FieldMetadata> fields = getFields(); 
		if (fields.isEmpty()) {
			return null;
		}
		return fields.get(0);
	}
	
	/**
	 * Returns null while detached from a graph. Otherwise the URL is resolved through ResourceUtil
	 * for that graph, with special-character handling switched off.
	 */
	public ICommonResource getExternalFile() {
		ETLGraph graph = getGraph();
		if (graph == null) {
			return null;
		}
		
		Assert.isTrue(isExternal(), "internal/external conflict");
		return ResourceUtil.getResource(graph, getFileURL().getValue(RefResFlag.SPEC_CHARACTERS_OFF));
	}
	
	/**
	 * Reads engine metadata straight from the file, with graph parameters passed to the reader; a
	 * null read result becomes an IOException naming this metadata's id. Needs an attached graph.
	 */
	public DataRecordMetadata loadExternalEngineMetadata() throws Exception {

		if (!isExternal()) {
			throw new IllegalStateException("Cannot load external metadata to non-external metadata");
		}
		DataRecordMetadataXMLReaderWriter metaReader = new DataRecordMetadataXMLReaderWriter(getGraph().getGraphParametersAsProperties());
		ICommonResource resource = getExternalFile();
		InputStream is = resource.getInputStream();
		DataRecordMetadata result = metaReader.read(is);
		if (result != null) {
			return result;
		}
		throw new IOException("External definition of metadata '" + getId() + "' does not exist.");
	}
	
	/**
	 * Writes the fields into a new DOM through MetadataBuilder and parses it back as engine
	 * metadata. Graph parameters are used when a graph is attached, otherwise an empty Properties.
	 * DOM errors are rethrown as MetadataException.
	 */
	private DataRecordMetadata buildEngineMetadata() throws MetadataException {
		Document doc = createDocument();
		MetadataBuilder.writeFields(this, doc);
		Properties properties = null;
		ETLGraph graph = this.getGraph();
		if(graph != null) {
			properties = getGraph().getGraphParametersAsProperties();
		}
		else {
			properties = new Properties();
		}
		try {
			DataRecordMetadataXMLReaderWriter metaReader = new DataRecordMetadataXMLReaderWriter(properties);
			return metaReader.parseRecordMetadata(doc);
		} catch (DOMException e) {
			throw new MetadataException("Cannot create engine metadata: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds a Metadata/Record skeleton, lets the engine writer fill the Record element, then has
	 * MetadataBuilder read the Metadata element into this object, which fills the field list.
	 */
	private void storeEngineMetadata(DataRecordMetadata engineMetadata) {
		Document doc = createDocument();
		Element metadataElement = createMetadataElement(doc);
		Element recordElement = doc.createElement("Record");
		metadataElement.appendChild(recordElement);
		DataRecordMetadataXMLReaderWriter.write(engineMetadata, recordElement);
		try {
			MetadataBuilder.readMetadata(this, metadataElement);
		} catch (ETLGraphFormatException e) {
		}
	}
	
	private Element createMetadataElement(Document doc) {
		Element metadataElement = doc.createElement("Metadata");
		doc.appendChild(metadataElement);
		return metadataElement;
	}

	/**
	 * The factory is namespace-aware and coalescing, so CDATA sections arrive merged into adjacent
	 * text nodes.
	 */
	private Document createDocument() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setCoalescing(true);
		
		Document doc;
		try {
			doc = dbf.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			doc = null;
		}
		return doc;
	}

	
	@Override
	public Object getPropertyValue(Object propName) {
		if (getRecord() != null) {
			if (NAME_PROPERTY.equals(propName)) {
				ExString result = getRecord().getName();
				return result == null ? new ExString("") : result;
			}
			if (TYPE_PROPERTY.equals(propName)) {
				return getRecord().getType();
			}
			if (LOCALE_PROPERTY.equals(propName)) {
				return getRecord().getPropertyValue(LOCALE_PROPERTY);
			}
			return super.getPropertyValue(propName);
		}
		return super.getPropertyValue(propName);
	}
	
	@Override
	public Iterator<?> properties() {
		return isExternal() ?
				new CompoundIterator(externalPropertyNames, super.properties())
				: new CompoundIterator(propertyNames, super.properties());
	}

	@Override
	public void setPropertyValue(Object propName, Object val) {
		if (getRecord() != null) {
			if (NAME_PROPERTY.equals(propName)) {
				setName(val != null ? ((ExString)val).getValue() : null);
			}
			else if (TYPE_PROPERTY.equals(propName)) {
				setType(val != null ? ((ExString)val).getValue() : null);
			}
			else if (LOCALE_PROPERTY.equals(propName)) {
				setLocale(val != null ? ((ExString)val).getValue() : null);
			}
			else {
				super.setPropertyValue(propName, val);
			}
		}
		else {
			super.setPropertyValue(propName, val);
		}
	}


	
	/**
	 * An engine record with no properties yields an empty map; otherwise a new map holds the same
	 * entries.
	 */
	private static Map<Object, Object> copyRecordProperties(DataRecordMetadata metaToTest) {
		if (metaToTest.getRecordProperties() == null) {
			return new HashMap<>();
		}
		else {
			return new HashMap<>(metaToTest.getRecordProperties());
		}
	}

	@Override
	public String getOrderKey() {
		return isExternal() ? getFileURL().toString() : ((ExString)getPropertyValue(NAME_PROPERTY)).toString();
	}
	
	@Override
	public String toString() {
		// Produces the superclass text followed by the fields in braces, for example "X {a, b}".
		StringBuilder result = new StringBuilder(super.toString());
		result.append(" {");
		boolean first = true;
		for (Iterator fieldIterator = fieldList.iterator(); fieldIterator.hasNext();) {
			FieldMetadata field = (FieldMetadata) fieldIterator.next();
			if (first) {
				first = false;
			} else {
				result.append(", ");
			}
			result.append(field.toString());
		}
		result.append("}");
		return result.toString();
	}
	
	/**
	 * Every list change fires FIELDS_PROPERTY on the enclosing metadata; only the old and new
	 * elements are passed on, not their indices.
	 */
	private class FieldList extends ListPropertySupport<FieldMetadata> {

		protected void listChanged(int oldIndex, Object oldValue, int newIndex, Object newValue) {
			GraphMetadata.this.firePropertyChange(FIELDS_PROPERTY, oldValue, newValue);
		}
	}

	/**
	 * An IOException shows an error dialog and returns null. Any other failure asks whether to
	 * link anyway: No returns null, and Yes returns the instance without a field list replaced by
	 * loaded data.
	 */
	public static GraphMetadata loadExternalMetadata(ETLGraph graph, ExString fileURL) {
		GraphMetadata metadata = new GraphMetadata(graph.createMetadataId(), fileURL);
		metadata.setGraph(graph);
		try {
			metadata.loadExternalMetadata();
		} catch (IOException e) {
			LogFactory.getLog(GraphMetadata.class).debug(e);
			MessageDialog.openError(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"Error",
					"Cannot open file '" + fileURL + "'");
			return null;
		} catch (Exception e) {
			LogFactory.getLog(GraphMetadata.class).debug(e);
			if (!MessageDialog.openQuestion(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"Question",
					"File '" + fileURL + "' is not a metadata definition file. Link anyway?")) {
				return null;
			}
		}
		return metadata;
	}
	
	/**
	 * Loads each URL in order. A file that cannot be opened ends the whole call with null,
	 * dropping metadata already collected. For a file that is not metadata, the user is asked
	 * whether to link it, and a remembered answer is reused for later files. For example, with
	 * three files where the second and third fail to parse, answering Yes with "remember" on the
	 * second links both without prompting for the third.
	 */
	public static List<GraphMetadata> loadExternalMetadata(ETLGraph graph, ExString[] fileURLs) {
		
		boolean answerRemembered = false;
		boolean linkAnyway = false;
		boolean errorShown = false;

		List<GraphMetadata> list = new ArrayList<>(fileURLs.length);
		for (ExString fileURL : fileURLs) {
			GraphMetadata metadata = new GraphMetadata(graph.createMetadataId(), fileURL);
			metadata.setGraph(graph);
			try {
				metadata.loadExternalMetadata();
				list.add(metadata);
			} catch (IOException e) {
				LogFactory.getLog(GraphMetadata.class).debug(e);
				if (!errorShown) {
					QuestionDialog dialog = QuestionDialog.openErrorDialog(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"Error",
							"Cannot open file '" + fileURL + "'");
					dialog.open();
					dialog.isRememberChoice();
				}
				return null;
			} catch (Exception e) {
				LogFactory.getLog(GraphMetadata.class).debug(e);
				// the answer is reused for later files once the user chose to remember it
				if (!answerRemembered) {
					QuestionDialog dialog = QuestionDialog.openYesNo(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"Question",
							"File '" + fileURL + "' is not a metadata definition file. Link anyway?");
					// A result of 0 from open() is taken as the Yes answer.
					linkAnyway = (dialog.open() == 0);
					answerRemembered = dialog.isRememberChoice();
				}
				if (linkAnyway) {
					list.add(metadata);
				}
			}
		}
		return list;
	}
	
	/**
	 * Any set connection property makes getMetadata query the database instead of using the
	 * fields.
	 */
	public boolean isDynamic() {
		return isPropertySet(CONNECTION_PROPERTY);
	}

	/**
	 * Null when there is no record or no message is stored.
	 */
	public String getLockMessage() {
		ExString message = (ExString)getRecordProperty(LOCK_MESSAGE_PROPERTY);
		if (message != null) {
			return message.toString();
		}
		return null;
	}

	/**
	 * Stores the lock flag as the string "true" and the message on the record, firing one event
	 * for each.
	 */
	public void lock(String lockMessage) {
		setRecordProperty(LOCK_PROPERTY, new ExString("true"));
		setRecordProperty(LOCK_MESSAGE_PROPERTY, new ExString(lockMessage));
	}

	public void unlock() {
		// Both values are replaced by ExStrings wrapping null rather than removed, so isLocked
		// reads them as false.
		setRecordProperty(LOCK_PROPERTY, new ExString(null));
		setRecordProperty(LOCK_MESSAGE_PROPERTY, new ExString(null));
	}

	/**
	 * Accepts the flag as a string or a boolean. A string goes through Boolean.parseBoolean, so
	 * "TRUE" locks and "yes" does not; a missing value or record means unlocked.
	 */
	public boolean isLocked() {
		boolean result = false;
		ExType value = (ExType) getRecordProperty(LOCK_PROPERTY);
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
