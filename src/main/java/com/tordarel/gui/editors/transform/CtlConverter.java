package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.ctl.IExtendedMetadataProvider;

import org.aldetec.ctl.ErrorMessageException;
import org.aldetec.ctl.ITLCompiler;
import org.aldetec.ctl.TLCompilerFactory;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Class responsible for converting CTL transformations to Java source code
 * 
 */
public class CtlConverter {

	private final DataRecordMetadata[] inMetadata;
	private final DataRecordMetadata[] outMetadata;

	private final ITLCompiler compiler;
	private final Class<?> transformClass;
	
	
	/**
	 * Creates a {@link CtlConverter}. Compiler uses metadata given
	 * from <code>componentProvider</code>.
	 * 
	 * @param graph
	 *   required for creating a compiler
	 * @param componentProvider
	 *   required for creating a compiler
	 * @param ctlTransformClass
	 *   transformation class the generated Java code is based on
	 */
	public CtlConverter(TransformationGraph graph, IExtendedMetadataProvider componentProvider, Class<?> ctlTransformClass) {
		// Arrays are snapshotted once; the compiler below is created from these exact arrays and
		// is never rebuilt.
		inMetadata = componentProvider.getInMetadata().toEngineMetadataList(false).toArray(new DataRecordMetadata[0]);
		outMetadata = componentProvider.getOutMetadata().toEngineMetadataList(false).toArray(new DataRecordMetadata[0]);

		// The compiler is bound to this graph and metadata, and the charset is fixed to UTF-8
		// regardless of the graph.
		compiler = TLCompilerFactory.createCompiler(graph, inMetadata, outMetadata, "UTF-8");
		
		this.transformClass = ctlTransformClass;
	}
	
	/**
	 * Delegates to the compiler built with the metadata captured at construction, so later changes
	 * to the provider's ports are not seen here.
	 */
	public String convert(String ctlInput, String componentId) throws ErrorMessageException {
		return compiler.convertToJava(ctlInput, transformClass, componentId);
	}
}
