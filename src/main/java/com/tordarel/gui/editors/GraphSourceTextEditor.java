/*
 * Text editor for the graph source page, reading its document through a GraphDocumentProvider tied
 * to the multi-page editor and forwarding outline-page requests to the graphical editor, so both
 * pages show the same outline.
 */
package com.tordarel.gui.editors;

import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class GraphSourceTextEditor extends TextEditor {

    private MultiPageGraphEditor multiPageEditor;

    public GraphSourceTextEditor(MultiPageGraphEditor multiPageEditor) {
        super();
        this.multiPageEditor = multiPageEditor;
        setDocumentProvider(new GraphDocumentProvider(multiPageEditor));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAdapter(Class adapter) {
        if (adapter == IContentOutlinePage.class) {
            return multiPageEditor.getGraphEditor().getAdapter(adapter);
        }

        return super.getAdapter(adapter);
    }
}
