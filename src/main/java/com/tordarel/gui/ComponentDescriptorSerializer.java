/*
 * Reads component descriptors from an XML component list and writes them back as XML. Parsing runs
 * from parseComponents: metadata definitions are loaded first into the id map, then each component
 * element is turned into a descriptor by the parse helpers. Those helpers fill the shared
 * currentComponent field instead of returning values, so one instance handles one read or write at
 * a time. Ports can receive prescribed metadata, either static (looked up by id in the loaded
 * definitions) or dynamic (a provider fetched by id when metadata is requested). Writing mirrors
 * parsing through the write helpers, which read from the same currentComponent field.
 */
package com.tordarel.gui;

import com.tordarel.commons.utils.BooleanUtils;
import com.tordarel.commons.utils.Pair;
import com.tordarel.gui.model.CompositeMetadataProvider;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataProvider;
import com.tordarel.gui.model.MetadataProviderRegistry;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.PortMetadataStore;
import com.tordarel.gui.model.builder.ETLGraphFormatException;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.descriptors.ComponentCategories;
import com.tordarel.gui.model.descriptors.ComponentCategories2;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.DescriptorFactory;
import com.tordarel.gui.model.descriptors.DescriptorInfo;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.model.descriptors.EnumTypeDescriptor;
import com.tordarel.gui.model.descriptors.NamedPortDescriptor;
import com.tordarel.gui.model.descriptors.NumberedPortDescriptor;
import com.tordarel.gui.model.descriptors.PortDescriptor;
import com.tordarel.gui.model.descriptors.PropertyDependencies;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.descriptors.TypeDescriptors;
import com.tordarel.gui.model.descriptors.VisibilityCondition;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;
import com.tordarel.gui.plugin.hint.DefaultHintProviderRegistry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.util.property.ComponentXMLAttributes;
import org.aldetec.util.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Serializes ETLComponentDescriptor, PortDescriptors and PropertyDescriptors to XML and vice versa.
 * 
 * @see ETLComponentDescriptor
 * @see PortDescriptor
 * @see PropertyDescriptor
 */
public class ComponentDescriptorSerializer {
	/*
	 * tags and attributes
	 */
	private static final String COMPONENT_LIST_TAG = "ETLComponentList";
	/**
	 * Tag and attribute names shared by the reader and the writer, so a renamed constant changes
	 * both directions at once.
	 */
	private static final String COMPONENT_TAG = "ETLComponent";
	private static final String CLASS_NAME_ATTR = "className";
	private static final String TYPE_ATTR = "type";
	private static final String PRIORITY_ATTR = "priority"; 
	private static final String NAME_ATTR = "name";
	private static final String ICON_PATH_ATTR = "iconPath";
	private static final String SMALL_ICON_PATH_ATTR = "smallIconPath";
	private static final String LARGE_ICON_PATH_ATTR = "largeIconPath";
	private static final String CATEGORY_ATTR = "category";
	private static final String PASS_THROUGH_ATTR = "passThrough";
	private static final String DEFAULT_VISIBILITY_ATTR = "defaultVisibility";
	private static final String DEFAULT_VALUE_ATTR = "defaultValue";
	private static final String DEFAULT_HINT_ATTR = "defaultHint";
	private static final String DEFAULT_HINT_PROVIDER_ATTR = "defaultHintProvider";
	private static final String SHORT_DESCRIPTION_TAG = "shortDescription";
	private static final String DESCRIPTION_TAG = "description";
	
	private static final String INPUT_PORTS_TAG = "inputPorts";
	private static final String MULTIPLE_PORT_TAG = "multiplePort";
	private static final String SINGLE_PORT_TAG = "singlePort";
	private static final String OUTPUT_PORTS_TAG = "outputPorts";
	
	private static final String PROPERTIES_TAG = "properties";
	private static final String PROPERTY_TAG = "property";
	private static final String DISPLAY_NAME_ATTR = "displayName";
	private static final String NULLABLE_ATTR = "nullable";
	private static final String MODIFIABLE_ATTR = "modifiable";
	private static final String REQUIRED_ATTR = "required";
	private static final String MULTIPLICITY_ATTR = "multiplicity";
	private static final String SINGLE_TYPE_TAG = "singleType";
	private static final String ENUM_TYPE_TAG = "enumType";
	private static final String ITEM_TAG = "item";
	private static final String VALUE_ATTR = "value";
	private static final String DISPLAY_VALUE_ATTR = "displayValue";
	/**
	 * Same attribute text as REQUIRED_ATTR. Properties parse it as a VisibilityCondition, while
	 * ports accept only a true/yes flag.
	 */
	private static final String REQUIRED_PROPERTY_ATTR = "required";
	private static final String LABEL_ATTR = "label";
	private static final String REDUNDANT_ATTR = "redundant";
	private static final String OPEN_ACTION_LABEL_ATTR = "openActionLabel";
	private static final String OPEN_ACTION_ICON_ATTR = "openActionIcon";
	private static final String VIEW_PLAIN_DATA_ATTR = "viewPlainData";
	private static final String VIEW_GRID_DATA_ATTR = "viewGridData";
	
