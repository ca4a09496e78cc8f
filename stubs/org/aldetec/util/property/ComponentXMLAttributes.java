// Stand-in for the engine's ComponentXMLAttributes: reads the attributes of a graph XML element, resolving parameter references.
package org.aldetec.util.property;

import java.util.Arrays;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ComponentXMLAttributes {

	private final Element element;
	private final PropertyRefResolver resolver;
	private boolean resolveReferences = true;

	public ComponentXMLAttributes(Element element) {
		this(element, (Properties) null);
	}

	public ComponentXMLAttributes(Element element, Properties properties) {
		this.element = element;
		this.resolver = new PropertyRefResolver(properties);
	}

	public void setResolveReferences(boolean resolveReferences) {
		this.resolveReferences = resolveReferences;
	}

	private String value(String name, RefResFlag flag, boolean resolve) {
		String v = element.getAttribute(name);
		return resolve ? resolver.resolveRef(v, flag) : v;
	}

	public String getString(String name, String defaultValue) {
		return element.hasAttribute(name) ? value(name, RefResFlag.REGULAR, resolveReferences) : defaultValue;
	}

	public int getInteger(String name, int defaultValue) {
		try {
			return element.hasAttribute(name) ? Integer.parseInt(value(name, RefResFlag.REGULAR, resolveReferences).trim()) : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public Properties attributes2Properties(String[] excluded) {
		return attributes2Properties(excluded, RefResFlag.REGULAR, resolveReferences);
	}

	public Properties attributes2Properties(String[] excluded, RefResFlag flag) {
		return attributes2Properties(excluded, flag, resolveReferences);
	}

	/** All attributes but the excluded ones; resolve says whether parameter references are resolved. */
	public Properties attributes2Properties(String[] excluded, boolean resolve) {
		return attributes2Properties(excluded, RefResFlag.REGULAR, resolve);
	}

	private Properties attributes2Properties(String[] excluded, RefResFlag flag, boolean resolve) {
		Properties p = new Properties();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.item(i).getNodeName();
			if (excluded == null || !Arrays.asList(excluded).contains(name)) p.setProperty(name, value(name, flag, resolve));
		}
		for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			String name = n instanceof Element && "attr".equals(n.getNodeName()) ? ((Element) n).getAttribute("name") : null;
			if (name != null && (excluded == null || !Arrays.asList(excluded).contains(name))) p.setProperty(name, resolve ? resolver.resolveRef(n.getTextContent(), flag) : n.getTextContent());
		}
		return p;
	}
}
