/*
 * Declares one factory method that builds an AResourcePanel inside a given SWT parent from a style
 * value and the dialog configuration.
 */
package com.tordarel.gui.dialog.url.resource.handler;

import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.dialog.url.resource.panel.AResourcePanel;

import org.eclipse.swt.widgets.Composite;

/**
 * Interface for creating resource panels.
 * 
 */
public interface ResourcePanelFactory {

	public AResourcePanel createResourcePanel(Composite parent, int style, URLDialogConfiguration configuration);
}
