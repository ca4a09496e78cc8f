/*
 * Wraps the XML source text editor as one page of the multi-page graph editor. When the page
 * becomes active, loadFromModel binds the text editor to the multi-page editor's input after a
 * license check that may open an activation wizard. When the page is left while dirty, createModel
 * parses the edited XML back into a graph for the same project. Global actions come from a text
 * editor action contributor, and postSave saves the text editor too.
 */
package com.tordarel.gui.editors;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.LicenseDialog2;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphModelProvider;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.license.LicenseManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditorActionContributor;

public class SourceEditorPage extends GraphEditorPage {
	private Image icon;
	private GraphSourceTextEditor editor;
	private IActionBars actionBars = null;

	public SourceEditorPage(GraphSourceTextEditor editor, MultiPageGraphEditor multipageEditor) {
		super(multipageEditor);

		this.editor = editor;
		icon = IconRegistry.getImage("icons/text_edit.gif");
	}

	@Override
	public IEditorPart getEditor() {
		return editor;
	}

	@Override
	public void loadFromModel(ETLGraph graph) throws Exception {

		// without a license the user is asked for one; the source is loaded only when licensed
		if (!LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			LicenseDialog2.openActivationWizard(shell);
			// let's check the license again
			if (!LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
				// If the license is still missing, the text editor keeps its previous input.
				return;
			}
		}

		editor.setInput(multiPageEditor.getEditorInput());
	}

	@Override
	public ETLGraph createModel(ETLGraph graph) throws Exception {
		// With an expired license the text is not parsed and the graph passed in is returned
		// unchanged, so source edits are not applied.
		if (ExtensionLoader.licenseManager.isExpired(GuiPlugin.getCloverProduct())) {
			return graph;
		}
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		// The whole current text is reparsed, so the result replaces the model entirely rather
		// than merging into it.
		String graphXML = document.get();

		// The new model is loaded against the same project as the old one, taken from the old
		// graph's resource loader.
		ETLGraph result = GraphModelProvider.loadModel(graphXML, (IProject) graph.getResourceLoader().getProjectContainer());
		
		return result;
	}

	@Override
	public org.eclipse.swt.graphics.Image getIcon() {
		return icon;
	}

	@Override
	public String getTitle() {
		return Messages.SourceTabText;
	}

	@Override
	public void dispose() {
		icon.dispose();
	}

	@Override
	public void updateGlobalActions(IActionBars actionsBars) {
		TextEditorActionContributor actionContributor = new TextEditorActionContributor();
		actionContributor.init(actionsBars);
		actionContributor.setActiveEditor(editor);
		// Kept so that pageChange can clear the status line when this page is left.
		actionBars = actionsBars;
	}

	@Override
	public void pageChange() {
		if (actionBars != null) {
			actionBars.getStatusLineManager().removeAll();
		}
	}

	@Override
	public void postSave() {
		// The multi-page editor calls this on the active page after a save completes; this page
		// then saves its text editor as well, with a monitor that nothing cancels.
		editor.doSave(new NullProgressMonitor());
	}
}