	private static final String METADATA_DEFINITIONS_TAG = "MetadataDefinitions";
	private static final String METADATA_PROVIDER_TAG = "MetadataProvider";
	/**
	 * Used both for Metadata definition ids and for MetadataProvider ids, and for the references a
	 * port makes to a definition.
	 */
	private static final String ID_ATTR = "id";
	
	/** separator for list of values in a single attribute (e.g. for natures) */
	private static final String LIST_SEPARATOR = ",";
	
	/**
	 * Both the stylesheet's declaration and its output element use this encoding, so
	 * writeComponentsTo always emits UTF-8 regardless of the platform default.
	 */
	private static final String UTF8_ENCODING = "UTF-8";	
	/**
	 * Identity transform with indent enabled. writeComponentsTo applies it so the DOM is copied
	 * unchanged to the stream as indented XML.
	 */
	private static final String IDENTITY_XSL_STYLESHEET = "<?xml version='1.0' encoding='"+UTF8_ENCODING + "'?>"
		+"<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
		+"<xsl:output encoding='" + UTF8_ENCODING + "' indent='yes' method='xml'/>"
		+"<xsl:template match='/'><xsl:copy-of select='*'/></xsl:template>"
		+"</xsl:stylesheet>";	
	
	/** this reference is used as a temporary variable in methods of this class */
	private ETLComponentDescriptor currentComponent;
	
	/** if not null, it contains resource bundle for the current plugin */
	private ResourceBundle resourceBundle;
	
	/** 
	 * metadata resolver;
	 * maps Metadata.id to GraphMetadata template instance  
	 */
	private Map<String, GraphMetadata> metadataById;
	
	/**
	 * The map is created once here and cleared at the start of each loadMetadataDefinitions call,
	 * so definitions from a previous document are never resolved by a later one.
	 */
	public ComponentDescriptorSerializer(){
		metadataById = new HashMap<String, GraphMetadata>();
	}
	
	/**
	 * Reads components from given input stream
	 * @param bundle may be <code>null</code>
	 */
	public ETLComponentDescriptor[] readComponents(InputStream stream, ResourceBundle bundle) throws Exception {
		// Stored before parsing because resolveBundleValue reads this field while names and
		// descriptions are parsed. A null bundle leaves "%key" strings unresolved.
		resourceBundle = bundle;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Coalescing turns CDATA sections into text merged with adjacent text. This lets
		// parseDescription see a single text child even when the description mixes plain text and
		// CDATA.
		factory.setCoalescing(true);
		// An input stream that reports no available bytes yields an empty array instead of a parse
		// error.
		if (stream.available() == 0) return new ETLComponentDescriptor[0];
		// The second argument is the system id used to resolve relative references inside the XML.
		// It is taken from the location of the code source holding ComponentRegistry.
		return parseComponents(factory.newDocumentBuilder().parse(stream, 
				ComponentRegistry.class.getProtectionDomain().getCodeSource().getLocation().getPath())); 
	}
	
	/**
	 * Definitions must be loaded before the component list, because parsePorts resolves port
	 * Metadata references against metadataById. Returns null when the document has no
	 * ETLComponentList element.
	 */
	public ETLComponentDescriptor[] parseComponents(Document doc) throws ETLGraphFormatException {
		
		loadMetadataDefinitions((Element) doc.getElementsByTagName(METADATA_DEFINITIONS_TAG).item(0));
		return parseComponentList((Element) doc.getElementsByTagName(COMPONENT_LIST_TAG).item(0));
	}
	
	/**
	 * Fills metadataById from Metadata elements beneath the definitions element. A missing or
	 * empty id throws, and so does an id defined twice. Each definition becomes one GraphMetadata
	 * instance that every port referencing that id will share.
	 */
	private void loadMetadataDefinitions(Element metadataDefinitions) throws ETLGraphFormatException {
		metadataById.clear();
		
		if (metadataDefinitions == null) { // optional metadata definitions
			return;
		}

		// getElementsByTagName searches all descendants, not just direct children, so nested
		// Metadata elements are collected as well.
		NodeList nl = metadataDefinitions.getElementsByTagName("Metadata");
		
		for (int i = 0 ; i < nl.getLength() ; i++) {
			Element metadataElement = (Element) nl.item(i);
			String id = metadataElement.getAttribute(ID_ATTR);
			if (StringUtils.isEmpty(id)) {
				throw new AldetecRuntimeException("Invalid metadata definition - no or empty \"id\" attribute");
			}
			
			if (metadataById.containsKey(id)) {
				throw new AldetecRuntimeException("Multiple definition of metadata with id=\"" + id + "\"");
			}
			
			// The GraphMetadata is built with a null argument and filled by MetadataBuilder. It
			// acts as a template, not as metadata bound to a graph.
			GraphMetadata graphMetadata = new GraphMetadata(null);
			MetadataBuilder.readMetadata(graphMetadata, metadataElement);
			
			metadataById.put(id, graphMetadata);
		}
		
	}

