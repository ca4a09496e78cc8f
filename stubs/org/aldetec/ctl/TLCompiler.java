// Stand-in for the engine's CTL compiler. No engine is present, so nothing is compiled: validation reports exactly that as a warning,
// the syntax tree is empty and conversion to Java fails.
package org.aldetec.ctl;

import java.util.Collections;
import java.util.List;

import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;

public class TLCompiler implements ITLCompiler {

	static final String NO_ENGINE = "CTL code is not checked: no engine (CTL compiler) is present";

	private final TransformationGraph graph; // read by the plug-in through reflection
	private final DataRecordMetadata[] inMetadata, outMetadata;

	public TLCompiler(TransformationGraph graph, DataRecordMetadata[] inMetadata, DataRecordMetadata[] outMetadata, String encoding) {
		this.graph = graph;
		this.inMetadata = inMetadata;
		this.outMetadata = outMetadata;
	}

	public void setTabSize(int tabSize) {
	}

	public List<ErrorMessage> validate(String code) {
		return Collections.singletonList(new ErrorMessage(ErrorMessage.ErrorLevel.WARN, new ErrorLocation(1, 1, 1, 1), NO_ENGINE, null));
	}

	public List<ErrorMessage> validateExpression(String code) {
		return validate(code);
	}

	public CLVFStart getStart() {
		return new CLVFStart();
	}

	public CLVFStartExpression getExpression() {
		return new CLVFStartExpression();
	}

	public DataRecordMetadata[] getInputMetadata() {
		return inMetadata;
	}

	public DataRecordMetadata[] getOutputMetadata() {
		return outMetadata;
	}

	public String convertToJava(String ctlCode, Class<?> targetClass, String componentId) throws ErrorMessageException {
		throw new ErrorMessageException(new ErrorMessage(ErrorMessage.ErrorLevel.ERROR, new ErrorLocation(1, 1, 1, 1), "CTL cannot be converted to Java: no engine (CTL compiler) is present", null));
	}
}
