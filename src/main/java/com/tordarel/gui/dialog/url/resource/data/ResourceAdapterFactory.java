// Stand-in for the URL dialog's adapter factory, missing from the first commit: the listener the
// dialog registers for its graph.
package com.tordarel.gui.dialog.url.resource.data;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class ResourceAdapterFactory {

	/**
	 * Resources chosen in the dialog may have been created or renamed there, so the graph's
	 * workspace container is refreshed to show them.
	 */
	public static ResourceAdapter forGraph(final ETLGraph graph) {
		return new ResourceAdapter() {
			@Override
			public void resourceSelected(URLDialogDataElement[] dataElements) {
				// With no graph, or a graph without a workspace container, nothing is refreshed.
				// The selected elements are not used.
				IContainer container = graph == null ? null : graph.getContainer();
				if (container != null) {
					try {
						// Refreshes the whole subtree on the calling thread. A null monitor means
						// no progress is reported.
						container.refreshLocal(IResource.DEPTH_INFINITE, null);
					} catch (CoreException e) {
						// A failed refresh is logged, not thrown, so the selection still
						// completes.
						GuiPlugin.log(e);
					}
				}
			}
		};
	}
}
