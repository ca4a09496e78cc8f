/*
 * Converts transform source with the engine's converters, using input and output record metadata
 * captured as arrays when the object is built. convertLiteToCtl turns CTL lite into CTL, then
 * checks the result by parsing a copy with property references resolved. A ParseException reaches
 * the caller. convertToJava parses the code and wraps it in a stub for a class named Transform.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.ctl.IExtendedMetadataProvider;

import org.aldetec.interpreter.ASTnode.CLVFStart;
import org.aldetec.interpreter.ParseException;
import org.aldetec.interpreter.TransformLangParser;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.CTLLiteToCTLConverter;
import org.aldetec.util.CodeParser;
import org.aldetec.util.property.PropertyRefResolver;

public class TransformCodeConverter {
	
	private PropertyRefResolver resolver;
	DataRecordMetadata inMetadata[];
	DataRecordMetadata outMetadata[];

	public TransformCodeConverter(PropertyRefResolver resolver, IExtendedMetadataProvider componentProvider) {
		this.resolver = resolver;
		// The arrays are snapshots of the provider's port lists, so ports added later are not seen
		// by this converter.
		inMetadata = componentProvider.getInMetadata().toEngineMetadataList(false).toArray(new DataRecordMetadata[0]);
		outMetadata = componentProvider.getOutMetadata().toEngineMetadataList(false).toArray(new DataRecordMetadata[0]);
	}
	
	public String convertLiteToCtl(String value) throws ParseException {
		CTLLiteToCTLConverter converter = new CTLLiteToCTLConverter(inMetadata, outMetadata);
		converter.setSourceCode(value);
		converter.parse();
		converter.addTransformCodeStub();
		String ctlSource = converter.getSourceCode();
		
		// The resolved text is used only to verify the result. The returned ctlSource keeps its
		// unresolved property references.
		String verifySource = resolver.resolveRef(ctlSource);
		TransformLangParser parser = new TransformLangParser(inMetadata, outMetadata, verifySource);
		
		CLVFStart record = null;
		// A syntax error here throws ParseException before anything is returned, so callers never
		// receive CTL that fails to parse.
		record = parser.Start();
		record.init();
		
		return ctlSource;
	}

	public String convertToJava(String value, boolean templated) {  
		CodeParser codeParser = new CodeParser(inMetadata,outMetadata);
		codeParser.setSourceCode(value);
		codeParser.setUseSymbolicNames(false);
		
		codeParser.parse();
		// When templated, the original value replaces whatever source the parser holds after
		// parse(), so the stub wraps the text exactly as the user wrote it.
		if(templated) codeParser.setSourceCode(value);
		
		codeParser.addTransformCodeStub("Transform");		
		
		return codeParser.getSourceCode();
	}
}