	/**
	 * Builds one descriptor per ETLComponent descendant, in document order. Each iteration points
	 * currentComponent at a fresh descriptor before parseComponent fills it, then stores that same
	 * reference into the result array.
	 */
	private ETLComponentDescriptor[] parseComponentList(Element etlComponentList){
		if (etlComponentList == null) return null;
		NodeList nl = etlComponentList.getElementsByTagName(COMPONENT_TAG);
		ETLComponentDescriptor[] cds = new ETLComponentDescriptor[nl.getLength()];
		for(int i=0; i < nl.getLength(); i++){
			currentComponent = new ETLComponentDescriptor();
			parseComponent((Element) nl.item(i));
			cds[i] = currentComponent;
		}
		
		return cds;
	}
	
	/**
	 * Copies the component attributes onto currentComponent, then the child sections. The name and
	 * the descriptions pass through resolveBundleValue, so "%key" values are localized. A
	 * non-numeric priority attribute makes Integer.parseInt throw NumberFormatException.
	 */
	private void parseComponent(Element etlComponent){
		if (etlComponent == null) return;
		currentComponent.setClassName(etlComponent.getAttribute(CLASS_NAME_ATTR));
		currentComponent.setType(etlComponent.getAttribute(TYPE_ATTR));
		if (etlComponent.hasAttribute(PRIORITY_ATTR)) currentComponent.setRegistrationPriority(Integer.parseInt(etlComponent.getAttribute(PRIORITY_ATTR)));
		currentComponent.setName(resolveBundleValue(etlComponent.getAttribute(NAME_ATTR)));
		currentComponent.setIconPath(etlComponent.getAttribute(ICON_PATH_ATTR));
		currentComponent.setSmallIconPath(etlComponent.getAttribute(SMALL_ICON_PATH_ATTR));
		currentComponent.setLargeIconPath(etlComponent.getAttribute(LARGE_ICON_PATH_ATTR));
		currentComponent.setCategory(ComponentCategories2.getCategory(etlComponent.getAttribute(CATEGORY_ATTR)));
		currentComponent.setPassThrough(BooleanUtils.parseBoolean(etlComponent.getAttribute(PASS_THROUGH_ATTR)));
		// Both view flags pass true as a second argument to BooleanUtils.parseBoolean, while
		// passThrough uses the one-argument form.
		currentComponent.setViewPlainData(BooleanUtils.parseBoolean(etlComponent.getAttribute(VIEW_PLAIN_DATA_ATTR), true));
		currentComponent.setViewGridData(BooleanUtils.parseBoolean(etlComponent.getAttribute(VIEW_GRID_DATA_ATTR), true));
		
		parseDefaultVisibility(etlComponent.getAttribute(DEFAULT_VISIBILITY_ATTR));
		
		// Only the first matching descendant of each section tag is used. Missing sections arrive
		// as null, and each helper handles that itself.
		parseShortDescription((Element)etlComponent.getElementsByTagName(SHORT_DESCRIPTION_TAG).item(0));
		parseDescription((Element)etlComponent.getElementsByTagName(DESCRIPTION_TAG).item(0));
		parsePorts((Element)etlComponent.getElementsByTagName(INPUT_PORTS_TAG).item(0), true);
		parsePorts((Element)etlComponent.getElementsByTagName(OUTPUT_PORTS_TAG).item(0), false);
		parseProperties((Element)etlComponent.getElementsByTagName(PROPERTIES_TAG).item(0));
	}
	
	/**
	 * Maps the attribute three ways. Missing, empty or "true" (any case) gives true, and "false"
	 * gives false. Anything else is split on commas into nature ids; for example "a,b" becomes the
	 * list [a, b], with no trimming of spaces.
	 */
	private void parseDefaultVisibility(String visibility) {
		if (StringUtils.isEmpty(visibility) || visibility.equalsIgnoreCase("true")) {
			currentComponent.setDefaultVisibility(true);
		} else if (visibility.equalsIgnoreCase("false")) {
			currentComponent.setDefaultVisibility(false);
		} else {
			String[] natureIDs = visibility.split(LIST_SEPARATOR);
			currentComponent.setDefaultVisibility(Arrays.asList(natureIDs));
		}
	}
	
	/**
	 * A component without a properties section gets an empty array, not null. Otherwise there is
	 * one descriptor per property descendant, in document order.
	 */
	private void parseProperties(Element properties){
		if (properties == null) {
			currentComponent.setProperties(new PropertyDescriptor[0]);
			return;
		}
		NodeList nl = properties.getElementsByTagName(PROPERTY_TAG);
		PropertyDescriptor[] pd = new PropertyDescriptor[nl.getLength()];
		for(int i=0; i < nl.getLength(); i++) pd[i] = parseProperty((Element)nl.item(i));
		currentComponent.setProperties(pd);
	}
	
