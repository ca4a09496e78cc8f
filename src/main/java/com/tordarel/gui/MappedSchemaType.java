/*
 * Wraps an XmlBeans SchemaType together with the XMLNodeModel it maps to and replaces only its
 * content model with a MappedParticle built from the node's children. The constructor builds that
 * content model at once by calling MappedParticle.create, which wraps child element types in new
 * MappedSchemaType instances, so constructing one type walks the whole mapped subtree. Every other
 * SchemaType method forwards unchanged to the wrapped type, so names, facets, properties and the
 * type system still describe the full schema, not the filtered view.
 */
package com.tordarel.gui;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.QNameSet;
import org.apache.xmlbeans.SchemaAnnotation;
import org.apache.xmlbeans.SchemaAttributeModel;
import org.apache.xmlbeans.SchemaComponent;
import org.apache.xmlbeans.SchemaField;
import org.apache.xmlbeans.SchemaParticle;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaStringEnumEntry;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeElementSequencer;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.StringEnumAbstractBase;
import org.apache.xmlbeans.XmlAnySimpleType;

/**
 * Decorates {@link SchemaType} to simplify building XSLT mapping model.
 * Alters {@link #getContentModel()} method to correctly include user defined overrides.
 *
 * @see {@link MappedParticle}
 */
public class MappedSchemaType implements SchemaType {

	/**
	 * The wrapped type; never replaced after construction, and every forwarding method reads it.
	 */
	SchemaType type;
	XMLNodeModel node;
	/**
	 * Null when create skips the particle, when a non-document node has no children, or for
	 * wildcard content.
	 */
	MappedParticle contentModel;

	public MappedSchemaType(SchemaType schemaType, XMLNodeModel node) {
		this.type = schemaType;
		this.node = node;
		// Built eagerly, so the filtered structure reflects the node's children and mapping flags
		// as they were at construction.
		buildContentModel();
	}

