/*
 * Maps a tree-writer mapping node to the property source that edits it. Each source gets the
 * shared command stack, change listener and mapping context. Objects that are not AbstractNode,
 * and nodes with an unlisted type code, get null.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.CDataSection;
import org.aldetec.component.tree.writer.model.design.Comment;
import org.aldetec.component.tree.writer.model.design.Namespace;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.model.design.Relation;
import org.aldetec.component.tree.writer.model.design.TemplateEntry;
import org.aldetec.component.tree.writer.model.design.Value;
import org.aldetec.component.tree.writer.model.design.WildcardAttribute;
import org.aldetec.component.tree.writer.model.design.WildcardNode;

public class PropertySourceProvider extends MappingPolicyBase {

	public PropertySourceProvider(MappingContext mappingCrate,
			ModelListener listener, CommandStack commandStack) {
		
		// The superclass takes the command stack before the listener, the reverse of this
		// constructor's parameter order.
		super(mappingCrate, commandStack, listener);
	}

	/**
	 * Builds a new property source on every call; nothing is cached between calls.
	 */
	public IPropertySource getPropertySource(Object object) {
		if (object instanceof AbstractNode) {
			AbstractNode typedElement = (AbstractNode) object;
			// node type codes of the tree writer model
			switch (typedElement.getType()) {
			case AbstractNode.WILDCARD_ELEMENT:
				return new WildcardPropertySource ((WildcardNode)object, commandStack, listener, mappingContext);
			case AbstractNode.ATTRIBUTE:
				return new AttributePropertySource((Attribute)object, commandStack, listener, mappingContext);
			case AbstractNode.ELEMENT:
			case AbstractNode.COLLECTION:
				// Codes ELEMENT and COLLECTION both use an object node property source.
				return new ObjectNodePropertySource((ObjectNode)object, commandStack, listener, mappingContext);
			case AbstractNode.RELATION:
				return new RelationPropertySource((Relation)object, commandStack, listener, mappingContext);
			case AbstractNode.COMMENT:
				return new CommentPropertySource((Comment)object, commandStack, listener, mappingContext);
			case AbstractNode.VALUE:
				return new ValuePropertySource((Value)object, commandStack, listener, mappingContext);
			case AbstractNode.TEMPLATE_ENTRY:
				return new TemplateEntryPropertySource((TemplateEntry)object, commandStack, listener, mappingContext);
			case AbstractNode.NAMESPACE:
				return new NamespacePropertySource((Namespace)object, commandStack, listener, mappingContext);
			case AbstractNode.WILDCARD_ATTRIBUTE:
				return new WildcardAttributePropertySource((WildcardAttribute)object, commandStack, listener, mappingContext);
			case AbstractNode.CDATA:
				return new CDataSectionPropertyProvider((CDataSection)object, commandStack, listener, mappingContext);
			default:
				break;
			}
		}
		return null;
	}

}