	/**
	 * Builds one PropertyDescriptor. A singleType child wins over an enumType child; with neither,
	 * the type stays null. The optional setters run only when hasAttribute confirms the attribute,
	 * because getAttribute returns "" for a missing one and an empty default would otherwise be
	 * stored. The redundancy value is parsed even when absent but is applied only when the
	 * attribute exists.
	 */
	private PropertyDescriptor parseProperty(Element property){
		String name = property.getAttribute(NAME_ATTR);
		String dispalyName = resolveBundleValue(property.getAttribute(DISPLAY_NAME_ATTR));
		boolean nullable = BooleanUtils.parseBoolean(property.getAttribute(NULLABLE_ATTR));
		boolean modifiable = BooleanUtils.parseBoolean(property.getAttribute(MODIFIABLE_ATTR));
		DescriptorInfo category = ComponentCategories.getCategory(property.getAttribute(CATEGORY_ATTR));
		VisibilityCondition reqiured = VisibilityCondition.parse(property.getAttribute(REQUIRED_ATTR));
		DescriptorFactory multiplicity = DescriptorFactory.create(property.getAttribute(MULTIPLICITY_ATTR));
		String defaultValueStr = property.getAttribute(DEFAULT_VALUE_ATTR);
		String defaultHintStr = property.getAttribute(DEFAULT_HINT_ATTR);
		String defaultHintProviderStr = property.getAttribute(DEFAULT_HINT_PROVIDER_ATTR);
		PropertyDependencies prohibited = PropertyDependencies.parse(property.getAttribute(REDUNDANT_ATTR));
		
		BasicTypeDescriptor btd = null;
		
		if (property.getElementsByTagName(SINGLE_TYPE_TAG).getLength() != 0) {
			btd = parseSingleType((Element)property.getElementsByTagName(SINGLE_TYPE_TAG).item(0));
		} else if (property.getElementsByTagName(ENUM_TYPE_TAG).getLength() != 0) {
			btd = parseEnumType((Element)property.getElementsByTagName(ENUM_TYPE_TAG).item(0));
		} 
		
		// The sixth constructor argument is passed as null. The default value is set afterwards,
		// only when present.
		PropertyDescriptor ret = new PropertyDescriptor(name, dispalyName, btd, nullable, modifiable, null, 
				category, reqiured, multiplicity);
		if (property.hasAttribute(DEFAULT_VALUE_ATTR)) ret.setDefaultValue(defaultValueStr);
		if (property.hasAttribute(DEFAULT_HINT_ATTR)) ret.setDefaultHint(defaultHintStr);
		if (property.hasAttribute(REDUNDANT_ATTR)) ret.setRedundancy(prohibited);
		// The provider is looked up by name in DefaultHintProviderRegistry at parse time, not when
		// hints are requested.
		if (property.hasAttribute(DEFAULT_HINT_PROVIDER_ATTR)) ret.setDefaultHintProvider(parseDefaultHintProvider(defaultHintProviderStr));
		if (property.hasAttribute(OPEN_ACTION_LABEL_ATTR)) ret.setOpenActionLabel(property.getAttribute(OPEN_ACTION_LABEL_ATTR));
		if (property.hasAttribute(OPEN_ACTION_ICON_ATTR)) ret.setOpenActionIcon(property.getAttribute(OPEN_ACTION_ICON_ATTR));
		
		return ret;
	}
	
	/**
	 * Every attribute of the enumType element is passed to the descriptor as a property, since the
	 * exclusion array is empty. No attributes gives null instead of an empty Properties. Items are
	 * added in document order as value and display-value pairs.
	 */
	private BasicTypeDescriptor parseEnumType(Element element){
		Properties properties = new ComponentXMLAttributes(element, (Properties) null).attributes2Properties(new String[]{});
		if (properties.isEmpty()) properties = null;
		EnumTypeDescriptor descriptor = new EnumTypeDescriptor(ExString.class, properties);
		NodeList elementsByTagName = element.getElementsByTagName(ITEM_TAG);
		for (int i = 0; i < elementsByTagName.getLength(); i++) {
			Element element2 = (Element) elementsByTagName.item(i);
			descriptor.add(new ExString(element2.getAttribute(VALUE_ATTR)), element2.getAttribute(DISPLAY_VALUE_ATTR));
		}
		return descriptor;
	}
	
	/**
	 * All attributes except name become type parameters, or null when there are none. The name
	 * attribute selects the descriptor from TypeDescriptors.
	 */
	private BasicTypeDescriptor parseSingleType(Element singleType){
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(singleType, (Properties) null);
		Properties properties = xattribs.attributes2Properties(new String[]{NAME_ATTR});
		if (properties.isEmpty()) properties = null;
		return TypeDescriptors.getTypeDescriptor(singleType.getAttribute(NAME_ATTR), properties);
	}
	
	private DefaultHintProvider parseDefaultHintProvider(String defaultHintProviderStr) {
		return DefaultHintProviderRegistry.getProvider(defaultHintProviderStr);
	}

