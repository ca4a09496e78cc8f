// Stand-in for the engine's DataRecordNature: records of graphs are data records, records of jobflows are tokens.
package org.aldetec.data;

import org.aldetec.graph.JobType;

public enum DataRecordNature {
	DATA_RECORD, TOKEN;

	public static DataRecordNature fromJobType(JobType jobType) {
		return jobType == JobType.JOBFLOW ? TOKEN : DATA_RECORD;
	}
}
