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
		
		super(mappingCrate, commandStack, listener);
	}

	public IPropertySource getPropertySource(Object object) {
		// The type codes pick the property source, and each cast must match its code's node class.
		if (object instanceof AbstractNode) {
			AbstractNode typedElement = (AbstractNode) object;
			// node type codes of the tree writer model
			switch (typedElement.getType()) {
			case 0:
				return new WildcardPropertySource ((WildcardNode)object, commandStack, listener, mapping);
			case 2:
				return new AttributePropertySource((Attribute)object, commandStack, listener, mapping);
			case 3:
			case 4:
				// Codes 3 and 4 both use an object node property source.
				return new ObjectPropertySource((ObjectNode)object, commandStack, listener, mapping);
			case 8:
				return new RelationPropertySource((Relation)object, commandStack, listener, mapping);
			case 9:
				return new CommentPropertySource((Comment)object, commandStack, listener, mapping);
			case 7:
				return new ValuePropertySource((Value)object, commandStack, listener, mapping);
			case 6:
				return new TemplateEntryPropertySource((TemplateEntry)object, commandStack, listener, mapping);
			case 5:
				return new NamespacePropertySource((Namespace)object, commandStack, listener, mapping);
			case 1:
				return new WildcardAttributePropertySource((WildcardAttribute)object, commandStack, listener, mapping);
			case 11:
				return new CDataSectionPropertyProvider((CDataSection)object, commandStack, listener, mapping);
			// Unknown codes and objects that are not nodes get no property source.
			default:
				break;
			}
		}
		return null;
	}

}