	/**
	 * Parses input or output ports and adds them to current component under
	 * <code>currentComponent</code> global variable.
	 * 
	 * @param inputPorts
	 *            Specifies singlePorts and an optional multiplePort. The index
	 *            offset of the multiplePort is the number of singlePorts.
	 * @param isInput
	 *            whether the ports are input (target) ports
	 */
	private void parsePorts(Element inputPorts, boolean isInput){
		// Absent inputPorts or outputPorts yields an empty port array, so writePorts can iterate
		// without a null check.
		if (inputPorts == null) {
			if (isInput) currentComponent.setTargetPorts(new PortDescriptor[0]);
			else currentComponent.setSourcePorts(new PortDescriptor[0]);
			return;
		}
		List<PortDescriptor> ports = new ArrayList<PortDescriptor>();
		List<Pair<PortDescriptor, List<GraphMetadata>>> prescribedPortMetadata = new ArrayList<Pair<PortDescriptor, List<GraphMetadata>>>();
		
		NodeList nl = inputPorts.getElementsByTagName(SINGLE_PORT_TAG);
		int i;
		// The counter is declared outside the loop on purpose. After the loop it equals the number
		// of singlePort elements, and that count becomes the multiple port's index offset.
		for (i=0; i < nl.getLength(); i++) {
			Element singlePortElement = (Element) nl.item(i);
			
			// A missing attribute reads as "", which counts as not required. Only "true" or "yes"
			// (any case, surrounding spaces trimmed) makes the port required.
			String requiredString = singlePortElement.getAttribute(REQUIRED_PROPERTY_ATTR);
			boolean isRequired = false;
			if (requiredString != null) {
				requiredString = requiredString.trim();
				if (requiredString.equalsIgnoreCase("true") || requiredString.equalsIgnoreCase("yes")) {
					isRequired = true;
				}
			}
			
			NamedPortDescriptor portDescriptor = new NamedPortDescriptor(
					singlePortElement.getAttribute(NAME_ATTR),
					singlePortElement.getAttribute(LABEL_ATTR),
					isInput, isRequired);
	
			ports.add(portDescriptor);
			// Both helpers search the whole singlePort subtree. A MetadataProvider element sets a
			// dynamic provider on the component, and Metadata references are queued as static
			// metadata for this port.
			parsePortMetadataProvider(singlePortElement,isInput);
			attachPrescribedMetadata(singlePortElement, portDescriptor, prescribedPortMetadata);
		}
		
		// Only the first multiplePort element is used. It becomes a NumberedPortDescriptor with an
		// empty name, and its numbering starts after the single ports.
		if (inputPorts.getElementsByTagName(MULTIPLE_PORT_TAG).getLength() != 0) {
			NodeList multiportElement = inputPorts.getElementsByTagName(MULTIPLE_PORT_TAG);
			Element multiPortElement = (Element) multiportElement.item(0);
			
			String requiredString = multiPortElement.getAttribute(REQUIRED_PROPERTY_ATTR);
			boolean isRequired = false;
			if (requiredString != null) {
				requiredString = requiredString.trim();
				if (requiredString.equalsIgnoreCase("true") || requiredString.equalsIgnoreCase("yes")) {
					isRequired = true;
				}
			}
			
			NumberedPortDescriptor portDescriptor = new NumberedPortDescriptor(
					"",
					multiPortElement.getAttribute(LABEL_ATTR),
					isInput, isRequired);
			// For example, with two singlePort elements, i is 2 here, so the numbered ports
			// continue from index 2.
			portDescriptor.setIndexOffset(i);
			
			ports.add(portDescriptor);
			parsePortMetadataProvider(multiPortElement,isInput);
			attachPrescribedMetadata(multiPortElement, portDescriptor, prescribedPortMetadata);
		}
		
		PortDescriptor[] portsArray = ports.toArray(new PortDescriptor[ports.size()]);
		
		if (isInput) {
			currentComponent.setTargetPorts(portsArray);
		} else { 
			currentComponent.setSourcePorts(portsArray);
		}
		
		// The static store is built only when at least one port referenced definitions. If
		// parsePortMetadataProvider already set a dynamic provider for this direction, both go
		// into a composite, with the static store added first.
		if (! prescribedPortMetadata.isEmpty()) {
			PortMetadataStore staticMetadataProvider = new PortMetadataStore();
			for (Pair<PortDescriptor, List<GraphMetadata>> portMetadataPair : prescribedPortMetadata) {
				staticMetadataProvider.setMetadata(portMetadataPair.getFirst(), portMetadataPair.getSecond());
			}
			
			if (isInput) {
				MetadataProvider dynamicMetadataProvider = currentComponent.getPrescribedTargetPortMetadataProvider();
				if (dynamicMetadataProvider == null) {
					currentComponent.setPrescribedTargetPortMetadataProvider(staticMetadataProvider);
				} else {
					CompositeMetadataProvider newProvider = new CompositeMetadataProvider();
					newProvider.addProvider(staticMetadataProvider);
					newProvider.addProvider(dynamicMetadataProvider);
					currentComponent.setPrescribedTargetPortMetadataProvider(newProvider);
				}
			} else {
				MetadataProvider dynamicMetadataProvider = currentComponent.getPrescribedSourcePortMetadataProvider();
				if (dynamicMetadataProvider == null) {
					currentComponent.setPrescribedSourcePortMetadataProvider(staticMetadataProvider);
				} else {
					CompositeMetadataProvider newProvider = new CompositeMetadataProvider();
					newProvider.addProvider(staticMetadataProvider);
					newProvider.addProvider(dynamicMetadataProvider);
					currentComponent.setPrescribedSourcePortMetadataProvider(newProvider);
				}
			}
		}
	}
	
