// Stand-in for the engine's interpreter of the older transformation language: no engine is present, so it runs nothing.
package org.aldetec.interpreter;

import org.aldetec.data.DataRecord;
import org.aldetec.interpreter.ASTnode.CLVFStartExpression;

public class TransformLangExecutor {

	public void setInputRecords(DataRecord[] records) {
	}

	public Object visit(CLVFStartExpression node, Object data) {
		throw new UnsupportedOperationException("No engine (transformation language interpreter) is present");
	}

	public Object getResult() {
		return null;
	}
}
