/*
 * Supplies the text document for the CTL editor. For a CTLDocumentInput it looks up a component in
 * the graph that the multi-page editor currently holds, reads one transform property from it, and
 * wraps that text in a document with a comment partitioner attached. Saving does nothing here, and
 * every element is reported as modifiable and not read-only.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.editors.ctl.CTLDocumentInput;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;

/**
 * Document provider for CTL editor plugin
 */
public class CtlDocumentProvider extends AbstractDocumentProvider {

	/**
	 * Source of the current graph model; it is read each time a document is created.
	 */
	private MultiPageGraphEditor editor;

	/**
	 * Constructor for ctl document provider.
	 * 
	 * @param multipageEditor
	 *            {@link MultiPageGraphEditor} editor which holds current graph
	 * @see {@link CTLDocumentInput}
	 */
	public CtlDocumentProvider(final MultiPageGraphEditor multipageEditor) {
		this.editor = multipageEditor;
	}

	@Override
	protected IAnnotationModel createAnnotationModel(
			final Object element) throws CoreException {
		// Each element gets its own empty annotation model.
		return new AnnotationModel();
	}

	@Override
	protected IDocument createDocument(
			final Object element) throws CoreException {
		if (!(element instanceof CTLDocumentInput)) {
			// we can only create  IDocument for CTLDocumentInput
			return null;
		}

		CTLDocumentInput ctlInput = (CTLDocumentInput) element;

		// The component id and the property name both come from the editor input, and the property
		// value is cast to ExString.
		ETLGraph graph = editor.getModel();
		ETLComponent component = graph.getComponent(ctlInput.getComponentId());
		ExString value = (ExString)component.getPropertyValue(ctlInput.getTransformAttribute());
		
		Document document = new Document(value.toString());
		// The partitioner is set on the document and then connected to it, so partitions exist
		// before the document is returned.
		CommentPartitioner documentPartitioner = new CommentPartitioner();
		document.setDocumentPartitioner(documentPartitioner);
		documentPartitioner.connect(document);
		return document;
	}

	@Override
	protected void doSaveDocument(
			final IProgressMonitor monitor, final Object element,
			final IDocument document, final boolean overwrite)
			throws CoreException {
		// nothing to do
	}

	@Override
	protected IRunnableContext getOperationRunner(
			final IProgressMonitor monitor) {
		// No runnable context is supplied for operations.
		return null;
	}

	@Override
	public boolean isModifiable(final Object element) {
		// Every element is reported as editable, whatever its type.
		return true;
	}

	@Override
	public boolean isReadOnly(final Object element) {
		return false;
	}

}
