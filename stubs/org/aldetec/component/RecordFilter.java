// Stand-in for the engine's RecordFilter: a test records pass or fail.
package org.aldetec.component;

import org.aldetec.data.DataRecord;

public interface RecordFilter {
	boolean isValid(DataRecord record);
}
