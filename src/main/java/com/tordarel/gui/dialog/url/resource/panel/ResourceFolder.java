// Stand-in for the URL dialog's resource folder, missing from the first commit: the tab folder
// ResourcePanelBuilder fills with the resource panels; switching tabs notifies the panels' listeners.
// No bookmark source is part of this project: each panel is given an empty bookmark list.
package com.tordarel.gui.dialog.url.resource.panel;

import com.tordarel.gui.dialog.url.resource.data.BookMark;

import org.eclipse.swt.widgets.Composite;

public class ResourceFolder extends ResourceTabFolder {

	public ResourceFolder(Composite parent, int style) {
		super(parent, style);
		addTabSelectionHandler();
	}

	public void addPanel(AResourcePanel panel) {
		addResourcePanel(panel);
		panel.setBookMarks(new BookMark[0]);
	}
}
