/*
 * Hosts a CTL text editor page inside a multi-page graph editor. It puts a status bar above the
 * inherited text area: an icon, a validity message, a content-assist hint and a close button. It
 * also turns on folding in the source viewer. On each text change, ParseValidationListener reads
 * the parse result held by the CTLSourceViewer and either sends it to the outline page or shows
 * the parse error. When the caret moves, the top-level syntax node starting at or before the caret
 * line is revealed in the outline. Saving runs the inherited save first and then the multi-page
 * editor's save.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.editors.ctl.CTLEditorPage;
import com.tordarel.gui.editors.ctl.ComponentMetadataProvider;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.utils.IconRegistry;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;
import org.aldetec.interpreter.ASTnode.Node;
import org.aldetec.interpreter.ASTnode.SimpleNode;
import org.aldetec.interpreter.ParseException;
import org.aldetec.interpreter.TransformLangParser;

/**
 * Text editor whose document provider and source configuration both come from the owning
 * multi-page editor and graph.
 */
public class CTLTextEditor extends AbstractDecoratedTextEditor {

	/**
	 * Colors the status label: red for a parse error.
	 */
	private final static Color errorColor = ColorConstants.red;
	/**
	 * Resolved once, when the class is loaded, from the default display's widget foreground color.
	 */
	private final static Color validColor = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);

	/**
	 * The two icons that ParseValidationListener swaps on statusIcon, depending on whether the
	 * text parses.
	 */
	private final static Image errorIcon = IconRegistry.getImage("icons/error.gif");
	private final static Image infoIcon = IconRegistry.getImage("icons/information.gif");

	private final static TextResource okText = GraphEditor.getResources()
			.createText("CTLEditor.OkText", "Transformation is valid");
	public static final TextResource contentAssistHint = GraphEditor.getResources()
			.createText("CTLEditor.ContentAssistHint", "Press CTRL + SPACE for content assist");
	public final static Color hintColor = ColorConstants.gray;

	/**
	 * Supplies the component id and transform attribute that the close button passes to
	 * multiPageEditor.closeCTLEditor.
	 */
	private CTLEditorPage ctlPage;
	private MultiPageGraphEditor multiPageEditor;

	/**
	 * Created lazily by getSyntaxTreeHandler. The caret listener does nothing while this is null,
	 * so the outline follows the caret only after something has asked for it.
	 */
	private CtlOutlinePage syntaxTreeHandler;
	private CTLSourceConfiguration sourceConfiguration;
	private ProjectionSupport projectionSupport;
	private Label statusLabel;
	private Label statusIcon;

	// state if selection inside text editor or inside source tree viewer is in change
	private boolean selectionInChange = false;
	/**
	 * The viewer built in createSourceViewer. The caret listener reads its parsed root node
	 * directly.
	 */
	private CTLSourceViewer sourceViewer;

	/**
	 * metadata provider instance for builder, assist, formatter and proposals providers
	 */
	private ComponentMetadataProvider metadataProvider;
	
	
	
	/**
	 * The document provider and source configuration must be set here, before createPartControl
	 * builds the viewer. The metadata provider starts with a null component until setComponent is
	 * called.
	 */
	public CTLTextEditor(MultiPageGraphEditor multipageEditor, ETLGraph graph, String[] outputPortNames, CTLEditorPage page) {
		super();
		this.ctlPage = page;
		this.multiPageEditor = multipageEditor;

		setDocumentProvider(new CtlDocumentProvider(multipageEditor));

		// prepare the metadata provider
		metadataProvider = new ComponentMetadataProvider(null, outputPortNames);
		
		// prepare and assign the source configuration for the viewer
		sourceConfiguration = new CTLSourceConfiguration(null, graph, metadataProvider, true);
		// The configuration gets the same metadataProvider, so a later setComponent affects
		// content assist and formatting through it.
		setSourceViewerConfiguration(sourceConfiguration);
	}
	
	@Override
	public void doSave(IProgressMonitor progressMonitor) {
		super.doSave(progressMonitor);
		// The editor's own document is saved first, then the whole multi-page editor.
		multiPageEditor.doSave(progressMonitor);
	}
	
	@Override
	public void doSaveAs() {
		super.doSaveAs();
		multiPageEditor.doSaveAs();
	}
	
	/**
	 * Sets etl component to assist, formatter and proposals providers to provide correct values
	 * to the user.
	 * @param component
	 */
	public void setComponent(ETLComponent component) {
		// Resets the component on the provider shared with sourceConfiguration, so assist and
		// proposals use the new component's metadata without rebuilding the configuration.
		metadataProvider.resetComponent(component);
	}

	/**
	 * Signals that the selection in text editor is in change.
	 * @param selectionInChange
	 */
	public void setSelectionInChange(boolean selectionInChange) {
		// Only stored here. Nothing in this class reads it apart from the getter.
		this.selectionInChange = selectionInChange;
	}
	
	/**
	 * Returns <code>true</code> if selection is in change.
	 * @return
	 */
	public boolean isSelectionInChange() {
		return selectionInChange;
	}
	
	public CTLSourceViewer getCTLViewer() {
		// The cast holds because createSourceViewer always returns a CTLSourceViewer.
		return (CTLSourceViewer) super.getSourceViewer();
	}

	public CtlOutlinePage getSyntaxTreeHandler() {
		if(syntaxTreeHandler == null) {
			syntaxTreeHandler = new CtlOutlinePage(this);
		}
		return syntaxTreeHandler;
	}

	@Override
	public void createPartControl(Composite parent) {
		
		// One column with no margins or spacing, so the status bar and the text area stack flush
		// against each other.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		
		Composite topComposite = new Composite(composite, SWT.NONE);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		layout = new GridLayout();
		// Four columns for the icon, message, hint and toolbar. Only the message grabs extra
		// width, which pushes the hint and close button to the right.
		layout.numColumns = 4;
		topComposite.setLayout(layout);
		
		statusIcon = new Label(topComposite, SWT.NONE);
		statusIcon.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		statusIcon.setImage(IconRegistry.getImage("icons/information.gif"));
		
		statusLabel = new Label(topComposite, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		statusLabel.setText(okText.toString());

		Label hintLabel = new Label(topComposite, SWT.NONE);
		hintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		hintLabel.setText(contentAssistHint.toString());
		hintLabel.setForeground(hintColor);
		
		ToolBar toolbar = new ToolBar(topComposite, SWT.FLAT);
		toolbar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		ToolItem closeItem = new ToolItem(toolbar, SWT.NONE);
		closeItem.setToolTipText("Close");
		closeItem.setImage(IconRegistry.getImage("icons/delete_edit.gif"));
		closeItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closes this page by the component id and transform attribute that identify it in
				// the multi-page editor.
				multiPageEditor.closeCTLEditor(ctlPage.getComponentId(), ctlPage.getTransformAttribute());
			}
		});

		// The inherited text area is created inside composite after topComposite, which makes it
		// composite's second child.
		super.createPartControl(composite);
		
		// The inherited control needs GridData that grabs both directions to fill the space left
		// below the status bar. layout() then applies the new data.
		Control[] children = composite.getChildren();
		if (children.length >= 2) {
			Control control = children[1];
			control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			composite.layout();
		}
		
		ProjectionViewer viewer = (ProjectionViewer) getSourceViewer();
			
		// Projection support can only be installed once the viewer exists, so this comes after
		// super.createPartControl.
		projectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
		projectionSupport.install();
		
		// toggle projection mode
		viewer.doOperation(ProjectionViewer.TOGGLE);
		
		// Projection was enabled in createSourceViewer and toggled above. Enabling it again here
		// leaves the viewer in projection mode.
		enableProjection();
	}
	
	@Override
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {

		// Built with the editor's overview ruler and its current visibility, so the decorations of
		// the inherited editor still apply.
		sourceViewer = new CTLSourceViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);
		
		// listen for text modification
		sourceViewer.addModifyListener(new ParseValidationListener());
		
		// ensure decoration support has been created and configured.
		getSourceViewerDecorationSupport(sourceViewer);

		// Enabled on the new viewer before any listener can react to content.
		sourceViewer.enableProjection();
		
		// Post-selection events arrive after the caret settles, so the outline is not updated on
		// every intermediate move.
		sourceViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (syntaxTreeHandler == null)
					return;
				
				ISelection sel = event.getSelection();
				if (sel instanceof ITextSelection) {
					ITextSelection selection = (ITextSelection) sel;
					int line = selection.getStartLine() + 1;
					SimpleNode rootNode = sourceViewer.getRootNode();
					if (rootNode == null) {
						return;
					}

					SimpleNode prevNode = null;
					int childCount = rootNode.jjtGetNumChildren();
					for (int i = 0; i < childCount; i++) {
						Node node = rootNode.jjtGetChild(i);
						if (node instanceof SimpleNode) {
							SimpleNode simpleNode = (SimpleNode) node;
							if (simpleNode.getLineNumber() > line) {
								if (prevNode != null) {
									syntaxTreeHandler.revealNode(prevNode);
								}
								return;
							}
							prevNode = simpleNode;
						}
					}
					if (prevNode != null) {
						syntaxTreeHandler.revealNode(prevNode);
					}
				}
			}
		});
		return sourceViewer;
	}
	
	public void enableProjection() {
		// Re-enables folding on the current viewer. createPartControl calls it after toggling
		// projection.
		ProjectionViewer viewer = (ProjectionViewer) getSourceViewer();
		viewer.enableProjection();
	}

	/**
	 * Runs on every modification. It does no parsing itself but reads the parser, root node and
	 * exception that the viewer currently holds.
	 */
	private class ParseValidationListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			CTLSourceViewer viewer = (CTLSourceViewer) getSourceViewer();
			
			TransformLangParser parser = viewer.getParser();
			SimpleNode rootNode = viewer.getRootNode();
			ParseException parseException = viewer.getParseException();

			// A null exception means the text is valid CTL, so the outline gets the new tree and
			// the status resets.
			if (parseException == null) {
				// input is valid CTL
				
				// update outliner data
				getSyntaxTreeHandler().setInput(parser, rootNode);

				// print success status message
				statusIcon.setImage(infoIcon);
				// The tooltip repeats the success text, replacing any earlier multi-line error
				// tooltip.
				statusLabel.setText(okText.toString());
				statusLabel.setToolTipText(okText.toString());
				statusLabel.setForeground(validColor);
			} else {
				// input contains error
				
				String errorMessage = parseException.getMessage();
				
				// The outline is left as it was, so it keeps showing the last tree that parsed.
				statusIcon.setImage(errorIcon);
				
				// if multiline message, print only the first line on the status bar
				String firstLine = null;
				try {
					firstLine = new LineNumberReader(new StringReader(errorMessage)).readLine();
				} catch (IOException ex) {
					// Reading from a StringReader gives no real I/O failure. If one is reported,
					// the whole message is shown.
					firstLine = errorMessage;
				}
				statusLabel.setText(firstLine);
				statusLabel.setToolTipText(errorMessage);
				
				// mark the error message
				statusLabel.setForeground(errorColor);
			}
		}
	}

}
