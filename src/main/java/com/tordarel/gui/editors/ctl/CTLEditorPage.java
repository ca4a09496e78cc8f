package com.tordarel.gui.editors.ctl;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.CTLTextEditor;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.GraphEditorPage;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Editor page for {@link MultiPageGraphEditor}. It contains either a {@link CTLEditor} (CTL2) or a
 * {@link CTLTextEditor} (CTL1) responsible for editing a transformation attribute of a component.
 * 
 */
public class CTLEditorPage extends GraphEditorPage {
	
	/**
	 * Localized texts, with the English defaults given here.
	 */
	private static final TextResource errorTitle = GraphEditor.getResources().createText("CTLEditorPage.Error", "Error");
	private static final TextResource cannotOpenMessage = GraphEditor.getResources().createText("CTLEditorPage.CannotOpenTransformation", "Cannot open transformation");
	private static final TextResource cannotSaveMessage = GraphEditor.getResources().createText("CTLEditorPage.CannotSaveTransformation", "Cannot save transformation");
	private static final TextResource noComponentMessage = GraphEditor.getResources().createText("CTLEditorPage.NoComponent", "Component not found");
	private static final TextResource noTransformAttrMessage = GraphEditor.getResources().createText("CTLEditorPage.NoTransformAttr", "Component does not have transformation attribute");
	
	/** Stores ID of editing component */
	private String componentId;
	
	/** Name of attribute that is edited */
	private String transformAttribute;
	
	/** Source editor for attribute value text*/
	private CTLTextEditor textEditor = null;
	
	private CTLEditor graphicalEditor = null;
	
	private Image icon;
	
	private ETLGraph graph;
	
	/** If the editor is new CTL2 editor or old CTL1 editor */
	private boolean isNewCtl;
	
	/** Action bars whose status line is cleared on page change */
	private IActionBars actionBars = null;
	
	/**
	 * Constructs new editor page for transformation component editor 
	 * @param componentID ID of transformation component
	 * @param multipageEditor graph editor containing this page
	 */
	public CTLEditorPage(String componentID, String transformAttribute, MultiPageGraphEditor multipageEditor, Image icon, boolean isNewCTL, String[] outputPortNames) {
		super(multipageEditor);
		componentId = componentID;
		this.transformAttribute = transformAttribute;
		this.graph = multipageEditor.getModel();
		isNewCtl = isNewCTL;
		// Exactly one of the two editors is created and the other stays null. Every method
		// therefore branches on isNewCtl.
		if (isNewCtl) {
			graphicalEditor = new CTLEditor(multipageEditor, graph, outputPortNames, this);
		} else {
			textEditor = new CTLTextEditor(multipageEditor, graph, outputPortNames, this);
		}
		if (icon != null) {
			this.icon = icon;
		} else {
			// This fallback icon is used when the caller passes none.
			this.icon = IconRegistry.getImage("icons/transformers/Reformat-16x16.png");
		}
	}

	/**
	 * @return {@link IContentOutlinePage} for displaying outline in outline view
	 */
	@Override
	public IContentOutlinePage getOutline() {
		if (isNewCtl) {
			return graphicalEditor.getOutline();
		} 
		return textEditor.getSyntaxTreeHandler();
	}
	
	/**
	 * @return ID of component that holds edited attribute.
	 */
	public String getComponentId() {
		return componentId;
	}
	
	/**
	 * @return Name of edited transformation attribute.
	 */
	public String getTransformAttribute() {
		return transformAttribute;
	}



	@Override
	public void dispose() {
	}
	
	/**
	 * @return Editor shown in this page (CTL2 or CTL1 editor)
	 */
	@Override
	public IEditorPart getEditor() {
		if (isNewCtl) {
			return graphicalEditor;
		}
		return textEditor;
	}

	/**
	 * @return Icon used for the page in pages tabs.
	 */
	@Override
	public Image getIcon() {
		return icon;
	}

