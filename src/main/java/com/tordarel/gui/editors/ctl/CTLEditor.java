package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.CTLSourceViewer;
import com.tordarel.gui.CTLTextEditor;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Editor of a component's CTL2 transformation in the graph editor: the CTL text editor with its
 * syntax-tree outline and folding.
 */
public class CTLEditor extends CTLTextEditor {

	public CTLEditor(MultiPageGraphEditor multipageEditor, ETLGraph graph, String[] outputPortNames, CTLEditorPage page) {
		super(multipageEditor, graph, outputPortNames, page);
	}

	public IContentOutlinePage getOutline() {
		return getSyntaxTreeHandler();
	}

	public void enableFolding() {
		enableProjection();
	}

	public CTLSourceViewer getCTLSourceViewer() {
		return getCTLViewer();
	}

}
