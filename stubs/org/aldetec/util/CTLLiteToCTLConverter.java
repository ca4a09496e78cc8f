// Stand-in for the engine's CTLLiteToCTLConverter: turns mapping lines "${out.0.f}=${in.0.g};" into a transform function of the older
// transformation language ("$0.f := $0.g;").
package org.aldetec.util;

import org.aldetec.metadata.DataRecordMetadata;

public class CTLLiteToCTLConverter {

	private String sourceCode;

	public CTLLiteToCTLConverter(DataRecordMetadata[] inMetadata, DataRecordMetadata[] outMetadata) {
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	public void parse() {
		sourceCode = sourceCode.replaceAll("\\$\\{out\\.(\\d+)\\.(\\w+)\\}\\s*=(?!=)\\s*", "\\$$1.$2 := ").replaceAll("\\$\\{in\\.(\\d+)\\.(\\w+)\\}", "\\$$1.$2");
	}

	public void addTransformCodeStub() {
		sourceCode = "function transform() {\n" + sourceCode.trim().replaceAll("(?m)^", "\t") + "\n}\n";
	}
}
