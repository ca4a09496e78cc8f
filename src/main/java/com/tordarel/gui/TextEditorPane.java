/*
 * Wraps one CTL text editor, either the new CtlSourceEditor or the older CTLSourceViewer, chosen
 * once by the newCtl flag. Every accessor and edit method forwards to whichever one was built. The
 * other field stays null. A modify listener on the chosen editor sends its current error, or null,
 * to reportError, which subclasses override. A drop target on the editor control inserts dropped
 * text, or graph elements turned into text by the optional serializer, at the selection through
 * replaceSelection.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.ctl.CtlSourceEditor;
import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.editors.transform.model.SubexpressionTE;
import com.tordarel.gui.model.ETLGraph;

import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.ctl.ErrorMessage;
import org.aldetec.data.Defaults;
import org.aldetec.interpreter.ParseException;
import org.aldetec.interpreter.TransformLangParser;

public class TextEditorPane {
	
	/**
	 * Only one of these two editors is created, according to newCtl.
	 */
	private CTLSourceViewer sourceViewer;
	private CtlSourceEditor ctlEditor;
	/**
	 * Fixed in the constructor and read by every method to pick the editor.
	 */
	private boolean newCtl;
	/**
	 * May stay null; then dropped graph elements are ignored.
	 */
	private EventSerializer serializer;

	/**
	 * Constructor
	 * @param parent parent of this component
	 * @param graph
	 * @param metadataProvider 
	 * @param subexpressionModel
	 * @param transformation
	 * @param newCtl if true use new CTL editor
	 */
	public TextEditorPane(Composite parent, ETLGraph graph, IMetadataProvider metadataProvider, TransformLangParser parentParser,
			SubexpressionTE subexpressionModel, String transformation, boolean newCtl) {
		this.newCtl = newCtl;
		if(newCtl) {
			ctlEditor = new CtlSourceEditor(parent, transformation, subexpressionModel, true, 
					metadataProvider, graph, false, SWT.BORDER, Defaults.DEFAULT_SOURCE_CODE_CHARSET);
			ctlEditor.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					// Only the first error is reported. A null or empty list clears the message.
					List<ErrorMessage> errors = ctlEditor.getErrors();
					if (errors != null && !errors.isEmpty()) {
						reportError(errors.get(0).getErrorMessage());
					} else {
						reportError(null);
					}
				}
			});
		} else {
			sourceViewer = new CTLSourceViewer(parent, transformation, parentParser, 
					true, metadataProvider, graph, false, SWT.BORDER);
			sourceViewer.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// Without a parse exception the error is cleared; otherwise its message is
					// shown.
					ParseException parseException = sourceViewer.getParseException();
					if(parseException == null)
						reportError(null);
					else
						reportError(parseException.getMessage());
				}
			});
		}
		
		
		// this listener will insert dragged graph element into editor area
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		Transfer[] transfers = new Transfer[] { GraphElementTransfer.getInstance(), TextTransfer.getInstance()};
		// Accepts both graph elements and plain text on the control of whichever editor was built.
		DropTarget target = new DropTarget(newCtl ? ctlEditor.getControl() : sourceViewer.getControl(), operations);
		target.setTransfer(transfers);
		target.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				// Null data turns the drop into DROP_NONE, so nothing is inserted or moved.
				if (event.data == null) {
					event.detail = DND.DROP_NONE;
					return;
				}
				Object data = event.data;
				if(data instanceof String) {
					//insert text into transformation
					replaceSelection((String)data);
				} else if(serializer != null) {
					//insert serialized graph element into transformation
					String serializedElement = serializer.transform(data);
					// A null serialization leaves the text unchanged.
					if(serializedElement != null) {
						replaceSelection(serializedElement);
					}
				}
			}
		});	
	}
	
	
	/**
	 * Rebuilds the whole document around the selected range (p.x is its offset, p.y its length),
	 * then selects the inserted text. For example, "abcdef" with selection (2,2) and text "XY"
	 * gives "abXYef" with (2,2) selected.
	 */
	public void replaceSelection(String text) {
		
		if (newCtl){
			String value = ctlEditor.getDocument().get();
			Point p = ctlEditor.getSelectedRange();
			ctlEditor.getDocument().set(value.substring(0, p.x)+text+value.substring(p.x+p.y));
			ctlEditor.setSelectedRange(p.x, text.length());
		} else {
			String value = sourceViewer.getDocument().get();
			Point p = sourceViewer.getSelectedRange();
			sourceViewer.getDocument().set(value.substring(0, p.x)+text+value.substring(p.x+p.y));
			sourceViewer.setSelectedRange(p.x, text.length());
		}
	}
	
	public EventSerializer getSerializer() {
		return serializer;
	}
	
	public void setSerializer(EventSerializer serializer) {
		this.serializer = serializer;
	}
	
	
	public Control getControl() {
		return newCtl ? ctlEditor.getControl() : sourceViewer.getControl();
	}
	
	public Control getTextWidget() {
		return newCtl ? ctlEditor.getTextWidget() : sourceViewer.getTextWidget();
	}
	
	public String getText() {
		return newCtl ? ctlEditor.getDocument().get() : sourceViewer.getDocument().get();
	}
	
	/**
	 * Null is treated as an empty string. The caret is put after the last character: length 0 for
	 * null.
	 */
	public void setText(String text) {
		if (newCtl) {
			ctlEditor.getTextWidget().setText((text!=null) ? text : "");
			ctlEditor.getTextWidget().setSelection((text!=null) ? text.length() : 0);
		} else {
			sourceViewer.getTextWidget().setText((text!=null) ? text : "");
			sourceViewer.getTextWidget().setSelection((text!=null) ? text.length() : 0);
		}
	}
	
	/**
	 * Inserts at the widget's current selection, replacing it; null inserts nothing.
	 */
	public void insertText(String text) {
		if (newCtl) {
			ctlEditor.getTextWidget().insert((text!=null ? text : ""));
		} else {
			sourceViewer.getTextWidget().insert((text!=null ? text : ""));
		}
	}
	
	/**
	 * Lines and columns are 1-based, and the end column is inclusive.
	 */
	public void selectRange(int beginLine, int beginColumn, int endLine, int endColumn) {
		IDocument doc = getDocument();
	
		try {
			int start = doc.getLineOffset(beginLine-1) + beginColumn - 1;
			int length = doc.getLineOffset(endLine-1) + endColumn  - 1 - start + 1;
			if(newCtl) {
				ctlEditor.setSelection(new TextSelection(start, length));
				ctlEditor.getTextWidget().setFocus();
			} else {
				sourceViewer.setSelection(new TextSelection(start, length));
				sourceViewer.getTextWidget().setFocus();
			}
		} catch (BadLocationException e) {
			// don't select
		}
	}
	
	public void addModifyListener(ModifyListener listener) {
		if (newCtl) {
			ctlEditor.getTextWidget().addModifyListener(listener);
		} else {
			sourceViewer.getTextWidget().addModifyListener(listener);
		}
	}
	
	public StyledText getStyledText() {
		return newCtl ? ctlEditor.getTextWidget() : sourceViewer.getTextWidget();
	}
	
	public IDocument getDocument() {
		return newCtl ? ctlEditor.getDocument() : sourceViewer.getDocument();
	}
	
	public Point getSelectedRange() {
		return newCtl ? ctlEditor.getSelectedRange() : sourceViewer.getSelectedRange();
	}
	
	public IFindReplaceTarget getFindReplaceTarget() {
		return newCtl ? ctlEditor.getFindReplaceTarget() : sourceViewer.getFindReplaceTarget();
	}
	
	/**
	 * For overriding by subclasses to show an error.
	 * 
	 * @param errorMessage message to show or null to clear
	 */
	public void reportError(String errorMessage) {
		
	}
}
