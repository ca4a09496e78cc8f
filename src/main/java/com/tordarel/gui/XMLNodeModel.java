package com.tordarel.gui;

import com.tordarel.commons.utils.StringUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;

/**
 * Tree node for one XML element in the mapping editor. It holds the child elements and leaves, the
 * field mappings to record fields, the parent/generated key pairs, the sequence and the template
 * settings. toXml turns a subtree into nested Mapping elements. equals and hashCode both use
 * getPath(), so two nodes with the same name chain count as equal even when they are different
 * objects.
 */
public class XMLNodeModel implements XmlNamedElement {

	private static final String EMPTY = ""; //$NON-NLS-1$
	private static final String NEWLINE = "\n"; //$NON-NLS-1$
	static final String DOT = "."; //$NON-NLS-1$
	static final String DASH = "-"; //$NON-NLS-1$
	static final String PLUS = "+"; //$NON-NLS-1$	
	private static final String PARENT = ".."; //$NON-NLS-1$
	private static final String SLASH = "/"; //$NON-NLS-1$
	private static final String PARENT_PREFIX = PARENT + SLASH;
	
	private String name; //name with namespace prefix
	private String localName; //name without namespace prefix

	private final String annotation;
	
	private List<XmlNamedElement> children;
	private XMLNodeModel parent = null;
	
	private boolean empty = true;
	private BigInteger minOccurs;
	private BigInteger maxOccurs;
	private boolean mappingChecked = false;
	
	// output port
	boolean outputPortSet = false;
	int outputPort = -1;
	boolean implicitMapping = true; // default
	
	String label = "";
	String text = "";

	// parent and child key
	private final ParentKeyMapping keyMap = new ParentKeyMapping();

	// sequence
	private String sequenceId = "";
	private String sequenceField = "";

	// reading
	private Long skipRecords;
	private Long numRecords;

	//templates
	private String templateId = "";
	private String templateRef = "";
	private Integer nestedDepth;
	
	// field mappings
	private Map<XmlFieldKey, String> fieldMap;
	private Map<FieldModel, String> inputFieldMap = new HashMap<>();
	
	private boolean fullyLoaded = false;
	private List<AncestorFieldMapping> ancestorMappings;
	private List<XMLNodeModel> descendants; //holds all nodes that have mappings to this node
	private String elementName;
	private Boolean hasDuplicate = false;

	private Map<String, String> namespaceBindings;
	private QName qname;
	private QName typeQName;
	private SchemaType schemaType;
	private SchemaType overridingSchemaType;//stores type if it is customized in XSD
	
	/**
	 * Document type element hosting this element
	 */
	private SchemaType documentType;
	private int level;
	private boolean virtual = false;

	private boolean nested = false;

	public XMLNodeModel(String name) {
		this(name, null, null);
	}

	public XMLNodeModel(String name, String annotations, Map<String, String> namespaceBindings) {
		this.namespaceBindings = (namespaceBindings == null) ? new HashMap<String, String>() : namespaceBindings;
		parseName(name);
		this.annotation = annotations;
		children = new ArrayList<XmlNamedElement>();
		fieldMap = new HashMap<XmlFieldKey, String>();
	}
	