	/**
	 * @return Title of this page - to be used in pages tabs (name of component + name of attribute)
	 */
	@Override
	public String getTitle() {
		// For example, component "REFORMAT0" with attribute "transform" gives
		// "REFORMAT0:transform".
		return this.componentId + ":" + this.transformAttribute;
	}
	
	/**
	 * Creates input for editor displaying/editing attribute of component
	 * @return input used for editor
	 */
	
	public CTLDocumentInput createEditorInput() {
		// This requires the multi-page editor input to be a file input; any other input fails the
		// cast.
		IFile file = ((IFileEditorInput) multiPageEditor.getEditorInput()).getFile();
		// A fresh input is built on each call from the component ID, the attribute and the graph
		// file. createModel uses such an input to look up the document.
		return new CTLDocumentInput(componentId, transformAttribute, file);
	}
	
	/**
	 * Loads content of edited attribute from component with stored ID to editor
	 * @throws Exception if assigning input to editor fails
	 */
	
	@Override
	public void loadFromModel(ETLGraph graph) throws Exception {
		// The graph is kept so that createModel writes into the same model.
		this.graph = graph;
		ETLComponent component = graph.getComponent(getComponentId());
		// A missing component or attribute shows an error and closes this page instead of loading
		// it.
		if (component == null) {
			ErrorDialog.openError(getEditor().getSite().getShell(), errorTitle.toString(),
					cannotOpenMessage.toString(), new Status(IStatus.ERROR, GuiPlugin.getID(), noComponentMessage.toString() + " : " + getComponentId()));
			multiPageEditor.closeCTLEditor(getComponentId(), getTransformAttribute());
			return;
		}
		ExType transformProp = (ExType) component.getPropertyValue(transformAttribute);
		if (transformProp == null) {
			ErrorDialog.openError(getEditor().getSite().getShell(), errorTitle.toString(),
					cannotOpenMessage.toString(), new Status(IStatus.ERROR, GuiPlugin.getID(), noTransformAttrMessage.toString() + " : " + transformAttribute));
			multiPageEditor.closeCTLEditor(getComponentId(), getTransformAttribute());
			return;
		}
		// The input is assigned before folding or projection is enabled.
		if (isNewCtl) {
			graphicalEditor.setComponent(component);
			graphicalEditor.setInput(createEditorInput());
			graphicalEditor.enableFolding();
		} else {
			textEditor.setComponent(component);
			textEditor.setInput(createEditorInput());
			textEditor.enableProjection();
		}
	}
	
	/**
	 * Writes content of edited attribute from editor to component with stored ID.
	 */
	@Override
	public ETLGraph createModel(ETLGraph graph) throws Exception {
		String transform;
		if (isNewCtl) {
			transform = graphicalEditor.getDocumentProvider().getDocument(createEditorInput()).get();
		} else {
			transform = textEditor.getDocumentProvider().getDocument(createEditorInput()).get();
		}

		// The component is looked up in the graph stored by loadFromModel, not in the parameter,
		// and that stored graph is returned.
		ETLComponent component = this.graph.getComponent(componentId);
		if (component == null) {
			ErrorDialog.openError((isNewCtl ? graphicalEditor.getSite() : textEditor.getSite()).getShell(), errorTitle.toString(),
					cannotSaveMessage.toString(), new Status(IStatus.ERROR, GuiPlugin.getID(), noComponentMessage.toString() + " : " + getComponentId()));
			return this.graph;
		}
		// The current document text replaces the attribute value as a plain ExString.
		component.setPropertyValue(transformAttribute, new ExString(transform));
		return this.graph;
	}
	/**
	 * Sets up text editor action handlers with the editor shown in this page as the active editor.
	 */
	@Override
	public void updateGlobalActions(IActionBars actionsBars) {
		TextEditorActionContributor actionContributor = new TextEditorActionContributor();
		actionContributor.init(actionsBars);
		actionContributor.setActiveEditor(getEditor());
	}
	
	@Override
	public void pageChange() {
		// Status line messages are cleared on page change, but only when action bars are set.
		if (actionBars != null) {
			actionBars.getStatusLineManager().removeAll();
		}
	}
}
