package com.tordarel.gui.utils;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ICommonResource;

import java.io.InputStream;
import java.io.OutputStream;

import org.aldetec.graph.runtime.PrimitiveAuthorityProxy;

public class SandboxResourceProxy extends PrimitiveAuthorityProxy {

	private ETLGraph graph;
	
	public SandboxResourceProxy(ETLGraph graph) {
		this.graph = graph;
	}
	
	@Override
	public InputStream getSandboxResourceInput(String componentId, String storageCode, String path) {
		path = FileUtils.prependLeadingSlash(path);

		ICommonResource res = ResourceUtil.getResource(graph, "sandbox://" + storageCode + path);
		if (res != null) {
			try {
				return res.getInputStream();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		throw new UnsupportedOperationException();
	}
	
	@Override
	public OutputStream getSandboxResourceOutput(String componentId, String storageCode, String path, boolean append) {
		path = FileUtils.prependLeadingSlash(path);

		ICommonResource res = ResourceUtil.getResource(graph, "sandbox://" + storageCode + path);
		if (res != null) {
				try {
					// The resource's stream replaces the content, so to append the existing content
					// is read first and written again.
					byte[] existing = new byte[0];
					// When appending to a missing resource, the array stays empty, so zero bytes
					// are written first.
					if (append && res.exists()) {
						try (InputStream in = res.getInputStream()) {
							existing = in.readAllBytes();
						}
					}
					OutputStream out = res.getOutputStream();
					// The old bytes are written before the stream is returned, so the caller's
					// writes follow them.
					out.write(existing);
					return out;
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
		}
		throw new UnsupportedOperationException();
	}
	
}
