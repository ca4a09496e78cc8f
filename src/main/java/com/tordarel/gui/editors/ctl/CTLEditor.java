package com.tordarel.gui.editors.ctl;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.CtlDocumentProvider;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.aldetec.ctl.ASTnode.Node;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.data.Defaults;

/**
 * Editor of a component's CTL2 transformation in the graph editor: the CTL2 source viewer
 * ({@link CtlSourceEditor}) with its configuration (syntax colouring, checking, content assist with
 * the component's port fields), folding, and {@link CtlOutlinePage} as its outline.
 */
public class CTLEditor extends AbstractDecoratedTextEditor {

	public static final TextResource contentAssistHint = GraphEditor.getResources()
			.createText("CTLEditor.ContentAssistHint", "Press CTRL + SPACE for content assist");
	public final static Color hintColor = ColorConstants.gray;

	private final CTLEditorPage ctlPage;
	private final MultiPageGraphEditor multiPageEditor;
	/** Port metadata of the edited component, for checking and content assist */
	private final ComponentMetadataProvider metadataProvider;
	private CtlOutlinePage outline;
	private CtlSourceEditor sourceViewer;
	/** Set by the outline while it moves the editor's highlight, so the move is not fed back to it */
	private boolean selectionInChange = false;

	public CTLEditor(MultiPageGraphEditor multipageEditor, ETLGraph graph, String[] outputPortNames, CTLEditorPage page) {
		this.ctlPage = page;
		this.multiPageEditor = multipageEditor;
		// the text is stored into the component through the multi-page editor
		setDocumentProvider(new CtlDocumentProvider(multipageEditor));
		metadataProvider = new ComponentMetadataProvider(null, outputPortNames);
		setSourceViewerConfiguration(new CtlSourceViewerConfiguration(null, graph, metadataProvider, true, Defaults.DEFAULT_SOURCE_CODE_CHARSET));
	}

	@Override
	public void doSave(IProgressMonitor progressMonitor) {
		super.doSave(progressMonitor);
		multiPageEditor.doSave(progressMonitor);
	}

	@Override
	public void doSaveAs() {
		super.doSaveAs();
		multiPageEditor.doSaveAs();
	}

	/** Sets the component whose ports' metadata the checking and the content assist use. */
	public void setComponent(ETLComponent component) {
		metadataProvider.resetComponent(component);
	}

	public IContentOutlinePage getOutline() {
		if (outline == null) {
			outline = new CtlOutlinePage(this);
		}
		return outline;
	}

	public void enableFolding() {
		sourceViewer.enableProjection();
	}

	public CtlSourceEditor getCTLSourceViewer() {
		return sourceViewer;
	}

	public boolean isSelectionInChange() {
		return selectionInChange;
	}

	public void setSelectionInChange(boolean selectionInChange) {
		this.selectionInChange = selectionInChange;
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);

		// top row: the content assist hint and the button closing this tab
		Composite topComposite = new Composite(composite, SWT.NONE);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		topComposite.setLayout(new GridLayout(2, false));
		Label hintLabel = new Label(topComposite, SWT.NONE);
		hintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		hintLabel.setText(contentAssistHint.toString());
		hintLabel.setForeground(hintColor);
		ToolBar toolbar = new ToolBar(topComposite, SWT.FLAT);
		ToolItem closeItem = new ToolItem(toolbar, SWT.NONE);
		closeItem.setToolTipText("Close");
		closeItem.setImage(IconRegistry.getImage("icons/delete_edit.gif"));
		closeItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				multiPageEditor.closeCTLEditor(ctlPage.getComponentId(), ctlPage.getTransformAttribute());
			}
		});

		super.createPartControl(composite);
		// the editor control created by the base class fills the rest
		Control[] children = composite.getChildren();
		children[children.length - 1].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.layout();

		// folding; enableFolding switches it on once the input is set
		new ProjectionSupport(sourceViewer, getAnnotationAccess(), getSharedColors()).install();
	}

	@Override
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {
		sourceViewer = new CtlSourceEditor(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles, Defaults.DEFAULT_SOURCE_CODE_CHARSET);
		getSourceViewerDecorationSupport(sourceViewer);
		// each check of the code gives the outline the new syntax tree
		sourceViewer.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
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
				int line = ((ITextSelection) event.getSelection()).getStartLine() + 1;
				SimpleNode found = null;
				for (int i = 0; i < root.jjtGetNumChildren(); i++) {
					Node node = root.jjtGetChild(i);
					if (node instanceof SimpleNode && ((SimpleNode) node).getLine() <= line) {
						found = (SimpleNode) node;
					}
				}
				if (found != null) {
					outline.selectNode(found);
				}
			}
		});
		return sourceViewer;
	}
}
