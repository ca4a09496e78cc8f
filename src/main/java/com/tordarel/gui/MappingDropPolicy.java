/*
 * Handles drops in a mapping tree editor. There is one dropOnX method per kind of target node.
 * Existing tree nodes are moved with paired delete and insert commands. Dropped port nodes and
 * metadata fields become relations, wildcard include and exclude patterns, new sub-elements, or
 * value mappings. Most handlers gather their commands in a CompoundCommand and run it on the
 * shared command stack as one step. They then notify the listener and return whether anything
 * changed, and a false return refuses the drop. dropOnWildcard instead runs a separate property
 * command for each property through appendProperty.
 */
package com.tordarel.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.CDataSection;
import org.aldetec.component.tree.writer.model.design.Comment;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.Namespace;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.model.design.Relation;
import org.aldetec.component.tree.writer.model.design.Value;
import org.aldetec.component.tree.writer.model.design.WildcardAttribute;
import org.aldetec.component.tree.writer.model.design.WildcardNode;
import org.aldetec.component.tree.writer.util.MappingTagger;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

import com.tordarel.gui.MetadataTreeContentProvider.PortNode;

public class MappingDropPolicy extends MappingDropAdapter {
	
	public MappingDropPolicy(Viewer modelViewer, CommandStack commandStack, ModelListener listener, List<DataRecordMetadata> inputMetadata, MappingTagger tagger) {
		super(modelViewer, commandStack, listener, inputMetadata, tagger);
	}
	
