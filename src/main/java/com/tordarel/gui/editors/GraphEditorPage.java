/*
 * Contract for one page of a multi-page graph editor: a page supplies its editor part, icon and
 * title, loads itself from an ETLGraph and builds a model back, and updates global actions, while
 * pageChange, postSave and getOutline are optional hooks.
 */
package com.tordarel.gui.editors;

import com.tordarel.gui.model.ETLGraph;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * <p>a page of the MultiPageGraphEditor
 */
public abstract class GraphEditorPage {

	protected MultiPageGraphEditor multiPageEditor;

	/**
	 * @param multipageEditor main parent of the page
	 */
	public GraphEditorPage(MultiPageGraphEditor multipageEditor) {
		this.multiPageEditor = multipageEditor;
	}

	public abstract IEditorPart getEditor();
	
	public abstract Image getIcon();

	public abstract String getTitle();
	
	public abstract void loadFromModel(ETLGraph graph) throws Exception;
	
	public abstract ETLGraph createModel(ETLGraph graph) throws Exception;
	
	/**
	 * disposes any resources
	 */
	public abstract void dispose();
	
	public void pageChange() {
		
	}

	public void postSave() {
	}
	
	/**
	 * Defaults to null; a page without an outline need not override this.
	 */
	public IContentOutlinePage getOutline() {
		return  null;
	}
	
	public abstract void updateGlobalActions(IActionBars bars);

}
