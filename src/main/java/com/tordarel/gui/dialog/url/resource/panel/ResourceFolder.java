// Stand-in for the URL dialog's resource folder, missing from the first commit: the tab folder
// ResourcePanelBuilder fills with the resource panels; switching tabs notifies the panels' listeners.
package com.tordarel.gui.dialog.url.resource.panel;

import org.eclipse.swt.widgets.Composite;

/**
 * The tab selection handler is added once, at construction; addPanel only adds the panel to the
 * folder.
 */
public class ResourceFolder extends ResourceTabFolder {

	public ResourceFolder(Composite parent, int style) {
		super(parent, style);
		addTabSelectionHandler();
	}

	public void addPanel(AResourcePanel panel) {
		addResourcePanel(panel);
	}
}
