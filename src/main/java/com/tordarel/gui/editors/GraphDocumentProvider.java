/*
 * Supplies the text document for the graph source editor by serializing the multi-page editor's
 * current graph model to XML, not by reading the input element. Saving through this provider
 * writes nothing, and every element is reported as modifiable and not read-only.
 */
package com.tordarel.gui.editors;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.GraphModelProvider;
import com.tordarel.gui.plugin.ExtensionLoader;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;

public class GraphDocumentProvider extends AbstractDocumentProvider {

	private MultiPageGraphEditor editor;
	
	public GraphDocumentProvider(MultiPageGraphEditor multipageEditor) {
		this.editor = multipageEditor;
	}
	
	@Override
	protected IAnnotationModel createAnnotationModel(Object element) throws CoreException {
		return null;
	}

	@Override
	protected IDocument createDocument(Object element) throws CoreException {
		// With an expired license the source page gets an empty document and the model is not
		// serialized.
		if (ExtensionLoader.licenseManager.isExpired(GuiPlugin.getCloverProduct())) {
			return new Document();
		}
		String graphXML = null;
		try {
			// The element argument is not used; the model is taken from the owning editor at the
			// moment the document is created.
			graphXML = GraphModelProvider.storeModel(editor.getModel());
		} catch (IOException e) {
			// A serialization failure surfaces as a CoreException that carries the IOException's
			// message and the exception as its cause.
			throw new CoreException(new Status(IStatus.ERROR, GuiPlugin.getID(), 0, e.getMessage(), e));
		}
		return new Document(graphXML);
	}

	@Override
	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite) throws CoreException {

	}

	@Override
	protected IRunnableContext getOperationRunner(IProgressMonitor monitor) {
		return null;
	}

	@Override
	public boolean isModifiable(Object element) {
		return true;
	}

	@Override
	public boolean isReadOnly(Object element) {
		return false;
	}

}
