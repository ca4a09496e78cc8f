/*
 * Text viewer for CTL source with error annotations, folding, line numbers, editing actions and a
 * context menu. The public constructor that takes ctlSource builds its own partitioned document
 * and annotation model. It installs rulers, projection and cursor-line and margin painting, then
 * configures the viewer with a CTLSourceConfiguration. The other public constructor only sets up
 * rulers, annotations, actions and key handling. The configuration's reconciler reports each parse
 * through onParseError, which replaces the error annotations, keeps the latest successful parser
 * and tree, and notifies registered modify listeners.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.utils.EditorPreferences;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationBarHoverManager;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.actions.TextViewerAction;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.aldetec.interpreter.ASTnode.SimpleNode;
import org.aldetec.interpreter.ParseException;
import org.aldetec.interpreter.Token;
import org.aldetec.interpreter.TransformLangParser;

public class CTLSourceViewer extends ProjectionViewer implements ParseListener {
	
	private static final String CURRENT_LINE_KEY = "currentLine"; //$NON-NLS-1$
	private static final String CURRENT_LINE_COLOR_KEY = "currentLineColor"; //$NON-NLS-1$
	private static final String PRINT_MARGIN_KEY = "printMargin"; //$NON-NLS-1$
	private static final String PRINT_MARGIN_COLOR_KEY = "printMarginColor"; //$NON-NLS-1$
	private static final String PRINT_MARGIN_COLUMN_KEY = "printMarginColumn"; //$NON-NLS-1$
	private static final int OVERVIEW_HEADER_WIDTH = 12;
	/**
	 * Maximum number of undo steps kept by the undo manager that the document-owning constructor
	 * installs.
	 */
	private static final int UNDO_LIMIT = 100;
	
	private static final Color ERROR_COLOR = ColorConstants.red;
	private static final Image ERROR_ICON = IconRegistry.getImage("icons/error.gif");
	private static final String ERROR_ANNOTATION_TYPE = "ctl.error"; //$NON-NLS-1$
	
	private static final String CONTENT_ASSIST_ACTION_ID = "content.assist";

	/**
	 * The document-owning constructor always ORs these into the caller's styles.
	 */
	private static int EXTRA_STYLES = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION;
	
	private IAnnotationAccess annotationAccess;
	private SourceViewerDecorationSupport decorationSupport;
	
	/**
	 * Notified after every parse report, each time with a null event.
	 */
	private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();
	
	/**
	 * State from the last onParseError. parser and rootNode change only on a successful parse, so
	 * after a failed parse they still hold the previous good result while parseError holds the
	 * failure.
	 */
	private ParseException parseError;
	private TransformLangParser parser;
	private SimpleNode rootNode;
	
	private Map<String, IAction> actions = new HashMap<String, IAction>();
	
	/**
	 * True only for viewers built with their own document; it turns on the undo and redo shortcuts
	 * in the key listener.
	 */
	private boolean ctlMode = false;
	
	/**
	 * Creates a viewer without a document of its own; only the rulers,
	 * actions and key handling are set up.
	 */
	public CTLSourceViewer(Composite parent, IVerticalRuler verticalRuler,
			IOverviewRuler overviewRuler, boolean showAnnotationsOverview,
			int styles) {
		super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles);
		createActions();
		// verticalRuler must be a CompositeRuler and overviewRuler must be non-null, because
		// setupViewer casts the first and registers annotation types on the second.
		setupViewer(verticalRuler, overviewRuler);
	}
	
	public CTLSourceViewer(Composite parent, String ctlSource,
			TransformLangParser parentParser, boolean showAnnotationsOverview,
			IMetadataProvider metadataProvider, ETLGraph graph, 
			boolean isFullTransform, int styles) {
		// Supplies a fresh composite ruler and a 12-pixel overview ruler that uses the shared
		// editor colors.
		this(parent, ctlSource, parentParser, new CompositeRuler(), 
				new OverviewRuler(null, 
						OVERVIEW_HEADER_WIDTH, EditorsUI.getSharedTextColors()),
				showAnnotationsOverview, graph, metadataProvider, isFullTransform, styles);
	}
	
	private CTLSourceViewer(Composite parent, String ctlSource,
			TransformLangParser parentParser, CompositeRuler verticalRuler, 
			IOverviewRuler overviewRuler, boolean showAnnotationsOverview, 
			ETLGraph graph, IMetadataProvider metadataProvider, 
			boolean isFullTransform, int styles) {
		super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, 
				styles | EXTRA_STYLES);
		ctlMode = true;
		
		// The partitioner is connected before the document is set, so the document is already
		// partitioned when the viewer and its configuration first read it.
		Document document = new Document(ctlSource);
		CommentPartitioner partitioner = new CommentPartitioner();
		document.setDocumentPartitioner(partitioner);
		partitioner.connect(document);
		setDocument(document, new AnnotationModel());
		// This must run before the steps below. It creates annotationAccess, which projection and
		// decoration support use. It also puts the annotation column at ruler index 0, so the line
		// numbers added next sit at index 1, to its right.
		setupViewer(verticalRuler, overviewRuler);
		LineNumberRulerColumn lineNumberColumn = new LineNumberRulerColumn();
		verticalRuler.addDecorator(1, lineNumberColumn);
		ProjectionSupport projectionSupport = new ProjectionSupport(this, 
				annotationAccess, EditorsUI.getSharedTextColors());
		projectionSupport.install();
		doOperation(ProjectionViewer.TOGGLE);
		enableProjection();
		// Needs the annotationAccess and overview ruler that setupViewer has already prepared.
		installDecorationSupport(overviewRuler);
		
		// The anonymous subclass only changes the undo manager, capping undo history at UNDO_LIMIT
		// (100) steps.
		configure(new CTLSourceConfiguration(
				parentParser, graph, metadataProvider, isFullTransform) {
			@Override
			public IUndoManager getUndoManager(ISourceViewer sourceViewer) {
				return new TextViewerUndoManager(UNDO_LIMIT);
			}
		});
		
		createActions();
		createContextMenu();
		activatePlugins();
	}
	
	//install cursor and margin painting support
	private void installDecorationSupport(IOverviewRuler overviewRuler) {
		// Reads the current-line and print-margin settings from the shared editors preference
		// store under these keys.
		decorationSupport = new SourceViewerDecorationSupport(this, 
				overviewRuler, annotationAccess, EditorsUI.getSharedTextColors());
		decorationSupport.setCursorLinePainterPreferenceKeys(
				CURRENT_LINE_KEY, CURRENT_LINE_COLOR_KEY);
		decorationSupport.setMarginPainterPreferenceKeys(PRINT_MARGIN_KEY, 
				PRINT_MARGIN_COLOR_KEY, PRINT_MARGIN_COLUMN_KEY);
		decorationSupport.install(EditorsUI.getPreferenceStore());
	}
	
	@Override
	protected void handleDispose() {
		// decorationSupport exists only for viewers built by the document-owning constructor, so
		// it may be null here.
		if(decorationSupport != null) decorationSupport.dispose();
		super.handleDispose();
	}
	
	/**
	 * Creates the text editing actions and keeps them updated on text
	 * and selection changes.
	 */
	private void createActions() {
		TextViewerAction action = new TextViewerAction(this, ITextOperationTarget.UNDO);
		action.setText("&Undo");
		actions.put(ITextEditorActionConstants.UNDO, action);
		
		action = new TextViewerAction(this, ITextOperationTarget.REDO);
		action.setText("&Redo");
		actions.put(ITextEditorActionConstants.REDO, action);
		
		action = new TextViewerAction(this, ITextOperationTarget.COPY);
		action.setText("&Copy");
		actions.put(ITextEditorActionConstants.COPY, action);
		
		action = new TextViewerAction(this, ITextOperationTarget.CUT);
		action.setText("Cu&t");
		actions.put(ITextEditorActionConstants.CUT, action);
		
		action = new TextViewerAction(this, ITextOperationTarget.PASTE);
		action.setText("&Paste");
		actions.put(ITextEditorActionConstants.PASTE, action);
		
		action = new TextViewerAction(this, ITextOperationTarget.SELECT_ALL);
		action.setText("Select &All");
		actions.put(ITextEditorActionConstants.SELECT_ALL, action);
		
		action = new TextViewerAction(this, ITextOperationTarget.SHIFT_RIGHT);
		action.setText("Shift Right");
		actions.put("ShiftRight", action);

		action = new TextViewerAction(this, ITextOperationTarget.SHIFT_LEFT);
		action.setText("Shift Left");
		actions.put("ShiftLeft", action);
		
		// Stored under the literal "content.assist", which equals the CONTENT_ASSIST_ACTION_ID the
		// key listener looks up.
		action = new TextViewerAction(this, ISourceViewer.CONTENTASSIST_PROPOSALS);
		action.setText("Content Assist Proposals");
		actions.put("content.assist", action);
		
		// Registered for lookup by id only; it is not added to the context menu.
		IAction functionSelectionAction = new CtlFunctionSelectionAction(this);
		actions.put(CtlFunctionSelectionAction.ACTION_ID, functionSelectionAction);
		
		addTextListener(new ITextListener() {

			@Override
			public void textChanged(TextEvent event) {
				// Only real document changes refresh the actions; a text event without a document
				// event, such as a redraw, is ignored.
				if (event.getDocumentEvent() != null) updateActions();			
			}
			
		});
		
		addPostSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Selection changes can change whether copy and cut apply, so the actions are
				// refreshed here too.
				updateActions();
			}
		});
	}
	
	private void createContextMenu() {
		MenuManager manager = new MenuManager(null, null);
		// The menu is emptied each time it opens and refilled by fillContextMenu.
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new IMenuListener() {				
			@Override
			public void menuAboutToShow(IMenuManager mgr) {
				fillContextMenu(mgr);
			}
		});
		StyledText text = getTextWidget();
		Menu menu = manager.createContextMenu(text);
		text.setMenu(menu);
	}
	
	private void fillContextMenu(IMenuManager menu) {
		// Each group is first added as a marker or separator and then filled, because
		// appendToGroup needs the named group to exist.
		menu.add(new GroupMarker("group.undo"));
		menu.appendToGroup("group.undo", actions.get(ITextEditorActionConstants.UNDO));
		menu.appendToGroup("group.undo", actions.get(ITextEditorActionConstants.REDO));

		menu.add(new Separator("group.edit"));
		menu.appendToGroup("group.edit", actions.get(ITextEditorActionConstants.CUT));
		menu.appendToGroup("group.edit", actions.get(ITextEditorActionConstants.COPY));
		menu.appendToGroup("group.edit", actions.get(ITextEditorActionConstants.PASTE));
		menu.appendToGroup("group.edit", actions.get(ITextEditorActionConstants.SELECT_ALL));

		menu.add(new Separator("group.reorganize"));
		menu.appendToGroup("group.reorganize", actions.get("ShiftLeft"));
		menu.appendToGroup("group.reorganize", actions.get("ShiftRight"));
	}
	
	/**
	 * Update all actions defined in createActions().
	 */
	protected void updateActions() {
		// Iterates over a copy of the map's values; only actions that implement IUpdate re-check
		// their enablement.
		List<IAction> allActions = new ArrayList<IAction>(actions.values());
		for (IAction action : allActions) {
			if (action instanceof IUpdate) ((IUpdate) action).update();
		}
	}
	
	/**
	 * Some initialization that must be done with and without document
	 */
	private void setupViewer(IVerticalRuler verticalRuler, IOverviewRuler overviewRuler) {
		getTextWidget().setFont(JFaceResources.getTextFont());
		setupAnnotations(verticalRuler, overviewRuler);
		installKeyListener();
	}
	
	private void setupAnnotations(IVerticalRuler verticalRuler, IOverviewRuler overviewRuler) {
		//setup appearance of annotations in the overview ruler
		overviewRuler.addAnnotationType(ERROR_ANNOTATION_TYPE);
		overviewRuler.addHeaderAnnotationType(ERROR_ANNOTATION_TYPE);
		// Layer 3 matches ErrorAnnotation.getLayer.
		overviewRuler.setAnnotationTypeLayer(ERROR_ANNOTATION_TYPE, 3);
		overviewRuler.setAnnotationTypeColor(ERROR_ANNOTATION_TYPE, ERROR_COLOR);
		
		//set drawing of squiggles in the text
		annotationAccess = new DefaultMarkerAnnotationAccess();
		AnnotationPainter painter = new AnnotationPainter(this, annotationAccess);
		painter.addAnnotationType(ERROR_ANNOTATION_TYPE);
		painter.setAnnotationTypeColor(ERROR_ANNOTATION_TYPE, ERROR_COLOR);
		// The painter underlines error annotations in the text with ERROR_COLOR.
		addPainter(painter);
		
		//drawing of error icons in the annotation bar
		CompositeRuler compositeRuler = ((CompositeRuler) verticalRuler);
		// Error icons go in a 16-pixel column at index 0 of the composite ruler, which the cast
		// above requires the vertical ruler to be.
		AnnotationRulerColumn annotationRuler = new AnnotationRulerColumn(16,
				annotationAccess);
		annotationRuler.addAnnotationType(ERROR_ANNOTATION_TYPE);
		compositeRuler.addDecorator(0, annotationRuler);		
		
		//hover in the annotation bar
		AnnotationBarHoverManager annotationHoverManager = 
			new AnnotationBarHoverManager(compositeRuler, this,
				new DefaultAnnotationHover(), new IInformationControlCreator() {
					public IInformationControl createInformationControl(Shell parent) {
						return new DefaultInformationControl(parent);
					}
				});
		// Hovering an error icon in that column shows the annotation's message in a default
		// information control.
		annotationHoverManager.install(annotationRuler.getControl());
	}
	
	private void installKeyListener() {
		getTextWidget().addKeyListener(new EditorKeyListener());
	}

	@Override
	public void onParseError(TransformLangParser parser, 
			SimpleNode rootNode, ParseException parseException) {
		// The cast assumes an AnnotationModel; a viewer without a document has no model, so it
		// ignores parse reports.
		AnnotationModel annotationModel = (AnnotationModel) getAnnotationModel();
		if (annotationModel == null) return;
		// Old annotations are cleared on every report, so a later successful parse removes the
		// previous error.
		annotationModel.removeAllAnnotations();
		if (parser != null) {
			this.parser = parser;
			this.rootNode = rootNode;
			parseError = null;
			// Forces the whole text to be recolored after a successful parse.
			invalidateTextPresentation();
		} else if (parseException != null) {
			parseError = parseException;
			showParseError(parseException);
		}
		fireModifyListeners();
	}
	
	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}
	
	public void removeModifyListener(ModifyListener listener) {
		modifyListeners.remove(listener);
	}
	
	private void fireModifyListeners() {
		for (ModifyListener listener : modifyListeners) {
			// Listeners receive a null event and must not dereference it.
			listener.modifyText(null);
		}
	}
	
	public ParseException getParseException() {
		return parseError;
	}
	
	public TransformLangParser getParser() {
		return parser;
	}
	
	public SimpleNode getRootNode() {
		return rootNode;
	}
	
	/**
	 * Show error annotation and squiggles in the text
	 */
	private void showParseError (ParseException error) {
		Position position;
		ErrorAnnotation annotation;
		((AnnotationModel) getAnnotationModel()).removeAllAnnotations();
		if (error == null) return;
		// In a JavaCC ParseException, currentToken is the last token consumed and its next token,
		// when present, is the one that failed, so that token is underlined.
		Token token = error.currentToken;
		if (token == null) return;
		if (token.next != null) token = token.next;
		int startPosition = 0, endPosition = 0;
		try {
			startPosition = getDocument().getLineOffset(token.beginLine - 1) + token.beginColumn - 1;
			endPosition = getDocument().getLineOffset(token.endLine - 1) + token.endColumn;
		} catch (BadLocationException e) {
			e.printStackTrace();
			return;
		}
		if (startPosition >= 0) {
			annotation = new ErrorAnnotation(error.getMessage());
			position = new Position(startPosition, endPosition - startPosition);
			getAnnotationModel().addAnnotation(annotation, position);
		}
	}

	/**
	 * Error annotation that paints the error icon itself, centered at the top of the given bounds,
	 * and is marked not persistent.
	 */
	private static class ErrorAnnotation extends Annotation implements IAnnotationPresentation {

		public ErrorAnnotation(String text) {
			super(ERROR_ANNOTATION_TYPE, false, text);
		}

		@Override
		public int getLayer() {
			return 3;
		}
		
		@Override
		public void paint (GC gc, Canvas canvas, Rectangle bounds) {
		    ImageUtilities.drawImage(ERROR_ICON, gc, canvas, bounds, SWT.CENTER, SWT.TOP);
		}
		
	}
	
	private class EditorKeyListener extends KeyAdapter {
		
		@Override
		public void keyPressed(KeyEvent e){
			//modifier + space opens content assist
			if (e.keyCode == SWT.SPACE && (e.stateMask 
					& EditorPreferences.getShortcutModifierMask()) != 0) {
				runAction(CONTENT_ASSIST_ACTION_ID);
				
			//undo and redo keys are handled here only for viewers with their own document
			} else if (ctlMode && isUndoKey(e)) {
				runAction(ITextEditorActionConstants.UNDO);
			} else if (ctlMode && isRedoKey(e)) {
				runAction(ITextEditorActionConstants.REDO);
			}
		}

		private void runAction(String actionID) {
			// Every id passed here is registered by createActions, which both document-building
			// constructors call.
			IAction action = actions.get(actionID);
			if (action.isEnabled()) action.run();
			// Enablement is refreshed after every shortcut, whether or not the action ran.
			updateActions();
		}

		private boolean isUndoKey(KeyEvent e) {
			// True when the preferred shortcut modifier is held together with Z in either case;
			// isRedoKey does the same for Y.
			return (e.stateMask & EditorPreferences.getShortcutModifierMask()) > 0 && 
				(e.keyCode == 'z' || e.keyCode == 'Z');
		}
		
		private boolean isRedoKey(KeyEvent e) {
			return (e.stateMask & EditorPreferences.getShortcutModifierMask()) > 0 && 
			(e.keyCode == 'y' || e.keyCode == 'Y');
		}		
		
	}

}
