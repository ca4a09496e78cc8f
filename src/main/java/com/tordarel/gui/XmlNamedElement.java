package com.tordarel.gui;

import javax.xml.namespace.QName;

/**
 * Model for one part of an XML tree structure element. This can be
 * either an XML element or an XML attribute.
 *
 */
public interface XmlNamedElement {
	
	/**
	 * @return Qualified name of the node as it should be displayed
	 * in the tree structure.
	 */
	String getName();
	
	/** Used for renaming (poped up windows).
	 * @param name new name value 
	 */
	void setName(String name);

	/**
	 * @return Last part of the label, the real name without prefix and curly brackets.
	 */
	String getLabel();
	
	/**
	 * Set relation to the parent element in the tree structure.
	 */
	void setContainer(XMLNodeModel container);

	/**
	 * Tells whether the given element may be placed under this one in the tree.
	 */
	boolean canContain(XmlNamedElement element);
	
	/**
	 * @return the qName
	 */
	QName getQName();

	/**
	 * @param qName the qName to set
	 */
	void setQName(QName qName);

	/**
	 * Each XML node can have set, which simple XML schema type it is based on.
	 * This causes also XML instance validation.
	 * @return the xmlType
	 */
	QName getXmlType();

	/**
	 * @param xmlType the xmlType to set
	 */
	void setXmlType(QName xmlType);

	/**
	 * Element marked as 'nillable' can have attributes 'xsi:nil'
	 * of the instance file set to TRUE. Therefore the content of this
	 * element in instance file can be omitted even if it would not be
	 * omitted in purpose to satisfy schema document.
	 * 
	 * @return whether the element is nillable
	 */
	boolean isNillable();

	/**
	 * @param nillable the nillable to set
	 */
	void setNillable(boolean nillable);

}
