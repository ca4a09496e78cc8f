/*
 * Converts mapping code between CTL-lite form and full CTL transform source, using input and
 * output record metadata captured from the component provider at construction. convertToCtl runs
 * the CTL-lite converter and adds the transform stub. It then parses a property-resolved copy only
 * to check it, and returns the unresolved source. toMappingCode parses CTL that must hold just the
 * transform function made of direct field mappings, and renders each mapping as an output
 * reference, an equals sign and an expression rebuilt by the recursive expressionSource. Any shape
 * it cannot express raises ParseException.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.ctl.IExtendedMetadataProvider;

import org.aldetec.component.Reformat;
import org.aldetec.interpreter.ASTnode.CLVFAddNode;
import org.aldetec.interpreter.ASTnode.CLVFDirectMapping;
import org.aldetec.interpreter.ASTnode.CLVFDivNode;
import org.aldetec.interpreter.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.interpreter.ASTnode.CLVFInputFieldLiteral;
import org.aldetec.interpreter.ASTnode.CLVFLiteral;
import org.aldetec.interpreter.ASTnode.CLVFMinusMinusNode;
import org.aldetec.interpreter.ASTnode.CLVFModNode;
import org.aldetec.interpreter.ASTnode.CLVFMulNode;
import org.aldetec.interpreter.ASTnode.CLVFPlusPlusNode;
import org.aldetec.interpreter.ASTnode.CLVFStart;
import org.aldetec.interpreter.ASTnode.CLVFSubNode;
import org.aldetec.interpreter.ASTnode.Node;
import org.aldetec.interpreter.ParseException;
import org.aldetec.interpreter.TransformLangParser;
import org.aldetec.interpreter.data.TLStringValue;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.CTLLiteToCTLConverter;
import org.aldetec.util.property.PropertyRefResolver;

/**
 * This class handles all the ETL language mapping operations.
 * 
 * 
 */
public class MappingConverter {
	/**
	 * Indexed by input port number; expressionSource looks up field names here by record and field
	 * index.
	 */
	DataRecordMetadata[] inMetadata;
	DataRecordMetadata[] outMetadata;

	private PropertyRefResolver propertyResolver;

	public MappingConverter(PropertyRefResolver resolver,
			IExtendedMetadataProvider componentProvider) {
		propertyResolver = resolver;
		inMetadata = componentProvider.getInMetadata().toEngineMetadataList(false)
				.toArray(new DataRecordMetadata[0]);
		outMetadata = componentProvider.getOutMetadata().toEngineMetadataList(false)
				.toArray(new DataRecordMetadata[0]);
	}

	/**
	 * Parses the given CTL-lite source and converts it to the CTL source.
	 * 
	 * @param value
	 *            CTL-lite source
	 * @return CTL source
	 * @throws ParseException
	 */
	public String convertToCtl(String value) throws ParseException {
		CTLLiteToCTLConverter converter = new CTLLiteToCTLConverter(inMetadata,
				outMetadata);
		converter.setSourceCode(value);
		converter.parse();
		converter.addTransformCodeStub();

		String ctlSource = converter.getSourceCode();
		// Property references are resolved only in the copy that is parsed for validation; the
		// returned source keeps them as written.
		String verifySource = propertyResolver.resolveRef(ctlSource);

		TransformLangParser parser = new TransformLangParser(inMetadata,
				outMetadata, verifySource);
		CLVFStart record = null;
		// A parse failure surfaces as ParseException and no source is returned.
		record = parser.Start();
		record.init();
		return ctlSource;
	}

	/**
	 * Parses the given CTL source and converts it to the CTL-lite source.
	 * 
	 * @param value
	 *            CTL source
	 * @return CTL-lite source
	 * @throws ParseException
	 */
	public String toMappingCode(String value) throws ParseException {
		String result = "";

		TransformLangParser parser = new TransformLangParser(inMetadata,
				outMetadata, value);
		CLVFStart record = null;
		record = parser.Start();
		record.init();
		int numTopChildren = record.jjtGetNumChildren();
		// Only a single top-level element is accepted; a second top-level element of any kind is
		// rejected.
		if (numTopChildren > 1) {
			throw new ParseException();
		}

		Node node = record.jjtGetChild(0);
		if (!(node instanceof CLVFFunctionDeclaration)) {
			throw new ParseException();
		}
		// The single function must be the transform function named by Reformat, otherwise there is
		// nothing to map.
		if (!(((CLVFFunctionDeclaration) node).name.equals(Reformat
				.getTransformAttributeName())))
			throw new ParseException();

		CLVFFunctionDeclaration transFunction = (CLVFFunctionDeclaration) node;
		int numTransChildren = transFunction.jjtGetNumChildren();

		for (int j = 0; j < numTransChildren; j++) {
			Node fNode = transFunction.jjtGetChild(j);
			if (!(fNode instanceof CLVFDirectMapping)) {
				throw new ParseException();
			}

			CLVFDirectMapping fMapping = (CLVFDirectMapping) fNode;
			String fieldName = fMapping.fieldName;
			fNode = fMapping.jjtGetChild(0); // expression

			// Example: mapping $0.name to the string literal abc appends ${out.0.name}="abc"; and
			// a newline; a function with no statements yields the empty string.
			result += outputFieldRef(fieldName) + "=" + expressionSource(fNode)
					+ ";\n";
		}

		return result;
	}

