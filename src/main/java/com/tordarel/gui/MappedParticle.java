/*
 * Wraps an XmlBeans schema particle together with the XMLNodeModel it maps to, so the mapping
 * model sees only the parts of the schema the user ticked for mapping. The factory create builds
 * the wrapper, whose constructor branches on particle kind: group particles build a filtered child
 * array pairing schema children with node children by position, element particles get a
 * MappedSchemaType built from the node, and wildcards are marked skipped. MappedSchemaType calls
 * create for its content model in turn, so the two classes recurse down the schema and node trees
 * together. All other SchemaParticle and SchemaLocalElement queries pass straight through.
 */
package com.tordarel.gui;

import com.tordarel.gui.utils.ErrorDialogs;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.QNameSet;
import org.apache.xmlbeans.SchemaAnnotation;
import org.apache.xmlbeans.SchemaIdentityConstraint;
import org.apache.xmlbeans.SchemaLocalElement;
import org.apache.xmlbeans.SchemaParticle;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlAnySimpleType;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

/**
 * Decorates {@link SchemaLocalElement} to simplify building XSLT mapping model.
 * Alters {@link #getParticleChildren()} to correctly filter those
 * children, which have mapping option to false.
 *
 * If {@link SchemaLocalElement#getType()} was overriden by user,
 * alters {@link #getType()} method to return defined override.
 *
 * @see {@link MappedSchemaType}
 */
public class MappedParticle implements SchemaLocalElement, SchemaParticle {

	private SchemaParticle particle;
	private SchemaLocalElement localElement;
	private XMLNodeModel node;
	/**
	 * Holds only children whose node is mapping-checked, in schema order; filled for ALL, CHOICE
	 * and SEQUENCE particles.
	 */
	private MappedParticle[] filteredChildren;
	/**
	 * Set only for ELEMENT particles, so getType returns null for group particles.
	 */
	private SchemaType type;
	private boolean skipped = false;

	private MappedParticle(SchemaParticle particle, XMLNodeModel node) {
		this.particle = particle;
		this.node = node;
		initFromParticleType();
		if (particle instanceof SchemaLocalElement) {
			localElement = (SchemaLocalElement) particle;
		}
	}

	/**
	 * Factory method for creation. Returns {@code null} if any parameter
	 * is resolved to {@code null} or created instance is marked to be skipped
	 *
	 * @param particle can be resolved to {@code null}
	 * @param node can be resolved to {@code null}
	 *
	 * @return {@link MappedParticle} instance
	 */
	public static MappedParticle create(SchemaParticle particle, XMLNodeModel node) {
		if (particle == null || node == null) {
			return null;
		}
		MappedParticle instance = new MappedParticle(particle, node);
		// A wildcard particle, or an element whose node is not mapping-checked, comes back as null
		// instead of as a skipped instance.
		if (instance.isSkipped()) {
			return null;
		} else {
			return instance;
		}
	}

	private void initFromParticleType() {
		switch (particle.getParticleType()) {
		case SchemaParticle.ALL:
		case SchemaParticle.CHOICE:
		case SchemaParticle.SEQUENCE:
			initChildren();
			break;
		case SchemaParticle.ELEMENT:
			initElementType();
			break;
		case SchemaParticle.WILDCARD:
			skipped = true;
			break;
		default:
			break;
		}
	}

	private void initElementType() {
		// An unchecked element node is dropped from the mapping and gets no type.
		if (!node.isMappingChecked()) {
			skipped = true;
			return;
		}
		// A user override stored on the node takes precedence over the type the schema declares.
		SchemaType st = node.getOverridingSchemaType();
		if (st == null) {
			st = node.getSchemaType();
		}
		type = new MappedSchemaType(st, node);
	}