	/**
	 * Queues the port with its referenced definitions. Ports without Metadata references are
	 * skipped, so an empty result adds nothing.
	 */
	private void attachPrescribedMetadata(Element portElement, PortDescriptor portDescriptor, List<Pair<PortDescriptor, List<GraphMetadata>>> prescribedPortMetadata) {
		List<GraphMetadata> prescribedMetadata = loadPrescribedMetadata(portElement);
		if (! prescribedMetadata.isEmpty()) {
			prescribedPortMetadata.add(new Pair<PortDescriptor, List<GraphMetadata>>(portDescriptor, prescribedMetadata));
		}
	}
	
	/**
	 * Handles an optional MetadataProvider element below a port. More than one element, or a
	 * missing or empty id, throws. The provider is installed on the component for input or output
	 * direction as a whole, not per port.
	 */
	private void parsePortMetadataProvider(Element portElement, boolean isInput) {
		NodeList nl = portElement.getElementsByTagName(METADATA_PROVIDER_TAG);
		if (nl.getLength() == 0) {
			return;
		}
		
		if (nl.getLength() > 1) {
			throw new AldetecRuntimeException("At most one <" + METADATA_PROVIDER_TAG + "> element allowed");
		}

		Element providerElement = (Element) nl.item(0);
		final String id = providerElement.getAttribute(ID_ATTR);
		if (StringUtils.isEmpty(id)) {
			throw new AldetecRuntimeException("No or empty attribut \"" + ID_ATTR + "\" of <" + METADATA_PROVIDER_TAG + "> element");
		}
		
		// The registry lookup is deferred until getMetadata is called, so an unregistered id does
		// not fail parsing. It throws only when a port first requests metadata.
		MetadataProvider provider = new MetadataProvider() {
			
			@Override
			public List<GraphMetadata> getMetadata(Port port) {
				MetadataProvider provider = MetadataProviderRegistry.getProvider(id);
				if (provider == null) {
					throw new AldetecRuntimeException("No prescribed port metadata provider with id=\"" + id + "\" registered as a plugin extension");
				}
				return provider.getMetadata(port);
			}

		};
		
		if (isInput) {
			currentComponent.setPrescribedTargetPortMetadataProvider(provider);
		} else {
			currentComponent.setPrescribedSourcePortMetadataProvider(provider);
		}
	}

	/**
	 * Resolves each Metadata reference below the element to a previously loaded definition, in
	 * document order. An empty id, or an id with no definition in metadataById, throws. No
	 * references gives an empty list.
	 */
	private List<GraphMetadata> loadPrescribedMetadata(Element element) {
		
		NodeList nl = element.getElementsByTagName("Metadata");
		List<GraphMetadata> referencedMetadataList = new ArrayList<GraphMetadata>();
		for (int i = 0 ; i < nl.getLength() ; i++) {
			String id = ((Element) nl.item(i)).getAttribute(ID_ATTR);
			if (StringUtils.isEmpty(id)) {
				throw new AldetecRuntimeException("Metadata reference with no or empty attribute \"" + ID_ATTR + "\"");
			}
			
			GraphMetadata referencedMetadata = metadataById.get(id);
			if (referencedMetadata == null) {
				throw new AldetecRuntimeException("No metadata definition for " + ID_ATTR + "=\""+ id +"\"");
			}
			
			referencedMetadataList.add(referencedMetadata);
		}
		return referencedMetadataList;
	}

	/**
	 * Sets the description only when the element has exactly one child and that child is text. An
	 * empty element, or mixed content such as text plus a nested element, leaves the description
	 * unset.
	 */
	private void parseDescription(Element description){
		if (description == null) return;
		NodeList nl = description.getChildNodes();
		if (nl.getLength() != 1) return;
		if (nl.item(0).getNodeType() != Node.TEXT_NODE) return;
		currentComponent.setDescription(resolveBundleValue(((Text)nl.item(0)).getData()));
	}
	
	/**
	 * Same rule as parseDescription, applied to the short description.
	 */
	private void parseShortDescription(Element shortDescription){
		if (shortDescription == null) return;
		NodeList nl = shortDescription.getChildNodes();
		if (nl.getLength() != 1) return;
		if (nl.item(0).getNodeType() != Node.TEXT_NODE) return;
		currentComponent.setShortDescription(resolveBundleValue(((Text)nl.item(0)).getData()));
	}
	
	
	/**
	 * Appends a new ETLComponentList root to the given document and writes every component beneath
	 * it. The document should have no root yet, because createChildElement appends to it directly.
	 */
	public void writeComponents(ETLComponentDescriptor[] components, Document doc){
		appendComponents(components, createChildElement(doc, COMPONENT_LIST_TAG));
	}
	