	// convert $0.fieldName to ${out.0.fieldName}
	private String outputFieldRef(String fieldName) {
		// Example: "$1.price" splits to ["$1", "price"], giving port 1 and ${out.1.price}; without
		// a leading $ the port stays 0. The name must contain a dot, since items[1] is read
		// unconditionally.
		String[] items = fieldName.split("\\.");
		int portNumber = 0;

		if (items[0].charAt(0) == '$') // should be
			portNumber = Integer.valueOf(items[0].substring(1)); // strip leading
																// $

		return "${out." + portNumber + "." + items[1] + "}"; // items[1] is
																// field name
	}

	// converts expression tree to a string
	private String expressionSource(Node node) throws ParseException {
		if (node instanceof CLVFLiteral) {
			CLVFLiteral literalNode = (CLVFLiteral) node;
			Object value = literalNode.value;
			if (value instanceof TLStringValue) {
				// Backslashes and quotes inside the string are escaped before the quotes are added.
				return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""; // add quotes around
														// string literals
			} else {
				return value.toString();
			}

		} else if (node instanceof CLVFInputFieldLiteral) {
			CLVFInputFieldLiteral literal = (CLVFInputFieldLiteral) node;
			// Example: recordNo 0 and fieldNo 2, over input metadata whose third field is amount,
			// give ${in.0.amount}.
			return "${in." + literal.recordNo + "."
					+ inMetadata[literal.recordNo].getFields()[literal.fieldNo].getName() + "}";

		} else if (node instanceof CLVFAddNode) {
			CLVFAddNode addNode = (CLVFAddNode) node;
			// Every binary node is fully parenthesized so the tree's grouping survives without
			// precedence rules: add(a, mul(b, c)) renders as (a + (b * c)).
			return "(" + expressionSource(addNode.jjtGetChild(0)) + " + "
					+ expressionSource(addNode.jjtGetChild(1)) + ")";

		} else if (node instanceof CLVFSubNode) {
			CLVFSubNode subNode = (CLVFSubNode) node;
			return "(" + expressionSource(subNode.jjtGetChild(0)) + " - "
					+ expressionSource(subNode.jjtGetChild(1)) + ")";

		} else if (node instanceof CLVFMulNode) {
			CLVFMulNode mulNode = (CLVFMulNode) node;
			return "(" + expressionSource(mulNode.jjtGetChild(0)) + " * "
					+ expressionSource(mulNode.jjtGetChild(1)) + ")";

		} else if (node instanceof CLVFDivNode) {
			CLVFDivNode divNode = (CLVFDivNode) node;
			return "(" + expressionSource(divNode.jjtGetChild(0)) + " / "
					+ expressionSource(divNode.jjtGetChild(1)) + ")";

		} else if (node instanceof CLVFModNode) {
			CLVFModNode modNode = (CLVFModNode) node;
			return "(" + expressionSource(modNode.jjtGetChild(0)) + " % "
					+ expressionSource(modNode.jjtGetChild(1)) + ")";

		} else if (node instanceof CLVFPlusPlusNode) {
			CLVFPlusPlusNode plusPlusNode = (CLVFPlusPlusNode) node;
			// The prefix flag decides whether the operator is written before or after the operand.
			if (plusPlusNode.prefix) {
				return "++" + expressionSource(plusPlusNode.jjtGetChild(0));
			} else {
				return expressionSource(plusPlusNode.jjtGetChild(0)) + "++";
			}

		} else if (node instanceof CLVFMinusMinusNode) {
			CLVFMinusMinusNode minusMinusNode = (CLVFMinusMinusNode) node;
			if (minusMinusNode.prefix) {
				return "--" + expressionSource(minusMinusNode.jjtGetChild(0));
			} else {
				return expressionSource(minusMinusNode.jjtGetChild(0)) + "--";
			}

		} else {
			// Any other node type cannot be written as CTL-lite and is rejected.
			throw new ParseException();
		}
	}

}