	private void initChildren() {
		SchemaParticle[] particleChildren = particle.getParticleChildren();
		List<XMLNodeModel> nodeChildren = node.getChildNodes();
		List<MappedParticle> filteredParticleChildren = new ArrayList<MappedParticle>();

		try {
			if (particleChildren != null && nodeChildren != null) {
				// Children are matched by position, so the counts must agree; three schema
				// children against two node children raise MappingException.
				if (particleChildren.length != nodeChildren.size()) {
					throw new MappingException();
				}
				int childIndex = 0;
				for (XMLNodeModel nodeChild : nodeChildren) {
					SchemaParticle particleChild = particleChildren[childIndex++];
					// Element children must also match by local name at the same index; group
					// children are not name-checked.
					if (particleChild.getParticleType() == SchemaParticle.ELEMENT
							&& !nodeChild.getLocalName().equals(
							particleChild.getName().getLocalPart())) {
						throw new MappingException();
					}
					// Example: schema children a, b, c with b unchecked give filtered children a
					// and c, so getChild(1) returns c.
					if (nodeChild.isMappingChecked()) {
						filteredParticleChildren.add(new MappedParticle(particleChild, nodeChild));
					}
				}
			}
			filteredChildren = filteredParticleChildren.toArray(new MappedParticle[0]);
		} catch (MappingException ex) {
			java.lang.String errorMessage = "Error in mapping element tree to XML schema.";
			java.lang.String errorTitle = "XML schema mapping error";
			GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), errorMessage, ex));
			ErrorDialogs.showErrorDialogDetailed(Display.getCurrent().getActiveShell(),
					errorTitle, errorMessage, ex, true);
		}
	}

	public boolean isSkipped() {
		return skipped;
	}

	public MappedParticle[] getFilteredChildren() {
		return filteredChildren;
	}

	public MappedParticle getChild(int index) {
		// An index past the filtered count returns null rather than throwing; with a and c
		// filtered, index 2 gives null.
		if (index < filteredChildren.length) {
			return filteredChildren[index];
		}
		return null;
	}

	public int countOfParticleChild() {
		return filteredChildren.length;
	}

	public SchemaType getType() {
		return type;
	}

	public int getParticleType() {
		return particle.getParticleType();
	}

	public BigInteger getMinOccurs() {
		return particle.getMinOccurs();
	}

	public BigInteger getMaxOccurs() {
		return particle.getMaxOccurs();
	}

	public int getIntMinOccurs() {
		return particle.getIntMinOccurs();
	}

	public int getIntMaxOccurs() {
		return particle.getIntMaxOccurs();
	}

	public boolean isSingleton() {
		return particle.isSingleton();
	}

	public boolean canStartWithElement(QName qName) {
		return particle.canStartWithElement(qName);
	}

	public QNameSet acceptedStartNames() {
		return particle.acceptedStartNames();
	}

	public boolean isSkippable() {
		return particle.isSkippable();
	}

	public QNameSet getWildcardSet() {
		return particle.getWildcardSet();
	}

	public int getWildcardProcess() {
		return particle.getWildcardProcess();
	}

	public QName getName() {
		return particle.getName();
	}

	public boolean isNillable() {
		return particle.isNillable();
	}

	public java.lang.String getDefaultText() {
		return particle.getDefaultText();
	}

	public XmlAnySimpleType getDefaultValue() {
		return particle.getDefaultValue();
	}

	public boolean isDefault() {
		return particle.isDefault();
	}

	public boolean isFixed() {
		return particle.isFixed();
	}

	/**
	 * The SchemaLocalElement methods read localElement, which the constructor sets only when the
	 * wrapped particle itself implements SchemaLocalElement.
	 */
	public SchemaAnnotation getAnnotation() {
		return localElement.getAnnotation();
	}

	public boolean blockExtension() {
		return localElement.blockExtension();
	}

	public boolean blockRestriction() {
		return localElement.blockRestriction();
	}

	public boolean blockSubstitution() {
		return localElement.blockSubstitution();
	}

	public boolean isAttribute() {
		return localElement.isAttribute();
	}

	public boolean isAbstract() {
		return localElement.isAbstract();
	}

	public SchemaIdentityConstraint[] getIdentityConstraints() {
		return localElement.getIdentityConstraints();
	}

	public java.lang.Object getUserData() {
		return localElement.getUserData();
	}

	public SchemaParticle getParticleChild(int i) {
		return this.getChild(i);
	}

	/**
	 * Exposes the filtered array through the standard SchemaParticle API, so code walking the
	 * schema sees unchecked children already removed.
	 */
	public SchemaParticle[] getParticleChildren() {
		return this.getFilteredChildren();
	}

	/**
	 * Checked signal raised only inside initChildren for a mismatch between schema children and
	 * node children.
	 */
	class MappingException extends Exception { }


}
