// Stand-in for the engine's TLUtils: metadata comparisons, and the simple-mapping checks. With no CTL compiler present, these read the
// code's text: a simple mapping is the named function holding only plain field-to-field assignments (in CTL2, the one function the
// transform editor writes); a generator's "generate" may also assign calls of the random functions.
package org.aldetec.ctl;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	/** CTL2 assignment as the transform editor writes it: $out.N.field = $in.M.field; (groups: out port, out field, in port, in field) */
	private static final Pattern CTL2_ASSIGNMENT = Pattern.compile("\\$out\\.(\\w+)\\.(\\w+|\\*)\\s*=\\s*\\$in\\.(\\w+)\\.(\\w+|\\*)\\s*;");

	/** A generator's assignment: as above, or with a call of a random function (CTL2 names) on the right, which leaves groups 3, 4 empty. */
	private static final Pattern CTL2_GENERATE_ASSIGNMENT = Pattern.compile("\\$out\\.(\\w+)\\.(\\w+|\\*)\\s*=\\s*(?:\\$in\\.(\\w+)\\.(\\w+|\\*)"
			+ "|(?:random|randomGaussian|randomBoolean|randomInteger|randomLong|randomString)\\([^;()]*\\))\\s*;");

	/** CTL2: the code is "function type functionName(...) {", plain assignments, a return, "}" (comments and blank lines aside). */
	public static boolean isSimpleFunction(TransformationGraph graph, DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String code, String functionName, String charset) {
		return isSimpleFunction(code, "function\\s+\\w+\\s+" + Pattern.quote(functionName), "generate".equals(functionName) ? CTL2_GENERATE_ASSIGNMENT : CTL2_ASSIGNMENT,
				inMeta, outMeta, true);
	}

	/** Older CTL assignment as the transform editor writes it: $N.field := $M.field; (groups: out port, out field, in port, in field) */
	private static final Pattern TL_ASSIGNMENT = Pattern.compile("\\$(\\w+)\\.(\\w+|\\*)\\s*:=\\s*\\$(\\w+)\\.(\\w+|\\*)\\s*;");

	/** A generator's older-CTL assignment: as above, or with a call of a random function (older CTL names) on the right, groups 3, 4 empty. */
	private static final Pattern TL_GENERATE_ASSIGNMENT = Pattern.compile("\\$(\\w+)\\.(\\w+|\\*)\\s*:=\\s*(?:\\$(\\w+)\\.(\\w+|\\*)"
			+ "|(?:random|random_gaussian|random_boolean|random_int|random_long|random_string)\\([^;()]*\\))\\s*;");

	public static boolean isTLSimpleTransform(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String code) {
		return isTLSimpleFunction(inMeta, outMeta, code, "transform");
	}

	public static boolean isTLSimpleNormalizer(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String code) {
		return isTLSimpleFunction(inMeta, outMeta, code, "transform");
	}

	public static boolean isTLSimpleDenormalizer(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String code) {
		return isTLSimpleFunction(inMeta, outMeta, code, "transform");
	}

	public static boolean isTLSimpleFunction(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String code, String functionName) {
		return isSimpleFunction(code, "function\\s+" + Pattern.quote(functionName), "generate".equals(functionName) ? TL_GENERATE_ASSIGNMENT : TL_ASSIGNMENT,
				inMeta, outMeta, false);
	}

	/**
	 * Whether the code, with its "//" comments dropped, has a function whose head matches the header (up to its parameter list)
	 * and whose body holds only assignments of the given pattern, each between fields the metadata has (groups: out port, out field,
	 * in port, in field; a port by number or record name, "*" for all fields; no in port for a generator's random function call), and at
	 * most one closing "return value;".
	 * Other functions around it are the editor's header and footer code, unless the function must stand alone.
	 */
	private static boolean isSimpleFunction(String code, String header, Pattern assignment, DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta,
			boolean alone) {
		if (code == null) return false;
		String a = assignment.pattern();
		Matcher m = Pattern.compile("(?m)^\\s*" + header + "\\s*\\([^)]*\\)\\s*\\{((?:\\s*" + a + ")*)(?:\\s*return\\s+\\w+\\s*;)?\\s*\\}\\s*")
				.matcher(code.replaceAll("//[^\\n]*", ""));
		if (alone ? !m.matches() : !m.find()) return false;
		for (Matcher f = assignment.matcher(m.group(1)); f.find(); ) {
			if (!hasField(outMeta, f.group(1), f.group(2)) || f.group(3) != null && !hasField(inMeta, f.group(3), f.group(4))) return false;
		}
		return true;
	}

	private static boolean hasField(DataRecordMetadata[] meta, String port, String field) {
		for (int i = 0; meta != null && i < meta.length; i++) {
			if (meta[i] != null && (port.equals(String.valueOf(i)) || port.equals(meta[i].getName()))) return field.equals("*") || meta[i].getField(field) != null;
		}
		return false;
	}
}