	/**
	 * Writes components to the specified output stream.
	 */
	public void writeComponentsTo(ETLComponentDescriptor[] components, OutputStream os){
        // Uses the same builder settings as readComponents, but only to create an empty document
        // to write into.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setCoalescing(true);
		Document doc = null;	
        try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument(); 
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		writeComponents(components, doc);
		TransformerFactory tf = TransformerFactory.newInstance();
		StreamSource formSrc = new StreamSource(new StringReader(IDENTITY_XSL_STYLESHEET));
		try {
			Transformer t = tf.newTransformer(formSrc);
			// The identity stylesheet serializes the DOM to the stream as indented UTF-8.
			// Transformer failures are wrapped in an unchecked RuntimeException.
			t.transform(new DOMSource(doc), new StreamResult(os));
		} catch (TransformerException e) {throw new RuntimeException(e);}
	}
	
	/**
	 * Points currentComponent at each descriptor in turn, because every write helper reads from
	 * that field rather than taking the descriptor as a parameter.
	 */
	private void appendComponents(ETLComponentDescriptor[] components, Element etlComponentList){
		for(int i=0; i < components.length; i++){
			Element etlComponent = createChildElement(etlComponentList, COMPONENT_TAG);
			currentComponent = components[i];
			writeComponent(etlComponent);
		}
	}
	
	/**
	 * Writes all component attributes and always creates all five child sections, even empty ones.
	 * The priority attribute is not written.
	 */
	private void writeComponent(Element etlComponent){
		etlComponent.setAttribute(CLASS_NAME_ATTR, currentComponent.getClassName());
		etlComponent.setAttribute(TYPE_ATTR, currentComponent.getType());
		etlComponent.setAttribute(NAME_ATTR, currentComponent.getName());
		etlComponent.setAttribute(ICON_PATH_ATTR, currentComponent.getIconPath());
		etlComponent.setAttribute(SMALL_ICON_PATH_ATTR, currentComponent.getSmallIconPath());
		etlComponent.setAttribute(LARGE_ICON_PATH_ATTR, currentComponent.getLargeIconPath());
		etlComponent.setAttribute(CATEGORY_ATTR, currentComponent.getCategory().getName());
		etlComponent.setAttribute(PASS_THROUGH_ATTR, String.valueOf(currentComponent.isPassThrough()));
		etlComponent.setAttribute(VIEW_PLAIN_DATA_ATTR, String.valueOf(currentComponent.isViewPlainData()));
		etlComponent.setAttribute(VIEW_GRID_DATA_ATTR, String.valueOf(currentComponent.isViewGridData()));
		etlComponent.setAttribute(DEFAULT_VISIBILITY_ATTR, formatDefaultVisibility());
		
		writeShortDescription(createChildElement(etlComponent, SHORT_DESCRIPTION_TAG));
		writeDescription(createChildElement(etlComponent, DESCRIPTION_TAG));
		writePorts(createChildElement(etlComponent, INPUT_PORTS_TAG), true);
		writePorts(createChildElement(etlComponent, OUTPUT_PORTS_TAG), false);
		writeProperties(createChildElement(etlComponent, PROPERTIES_TAG));
	}
	
	/**
	 * Reverses parseDefaultVisibility. A null set gives "true" and an empty set gives "false".
	 * Otherwise ids are joined with commas and the trailing separator is cut; for example, {a, b}
	 * builds "a,b," and then shortens it by one character to "a,b".
	 */
	private String formatDefaultVisibility() {
		Set<String> natureIDs = currentComponent.getDefaultVisibility();
		if (natureIDs == null) {
			return "true";
		} else if (natureIDs.isEmpty()) {
			return "false";
		} else {
			StringBuilder naturesList = new StringBuilder();
			for (String natureID : natureIDs) {
				naturesList.append(natureID);
				naturesList.append(LIST_SEPARATOR);
			}
			naturesList.setLength(naturesList.length() - LIST_SEPARATOR.length());
			return naturesList.toString();
		}
	}
	
	/**
	 * Reads the properties through getPropertiesEx and writes one property element for each.
	 */
	private void writeProperties(Element properties){
		PropertyDescriptor[] pd = currentComponent.getPropertiesEx();
		for(int i=0; i<pd.length; i++) writeProperty(createChildElement(properties, PROPERTY_TAG), pd[i]);
	}
	
	/**
	 * Writes name, display name, flags, category, required condition and multiplicity. The
	 * redundancy and default value attributes are written only when they are non-null. The hint,
	 * hint provider and open-action attributes are not written here.
	 */
	private void writeProperty(Element property, PropertyDescriptor pd){
		property.setAttribute(NAME_ATTR, pd.getName());
		property.setAttribute(DISPLAY_NAME_ATTR, pd.getDisplayName());
		property.setAttribute(NULLABLE_ATTR, Boolean.toString(pd.isNullable()));
		property.setAttribute(MODIFIABLE_ATTR, Boolean.toString(pd.isModifiable()));
		property.setAttribute(CATEGORY_ATTR, pd.getCategory().getName());
		property.setAttribute(REQUIRED_ATTR, pd.getRequired().toString());
		if (pd.getRedundancy() != null) property.setAttribute(REDUNDANT_ATTR, pd.getRedundancy().toString());
		property.setAttribute(MULTIPLICITY_ATTR, pd.getMultiplicity().toString());		
		// The enum check must come first. EnumTypeDescriptor is used as a BasicTypeDescriptor, so
		// testing BasicTypeDescriptor first would write enums as a singleType.
		if (pd.getType() instanceof EnumTypeDescriptor) {
			writeEnumType(createChildElement(property, ENUM_TYPE_TAG), (EnumTypeDescriptor) pd.getType());
		} else if (pd.getType() instanceof BasicTypeDescriptor) {
			writeSingleType(createChildElement(property, SINGLE_TYPE_TAG), pd.getType());
		}
		if (pd.getDefaultValue() != null) {
			property.setAttribute(DEFAULT_VALUE_ATTR, pd.getDefaultValue().toString());
		}
	}
	
