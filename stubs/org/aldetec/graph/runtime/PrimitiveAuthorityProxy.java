// Stand-in for the engine's PrimitiveAuthorityProxy: the engine's gate to sandbox resources a graph reaches; without a server there are no sandboxes.
package org.aldetec.graph.runtime;

import java.io.InputStream;
import java.io.OutputStream;

public class PrimitiveAuthorityProxy {
	public InputStream getSandboxResourceInput(String componentId, String storageCode, String path) {
		throw new UnsupportedOperationException("No sandbox " + storageCode + " is reachable");
	}
	public OutputStream getSandboxResourceOutput(String componentId, String storageCode, String path, boolean append) {
		throw new UnsupportedOperationException("No sandbox " + storageCode + " is reachable");
	}
}
