// Stand-in for the engine's TLUtils: metadata comparisons, and the simple-mapping checks, which need the CTL compiler: with no engine
// present no code counts as a simple mapping (the editors show it as source).
package org.aldetec.ctl;

import java.util.Arrays;

import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class TLUtils {

	/** Same name, field names and field types. */
	public static boolean equals(DataRecordMetadata m1, DataRecordMetadata m2) {
		if (m1 == null || m2 == null) return m1 == m2;
		if (!m1.getName().equals(m2.getName()) || !Arrays.equals(m1.getFieldNamesArray(), m2.getFieldNamesArray())) return false;
		for (int i = 0; i < m1.getNumFields(); i++) if (m1.getFieldType(i) != m2.getFieldType(i)) return false;
		return true;
	}

	/** Field names equal ignoring case. */
	public static boolean equalsIgnoreCase(DataFieldMetadata f1, DataFieldMetadata f2) {
		return f1.getName().equalsIgnoreCase(f2.getName());
	}

	public static boolean isSimpleFunction(TransformationGraph graph, DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String code, String functionName, String charset) {
		return false;
	}

	public static boolean isTLSimpleTransform(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String code) {
		return false;
	}

	public static boolean isTLSimpleNormalizer(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String code) {
		return false;
	}

	public static boolean isTLSimpleDenormalizer(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String code) {
		return false;
	}

	public static boolean isTLSimpleFunction(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String code, String functionName) {
		return false;
	}
}
