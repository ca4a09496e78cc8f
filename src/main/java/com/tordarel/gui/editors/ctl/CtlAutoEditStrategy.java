package com.tordarel.gui.editors.ctl;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

/**
 * Auto indentation in CTL sources: a new line keeps the indentation of the previous one, one tab
 * deeper after an opening brace.
 */
public class CtlAutoEditStrategy extends DefaultIndentLineAutoEditStrategy {

	@Override
	public void customizeDocumentCommand(IDocument d, DocumentCommand c) {
		// The superclass puts the copied indentation into c.text first; the extra tab is appended
		// after it.
		super.customizeDocumentCommand(d, c);
		try {
			IRegion line = d.getLineInformationOfOffset(c.offset);
			// Only a pure insertion starting with a line delimiter counts, and only when the
			// line's text before the caret ends with "{", e.g. "if (x) {" then Enter.
			if (c.length == 0 && c.text != null && TextUtilities.startsWith(d.getLegalLineDelimiters(), c.text) != -1
					&& d.get(line.getOffset(), c.offset - line.getOffset()).trim().endsWith("{")) {
				c.text += "\t";
			}
		} catch (BadLocationException e) {
			// leave the command as it is
		}
	}

}
