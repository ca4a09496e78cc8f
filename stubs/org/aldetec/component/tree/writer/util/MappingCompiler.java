// Stand-in for the engine's MappingCompiler: only the partition key's port lookup is used by the plug-in.
package org.aldetec.component.tree.writer.util;

import java.util.Map;

import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;
import org.aldetec.metadata.DataRecordMetadata;

public class MappingCompiler {

	/** The input port iterated by the element marked partition="true"; -1 if there is none. */
	public static int resolvePartitionKeyPortIndex(TreeWriterMapping mapping, Map<Integer, DataRecordMetadata> inPorts) {
		ContainerNode partition = findPartition(mapping.getRootElement());
		for (ContainerNode c = partition; c != null; c = c.getParent()) {
			String port = c.getRelation() == null ? null : c.getRelation().getProperty(MappingProperty.INPUT_PORT);
			if (port != null && port.trim().matches("\\d+") && inPorts.containsKey(Integer.valueOf(port.trim()))) return Integer.parseInt(port.trim());
		}
		return -1;
	}

	private static ContainerNode findPartition(ContainerNode node) {
		if ("true".equalsIgnoreCase(node.getProperty(MappingProperty.PARTITION))) return node;
		for (AbstractNode child : node.getChildren()) {
			ContainerNode found = child instanceof ContainerNode ? findPartition((ContainerNode) child) : null;
			if (found != null) return found;
		}
		return null;
	}
}
