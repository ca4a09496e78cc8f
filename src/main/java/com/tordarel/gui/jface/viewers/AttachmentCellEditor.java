package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.dialogs.AttachmentDialog;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.aldetec.metadata.DataRecordMetadata;

/* 
 * Editor of attachments
 * 
 */
 
public class AttachmentCellEditor extends CommonDialogCellEditor {

	private static final TextResource title = GraphEditor.getResources().createText(
	"AttachmentCellEditor.EditorTitle", "Attachment");
	
	/**
	 * When false, the dialog is only for viewing: OK still leaves the value unchanged.
	 */
	private boolean acceptResult; // true - set this value as model, false - only attachment dialog
	java.lang.String problem;  // editor can be disabled and annotated with problem
	DataRecordMetadata metadata;
	Composite parent;
	ILabelProvider labelProvider;
	ETLGraph graph;

	/**
	 * Constructs new cell editor instance.
	 * @param parent composite used as a parent for editor internal components
	 * @param labelProvider the lable provider uset to present cell value
	 */
	public AttachmentCellEditor(Composite parent,
			ILabelProvider labelProvider) {
		// Accepts results, with no metadata and no graph.
		this(parent, labelProvider, true, null, null);
		
	}

	public AttachmentCellEditor(Composite parent,
			ILabelProvider labelProvider, boolean acceptResult,DataRecordMetadata metadata, ETLGraph graph) {
		super(parent, ExString.class, labelProvider);
		this.parent = parent;
		this.acceptResult = acceptResult;
		this.metadata = metadata;
		this.labelProvider = labelProvider;
		this.graph = graph;
	}
	
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// When a problem is set, the dialog is not opened; a warning is shown and null is
		// returned.
		if (problem!=null) {
			MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WARNING);
			messageBox.setMessage(problem);
			messageBox.open();
			return null;
		}
		String value = (getValue() == null ? "" : ((ExString) getValue()).toString());
		
		AttachmentDialog dialog = new AttachmentDialog(getControl().getShell(), title.toString(), value, metadata, graph, null);				

		dialog.create();
		// Packing after create() sizes the shell to its contents before it is shown.
		dialog.getShell().pack();
		if (dialog.open() == Dialog.OK && acceptResult) {
			return dialog.getValue();
		}
		return getValue(); // dialog was canceled or its result is not accepted, so leave original value as it is
	}


	public String getProblem() {
		return problem;
	}

	public void setProblem(String problem) {
		this.problem = problem;
	}

}
