/*
 * Adapts a GraphEditor to the GraphEditorPage contract of the multi-page editor. Loading pushes an
 * ETLGraph into the editor and redraws it, and saving hands back the editor's own model. The tab's
 * title and icon come from the model's nature descriptor.
 */
package com.tordarel.gui.editors;

import com.tordarel.gui.model.ETLGraph;

import java.util.Iterator;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;

public class GraphicalEditorPage extends GraphEditorPage {

    private GraphEditor editor;

    public GraphicalEditorPage(GraphEditor editor, MultiPageGraphEditor multipageEditor) {
        super(multipageEditor);
        this.editor = editor;
    }

    @Override
    public IEditorPart getEditor() {
        return editor;
    }

    @Override
    public void loadFromModel(ETLGraph graph) {
        editor.setModel(graph);
        editor.refresh();
    }

    @Override
    public ETLGraph createModel(ETLGraph graph) {
        // The argument is ignored; the graphical editor edits its model in place, so its current
        // model is already the result.
        return editor.getModel();
    }

    @Override
    public Image getIcon() {
        return editor.getModel().getNature().getDescriptor().getIcon();
    }

    @Override
    public String getTitle() {
        return editor.getModel().getNature().getDescriptor().getTitle();
    }

    @Override
    public void dispose() {
    }

    @Override
    public void updateGlobalActions(IActionBars bars) {
        editor.updateActions();
        ActionRegistry registry = (ActionRegistry) editor.getAdapter(ActionRegistry.class);
        // After updateActions refreshes their enablement, every action in the editor's registry is
        // installed as the global handler under its own id.
        for (Iterator it = registry.getActions(); it.hasNext(); ) {
            Action action = (Action) it.next();
            bars.setGlobalActionHandler(action.getId(), action);
        }
    }

    @Override
    public void pageChange() {
        editor.updateActions();
    }
}
