// Stand-in for the engine's MappingTagger: finds which input port each repeating container of a mapping iterates and
// whether that port's records must be cached (joined by a parent key or read by more than one container).
package org.aldetec.component.tree.writer.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.Relation;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;
import org.aldetec.metadata.DataRecordMetadata;

public class MappingTagger {

	public static class Tag {
		private final Integer portIndex;

		Tag(Integer portIndex) {
			this.portIndex = portIndex;
		}

		public Integer getPortIndex() {
			return portIndex;
		}
	}

	public static class PortTag {
		private final int portIndex;
		private String cachedReason;

		PortTag(int portIndex) {
			this.portIndex = portIndex;
		}

		public int getPortIndex() { return portIndex; }
		public boolean isCached() { return cachedReason != null; }
		public String getCachedReason() { return cachedReason; }
	}

	private final Map<Integer, DataRecordMetadata> inPorts;
	private final String sortHints;
	private final boolean oneMaxRecord;
	private boolean resolvePartition;
	private TreeWriterMapping mapping;
	private final Map<ContainerNode, Tag> tagMap = new LinkedHashMap<ContainerNode, Tag>();
	private final Map<Integer, PortTag> portTags = new HashMap<Integer, PortTag>();

	public MappingTagger(Map<Integer, DataRecordMetadata> inPorts, String sortHints, boolean oneMaxRecord) {
		this.inPorts = inPorts;
		this.sortHints = sortHints;
		this.oneMaxRecord = oneMaxRecord;
	}

	public void setMapping(TreeWriterMapping mapping) {
		this.mapping = mapping;
	}

	public void setResolvePartition(boolean resolvePartition) {
		this.resolvePartition = resolvePartition;
	}

	public void tag() {
		tagMap.clear();
		portTags.clear();
		if (mapping != null) tag(mapping.getRootElement());
	}

	private void tag(ContainerNode container) {
		Relation relation = container.getRelation();
		String port = relation == null ? null : relation.getProperty(MappingProperty.INPUT_PORT);
		if (port != null && port.trim().matches("\\d+") && inPorts.containsKey(Integer.valueOf(port.trim()))) {
			int index = Integer.parseInt(port.trim());
			tagMap.put(container, new Tag(index));
			PortTag portTag = portTags.get(index);
			if (portTag != null) {
				portTag.cachedReason = "port is read by more than one element";
			} else {
				portTags.put(index, portTag = new PortTag(index));
			}
			boolean partitioned = resolvePartition && "true".equalsIgnoreCase(container.getProperty(MappingProperty.PARTITION));
			String parentKey = relation.getProperty(MappingProperty.PARENT_KEY);
			if (parentKey != null && !partitioned && !oneMaxRecord && !isSorted(index, relation.getProperty(MappingProperty.KEY))) {
				portTag.cachedReason = "records are joined to the parent element by key " + relation.getProperty(MappingProperty.KEY);
			}
		}
		for (AbstractNode child : container.getChildren()) {
			if (child instanceof ContainerNode) tag((ContainerNode) child);
		}
	}

	/** Whether the sort hints ("port:field1,field2;...") say the port comes sorted by the key. */
	private boolean isSorted(int port, String key) {
		if (sortHints == null || key == null) return false;
		for (String hint : sortHints.split(";")) {
			if (hint.trim().equals(port + ":" + key.replace(';', ',').trim())) return true;
		}
		return false;
	}

	public Tag getTag(ContainerNode container) {
		return tagMap.get(container);
	}

	public PortTag getPortTag(int portIndex) {
		return portTags.get(portIndex);
	}

	public boolean isCached(int portIndex) {
		PortTag t = portTags.get(portIndex);
		return t != null && t.isCached();
	}

	public Map<ContainerNode, Tag> getTagMap() {
		return tagMap;
	}

	/** Whether the container or one of its ancestors iterates the port. */
	public boolean isPortAvailable(ContainerNode container, int portIndex) {
		for (ContainerNode c = container; c != null; c = c.getParent()) {
			Tag t = tagMap.get(c);
			if (t != null && t.getPortIndex() == portIndex) return true;
		}
		return false;
	}
}
