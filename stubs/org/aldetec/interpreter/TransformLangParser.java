// Stand-in for the engine's parser of the older transformation language. No engine is present, so nothing is parsed: parsing fails
// with a ParseException that says so, and no functions or variables are known.
package org.aldetec.interpreter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.aldetec.interpreter.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.interpreter.ASTnode.CLVFStart;
import org.aldetec.interpreter.ASTnode.CLVFStartExpression;
import org.aldetec.metadata.DataRecordMetadata;

public class TransformLangParser {

	private final List<Throwable> parseExceptions = new ArrayList<Throwable>();

	public TransformLangParser(DataRecordMetadata[] inMetadata, DataRecordMetadata[] outMetadata, String source) {
	}

	public TransformLangParser(DataRecordMetadata metadata, String source) {
	}

	public TransformLangParser(TransformLangParser parent, String sourceId, String source) {
	}

	public void setTabSize(int tabSize) {
	}

	public void setProjectDir(String projectDir) {
	}

	public void ReInit(String source, boolean collectErrors) {
		parseExceptions.clear();
	}

	private ParseException noEngine() {
		ParseException e = new ParseException("The code is not parsed: no engine (transformation language parser) is present");
		parseExceptions.add(e);
		return e;
	}

	public CLVFStart Start() throws ParseException {
		throw noEngine();
	}

	public CLVFStartExpression StartExpression() throws ParseException {
		throw noEngine();
	}

	public List<Throwable> getParseExceptions() {
		return parseExceptions;
	}

	public Map<String, CLVFFunctionDeclaration> getFunctions() {
		return Collections.emptyMap();
	}

	public Map<String, ParserHelper.VarDeclaration> getGlobalVariables() {
		return Collections.emptyMap();
	}
}
