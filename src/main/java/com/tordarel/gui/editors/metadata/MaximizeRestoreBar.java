/*
 * A composite wrapping a flat toolbar with a single push button whose image and tooltip switch
 * between maximize and restore. It keeps no state of its own, so callers register a selection
 * listener and call the show methods to match their panel's state.
 */
package com.tordarel.gui.editors.metadata;

import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class MaximizeRestoreBar extends Composite {

	private ToolItem toggleItem;

	public MaximizeRestoreBar(Composite parent) {
		super(parent, SWT.NONE);

		setLayout(new FillLayout());

		ToolBar toolbar = new ToolBar(this, SWT.FLAT);

		toggleItem = new ToolItem(toolbar, SWT.PUSH);
		toggleItem.setEnabled(true);

		// The button starts in the maximize state.
		showMaximizeIcon();
	}

	public void addSelectionListener(SelectionListener listener) {
		toggleItem.addSelectionListener(listener);
	}

	public void showMaximizeIcon() {
		toggleItem.setImage(IconRegistry.getImage("icons/maximize.gif"));
		toggleItem.setToolTipText("Maximize panel");
	}

	public void showRestoreIcon() {
		toggleItem.setImage(IconRegistry.getImage("icons/restore.gif"));
		toggleItem.setToolTipText("Restore panel");
	}

}
