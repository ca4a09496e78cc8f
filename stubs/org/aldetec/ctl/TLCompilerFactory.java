// Stand-in for the engine's CTL compiler factory.
package org.aldetec.ctl;

import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;

public class TLCompilerFactory {

	public static ITLCompiler createCompiler(TransformationGraph graph, DataRecordMetadata[] inMetadata, DataRecordMetadata[] outMetadata, String encoding) {
		return new TLCompiler(graph, inMetadata, outMetadata, encoding);
	}
}
