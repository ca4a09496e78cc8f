// Stand-in for the engine's CodeParser: turns templated mapping code ("${out.0.f}=${in.0.g} + 1;") into Java over the records
// ("outputRecords[0].getField("f").setValue(inputRecords[0].getField("g").getValue() + 1);") and wraps it in a transformation class
// (transform returns 0 when the records are passed on).
package org.aldetec.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldetec.metadata.DataRecordMetadata;

public class CodeParser {

	private static final Pattern ASSIGN = Pattern.compile("\\$\\{out\\.(\\d+)\\.(\\w+)\\}\\s*=(?!=)\\s*([^;]*);");
	private static final Pattern REF = Pattern.compile("\\$\\{(in|out)\\.(\\d+)\\.(\\w+)\\}");
	private final DataRecordMetadata[] inMetadata, outMetadata;
	private String sourceCode;
	private boolean useSymbolicNames = true;

	public CodeParser(DataRecordMetadata[] inMetadata, DataRecordMetadata[] outMetadata) {
		this.inMetadata = inMetadata;
		this.outMetadata = outMetadata;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	/** Fields by name (default) or by position. */
	public void setUseSymbolicNames(boolean useSymbolicNames) {
		this.useSymbolicNames = useSymbolicNames;
	}

	private String field(String direction, String port, String name) {
		DataRecordMetadata[] m = direction.equals("in") ? inMetadata : outMetadata;
		return (direction.equals("in") ? "inputRecords[" : "outputRecords[") + port + "].getField("
				+ (useSymbolicNames ? "\"" + name + "\"" : String.valueOf(m[Integer.parseInt(port)].getFieldPosition(name))) + ")";
	}

	public void parse() {
		StringBuffer sb = new StringBuffer();
		Matcher m = ASSIGN.matcher(sourceCode);
		while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(field("out", m.group(1), m.group(2)) + ".setValue(" + m.group(3).trim() + ");"));
		m.appendTail(sb);
		Matcher r = REF.matcher(sb.toString());
		sb = new StringBuffer();
		while (r.find()) r.appendReplacement(sb, Matcher.quoteReplacement(field(r.group(1), r.group(2), r.group(3)) + ".getValue()"));
		sourceCode = r.appendTail(sb).toString();
	}

	public void addTransformCodeStub(String className) {
		sourceCode = "import org.aldetec.component.DataRecordTransform;\nimport org.aldetec.data.DataRecord;\n\npublic class " + className
				+ " extends DataRecordTransform {\n\n\tpublic int transform(DataRecord[] inputRecords, DataRecord[] outputRecords) {\n"
				+ sourceCode.trim().replaceAll("(?m)^", "\t\t") + "\n\t\treturn 0;\n\t}\n}\n";
	}
}