	/**
	 * Splits "{uri}local" into a local name and a display name. When namespaceBindings has a key
	 * equal to the bare uri, "{uri}" is replaced by that value plus ":". For example, "{u}a" with
	 * u bound to p becomes "p:a". With no binding, or with no well-ordered braces, the name stays
	 * as given and the whole string becomes localName.
	 */
	private void parseName(String name) {
		int indexOfOpenBracket = name.indexOf("{"); //$NON-NLS-1$
		int indexOfCloseBracket = name.indexOf("}"); //$NON-NLS-1$
		if (-1 < indexOfOpenBracket && indexOfOpenBracket < indexOfCloseBracket) {
			localName = name.substring(indexOfCloseBracket + 1);
			String uri = name.substring(indexOfOpenBracket+1, indexOfCloseBracket);
			if (namespaceBindings.containsKey(uri)) {
				name = name.replace("{" + uri + "}", namespaceBindings.get(uri) + ":"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			localName = name;
		}
		this.name = name;
	}

	public XMLNodeModel(SchemaType schemaType) {
		this(schemaType.getName().getLocalPart());
	}

	public XMLNodeModel(SchemaProperty typeElement, String annotations, Map<String, String> namespaceBindings) {
		this(typeElement.getName().toString(), annotations, namespaceBindings);
		this.minOccurs = typeElement.getMinOccurs();
		this.maxOccurs = typeElement.getMaxOccurs();
	}
	public XMLNodeModel(SchemaGlobalElement topElement, Map<String, String> namespaceBindings) {
		this(topElement.getName().toString(), null, namespaceBindings);
		this.minOccurs = topElement.getMinOccurs();
		this.maxOccurs = topElement.getMaxOccurs();
	}
	
	public XMLNodeModel(String name, Map<String, String> namespaceBindings) {
		this(name, null, namespaceBindings);
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public String getLocalName() {
		return localName;
	}

	/**
	 * @return the annotation
	 */
	public String getAnnotation() {
		return annotation;
	}

	/**
	 * @return the minOccurs
	 */
	public BigInteger getMinOccurs() {
		return minOccurs;
	}
	
	public String getMinOccursString() {
		return valueOrDefault(getMinOccurs(), "m");
	}

	/**
	 * @return the maxOccurs
	 */
	public BigInteger getMaxOccurs() {
		return maxOccurs;
	}
	
	public String getMaxOccursString() {
		return valueOrDefault(getMaxOccurs(), "n");
	}

	public void setContainer(XMLNodeModel nodeModel) {
		this.parent = nodeModel;
	}

	public XMLNodeModel getParent() {
		return parent;
	}
	
	/**
	 * Unchecking a node removes the ancestor mappings that its descendants hold to it, and then
	 * forgets those descendants.
	 */
	public void setMappingChecked(boolean mappingChecked) {
		this.mappingChecked = mappingChecked;
		if (!mappingChecked) {
			detachDescendants();
		}
	}

	public boolean isMappingChecked() {
		return mappingChecked;
	}
	
	/**
	 * Check if some of this element's ancestors are mapped somewhere.
	 */
	public boolean isParentMapped() {
		return (parent != null && (parent.isMappingChecked() || parent.isParentMapped()));
	}
	
	/**
	 * Check if some of this element's descendants are mapped somewhere.
	 */
	public boolean hasMappedDescendant() {
		for (XmlNamedElement element : children) {
			if (element instanceof XMLNodeModel) {
				XMLNodeModel node = (XMLNodeModel) element;
				if (node.isMappingChecked() || node.hasMappedDescendant()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public int getOutputPort() {
		return outputPort;
	}

	/**
	 * A negative port means no port is set, and outPort is then left out of the XML.
	 */
	public void setOutputPort(int outputPort) {
		this.outputPort = outputPort;
		this.outputPortSet = (outputPort >= 0);
	}
	
	public boolean hasOutputPort() {
		return outputPortSet;
	}

	public void setImplicitMapping(boolean implicitMapping) {
		this.implicitMapping = implicitMapping;
	}
	
	public boolean isImplicitMapping() {
		return implicitMapping;
	}
	
	public String getParentKey() {
		return keyMap.getParentKeys();
	}
	
	public String resolveParentKey(String generatedKey) {
		return keyMap.getParentKey(generatedKey);
	}
	
	public boolean isGeneratedKey(String key) {
		return keyMap.containsParentKey(key);
	}

	public String getGeneratedKey() {
		return keyMap.getGeneratedKeys();
	}
	
	public boolean isParentKey(String key) {
		return keyMap.containsGeneratedKey(key);
	}

	public String getGeneratedKeyFor(String parentKey) {
		return keyMap.getGeneratedKey(parentKey);
	}

	public void setKeyPair(String parentKey, String generatedKey) {
		keyMap.addMapping(parentKey, generatedKey);
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public String getSequenceField() {
		return sequenceField;
	}

	public void setSequenceField(String sequenceField) {
		this.sequenceField = sequenceField;
	}
	
	public void setSkipRecords(Long skipRecords) {
		this.skipRecords = skipRecords;
	}

	public Long getSkipRecords() {
		return skipRecords;
	}

	public void setNumRecords(Long recordsNumber) {
		this.numRecords = recordsNumber;
	}

	public Long getNumRecords() {
		return numRecords;
	}
	
	public Boolean getHasDuplicate() {
		return hasDuplicate;
	}

	public void setHasDuplicate(Boolean hasDuplicate) {
		this.hasDuplicate = hasDuplicate;
	}

	/**
	 * The empty flag goes false only when a child node is added, not a leaf. hasNoChildren
	 * therefore means "has no child nodes", even though leaves may be present.
	 */
	public void addChild(XmlNamedElement element) {
		if (element instanceof XMLNodeModel) {
			empty = false;
		}
		this.children.add(element);
		element.setContainer(this);
	}
	
	public List<XmlNamedElement> getChildren() {
		return children;
	}
	
	public List<XMLNodeModel> getChildNodes() {
		List<XMLNodeModel> result = new ArrayList<XMLNodeModel>();
		for (XmlNamedElement node : children) {
			if (node instanceof XMLNodeModel) {
				result.add((XMLNodeModel) node);
			}
		}
		return result;
	}

	public List<XmlTreeNode> getLeafModels() {
		List<XmlTreeNode> result = new ArrayList<XmlTreeNode>();
		for (XmlNamedElement node : children) {
			if (node instanceof XmlTreeNode) {
				result.add((XmlTreeNode) node);
			}
		}
		return result;
	}

	/**
	 * Unlike parseName, this lookup uses the braced form "{uri}" as the key, and the prefix is
	 * joined to the local part with no separator. With no binding, the leaf name keeps the braced
	 * uri, as in "{uri}local".
	 */
	public XmlTreeNode addField(QName leafName, String annotations) {
		String name;
		String uri = "{"+leafName.getNamespaceURI()+"}";
		String prefix = namespaceBindings.get(uri);
		if (prefix == null) {
			name = uri + leafName.getLocalPart();
		} else {
			name = prefix + leafName.getLocalPart();
		}
		XmlTreeNode newField = new XmlTreeNode(name, annotations);
		this.addChild(newField);
		return newField;
	}
	
	public XmlTreeNode addField(String leafName, String annotations) {
		XmlTreeNode newField = new XmlTreeNode(leafName, annotations);
		this.addChild(newField);
		return newField;
	}

	/**
	 * The new child is built from the local part only. Its namespace and min/max occurrences are
	 * not carried over.
	 */
	public XMLNodeModel addChildNode(QName childName) {
		XMLNodeModel newNode = new XMLNodeModel(childName.getLocalPart());
		this.addChild(newNode);
		empty = false;
		return newNode;
	}
	
	public XMLNodeModel addSchemaChild(SchemaProperty typeElement, String annotations, Map<String, String> namespaceBindings) {
		XMLNodeModel newNode = new XMLNodeModel(typeElement, annotations, namespaceBindings);
		this.addChild(newNode);
		empty = false;
		return newNode;
	}
	
	public TextNodeStep addValueNode() {
		TextNodeStep value = new TextNodeStep();
		this.addChild(value);
		empty = false;
		return value;
	}
	
	public TextNodeMapping addOutputNode() {
		TextNodeMapping value = new TextNodeMapping();
		this.addChild(value);
		empty = false;
		return value;
	}
	
	public TextStep addFilterNode() {
		TextStep value = new TextStep();
		this.addChild(value);
		empty = false;
		return value;
	}

	public boolean hasNoChildren() {
		return this.empty;
	}

	/**
	 * @return label to be displayed in the tree
	 */
	public String getLabel() {
		String displayString = getName() + " [" + getMinOccursString() + ":" + getMaxOccursString() + "]";
		if (!StringUtils.isEmpty(getAnnotation())) {
			displayString += " (" + getAnnotation().trim() + ")";
		}
		return displayString;
	}

	/**
	 * Returns the value's decimal text, or the placeholder when the value is null. For example,
	 * with no schema bounds the label shows "[m:n]".
	 */
	private static String valueOrDefault(BigInteger minOccurs, String value) {
		if (minOccurs == null) {
			return value;
		}
		return minOccurs.toString();
	}

	/**
	 * @param xmlCloverMap
	 */
	public void setFieldMap(Map<XmlFieldKey, String> xmlCloverMap) {
		this.fieldMap = xmlCloverMap;
	}

	public Map<XmlFieldKey, String> getFieldMap() {
		return this.fieldMap;
	}
	
	public boolean isFullyLoaded() {
		return fullyLoaded;
	}

	public void setFullyLoaded(boolean fullyLoaded) {
		this.fullyLoaded = fullyLoaded;
	}

	/**
	 * Puts the given mapping between an input field and a Clover field to the
	 * mapping collection, replacing any existing mapping with the same key
	 * and any existing mapping to the given Clover field.
	 * @param key
	 * @param value
	 */
	public void putInputField(FieldModel key, String value) {
		if (inputFieldMap.containsKey(key)) {
			inputFieldMap.remove(key);
		}
		removeMappingsFor(value);
		inputFieldMap.put(key, value);
	}
	
	/**
	 * @return the input field map
	 */
	public Map<FieldModel, String> getInputFieldMap() {
		return inputFieldMap;
	}
	
	/**
	 * Sets the input field map to the given value.
	 * @param inputFieldMap
	 */
	public void setInputFieldMap(Map<FieldModel, String> inputFieldMap) {
		this.inputFieldMap = inputFieldMap;
	}
	
	/**
	 * Puts the given mapping, replacing any existing one with the same key
	 * and removing others with the same value, keeping the collection consistent.
	 */
	public void putFieldMapping(XmlFieldKey key, String value) {
		if (fieldMap.containsKey(key)) {
			fieldMap.remove(key);
		}
		removeMappingsFor(value);
		fieldMap.put(key, value);
	}
	
	/**
	 * Stops after the first match, so duplicate values past the first one are kept. An entry with
	 * a null value would throw on equals.
	 */
	private static <K, V> void removeValue(Map<K, V> map, V value) {
		for (Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<K, V> entry = iterator.next();
			if (entry.getValue().equals(value)) {
				iterator.remove();
				break;
			}
		}
	}
	
	/**
	 * Removes the first mapping with the given value from each mapping collection.
	 */
	private void removeMappingsFor(String fieldName) {
		if (fieldMap != null) {
			removeValue(fieldMap, fieldName);
		}
		if (inputFieldMap != null) {
			removeValue(inputFieldMap, fieldName);
		}
	}

	public void setElementName(String detectedName) {
		this.elementName = detectedName;
	}
	
	public String toXml(boolean namespaceAware) {
		return toXml(0, false, namespaceAware);
	}
	
	/**
	 * Uses a LinkedHashMap, and later entries with the same XML name overwrite earlier ones.
	 * Ancestor mappings are added after the direct mappings, so an ancestor reference with the
	 * same text wins over a direct mapping.
	 */
	private Map<String,String> buildFieldMapping(boolean namespaceAware) {
		Map<String,String> fieldsMap = new LinkedHashMap<String,String>();

		if (fieldMap != null) {
			for (XmlFieldKey xmlField : fieldMap.keySet()) {
				XmlTreeNode xmlLeafModel = getLeafByName(xmlField.getResolvedName());
				String xmlfieldname = namespaceAware ? xmlField.getRawName() : xmlField.getResolvedName();
				// When a matching leaf exists, its name (with the prefix if namespaceAware)
				// replaces the key's own names.
				if (xmlLeafModel != null) {
					xmlfieldname = namespaceAware ? xmlLeafModel.getPrefix() + xmlLeafModel.getName() : xmlLeafModel.getName();
				}
				String outputFieldName = fieldMap.get(xmlField).toString(); 
				fieldsMap.put(xmlfieldname, outputFieldName);
			}
		}

		if (hasAncestorMappings()) {
			for (AncestorFieldMapping mapping : ancestorMappings) {
				// The result is null when the ancestor is no longer above this node or is not
				// mapped. Such mappings are skipped and are not written out.
				String ancestorFieldReference = relativePathTo(mapping);
				if (ancestorFieldReference != null) {
					XmlTreeNode ancestor = mapping.ancestorField;
					String xmlField = ancestorFieldReference;
					if (namespaceAware) {
						String ancestorName = ancestor.getName();
						// The replacement hits every occurrence of the ancestor name in the path,
						// not only the last segment.
						xmlField = xmlField.replace(ancestorName, ancestor.getPrefix() + ancestorName);
					}
					fieldsMap.put(xmlField, mapping.mappedField);				
				}
			}
		}	

		return fieldsMap;
	}
	
	/**
	 * When silent is true, this node writes no Mapping element of its own but still visits its
	 * children. Unchecked children are rendered silently, so mapped grandchildren come out
	 * directly under the nearest mapped ancestor, with the indentation still taken from tree
	 * depth.
	 */
	public String toXml(int depth, boolean silent, boolean namespaceAware) {
		StringBuilder retValue = new StringBuilder();
		if (!silent) {
			// output element
			String actualName;
			if (StringUtils.isEmpty(elementName)) {
				if (namespaceAware) {
					actualName = name;
				} else {
					actualName = localName;
				}
			} else {
				actualName = elementName;
			}
			retValue.append(indent(depth)).append("<Mapping");
			retValue.append(" element=\"").append(actualName).append("\"");
			if (isNested()) {
				retValue.append(" useParentRecord=\"true\"");
			}
			if (!isImplicitMapping()) {
				retValue.append(" implicit=\"false\"");
			}
			if (outputPortSet) {
				retValue.append(" outPort=\"").append(outputPort).append("\"");
			}
			if (!StringUtils.isEmpty(keyMap.getParentKeys())) {
				retValue.append(" parentKey=\"").append(keyMap.getParentKeys()).append("\"");
			}
			if (!StringUtils.isEmpty(keyMap.getGeneratedKeys())) {
				retValue.append(" generatedKey=\"").append(keyMap.getGeneratedKeys()).append("\"");
			}
			if (!StringUtils.isEmpty(sequenceField)) {
				retValue.append(" sequenceField=\"").append(sequenceField).append("\"");
			}
			if (!StringUtils.isEmpty(sequenceId)) {
				retValue.append(" sequenceId=\"").append(sequenceId).append("\"");
			}
			if (skipRecords != null) {
				retValue.append(" skipRows=\"").append(skipRecords).append("\"");
			}
			if (numRecords != null) {
				retValue.append(" numRecords=\"").append(numRecords).append("\"");
			}
			if (!StringUtils.isEmpty(templateId)) {
				retValue.append(" ").append("templateId").append("=\"").append(templateId).append("\"");
			}
			if (!StringUtils.isEmpty(templateRef)) {
				retValue.append(" ").append("templateRef").append("=\"").append(templateRef).append("\"");
			}

			//collect fields mappings from all sources
			Map<String,String> fieldMapping = buildFieldMapping(namespaceAware);

			// Keys are sorted so the output order is stable. The xmlFields and cloverFields lists
			// stay aligned position by position, joined with ";".
			if (fieldMapping.size() != 0) {
				List<String> keyList = new ArrayList<String>(fieldMapping.keySet());
				Collections.sort(keyList);
				Iterator<String> iterator = keyList.iterator();
				StringBuilder xmlFieldList = new StringBuilder();
				StringBuilder cloverFieldList = new StringBuilder();
				while (iterator.hasNext()) {
					String xmlField = iterator.next();
					xmlFieldList.append(xmlField);
					cloverFieldList.append(fieldMapping.get(xmlField));
					if (iterator.hasNext()) {
						xmlFieldList.append(";");
						cloverFieldList.append(";");
					}
				}
				retValue.append(NEWLINE).append(indent(depth + 2))
						.append("xmlFields=\"").append(xmlFieldList.toString()).append("\"");
				retValue.append(NEWLINE).append(indent(depth + 2))
						.append("cloverFields=\"").append(cloverFieldList.toString()).append("\"");
			}
		}

		// The element is self-closed only when there are no child nodes and inputFieldMap is
		// empty. In every other case it is opened and closed, even when nothing goes inside it.
		if (hasNoChildren() && (inputFieldMap == null || inputFieldMap.size() == 0)) {
			if (!silent) {
				retValue.append("/>").append(NEWLINE);
			}
		} else {
			if (!silent) {
				retValue.append(">").append(NEWLINE);
			}

			// add mappings between clover fields and parent mappings
			if (inputFieldMap != null && inputFieldMap.size() > 0) {
				for (Map.Entry<FieldModel, String> inputFieldEntry : inputFieldMap.entrySet()) {
					retValue.append(indent(depth + 1)).append("<FieldMapping inputField=\"" + inputFieldEntry.getKey().getFieldName() + "\" outputField=\"" + inputFieldEntry.getValue() +  "\" />\n");
				}
			}

			// iterate through the children
			for (XMLNodeModel childNode : getChildNodes()) {
			    // Nillable children that are not checked are left out entirely, even if they have
			    // mapped descendants.
			    if (childNode.isNillable() && !childNode.isMappingChecked()) {
			        continue;
			    }
				retValue.append(childNode.toXml(depth + 1, !childNode.isMappingChecked(), namespaceAware));
			}

			if (!silent) {
				retValue.append(indent(depth)).append("</Mapping>").append(NEWLINE);
			}
		}

		return retValue.toString();
	}

	/**
	 * Depths 0 to 5 return fixed strings. Larger depths build a string of that many tabs.
	 */
	private String indent(int depth) {
		switch (depth) {
		case 0:
			return EMPTY;
		case 1:
			return "\t";
		case 2:
			return "\t\t";
		case 3:
			return "\t\t\t";
		case 4:
			return "\t\t\t\t";
		case 5:
			return "\t\t\t\t\t";
		default:
			StringBuilder retVal = new StringBuilder();
			for (int i = 0; i < depth; i++) {
				retVal.append("\t");
			}
			return retVal.toString();
		}
	}

	/**
	 * A reference to a field of one of this node's ancestors.
	 */
	public static class AncestorField {
		
		public final XMLNodeModel ancestor;
		public final XmlTreeNode ancestorField;
		
		public AncestorField(XMLNodeModel ancestor, XmlTreeNode ancestorField) {
			this.ancestor = ancestor;
			this.ancestorField = ancestorField;
		}
		
		public AncestorField(AncestorField other) {
			this.ancestor = other.ancestor;
			this.ancestorField = other.ancestorField;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof AncestorField)) {
				return false;
			}
			AncestorField other = (AncestorField) obj;
			// Compares by identity. hashCode is not overridden, so hashing these objects does not
			// follow this equality.
			return ancestor == other.ancestor && ancestorField == other.ancestorField;
		}
	}
	
	/**
	 * A mapping of field of one of this node's ancestors to some field of the
	 * record corresponding to this node.
	 */
	public static class AncestorFieldMapping extends AncestorField {
		
		public final String mappedField;
		
		public AncestorFieldMapping(XMLNodeModel ancestor, XmlTreeNode ancestorField, String field) {
			super(ancestor, ancestorField);
			this.mappedField = field;
		}
	}
	
	/**
	 * Checks whether given metadata field is already mapped to this node (including
	 * both actual mappings and the sequence field).
	 */
	public boolean isFieldMapped(String field) {
		if (fieldMap != null) {
			Iterator<Map.Entry<XmlFieldKey, String>> xmlIt = fieldMap.entrySet().iterator();
			while (xmlIt.hasNext()) {
				Map.Entry<XmlFieldKey, String> entry = xmlIt.next();
				if (entry.getValue().equals(field)) {
					return true;
				}
			}
		}
		if (ancestorMappings != null) {
			for (AncestorFieldMapping mapping : ancestorMappings) {
				if (mapping.mappedField.equals(field)) {
					return true;
				}
			}
		}
		if (inputFieldMap != null) {
			Iterator<Map.Entry<FieldModel, String>> fieldIt = inputFieldMap.entrySet().iterator();
			while (fieldIt.hasNext()) {
				Map.Entry<FieldModel, String> entry = fieldIt.next();
				if (entry.getValue().equals(field)) {
					return true;
				}
			}
		}
		if (sequenceField != null && sequenceField.equals(field)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Removes all mappings for the given metadata field (removes any mapping of
	 * a node element or the sequence if mapped to it).
	 * 
	 * @param cloverField
	 */
	public void removeFieldMapping(String cloverField) {
		removeMappingsFor(cloverField);
		if (ancestorMappings != null) {
			for (Iterator<AncestorFieldMapping> it = ancestorMappings.iterator(); it.hasNext();) {
				AncestorFieldMapping mapping = it.next();
				if (cloverField.equals(mapping.mappedField)) {
					it.remove();
					break;
				}
			}
		}
		// The sequence is cleared by setting its id and field to null, not "". StringUtils.isEmpty
		// checks in toXml cover both.
		if (cloverField != null && cloverField.equals(sequenceField)) {
			sequenceId = null;
			sequenceField = null;
		}
	}
	
	/**
	 * This removes the generated key instead of setting it.
	 */
	public void setGeneratedKey(String generatedKey) {
		keyMap.removeGeneratedKey(generatedKey);
	}

	/**
	 * This removes the key pair for the given parent key field.
	 */
	public void setParentKey(FieldModel parentKey) {
		keyMap.removeParentKey(parentKey.getFieldName());
	}
	
	/**
	 * Maps the given source to the given Clover field, replacing any existing
	 * mapping of that Clover field. The source may be an input field, a leaf
	 * of this node, an ancestor field or a sequence.
	 * 
	 * @param source         entity to be mapped to the Clover field
	 * @param cloverField    Clover metadata field to use in the mapping
	 * @return {@code false} if the source is of an unsupported type, {@code true} otherwise
	 */
	public boolean addMapping(Object source, String cloverField) {
		this.removeFieldMapping(cloverField);
		
		// A key-field source becomes a parent/generated key pair rather than an input field
		// mapping.
		if (!(source instanceof FieldModel) || !((FieldModel) source).isParentField()) {
			setGeneratedKey(cloverField);
		}
		
		if (source instanceof FieldModel) {	
			if (((FieldModel) source).isParentField()) {
				keyMap.addMapping(((FieldModel) source).getFieldName(), cloverField);
			} else {
				this.putInputField((FieldModel)source, cloverField);
			}
		} else if (source instanceof XmlTreeNode) {
			String xmlFieldName = ((XmlTreeNode) source).getName();
			this.putFieldMapping(new XmlFieldKey(xmlFieldName, xmlFieldName), cloverField);
		} else if (source instanceof AncestorField) {
			this.addAncestorMapping((AncestorField) source, cloverField);
		} else if (source instanceof FieldMapping) {
			this.setSequenceId(((FieldMapping) source).getId());
			this.setSequenceField(cloverField);
		} else {
			return false;
		}
		return true;
	}

	public void addAncestorMapping(XMLNodeModel ancestor, XmlTreeNode ancestorField, String field) {
		// for one clover field lets keep only one mapping - remove associated fields with the given source (node and field)
		removeMappingsFor(field);
		
		if (ancestorMappings == null) {
			ancestorMappings = new LinkedList<AncestorFieldMapping>();
		} else {
			for (Iterator<AncestorFieldMapping> it = ancestorMappings.iterator(); it.hasNext();) {
				AncestorFieldMapping mapping = it.next();
				if (field.equals(mapping.mappedField)
						|| (ancestor == mapping.ancestor
								&& ancestorField == mapping.ancestorField)) {
					it.remove();
				}
			}
		}
		ancestorMappings.add(new AncestorFieldMapping(ancestor, ancestorField, field));
		ancestor.addDescendant(this);
	}

	public void addAncestorMapping(AncestorField ancestorField, String field) {
		addAncestorMapping(ancestorField.ancestor, ancestorField.ancestorField, field);
	}

	public boolean hasAncestorMappings() {
		return ancestorMappings != null && !ancestorMappings.isEmpty();
	}

	public int getAncestorMappingCount() {
		if (ancestorMappings == null) {
			return 0;
		}
		return ancestorMappings.size();
	}

	public List<AncestorFieldMapping> getAncestorMappings() {
		return ancestorMappings;
	}
	
	public String getMappedField(AncestorField af) {
		if (ancestorMappings == null) {
			return null;
		}
		for (AncestorFieldMapping afm : ancestorMappings) {
			if (afm.ancestor == af.ancestor && afm.ancestorField == af.ancestorField) {
				return afm.mappedField;
			}
		}
		return null;
	}
	
	public AncestorField findAncestorMapping(String field) {
		if (ancestorMappings == null) {
			return null;
		}
		for (AncestorFieldMapping afm : ancestorMappings) {
			if (afm.mappedField.equals(field)) {
				return afm;
			}
		}
		return null;
	}

	/**
	 * Removes an ancestor mapping for the given ancestor field (note: compares
	 * ancestor fields only, does NOT compare the cloverfields mapped to them).
	 * 
	 * @param af
	 * @return {@code true} if an ancestor mapping was found and has been
	 *         removed, {@code false} otherwise
	 */
	public boolean removeAncestorMapping(AncestorField af) {
		if (ancestorMappings == null) {
			return false;
		}
		for (Iterator<AncestorFieldMapping> it = ancestorMappings.iterator(); it.hasNext();) {
			AncestorFieldMapping afm = it.next();
			if (afm.ancestor == af.ancestor && afm.ancestorField == af.ancestorField) {
				it.remove();
				return true;
			}
		}
		return false;
	}
	
	public void removeAncestorMappingsFor(XMLNodeModel ancestor) {
		if (ancestorMappings == null) {
			return;
		}
		for (Iterator<AncestorFieldMapping> it = ancestorMappings.iterator(); it.hasNext();) {
			AncestorFieldMapping afm = it.next();
			if (afm.ancestor == ancestor) {
				it.remove();
			}
		}
	}
	
	/**
	 * Removes all mappings (normal, ancestor, parent key, sequence fields).
	 */
	public void clear() {
		fieldMap.clear();
		inputFieldMap.clear();
		sequenceId = null;
		sequenceField = null;
		keyMap.clear();
		ancestorMappings = null;
	}

	/**
	 * Checks whether the given field refers to an ancestor of the corresponding
	 * XML node.
	 * 
	 * @param field
	 */
	public static boolean isParentReference(String field) {
		// True for ".." or for any field starting with "../".
		return field.startsWith(PARENT_PREFIX) || PARENT.equals(field);
	}

	/**
	 * Resolves the given ancestor field reference into an ancestor XML node and the
	 * referenced leaf.
	 * 
	 * @param field
	 * @return {@code null} if the reference points above the root node
	 */
	public AncestorField resolveReference(String field) {
		XMLNodeModel referencedNode = this;
		String fieldName = field;
		fieldName = normalizeReference(fieldName);
		while (fieldName.startsWith(PARENT_PREFIX)) {
			referencedNode = referencedNode.getParent();
			if (referencedNode == null) {
				return null;
			}
			if (referencedNode.isMappingChecked()) {
				fieldName = fieldName.substring(PARENT_PREFIX.length());
			}
		}
		XmlTreeNode leaf = referencedNode.getLeafByName(fieldName);
		if (leaf != null) {
			return new AncestorField(referencedNode, leaf);
		}
		return new AncestorField(referencedNode, new XmlTreeNode(fieldName, null));
	}
	
	/**
	 * For example, ".." becomes "../.", "../.." becomes "../../.", and "../" becomes "../.".
	 */
	private String normalizeReference(String ancestorField) {
		if (PARENT.equals(ancestorField)) {
			return "../" + DOT;
		}
		if (ancestorField.startsWith(PARENT_PREFIX)) {
			if (ancestorField.endsWith(PARENT)) {
				ancestorField += SLASH + DOT;
			} else if (ancestorField.endsWith(PARENT_PREFIX)) {
				ancestorField += DOT;
			}
		}
		return ancestorField;
	}

	/**
	 * Returns the leaf with name {@code name}, or {@code null} if no such a
	 * leaf exists in this node.
	 * @param name
	 */
	public XmlTreeNode getLeafByName(String name) {
		for (XmlTreeNode leaf : getLeafModels()) {
			if (name.equals(leaf.getName())) {
				return leaf;
			}
		}
		return null;
	}
	
	/**
	 * Returns the child with name {@code name}, or {@code null} if no such a
	 * child exists in this node.
	 * @param name
	 */
	public XMLNodeModel getChildByName(String name) {
		for (XMLNodeModel child : getChildNodes()) {
			if (name.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Returns the relative path to the given ancestor field starting from this
	 * node, or {@code null} when the ancestor's {@link AncestorField#ancestor}
	 * is not an ancestor of this node or is not mapped.
	 * @param ancestorField
	 */
	public String relativePathTo(AncestorField ancestorField) {
		StringBuilder sb = new StringBuilder();
		XMLNodeModel node = this;
		while (node != ancestorField.ancestor) {
			node = node.getParent();
			if (node == null) {
				return null;
			}
			if (node.isMappingChecked()) {
				sb.append(PARENT_PREFIX);
			}
		}
		// The ancestor itself must be checked, otherwise there is no reference.
		if (!node.isMappingChecked()) {
			return null;
		}
		sb.append(ancestorField.ancestorField.getName());
		return sb.toString();
	}
	
	public void addDescendant(XMLNodeModel descendant) {
		if (descendants == null) {
			descendants = new LinkedList<XMLNodeModel>();
		}
		descendants.add(descendant);
	}
	
	/**
	 * Afterwards descendants is null, and hasDescendants reports false.
	 */
	private void detachDescendants() {
		if (descendants != null) {
			for (XMLNodeModel descendant : descendants) {
				descendant.removeAncestorMappingsFor(this);
			}
			descendants = null;
		}
	}
	
	public boolean hasDescendants() {
		return descendants != null;
	}
	
	/**
	 * Metadata template ID
	 * @param templateId
	 */
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

    /**
     * Getter for metadata template ID
	 * @return template
	 */
	public String getTemplateId() {
		return templateId;
	}

    /**
     * Setter for metadata template referer
	 * @param templateRef
	 */
	public void setTemplateRef(String templateRef) {
		this.templateRef = templateRef;
	}

    /**
     * Getter for metadata template referer
	 * @return template name
	 */
	public String getTemplateRef() {
		return templateRef;
	}

    /**
     * Sets the nested depth.
     * @param nestedDepth
     */
    public void setNestedDepth(Integer nestedDepth) {
        this.nestedDepth = nestedDepth;
    }

    /**
     * Gets the nested depth.
     * @return depth
     */
    public Integer getNestedDepth() {
        return nestedDepth;
    }
    
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setMinOccurs(BigInteger val) {
		this.minOccurs = val;
	}
	
	public void setMaxOccurs(BigInteger val) {
		this.maxOccurs = val;
	}
	
	public SchemaType getDocumentType() {
		return documentType;
	}
	
	public void setDocumentType(SchemaType documentType) {
		this.documentType = documentType;
	}
	
	/**
	 * Determines whether the given node matches (and is represented by) this
	 * one. When this method returns <code>true</code>, this node is supposed to
	 * be used for representing the given node and they are not attached
	 * simultaneously anywhere in the model.
	 * <p>
	 * ATTENTION: const method, should not change this or the given argument!
	 * </p>
	 * 
	 * @param node
	 */
	public boolean canContain(XmlNamedElement node) {
		if (!(node instanceof XMLNodeModel)) {
			return false;
		}
		XMLNodeModel other = (XMLNodeModel) node;
		if (!name.equals(other.getName())) {
			return false;
		}
		if (typeQName == null) {
			if (other.typeQName != null) {
				return false;
			}
		} else if (!typeQName.equals(other.typeQName)) {
			return false;
		}
		// If either children list is null, the nodes match only when both are null. This check
		// runs before the size comparison, which would throw on a null list.
		if (children == null || other.children == null) {
			return children == other.children; //null match
		}
		if (children.size() != other.children.size()) {
			return false;
		}
		return childrenMatch(children, other.children);
	}

	/**
	 * Works on copies so that removing matched elements never touches the real child lists. Each
	 * child of this node must find at least one match among the other node's remaining children.
	 * Every matching candidate is removed, not just the first one.
	 */
	private boolean childrenMatch(List<XmlNamedElement> thisChildren, List<XmlNamedElement> otherChildren) {
		List<XmlNamedElement> thisList = new ArrayList<XmlNamedElement>(thisChildren);
		List<XmlNamedElement> otherList = new ArrayList<XmlNamedElement>(otherChildren);
		for (XmlNamedElement o1 : thisList) {
			boolean equalFound = false;
			for (Iterator<XmlNamedElement> i = otherList.iterator(); i.hasNext();) {
				// Calls canContain on the other node's child, not on this node's child. A
				// non-XMLNodeModel child takes whatever canContain its own type provides.
				if (i.next().canContain(o1)) {
					equalFound = true;
					i.remove();
				}
			}
			if (!equalFound) {
				return false;
			}
		}
		return true;
	}
	
	public QName getQName() {
		return qname;
	}
	
	public void setQName(QName qname) {
		this.qname = qname;
	}
	
	public QName getXmlType() {
		return typeQName;
	}

	public void setXmlType(QName type) {
		this.typeQName = type;
	}

	public SchemaType getSchemaType() {
		return schemaType;
	}

	/**
	 * Sets the node's schema type and also sets the XML type to the schema
	 * type's name.
	 * 
	 * @param schemaType
	 */
	public void setSchemaType(SchemaType schemaType) {
		this.schemaType = schemaType;
		setXmlType(schemaType.getName());
	}

	@Override
	public String toString() {
		return "XMLNodeModel [name=" + name + ", level=" + level + ", minOccurs=" + minOccurs 
				+ ", maxOccurs=" + maxOccurs + ", fullyLoaded="	+ fullyLoaded + "]";
	}

	public boolean isNillable() {
		return virtual;
	}

	public void setNillable(boolean virtual) {
		this.virtual = virtual;
	}

	public boolean isNested() {
		return nested;
	}
	
	public void setNested(boolean nested) {
		this.nested = nested;
	}

	public SchemaType getOverridingSchemaType() {
		return overridingSchemaType;
	}

	public void setOverridingSchemaType(SchemaType overridingSchemaType) {
		this.overridingSchemaType = overridingSchemaType;
	}
	
	public XMLNodeModel findNodeByPath(String path) {
		String relativePath = path;
		// An absolute path must start with this node's own path. The remaining part is walked by
		// child names one segment at a time. A relative path is resolved from this node. The
		// prefix check is textual, so "/ab" also passes against "/a".
		if (path.startsWith(SLASH)) {
			String myPath = getPath();
			if (path.equals(myPath)) {
				return this;
			} else if (!path.startsWith(myPath)) {
				return null;
			} else {
				// The +1 skips the slash after this node's path.
				relativePath = path.substring(getPath().length() + 1);
			}
		}
		int segmentIndex = relativePath.indexOf(SLASH);
		String childName = null;
		if (segmentIndex == -1) {
			childName = relativePath;
		} else {
			childName = relativePath.substring(0, segmentIndex);
		}
		XMLNodeModel childNode = this.getChildByName(childName);
		if (segmentIndex == -1) {
			return childNode;			
		} else if (childNode != null) {
			return childNode.findNodeByPath(relativePath.substring(segmentIndex+1));
		} else {
			return null;
		}
	}

	/**
	 * Built recursively from the root as "/root/child/...". The result is the only input to equals
	 * and hashCode.
	 */
	public String getPath() {
		StringBuilder result = new StringBuilder();
		if (parent != null) {
			result.append(parent.getPath());
		}
		result.append(SLASH).append(getName());
		return result.toString();
	}
	
	public SchemaType getEffectiveSchemaType() {
		return overridingSchemaType == null ? schemaType : overridingSchemaType; 
	}

	/**
	 * The hash is taken from getPath(), which walks up through the parents. Renaming or
	 * re-parenting a node after it is stored in a hash collection leaves it in the wrong bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getPath() == null) ? 0 : getPath().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		XMLNodeModel other = (XMLNodeModel) obj;
		if (!getPath().equals(other.getPath())) {
			return false;
		}
		return true;
	}

}
