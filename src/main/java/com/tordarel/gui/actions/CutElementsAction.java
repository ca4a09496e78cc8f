package com.tordarel.gui.actions;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.license.LicenseManager;

import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Copies the selected graph elements to the clipboard, then deletes them (workbench cut).
 */
public class CutElementsAction extends AbstractGraphCopyAction {

	public CutElementsAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected void init() {
		super.init();
		setId(ActionFactory.CUT.getId());
		setText("Cut");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
	}

	@Override
	public void run() {
		// The copy runs first, so the clipboard holds the elements before they are deleted.
		super.run();
		// nothing was copied without a licence, so nothing is deleted
		if (LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
			// The deletion runs as its own command, built from the selection read after the copy.
			execute(DeleteElementsAction.createDeleteCommand(getSelectedObjects()));
		}
	}
}
