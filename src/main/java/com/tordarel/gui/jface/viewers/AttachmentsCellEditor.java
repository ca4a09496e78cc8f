/*
 * Cell editor that edits an ExString attachments value in a modal AttachmentsDialog opened from
 * the JFace dialog button. If the problem text is set, pressing the button only shows a warning
 * box and returns null, so the cell keeps its value. Otherwise the dialog is seeded with the
 * current value (or an empty string when unset) and the metadata and graph given to the
 * constructor. The dialog result is returned only on OK with applyResult true; any other outcome
 * returns the current value.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.AttachmentsDialog;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.aldetec.metadata.DataRecordMetadata;

public class AttachmentsCellEditor extends CommonDialogCellEditor {

	private static final TextResource editorTitle = GraphEditor.getResources().createText("AttachmentsCellEditor.EditorTitle", "Edit attachments");

	private boolean applyResult; // if false, the dialog result is not applied

	String problem;

	DataRecordMetadata metadata;

	Composite parentComposite;

	ILabelProvider labelProvider;

	ETLGraph graph;

	public AttachmentsCellEditor(Composite parent, ILabelProvider lp) {
		// Defaults to applying dialog results, with no metadata and no graph, so the dialog
		// receives null for both.
		this(parent, lp, true, null, null);
	}

	public AttachmentsCellEditor(Composite parent, ILabelProvider lp, boolean applyResult, DataRecordMetadata metadata, ETLGraph graph) {
		super(parent, ExString.class, lp);
		this.parentComposite = parent;
		this.applyResult = applyResult;
		this.metadata = metadata;
		this.labelProvider = lp;
        this.graph = graph;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {

		if (problem != null) {
			MessageBox messageBox = new MessageBox(parentComposite.getShell(), SWT.ICON_WARNING);
			messageBox.setMessage(problem);
			messageBox.open();

			return null;
		}

		String value = (getValue() == null) ? "" : ((ExString) getValue()).toString();

		AttachmentsDialog dialog = new AttachmentsDialog(getControl().getShell(), editorTitle.toString(), value, metadata, graph, null);
		dialog.create();
		ShellUtils.centerMedium(dialog.getShell());
		if (dialog.open() == Dialog.OK && applyResult) {
			return dialog.getResult();
		} else {
			return getValue();
		}
	}

	public String getProblem() {
		return problem;
	}

	public void setProblem(String problem) {
		this.problem = problem;
	}

}
