/*
 * Asks for a line number in a dialog bounded by the document's line count. It then moves the
 * viewer's caret to the start of that line, scrolls it into view and focuses the text widget.
 */
package com.tordarel.gui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Action for going to a line in a text viewer.
 */
public class GotoLineAction extends Action {
	private ITextViewer viewer;
	private Shell shell;
	
	public GotoLineAction(ITextViewer viewer, Shell shell) {
		this.viewer = viewer;
		this.shell = shell;
	}
	
	@Override
	public void run() {
		IDocument document = viewer.getDocument();
		int lastLine = 0; // default last line
		try { // get last line
			// Document lines are zero-based, so adding one gives the line count the dialog shows.
			// If the lookup fails, the dialog gets zero.
			lastLine = document.getLineOfOffset(document.getLength()) + 1;
		} catch (BadLocationException e) {
		}
		
		GotoLineDialog gotoLineDialog = new GotoLineDialog(shell, lastLine);
		if (gotoLineDialog.open() == Window.OK) {
			try {
				final int line = Integer.parseInt(gotoLineDialog.getValue());
				// The dialog value is one-based. Non-numeric or out-of-range input is dropped by
				// the empty catch blocks below, and the caret stays where it was.
				final int start = document.getLineOffset(line - 1);
				viewer.setSelectedRange(start, 0);
				viewer.revealRange(start, 0);
				viewer.getTextWidget().setFocus();
			} catch (NumberFormatException x) {
			} catch (BadLocationException x) {
			}
		}
	}
}
