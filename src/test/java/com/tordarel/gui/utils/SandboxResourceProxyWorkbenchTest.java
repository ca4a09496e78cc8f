/*
 * Writes to a sandbox path through SandboxResourceProxy in append mode and checks that the
 * workspace file keeps its old content. The test swaps the static provider cache of
 * ResourceURLProviders for a single resolver that maps the one sandbox URL to the workspace file.
 * The original providers are put back before the file is read.
 */
package com.tordarel.gui.utils;

import static com.tordarel.gui.WorkbenchFixture.*;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.junit.Test;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.model.ResourceResolver;
import com.tordarel.gui.propertytoolkit.ResourceURLProviders;

/** A sandbox file that a component writes through the graph's authority proxy, with a resolver that maps the sandbox to a workspace file. */
public class SandboxResourceProxyWorkbenchTest {

	@Test
	public void appendingKeepsTheContent() throws Exception {
		IFile log = file(project("sandboxed"), "data-out/log.txt", "one\n");
		// Reflection replaces the cached providers, so this resolver is the only one the proxy can
		// reach.
		Field cache = ResourceURLProviders.class.getDeclaredField("cachedProviders");
		cache.setAccessible(true);
		Object providers = cache.get(null);
		cache.set(null, new ResourceResolver[] { new ResourceResolver() {
			public URL getResourceUrl(IResource eclipseResource) { return null; }
			public URL getLocationUrl(IResource eclipseResource) { return null; }
			public ICommonResource resolve(URL contextUrl, String path, ResourceLoader projectRoot, ETLGraph graph) {
				// Only this exact URL resolves; any other path gives null.
				return path.equals("sandbox://sandboxed/data-out/log.txt") ? ResourceUtil.getResource(log) : null;
			}
		} });
		// The final true requests append, so "two" lands after the existing "one" line.
		try (OutputStream out = new SandboxResourceProxy(null).getSandboxResourceOutput("WRITER0", "sandboxed", "data-out/log.txt", true)) {
			out.write("two\n".getBytes(StandardCharsets.UTF_8));
		} finally {
			// Restored in finally so later tests see the real providers even if the write throws.
			cache.set(null, providers);
		}
		// Passing true reads the file even if the workspace is out of sync with the disk.
		try (InputStream in = log.getContents(true)) {
			assertEquals("one\ntwo\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
