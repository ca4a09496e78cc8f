/*
 * Models one XML element or attribute of a data record, splitting a raw name into prefix and local
 * name and keeping its qualified name, XML type, annotations and owning node model. canContain
 * matches nodes by local name and XML type only, so prefixes never affect matching.
 */
package com.tordarel.gui;

import javax.xml.namespace.QName;

/**
 * XML tree node model of data record.
 * 
 */
public class XmlTreeNode implements XmlNamedElement {
	
	private String localName;
	private String prefix;
	private final String annotations;

	protected XMLNodeModel nodeModel = null;
	
	private QName qualifiedName;
	private QName typeName;
	private boolean attribute;
	private boolean virtual = false;
	
	public XmlTreeNode(String name, String annotations) {
		splitName(name);
		this.annotations = annotations;
	}

	/**
	 * Brace form is checked first, so "{urn:x}item" gives prefix "{urn:x}" and local name "item",
	 * while "ns:item" gives prefix "ns:" and local name "item"; a plain name gets an empty prefix.
	 */
	private void splitName(String name) {
		if (name.contains("}")) { //$NON-NLS-1$
			String[] uriAndName = name.split("}"); //$NON-NLS-1$
			prefix = uriAndName[0] + "}"; //$NON-NLS-1$
			localName = uriAndName[1];
		} else if (name.contains(":")) { //$NON-NLS-1$
			String[] prefixAndName = name.split(":"); //$NON-NLS-1$
			prefix = prefixAndName[0] + ":"; //$NON-NLS-1$
			localName = prefixAndName[1];
		} else {
			prefix = ""; //$NON-NLS-1$
			localName = name;
		}
	}

	@Override
	public boolean canContain(XmlNamedElement node) {
		if(!(node instanceof XmlTreeNode)) {
			return false;
		}
		
		XmlTreeNode other = (XmlTreeNode) node;
		
		if(!localName.equals(other.localName)) {
			return false;
		}
		
		// Null type only matches another null type, so an untyped node never matches a typed one.
		if(typeName == null) {
			if(other.typeName != null) {
				return false;
			}
		} else if(!typeName.equals(other.typeName)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Returns local name without prefix (namespace).
	 * 
	 * @return local name
	 */
	public String getName() {
		return localName;
	}

	/**
	 * Replaces the local name alone: the prefix is kept and the name is not split again.
	 */
	public void setName(String name) {
		this.localName = name;
	}
	
	public String getAnnotations() {
		return annotations;
	}

	public void setContainer(XMLNodeModel nodeModel) {
		this.nodeModel = nodeModel;
	}
	
	public XMLNodeModel getNodeModel() {
		return nodeModel;
	}

	public String getLabel() {
		return getName();
	}

	public String getPrefix() {
		return prefix;
	}

	public QName getQName() {
		return qualifiedName;
	}

	public void setQName(QName qname) {
		this.qualifiedName = qname;
	}
	
	public QName getXmlType() {
		return typeName;
	}
	
	public void setXmlType(QName type) {
		this.typeName = type;
	}
	
	public boolean isAttribute() {
		return attribute;
	}
	
	public void setAttribute(boolean attribute) {
		this.attribute = attribute;
	}

	/**
	 * Nillability is held in the virtual field, which starts false.
	 */
	@Override
	public boolean isNillable() {
		return virtual;
	}

	@Override
	public void setNillable(boolean virtual) {
		this.virtual = virtual;
	}

}
