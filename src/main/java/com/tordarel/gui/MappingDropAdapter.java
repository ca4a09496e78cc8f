package com.tordarel.gui;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.CDataSection;
import org.aldetec.component.tree.writer.model.design.Comment;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.Relation;
import org.aldetec.component.tree.writer.model.design.Value;
import org.aldetec.component.tree.writer.model.design.WildcardNode;
import org.aldetec.component.tree.writer.util.MappingTagger;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public abstract class MappingDropAdapter extends ViewerDropAdapter {
	
	protected CommandStack commandStack;
	protected ModelListener listener;
	protected MappingTagger tagger;
	protected List<DataRecordMetadata> inputMetadata;
	
	public MappingDropAdapter(Viewer modelViewer, CommandStack commandStack, ModelListener listener,
			List<DataRecordMetadata> inputMetadata, MappingTagger tagger) {
		super(modelViewer);
		
		this.commandStack = commandStack;
		this.listener = listener;
		this.inputMetadata = inputMetadata;
		this.tagger = tagger;
	}

	@Override
	public boolean performDrop(Object data) {
		// The dropped data is expected to be a structured selection from the local selection
		// transfer.
		IStructuredSelection selection = (IStructuredSelection) data;
		if (selection.isEmpty()) {
			return false;
		}
		
		Object target = getCurrentTarget();
		// Dragging a mapping node is decided by the type of the first dragged element, before any
		// check of the target type.
		if (selection.getFirstElement() instanceof AbstractNode) {
			return dropOnNode((AbstractNode) target, selection);
		} else if (target instanceof Relation) {
			return dropOnRelation((Relation)target, selection, getCurrentOperation());
		} else if (target instanceof Attribute) {
			return dropOnAttribute((Attribute)target, selection);
		} else if (target instanceof ContainerNode) {
			return dropOnContainer((ContainerNode)target, selection);
		} else if (target instanceof Value) {
			return dropOnValue((Value) target, selection);
		} else if (target instanceof WildcardNode) {
			return dropOnWildcard((WildcardNode)target, selection, getCurrentOperation());
		} else if (target instanceof Comment) {
			return dropOnComment((Comment)target, selection);
		} else if (target instanceof CDataSection) {
			return dropOnCData((CDataSection)target, selection);
		}
		
		return false;
	}
	
	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		if (! LocalSelectionTransfer.getTransfer().isSupportedType(transferType))
			return false;
		
		/**
		 * No drop outside of the viewer items.
		 */
		if (getCurrentLocation() == LOCATION_NONE) {
			return false; 
		}
		
		/**
		 * Only mapping nodes accept a drop.
		 */
		if (!(target instanceof AbstractNode)) {
			return false;
		}
		
		AbstractNode typedElement = (AbstractNode) target;
		// Nodes below the second level accept any drop location; top-level nodes whose parent has
		// no parent accept only a drop directly on them.
		if (typedElement.getParent().getParent() != null || getCurrentLocation() == LOCATION_ON) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Handles dropping on {@link Value} items. Adds an input field mapping
	 * to this item if a field is dropped.
	 * 
	 * @param target   a value
	 * @param selection  a selection
	 */
	protected boolean dropOnValue(Value target, IStructuredSelection selection) {
		if (selection.getFirstElement() instanceof DataFieldMetadata) {
			addFieldMapping(target, (DataFieldMetadata)selection.getFirstElement());
			return true;
		}
		return false;
	}

	/**
	 * Handles dropping on {@link AbstractNode}. Adds
	 * a new input field mapping from this item.
	 * 
	 * @param element   a field
	 * @param selection  a selection
	 */
	protected abstract boolean dropOnNode(AbstractNode element, IStructuredSelection selection);

	/**
	 * Handles dropping on {@link ContainerNode}. Adds a new input
	 * field mapping from this item.
	 * 
	 * @param container   a field
	 * @param selection  a selection
	 * 
	 * @return {@code true} if an acceptable {@link DataFieldMetadata} can be extracted
	 *         from the {@code selection}; otherwise, {@code false}
	 */
	protected abstract boolean dropOnContainer(ContainerNode container, IStructuredSelection selection);
	
	/**
	 * Handles dropping on an {@link Attribute}. Does nothing.
	 * Override to modify this policy.
	 * 
	 * @param attribute
	 * @param selection
	 * 
	 * @return {@code true} if an acceptable {@link DataFieldMetadata} can be extracted
	 *         from the {@code selection}; otherwise, {@code false}
	 */
	protected boolean dropOnAttribute(Attribute attribute,
			IStructuredSelection selection) {
		return false;
	}

	/**
	 * Handles dropping on a {@link WildcardNode}. Does nothing.
	 * Override to modify this policy.
	 * 
	 * @param element  a wildcard node
	 * @param selection  a selection with a port
	 * @param dndOperation  the drag and drop operation
	 * 
	 * @return {@code true} if an acceptable port node or
	 *         {@link DataFieldMetadata} can be extracted from the {@code selection};
	 *         otherwise, {@code false}
	 */
	protected boolean dropOnWildcard(WildcardNode element, IStructuredSelection selection, int dndOperation) {
		return false;
	}

	
	/**
	 * Handles dropping on {@link Relation}. Does nothing. Override to modify
	 * this policy.
	 * 
	 * @param info  a relation
	 * @param selection  a selection
	 * @param operation  the drag and drop operation
	 * 
	 * @return {@code true} if an acceptable {@link DataFieldMetadata} can be extracted
	 *         from the {@code selection}; otherwise, {@code false}
	 */
	protected boolean dropOnRelation(Relation info,
			IStructuredSelection selection, int operation) {
		return false;
	}

	/**
	 * Handles dropping on a {@link Comment}. Does nothing. Override
	 * to modify this policy.
	 * 
	 * @param comment
	 * @param selection
	 * 
	 * @return {@code true} if an acceptable {@link DataFieldMetadata} can be extracted
	 *         from the {@code selection}; otherwise, {@code false}
	 */
	protected boolean dropOnComment(Comment comment, IStructuredSelection selection) {
		return false;
	}

	/**
	 * Handles dropping on a {@link CDataSection}. Does nothing. Override
	 * to modify this policy.
	 * 
	 * @param section
	 * @param selection
	 * 
	 * @return {@code true} if an acceptable {@link DataFieldMetadata} can be extracted
	 *         from the {@code selection}; otherwise, {@code false}
	 */
	protected boolean dropOnCData(CDataSection section, IStructuredSelection selection) {
		return false;
	}
	
	/**
	 * Sets the element value to the field reference and, when the port is not yet available at the
	 * nearest container, adds a relation for it, all as one undoable command.
	 */
	protected void addFieldMapping(AbstractNode element, DataFieldMetadata field) {
		CompoundCommand command = new CompoundCommand();
		command.add(createValueCommand(element, field));
		// Is -1 when the field record is not one of the input metadata.
		int fieldPortIndex = getPortIndex(field.getDataRecordMetadata());
		ContainerNode relationTarget;
		if (element instanceof ContainerNode) {
			relationTarget = (ContainerNode) element;
		} else {
			relationTarget = element.getParent();
		}
		if (!tagger.isPortAvailable(relationTarget, fieldPortIndex)) {
			// createRelationCommand may return null when the ports must be kept as they are.
			command.add(createRelationCommand(field, relationTarget, fieldPortIndex));
		}
		commandStack.execute(command);
		listener.onChange();
	}
	
	protected Command createRelationCommand(DataFieldMetadata field,
			ContainerNode relationTarget, int fieldPortIndex) {
		// Walks up from the target to the nearest container that has a relation.
		ContainerNode parent = relationTarget;
		Relation relation = relationTarget.getRelation();
		while (relation == null && parent.getParent() != null) {
			parent = parent.getParent();
			relation = parent.getRelation();
		}
		// A new relation is placed on the target itself when no ancestor has one, or when the
		// found ancestor relation already binds an input port.
		if (relation == null || (!StringUtils.isEmpty(relation.getProperty(MappingProperty.INPUT_PORT))
				&& parent != relationTarget)) {
			CompoundCommand command = new CompoundCommand();
			command.add(new SetRelationCommand(relationTarget, new Relation(relationTarget)));
			command.add(new MappingPropertyCommand(relationTarget, MappingProperty.INPUT_PORT,
					Integer.toString(fieldPortIndex)));
			return command;
		} else if (StringUtils.isEmpty(relation.getProperty(MappingProperty.INPUT_PORT))) {
			return new MappingPropertyCommand(relation, MappingProperty.INPUT_PORT,
					Integer.toString(fieldPortIndex));
		} else {
			// do not change available ports
			return null;
		}
	}

	protected Command createValueCommand(AbstractNode element, DataFieldMetadata field) {
		int fieldPortIndex = getPortIndex(field.getDataRecordMetadata());
		// For port 0 and field "name" the value is "$0.name".
		return new MappingPropertyCommand(element, MappingProperty.VALUE, "$" + fieldPortIndex + "." + field.getName());
	}
	
	/**
	 * Compares by identity, so only the same metadata instances as the input list match.
	 */
	protected int getPortIndex(DataRecordMetadata dataRecord) {
		for (int portNumber=0; portNumber<inputMetadata.size(); portNumber++) {
			if (inputMetadata.get(portNumber) == dataRecord) {
				return portNumber;
			}
		}
		return -1;
	}
	
}