	/**
	 * Writes one item per enum entry by index, with the value's toString and its display value.
	 */
	private void writeEnumType(Element enumType, EnumTypeDescriptor type){
		for (int i=0; i<type.getCount(); i++) {
			Element e = createChildElement(enumType, ITEM_TAG);
			e.setAttribute(VALUE_ATTR, type.getValue(i).toString());
			e.setAttribute(DISPLAY_VALUE_ATTR, type.getDisplayValue(i));
		}
	}
	
	/**
	 * Writes only the type name, so the singleType parameters read by parseSingleType do not
	 * survive a round trip.
	 */
	private void writeSingleType(Element singleType, BasicTypeDescriptor type){
		singleType.setAttribute(NAME_ATTR, type.getName());
		//TODO add support for parametrized types
	}
	
	/**
	 * Any port that is not a NumberedPortDescriptor is cast to NamedPortDescriptor. A multiplePort
	 * is written without attributes, and a singlePort only with its name.
	 */
	private void writePorts(Element ports, boolean isInput){
		PortDescriptor[] pd;
		if (isInput) pd = currentComponent.getTargetPorts();
		else pd = currentComponent.getSourcePorts();
		for (int i=0; i < pd.length; i++) {
			if (pd[i] instanceof NumberedPortDescriptor) {
				createChildElement(ports,MULTIPLE_PORT_TAG);
			} else {
				createChildElement(ports, SINGLE_PORT_TAG).setAttribute(NAME_ATTR, ((NamedPortDescriptor)pd[i]).getName());
			}
		}
	}
	
	/**
	 * An empty or null description leaves the element empty. On reading, that empty element gives
	 * zero children and sets nothing.
	 */
	private void writeDescription(Element description){
		if (StringUtils.isEmpty(currentComponent.getDescription())) return; 
		Text text = description.getOwnerDocument().createTextNode(currentComponent.getDescription());
		description.appendChild(text);
	}
	
	private void writeShortDescription(Element shortDescription){
		if (StringUtils.isEmpty(currentComponent.getShortDescription())) return; 
		Text text = shortDescription.getOwnerDocument().createTextNode(currentComponent.getShortDescription());
		shortDescription.appendChild(text);
	}
	
	/** if this is localized string - resolve key */
	private String resolveBundleValue(String s1) {
		if (resourceBundle != null && s1.startsWith("%")) {
			try {
				return resourceBundle.getString(s1.substring(1));
			} catch (MissingResourceException e) {
				return '!' + s1 + '!';
			}
		} else {
			return s1;
		}
	}
	
	/**
	 * A Document has no owner document, so when parent is the document itself the cast supplies
	 * the factory. This is how writeComponents creates the root element.
	 */
	private static Element createChildElement(Node parent, String elementName){
		Document doc = parent.getOwnerDocument();
		if (doc == null) doc = (Document) parent;
		Element ret = doc.createElement(elementName); 
		parent.appendChild(ret);
		return ret;
	}

	/**
	 * Round-trip demonstration. It parses an inline component list without metadata definitions or
	 * a resource bundle, writes the descriptors into a new document, and prints it with a default
	 * transformer, which does not apply the indenting stylesheet.
	 */
	public static void main(String[] args) throws Exception {
        byte[] bytes = "<ETLComponentList><ETLComponent className='org.aldetec.component.Aggregate' type='AGGREGATE' name='Aggregate' iconPath='icons/comp32.gif' smallIconPath='icons/comp16.gif' category='others'><shortDescription>Aggregate function</shortDescription><description>Aggregate functions ara applied on input data flow base on specified keyThe key is name (or combination of names) of field(s) from input record. Data flow can be sorted or not.</description><inputPorts><singlePort name='0'/></inputPorts><outputPorts><multiplePort/></outputPorts><properties><property name='aggregateFunction' displayName='Aggregate function' nullable='false' modifiable='true' category='clover'><singleType name='string'/></property><property name='sorted' displayName='Sorted input' nullable='false' modifiable='true' category='clover'><enumType><item value='true' displayValue='True'/><item value='false' displayValue='False'/></enumType></property></properties></ETLComponent></ETLComponentList>".getBytes();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setCoalescing(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        ComponentDescriptorSerializer serializer = new ComponentDescriptorSerializer();
        ETLComponentDescriptor[] descriptors = serializer.parseComponents(document);
        Document document1 = factory.newDocumentBuilder().newDocument();
        serializer.writeComponents(descriptors, document1);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(new DOMSource(document1), new StreamResult(System.out));
    }

}