	private void buildContentModel() {
		// A document type's content model is the root element particle, paired with this same
		// node.
		if (type.isDocumentType()) {
			// if type is document type, it is a root node
			contentModel = MappedParticle.create(type.getContentModel(), node);
		} else {
			List<XMLNodeModel> nodeChildren = node.getChildNodes();
			// A non-document node with no children keeps a null content model.
			if (!nodeChildren.isEmpty()) {
				// if node has children we check node children types
			    SchemaParticle cm = type.getContentModel();
				switch (cm.getParticleType()) {
				// Group particles pair with this node, whose child list must line up with the
				// group's children by position inside MappedParticle.
				case SchemaParticle.CHOICE:
				case SchemaParticle.SEQUENCE:
				case SchemaParticle.ALL:
					contentModel = MappedParticle.create(type.getContentModel(), node);
					break;
				case SchemaParticle.ELEMENT:
					// if particle contained in this schemaType is elementType,
					// we must be on top of schema tree
					// so we skip this particle and continue with it's child under node
					XMLNodeModel child = nodeChildren.get(0);
					// Example: a type whose content is a single element e, mapped by a node whose
					// first child is e, yields a MappedParticle for e paired with that child; any
					// further node children are ignored here.
					contentModel = MappedParticle.create(type.getContentModel(), child);
					break;
				case SchemaParticle.WILDCARD:
					// Wildcard content is left out of the mapped view entirely.
					contentModel = null;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Returns the filtered particle instead of the schema's own content model; callers may get
	 * null, as described on contentModel.
	 */
	public SchemaParticle getContentModel() {
		return contentModel;
	}

	public int getComponentType() {
		return type.getComponentType();
	}

	public java.lang.String getSourceName() {
		return type.getSourceName();
	}

	/**
	 * Component identity comes from the wrapped type, so the ref points at the schema component,
	 * not at this wrapper.
	 */
	public SchemaComponent.Ref getComponentRef() {
		return type.getComponentRef();
	}

	public SchemaAnnotation getAnnotation() {
		return type.getAnnotation();
	}

	public QName getName() {
		return type.getName();
	}

	public SchemaField getContainerField() {
		return type.getContainerField();
	}

	/**
	 * Reports the wrapped type's flag, the same one buildContentModel branches on.
	 */
	public boolean isDocumentType() {
		return type.isDocumentType();
	}

	public boolean isAttributeType() {
		return type.isAttributeType();
	}

	public QName getDocumentElementName() {
		return type.getDocumentElementName();
	}

	public QName getAttributeTypeAttributeName() {
		return type.getAttributeTypeAttributeName();
	}

	public SchemaType getOuterType() {
		return type.getOuterType();
	}

	public boolean isSkippedAnonymousType() {
		return type.isSkippedAnonymousType();
	}

	public boolean isCompiled() {
		return type.isCompiled();
	}

	public java.lang.String getFullJavaName() {
		return type.getFullJavaName();
	}

	public java.lang.String getShortJavaName() {
		return type.getShortJavaName();
	}

	public java.lang.String getFullJavaImplName() {
		return type.getFullJavaImplName();
	}

	public java.lang.String getShortJavaImplName() {
		return type.getShortJavaImplName();
	}

	public Class getJavaClass() {
		return type.getJavaClass();
	}

	public Class getEnumJavaClass() {
		return type.getEnumJavaClass();
	}

	public boolean finalExtension() {
		return type.finalExtension();
	}

	public boolean finalRestriction() {
		return type.finalRestriction();
	}

	public boolean finalUnion() {
		return type.finalUnion();
	}

	public boolean hasElementWildcards() {
		return type.hasElementWildcards();
	}

	public boolean hasPatternFacet() {
		return type.hasPatternFacet();
	}

	public boolean matchPatternFacet(java.lang.String s) {
		return type.matchPatternFacet(s);
	}

	public SchemaStringEnumEntry[] getStringEnumEntries() {
		return type.getStringEnumEntries();
	}

	public SchemaStringEnumEntry enumEntryForString(java.lang.String s) {
		return type.enumEntryForString(s);
	}

	public StringEnumAbstractBase enumForString(java.lang.String s) {
		return type.enumForString(s);
	}

	public StringEnumAbstractBase enumForInt(int i) {
		return type.enumForInt(i);
	}

	public SchemaType[] getUnionMemberTypes() {
		return type.getUnionMemberTypes();
	}

	public SchemaType[] getUnionSubTypes() {
		return type.getUnionSubTypes();
	}

	public SchemaType[] getUnionConstituentTypes() {
		return type.getUnionConstituentTypes();
	}

	public QNameSet qnameSetForWildcardElements() {
		return type.qnameSetForWildcardElements();
	}

	public QNameSet qnameSetForWildcardAttributes() {
		return type.qnameSetForWildcardAttributes();
	}

	public java.lang.Object getUserData() {
		return type.getUserData();
	}

	public boolean isAnonymousType() {
		return type.isAnonymousType();
	}

	public boolean isBuiltinType() {
		return type.isBuiltinType();
	}

	public boolean isSimpleType() {
		return type.isSimpleType();
	}

	/**
	 * getBaseType and the other navigation methods return plain XmlBeans types, so walking from
	 * here to a base or outer type leaves the mapped view.
	 */
	public SchemaType getBaseType() {
		return type.getBaseType();
	}

	public SchemaType getCommonBaseType(SchemaType schemaType) {
		return type.getCommonBaseType(schemaType);
	}

	public boolean isAssignableFrom(SchemaType schemaType) {
		return type.isAssignableFrom(schemaType);
	}

	public int getDerivationType() {
		return type.getDerivationType();
	}

	public int getBuiltinTypeCode() {
		return type.getBuiltinTypeCode();
	}

	public boolean isURType() {
		return type.isURType();
	}

	public boolean isNoType() {
		return type.isNoType();
	}

	public SchemaTypeSystem getTypeSystem() {
		return type.getTypeSystem();
	}

	public boolean isAbstract() {
		return type.isAbstract();
	}

	public boolean finalList() {
		return type.finalList();
	}

	public boolean blockExtension() {
		return type.blockExtension();
	}

	public boolean blockRestriction() {
		return type.blockRestriction();
	}

	public int getContentType() {
		return type.getContentType();
	}

	public SchemaType getContentBasedOnType() {
		return type.getContentBasedOnType();
	}

	/**
	 * The element sequencer comes from the wrapped type and so follows the unfiltered content
	 * model, not contentModel.
	 */
	public SchemaTypeElementSequencer getElementSequencer() {
		return type.getElementSequencer();
	}

	public SchemaType[] getAnonymousTypes() {
		return type.getAnonymousTypes();
	}

	/**
	 * Element and attribute properties come from the full schema and still list elements that the
	 * filtered content model omits.
	 */
	public SchemaProperty getElementProperty(QName qName) {
		return type.getElementProperty(qName);
	}

	public SchemaProperty[] getElementProperties() {
		return type.getElementProperties();
	}

	public SchemaProperty getAttributeProperty(QName qName) {
		return type.getAttributeProperty(qName);
	}

	public SchemaProperty[] getAttributeProperties() {
		return type.getAttributeProperties();
	}

	public SchemaProperty[] getProperties() {
		return type.getProperties();
	}

	public SchemaProperty[] getDerivedProperties() {
		return type.getDerivedProperties();
	}

	public SchemaAttributeModel getAttributeModel() {
		return type.getAttributeModel();
	}

	public boolean hasAttributeWildcards() {
		return type.hasAttributeWildcards();
	}

	public boolean isValidSubstitution(QName qName) {
		return type.isValidSubstitution(qName);
	}

	public boolean hasAllContent() {
		return type.hasAllContent();
	}

	public boolean isOrderSensitive() {
		return type.isOrderSensitive();
	}

	/**
	 * Element and attribute type lookups go through the wrapped type, so user overrides held by
	 * the node do not apply to what they return.
	 */
	public SchemaType getElementType(QName qName, QName qName1, SchemaTypeLoader schemaTypeLoader) {
		return type.getElementType(qName, qName1, schemaTypeLoader);
	}

	public SchemaType getAttributeType(QName qName, SchemaTypeLoader schemaTypeLoader) {
		return type.getAttributeType(qName, schemaTypeLoader);
	}

	/**
	 * Simple-type facets, patterns and enumerations pass through unchanged; this wrapper alters
	 * only the complex content model.
	 */
	public XmlAnySimpleType getFacet(int i) {
		return type.getFacet(i);
	}

	public boolean isFacetFixed(int i) {
		return type.isFacetFixed(i);
	}

	public int ordered() {
		return type.ordered();
	}

	public boolean isBounded() {
		return type.isBounded();
	}

	public boolean isFinite() {
		return type.isFinite();
	}

	public boolean isNumeric() {
		return type.isNumeric();
	}

	public java.lang.String[] getPatterns() {
		return type.getPatterns();
	}

	public XmlAnySimpleType[] getEnumerationValues() {
		return type.getEnumerationValues();
	}

	public boolean hasStringEnumValues() {
		return type.hasStringEnumValues();
	}

	public SchemaType getBaseEnumType() {
		return type.getBaseEnumType();
	}

	public boolean isPrimitiveType() {
		return type.isPrimitiveType();
	}

	public int getSimpleVariety() {
		return type.getSimpleVariety();
	}

	public SchemaType getPrimitiveType() {
		return type.getPrimitiveType();
	}

	public int getDecimalSize() {
		return type.getDecimalSize();
	}

	public SchemaType getUnionCommonBaseType() {
		return type.getUnionCommonBaseType();
	}

	public int getAnonymousUnionMemberOrdinal() {
		return type.getAnonymousUnionMemberOrdinal();
	}

	public SchemaType getListItemType() {
		return type.getListItemType();
	}

	public int getWhiteSpaceRule() {
		return type.getWhiteSpaceRule();
	}

	public XmlAnySimpleType newValue(java.lang.Object o) {
		return type.newValue(o);
	}

	/**
	 * getRef refers to the wrapped type, so resolving it yields the unfiltered schema type.
	 */
	public SchemaType.Ref getRef() {
		return type.getRef();
	}
}
