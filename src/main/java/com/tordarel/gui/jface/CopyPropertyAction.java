/*
 * Copies the first selected property sheet entry to the clipboard as its display name and value
 * joined by a tab. run reads the viewer's selection, builds the text and hands it to
 * copyToClipboard. If the clipboard cannot be set, copyToClipboard asks the user whether to retry.
 * selectionChanged disables the action while nothing is selected.
 */
package com.tordarel.gui.jface;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.views.properties.PropertiesMessages;
import org.eclipse.ui.views.properties.IPropertySheetEntry;

/**
 * Action for copying selected property into the clipboard.
 * 
 */
class CopyPropertyAction extends PropertySheetAction {    
    private Clipboard clipboard;
    
    public CopyPropertyAction(ExtPropertyViewer viewer, String label, Clipboard clipboard) {
        super(viewer, label);
        
        PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.properties_copy_action_context"); //$NON-NLS-1$

        this.clipboard = clipboard;
    }

    @Override
    public void run() {
        IStructuredSelection selection = (IStructuredSelection) getViewer().getSelection();
        if (selection.isEmpty()) {
            return;
        }

        // Only the first element is copied even when several are selected; the cast assumes viewer
        // elements are property sheet entries.
        IPropertySheetEntry entry = (IPropertySheetEntry) selection.getFirstElement();
        StringBuffer buffer = new StringBuffer();
        buffer.append(entry.getDisplayName());
        // A tab separates name and value, e.g. "Width\t120".
        buffer.append("\t"); //$NON-NLS-1$
        buffer.append(entry.getValueAsString());
        copyToClipboard(buffer.toString());
    }

    public void selectionChanged(IStructuredSelection sel) {
        setEnabled(!sel.isEmpty());
    }
    
    private void copyToClipboard(String text) {
        try {
            Object[] data = new Object[] { text };
            Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
            clipboard.setContents(data, transferTypes);
        } catch (SWTError e) {
            // Only a failure to set the clipboard is handled here; any other SWT error propagates
            // to the caller.
            if (e.code != DND.ERROR_CANNOT_SET_CLIPBOARD) {
                throw e;
            }
            if (MessageDialog.openQuestion(getViewer().getControl().getShell(),
                    PropertiesMessages.CopyToClipboardProblemDialog_title,
                    PropertiesMessages.CopyToClipboardProblemDialog_message)) {
                // Recurses on each yes answer, so repeated failures keep prompting until the user
                // declines.
                copyToClipboard(text);
            }
        }
    }
}
