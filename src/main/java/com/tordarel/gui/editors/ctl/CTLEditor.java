package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.CTLTextEditor;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.aldetec.ctl.ASTnode.Node;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.data.Defaults;

/**
 * Editor of a component's CTL2 transformation in the graph editor: the CTL2 source viewer
 * ({@link CtlSourceEditor}) with its configuration (syntax colouring, checking, content assist with
 * the component's port fields), folding, and {@link CtlOutlinePage} as its outline.
 */
public class CTLEditor extends CTLTextEditor {

	/** Port metadata of the edited component, for checking and content assist */
	private final ComponentMetadataProvider metadataProvider;
	private CtlOutlinePage outline;
	private CtlSourceEditor sourceViewer;

	/** The text is stored into the component, and saved, through the multi-page editor, as in {@link CTLTextEditor}. */
	public CTLEditor(MultiPageGraphEditor multipageEditor, ETLGraph graph, String[] outputPortNames, CTLEditorPage page) {
		super(multipageEditor, graph, outputPortNames, page);
		// The provider starts with a null component; setComponent gives it the edited component
		// later.
		metadataProvider = new ComponentMetadataProvider(null, outputPortNames);
		// The configuration gets this same provider instance, so setComponent changes what
		// checking and content assist see without rebuilding the configuration.
		setSourceViewerConfiguration(new CtlSourceViewerConfiguration(null, graph, metadataProvider, true, Defaults.DEFAULT_SOURCE_CODE_CHARSET));
	}

	/** Sets the component whose ports' metadata the checking and the content assist use. */
	public void setComponent(ETLComponent component) {
		metadataProvider.resetComponent(component);
	}

	public IContentOutlinePage getOutline() {
		// Created on first request and reused afterwards, so the listeners below see null until
		// the outline is first asked for.
		if (outline == null) {
			outline = new CtlOutlinePage(this);
		}
		return outline;
	}

	public void enableFolding() {
		// sourceViewer is only set in createSourceViewer; calling this before the part control is
		// created throws NullPointerException.
		sourceViewer.enableProjection();
	}

	public CtlSourceEditor getCTLSourceViewer() {
		return sourceViewer;
	}

	/**
	 * The top row, text and folding of {@link CTLTextEditor}; its status icon and text, which only the older CTL's
	 * parser updates, are dropped, leaving the content assist hint and the button closing this tab.
	 */
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// The editor's composite is the last child of parent and the top row is its first child;
		// this follows CTLTextEditor's widget layout and breaks if that changes.
		Composite topComposite = (Composite) ((Composite) parent.getChildren()[parent.getChildren().length - 1]).getChildren()[0];
		// Child 1 is disposed before child 0; disposing 0 first would shift the old child 1 down
		// to index 0 and the second call would dispose the wrong control.
		topComposite.getChildren()[1].dispose();
		topComposite.getChildren()[0].dispose();
		((GridLayout) topComposite.getLayout()).numColumns = 2;
		// The two remaining controls, the hint and the close button, fill the two columns; the
		// hint, now child 0, takes the spare width.
		topComposite.getChildren()[0].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		topComposite.layout();
	}

	@Override
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {
		sourceViewer = new CtlSourceEditor(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles, Defaults.DEFAULT_SOURCE_CODE_CHARSET);
		getSourceViewerDecorationSupport(sourceViewer);
		// each check of the code gives the outline the new syntax tree
		sourceViewer.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The outline may not be created yet, or its control not built; the tree is then
				// not pushed.
				if (outline != null && outline.getControl() != null) {
					outline.setModel(sourceViewer.getRootNode());
				}
			}
		});
		// the outline follows the caret: the last top-level node starting on or before its line
		sourceViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				SimpleNode root = sourceViewer.getRootNode();
				if (outline == null || outline.getControl() == null || root == null || !(event.getSelection() instanceof ITextSelection)) {
					return;
				}
				// Text selection lines count from 0; the +1 matches the node lines, which count
				// from 1.
				int line = ((ITextSelection) event.getSelection()).getStartLine() + 1;
				SimpleNode found = null;
				// Every child is scanned and the last match wins, which is the nearest node above
				// the caret as long as the children come in source order.
				for (int i = 0; i < root.jjtGetNumChildren(); i++) {
					Node node = root.jjtGetChild(i);
					if (node instanceof SimpleNode && ((SimpleNode) node).getLine() <= line) {
						found = (SimpleNode) node;
					}
				}
				// With the caret above the first top-level node nothing matches and the outline
				// selection is left unchanged.
				if (found != null) {
					outline.selectNode(found);
				}
			}
		});
		return sourceViewer;
	}
}
