// Stand-in for the engine's DataRecordTransform: base of Java transformations for Reformat.
package org.aldetec.component;

import java.util.Properties;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.metadata.DataRecordMetadata;

public abstract class DataRecordTransform extends AbstractDataTransform {
	public boolean init(Properties parameters, DataRecordMetadata[] sourceMetadata, DataRecordMetadata[] targetMetadata) throws ComponentNotReadyException {
		return true;
	}
}
