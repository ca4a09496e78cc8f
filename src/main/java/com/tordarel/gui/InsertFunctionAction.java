/*
 * Lets the user pick a CTL function in a dialog and inserts a call to it at the viewer's
 * selection. A subclass supplies the dialog. After OK, run replaces the selected text with a call
 * skeleton from buildCallText, then placeCaret moves the caret into it. Both steps sit inside one
 * compound change on the viewer's rewrite target.
 */
package com.tordarel.gui;

import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.window.Window;

public abstract class InsertFunctionAction extends Action {

	protected SourceViewer viewer;
	
	public InsertFunctionAction(SourceViewer ctlSourceViewer) {
		super();
		this.viewer = ctlSourceViewer;
		setText("Available Functions");
		setToolTipText("Show available CTL functions");
		setImageDescriptor(IconRegistry.getDescriptor("icons/ctl/function-add.gif"));
	}
	
	public void setViewer(SourceViewer sourceViewer) {
		this.viewer = sourceViewer;
	}

	public SourceViewer getViewer() {
		return viewer;
	}
	
	/**
	 * Each run creates a fresh dialog; its first result is cast to FunctionModel.
	 */
	protected abstract AbstractFunctionDialog createDialog();
	
	@Override
	public void run() {
		AbstractFunctionDialog dialog = createDialog();
		if (dialog.open() == Window.OK) {
			FunctionModel function = (FunctionModel) dialog.getFirstResult();
			
			IRewriteTarget rewriteTarget = viewer.getRewriteTarget();
			IDocument document = rewriteTarget.getDocument();
			
			// Grouping the replace inside a compound change lets one undo remove the whole
			// insertion.
			rewriteTarget.beginCompoundChange();
			ITextSelection selection = (ITextSelection) viewer.getSelection();
			
			try {
				document.replace(selection.getOffset(), selection.getLength(), buildCallText(function));
				placeCaret(selection, function);
			} catch (BadLocationException e) {
				IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), "Internal error: " + e.getMessage(), e);
				GuiPlugin.getDefault().getLog().log(status);
			}
			
			// This is reached after a logged BadLocationException too, so every begin has its
			// matching end.
			rewriteTarget.endCompoundChange();
		}
	}
	
	private String buildCallText(FunctionModel function) {
		// Writes the name, then one comma fewer than the parameter count: three parameters give
		// "f(,,)", and none give "f()".
		StringBuilder builder = new StringBuilder(function.getName());
		builder.append("(");
		for (int i=1; i < function.getParamTypes().length; i++) {
			builder.append(",");
		}
		builder.append(")");
		return builder.toString();
	}
	
	private void placeCaret(ITextSelection currentSelection, FunctionModel function) {
		// Skipping the name and "(" puts the caret right after the opening bracket. For example,
		// offset 10 and name "len" give 14.
		int offset = currentSelection.getOffset();
		offset += function.getName().length() + 1;
		
		//without parameters, place caret after the closing bracket
		if (function.getParamTypes().length == 0) {
			offset++;
		}
		
		viewer.setSelectedRange(offset, 0);
	}
	
}
