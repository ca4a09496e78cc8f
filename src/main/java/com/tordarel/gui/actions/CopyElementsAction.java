package com.tordarel.gui.actions;

import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Copies the selected graph elements or connector metadata to the clipboard (workbench copy).
 */
public class CopyElementsAction extends AbstractGraphCopyAction {

	public CopyElementsAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected void init() {
		super.init();
		// The workbench COPY id lets this action serve as the global Copy.
		setId(ActionFactory.COPY.getId());
		setText("Copy");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
	}
}
