// Stand-in for the engine's DataFieldMetadataWrapper: an input field together with its port and position.
package org.aldetec.component.tree.writer.util;

import java.util.Objects;

import org.aldetec.metadata.DataFieldMetadata;

public class DataFieldMetadataWrapper {

	private final Integer port;
	private final int fieldIndex;
	private final DataFieldMetadata dataFieldMetadata;
	private final String namespace;

	public DataFieldMetadataWrapper(Integer port, int fieldIndex, DataFieldMetadata dataFieldMetadata, String namespace) {
		this.port = port;
		this.fieldIndex = fieldIndex;
		this.dataFieldMetadata = dataFieldMetadata;
		this.namespace = namespace;
	}

	public Integer getPort() { return port; }
	public int getFieldIndex() { return fieldIndex; }
	public DataFieldMetadata getDataFieldMetadata() { return dataFieldMetadata; }
	public String getNamespace() { return namespace; }

	@Override
	public boolean equals(Object o) {
		return o instanceof DataFieldMetadataWrapper && Objects.equals(port, ((DataFieldMetadataWrapper) o).port) && fieldIndex == ((DataFieldMetadataWrapper) o).fieldIndex;
	}

	@Override
	public int hashCode() {
		return Objects.hash(port, fieldIndex);
	}
}