	@Override
	protected boolean dropOnNode(AbstractNode target, IStructuredSelection selection) {
		// Dropping onto a container puts the items inside it; dropping before or after any node
		// puts them into that node's parent.
		ContainerNode targetParentElement;
		if (getCurrentLocation() == ViewerDropAdapter.LOCATION_ON && target instanceof ContainerNode) {
			targetParentElement = ((ContainerNode) target);
		} else {
			targetParentElement = target.getParent();
		}
		boolean after = getCurrentLocation() == ViewerDropAdapter.LOCATION_AFTER;

		List<Object> reversedSelection = new ArrayList<Object>();
		for (Iterator<?> it = selection.iterator(); it.hasNext(); ) {
			Object movingElement = it.next();
			ContainerNode parent = targetParentElement;
			// The whole drop is refused if any moved element is the destination parent or one of
			// its ancestors, because that would make a node its own descendant.
			while (parent != null) {
				if (movingElement == parent) {
					return false;
				}
				parent = parent.getParent();
			}
			// A node dropped onto itself is skipped, while the rest of the selection is still
			// moved.
			if (target == movingElement) {
				continue;
			}
			reversedSelection.add(movingElement);
		}
		
		CompoundCommand compound = new CompoundCommand();
		// Entries are processed from last to first, and each is placed relative to the same target
		// node.
		for (int i = reversedSelection.size() - 1; i >= 0; i--) {
			switch (((AbstractNode) reversedSelection.get(i)).getType()) {
			case AbstractNode.ATTRIBUTE: // attribute
				// An attribute moves only into an ObjectNode; for any other parent the entry is
				// skipped without error.
				if (targetParentElement instanceof ObjectNode) {
					ObjectNode attributeSupportingContainer = (ObjectNode) targetParentElement;
					Attribute attribute = (Attribute) reversedSelection.get(i);
					compound.add(new RemoveAttributeCommand(attribute));
					compound.add(new AddAttributeCommand(attributeSupportingContainer, attribute, target, after));
				}
				break;
			case AbstractNode.WILDCARD_ATTRIBUTE: // wildcard attribute
				if (targetParentElement instanceof ObjectNode) {
					ObjectNode attributeSupportingContainer = (ObjectNode) targetParentElement;
					// A wildcard attribute moves only if the destination has none yet, which keeps
					// at most one per ObjectNode.
					if (attributeSupportingContainer.getWildcardAttribute() == null) {
						compound.add(new DeleteWildcardAttributeCommand((WildcardAttribute) reversedSelection.get(i)));
						compound.add(new AddWildcardAttributeCommand(
								attributeSupportingContainer, (WildcardAttribute) reversedSelection.get(i)));
					}
				}
				break;
			case AbstractNode.ELEMENT:
			case AbstractNode.COLLECTION:
			case AbstractNode.TEMPLATE_ENTRY:
			case AbstractNode.VALUE:
			case AbstractNode.COMMENT:
			case AbstractNode.CDATA:
				AbstractNode child = (AbstractNode) reversedSelection.get(i);
				// A move is a delete from the old parent followed by an insert at the new place,
				// both in one compound, so a single undo restores the original position.
				compound.add(new DeleteNodeCommand(child));
				compound.add(new InsertNodeCommand(targetParentElement, child, target, after));
				break;
			case AbstractNode.WILDCARD_ELEMENT: // wildcard node
				compound.add(new DeleteNodeCommand((WildcardNode) reversedSelection.get(i)));
				compound.add(new InsertNodeCommand(targetParentElement, (WildcardNode) reversedSelection.get(i), target, after));
				break;
			case AbstractNode.NAMESPACE: // namespace
				Namespace namespace = (Namespace) reversedSelection.get(i);
				if (targetParentElement instanceof ObjectNode) {
					ObjectNode namespaceSupportingContainer = (ObjectNode) targetParentElement;
					compound.add(new RemoveNamespaceCommand(namespace));
					compound.add(new AddNamespaceCommand(namespaceSupportingContainer, namespace, target, after));
				}
				break;
			case AbstractNode.RELATION: // relation
				// A relation is reassigned to the destination parent with no check on the parent's
				// type.
				Relation info = (Relation) reversedSelection.get(i);
				compound.add(new DeleteRelationCommand(info));
				compound.add(new SetRelationCommand(targetParentElement, info));
				break;
			}
		}
		// An empty compound means no entry applied, so the drop is refused and the listener is not
		// notified.
		if (!compound.isEmpty()) {
			commandStack.execute(compound);
			listener.onChange();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected boolean dropOnValue(Value target, IStructuredSelection selection) {
		// Only the first selected element is considered; if it is a field, the superclass
		// addFieldMapping maps it onto this node.
		if (selection.getFirstElement() instanceof DataFieldMetadata) {
            addFieldMapping(target, ((DataFieldMetadata) selection.getFirstElement()));
            return true;
        } else {
        	return false;
        }
	}

	@Override
	protected boolean dropOnContainer(ContainerNode target, IStructuredSelection selection) {
		boolean bindingSet = false;
		CompoundCommand command = new CompoundCommand();
		DropTargetEvent event = getCurrentEvent();
		// A field becomes the target's own value only for a single-item move onto a simple
		// container; in every other case each field becomes a new child element.
		boolean dropAsValue = selection.size() == 1 && event.detail == DND.DROP_MOVE && target.isSimple();
		ObjectNode lastChild = null;
		for (Iterator<?> it = selection.iterator(); it.hasNext(); ) {
			Object drop = it.next();
			if (drop instanceof PortNode) {
				// The first port dropped on an unbound container binds it through a relation whose
				// INPUT_PORT is the port index. Further ports dropped in the same drop are ignored
				// while the container is still unbound.
				if (target.getRelation() == null && bindingSet == false) {
					Relation info = new Relation(null);
					// The port index is read from the current element.
					info.setProperty(MappingProperty.INPUT_PORT,Integer.toString(((PortNode) drop).getPortIndex()));
					command.add(new SetRelationCommand(target, info));
					bindingSet = true;
				} else if (target.getRelation() != null) {
					PortNode port = (PortNode) drop;
					if (tagger.isPortAvailable(target, port.getPortIndex())) {
						WildcardNode wildcard = new WildcardNode(null);
						wildcard.setProperty(MappingProperty.INCLUDE, "$" + port.getPortIndex() + ".*");
						command.add(new InsertNodeCommand(target, wildcard, null, false));
					}
				}
				continue;
			} else if (drop instanceof DataFieldMetadata) {
				DataFieldMetadata field = (DataFieldMetadata) drop;
				int portIndex = getPortIndex(field.getDataRecordMetadata());
				// When the field's port is not available at the target, the nearest relation on
				// the target or its ancestors is found. The value drop is kept only if that
				// relation has an empty INPUT_PORT, and otherwise the code falls back to a
				// sub-element.
				if (dropAsValue && !tagger.isPortAvailable(target, portIndex)) {
					Relation relation = target.getRelation();
					ContainerNode parent = target;
					while (relation == null && parent.getParent() != null) {
						parent = parent.getParent();
						relation = parent.getRelation();
					}
					dropAsValue = relation != null && StringUtils.isEmpty(relation.getProperty(MappingProperty.INPUT_PORT));
				}
				if (dropAsValue) {
					command.add(createValueCommand(target, field));
				} else {
					// The new child element is named after the field and holds a value referencing
					// it, e.g. field "id" from port 0 gives element "id" with value "$0.id".
					ObjectNode subElement = new ObjectNode(null);
					subElement.setProperty(MappingProperty.NAME, field.getName());
					Value value = new Value(null);
					value.setProperty(MappingProperty.VALUE, "$" + portIndex + "." + field.getName());
					value.setParent(subElement);
					subElement.addChild(0, value);
					// Each new element is inserted after the previous one, so several dropped
					// fields keep their selection order; the first is inserted with a null
					// reference node.
					command.add(new InsertNodeCommand(target, subElement, lastChild, true));
					lastChild = subElement;
				}
				// If the field's port is not available at the target, a relation binding the
				// target to that port is added, at most once per drop.
				if (!bindingSet && !tagger.isPortAvailable(target, portIndex)) {
					command.add(createRelationCommand(field, target, portIndex));
					bindingSet = true;
				}
			}
		}
		if (!command.isEmpty()) {
			commandStack.execute(command);
			listener.onChange();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected boolean dropOnAttribute(Attribute attribute, IStructuredSelection selection) {
		if (selection.getFirstElement() instanceof DataFieldMetadata) {
            addFieldMapping(attribute, (DataFieldMetadata) selection.getFirstElement());
            return true;
        } else {
        	return false;
        }
	}

	@Override
	protected boolean dropOnComment(Comment comment, IStructuredSelection selection) {
		if (selection.getFirstElement() instanceof DataFieldMetadata) {
            addFieldMapping(comment, (DataFieldMetadata) selection.getFirstElement());
            return true;
        } else {
        	return false;
        }
	}
	
	@Override
	protected boolean dropOnCData(CDataSection section, IStructuredSelection selection) {
		if (selection.getFirstElement() instanceof DataFieldMetadata) {
            addFieldMapping(section, (DataFieldMetadata) selection.getFirstElement());
            return true;
        } else {
        	return false;
        }
	}
	
	@Override
	protected boolean dropOnRelation(Relation info, IStructuredSelection selection, int operation) {
		CompoundCommand compound = new CompoundCommand();
		
		// The starting port index comes from the tag of the relation's owner, and -1 means no port
		// is known.
		MappingTagger.Tag tag = tagger.getTag(info.getParent());
		int newPortIndex = -1;
		
		if (tag != null && tag.getPortIndex() != null) {
			newPortIndex = tag.getPortIndex().intValue();
		}

		List<DataFieldMetadata> dropMetadata = new LinkedList<DataFieldMetadata>();
		for (Iterator<?> it = selection.iterator(); it.hasNext(); ) {
			Object drop = it.next();
			if (drop instanceof PortNode) {
				// A dropped port node overrides that index, and when several are dropped the last
				// one wins.
				newPortIndex = ((PortNode) drop).getPortIndex();
			} else if (drop instanceof DataFieldMetadata) {
				dropMetadata.add(((DataFieldMetadata) drop));
			}
		}
		// INPUT_PORT is written only when a port is known and it differs from the owner's current
		// tag.
		if ((tag == null || tag.getPortIndex() == null || newPortIndex != tag.getPortIndex()) && newPortIndex >= 0) {
			compound.add(new MappingPropertyCommand(info, MappingProperty.INPUT_PORT, Integer.toString(newPortIndex)));
		}
		
		// The recurring parent's port index decides which dropped fields go into PARENT_KEY, and
		// it is -1 when there is no recurring parent or tag.
		ContainerNode recurringParent = info.getParent().getRecurringParent();
		tag = recurringParent != null ? tagger.getTag(recurringParent) : null;
		int parentIndex = tag != null && tag.getPortIndex() != null ? tag.getPortIndex() : -1;
		
		StringBuilder keyBuilder = new StringBuilder();
		StringBuilder parentKeyBuilder = new StringBuilder();
		// Fields from the relation's port are added to KEY, and fields from the parent's port are
		// added to PARENT_KEY; when both indices match, a field goes into both. For example,
		// fields a and b from port 0 with a relation port of 0 give the key "a;b".
		for (DataFieldMetadata dataFieldMetadata : dropMetadata) {
			int fieldPortIndex = getPortIndex(dataFieldMetadata.getDataRecordMetadata());
			if (newPortIndex == fieldPortIndex) {
				keyBuilder.append(dataFieldMetadata.getName());
				keyBuilder.append(";");
			}
			if (parentIndex == fieldPortIndex) {
				parentKeyBuilder.append(dataFieldMetadata.getName());
				parentKeyBuilder.append(";");
			}
		}
		if (keyBuilder.length() > 0) {
			// The trailing separator is dropped before the key is written.
			String key = keyBuilder.substring(0, keyBuilder.length() - 1);
			// A copy drop appends to the existing key, e.g. old "x" becomes "x;a;b", while a move
			// replaces it.
			if (operation == DND.DROP_COPY) {
				String oldKey = info.getProperty(MappingProperty.KEY);
				if (oldKey != null) {
					key = oldKey + ";" + key;
				}
			}
			compound.add(new MappingPropertyCommand(info, MappingProperty.KEY, key));
		}
		if (parentKeyBuilder.length() > 0) {
			String parentKey = parentKeyBuilder.substring(0, parentKeyBuilder.length() - 1);
			if (operation == DND.DROP_COPY) {
				String oldParentKey = info.getProperty(MappingProperty.PARENT_KEY);
				if (oldParentKey != null) {
					parentKey = oldParentKey + ";" + parentKey;
				}
			}
			compound.add(new MappingPropertyCommand(info, MappingProperty.PARENT_KEY, parentKey));
		}
		
		if (!compound.isEmpty()) {
			commandStack.execute(compound);
			listener.onChange();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected boolean dropOnWildcard(WildcardNode element, IStructuredSelection selection, int dndOperation) {
		String include = element.getProperty(MappingProperty.INCLUDE);
		
		Set<Integer> includedPorts = new HashSet<Integer>();
		
		// Collects the ports already fully included by "$n.*" patterns, e.g. "$0.*;$2.name" gives
		// {0}; the substring strips the leading '$' and the trailing ".*".
		if (include != null) {
    		Pattern portPattern = Pattern.compile("\\$[0-9]*\\.\\*");
    		Matcher m = portPattern.matcher(include);
    		while (m.find()) {
    			includedPorts.add(Integer.valueOf(m.group().substring(1, m.group().length() - 2)));
    		}
		}
		
		StringBuilder includeBuilder = new StringBuilder();
		StringBuilder excludeBuilder = new StringBuilder();
		// process the dropped items
		for (Iterator<?> it = selection.iterator(); it.hasNext(); ) {
			Object drop = it.next();
			if (drop instanceof PortNode) {
				int portIndex = ((PortNode) drop).getPortIndex();
				if (tagger.isPortAvailable(element.getParent(), portIndex)) {
					// A port available at the wildcard's parent adds "$n.*;" to the includes.
					includeBuilder.append('$').append(portIndex).append(".*;");
				}
				continue;
			} else if (drop instanceof DataFieldMetadata) {
				DataFieldMetadata field = (DataFieldMetadata) drop;
				int portIndex = getPortIndex(field.getDataRecordMetadata());
				if (tagger.isPortAvailable(element.getParent(), portIndex)) {
					// A field from a port that is already fully included is added to the excludes,
					// narrowing that include; otherwise the field is added to the includes. For
					// example, with {0} included, field "id" from port 0 gives "$0.id" in the
					// excludes.
					StringBuilder sb = includedPorts.contains(Integer.valueOf(portIndex)) ? excludeBuilder : includeBuilder;
					sb.append('$').append(portIndex).append('.').append(field.getName()).append(";");
				}
			}
		}
		// The include and exclude properties are each written as a separate command on the stack.
		appendProperty(element, MappingProperty.INCLUDE, dndOperation, includeBuilder);
		appendProperty(element, MappingProperty.EXCLUDE, dndOperation, excludeBuilder);
		
		if (includeBuilder.length() != 0 || excludeBuilder.length() != 0) {
			listener.onChange();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes the accumulated value without its trailing ';'. A copy drop appends it to any
	 * existing value, and any other operation replaces it. An empty builder writes nothing.
	 */
	private void appendProperty(AbstractNode element, MappingProperty property, int dndOperation,
			StringBuilder builder) {
		if (builder.length() == 0) {
			return;
		}
		String value = builder.substring(0, builder.length() - 1);
		if (dndOperation == DND.DROP_COPY) {
			String oldValue = element.getProperty(property);
			if (oldValue != null) {
				value = oldValue + ";" + value;
			}
		}
		commandStack.execute(new MappingPropertyCommand(element, property, value));
	}
}
