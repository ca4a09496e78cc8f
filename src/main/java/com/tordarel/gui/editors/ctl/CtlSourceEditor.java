/*
 * Embeds a CTL source editor in an SWT composite on top of a folding-capable projection viewer,
 * with line numbers, error and warning annotations in both rulers, a right-click edit menu and
 * keyboard shortcuts. The private constructor builds everything in a fixed order: the document
 * with its partitioner, then rulers and annotation access, projection, decorations, the source
 * configuration, and last the actions and context menu. Compile results arrive through checkNode,
 * which stores the compiler and syntax tree, turns error messages into annotations via showErrors
 * and then notifies registered modify listeners. The set* methods change parts of the shared
 * configuration and re-apply it, but only when a configuration exists.
 */
package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.CtlFunctionSelectionAction2;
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
import org.eclipse.jface.text.IDocumentPartitioner;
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
import org.eclipse.jface.text.source.SourceViewerConfiguration;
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
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.ErrorLocation;
import org.aldetec.ctl.ErrorMessage;
import org.aldetec.ctl.TLCompiler;

public class CtlSourceEditor extends ProjectionViewer implements NodeChecker {
	
	// text editor preference store keys
	private static final String CURRENT_LINE_KEY = "currentLine"; //$NON-NLS-1$
	/**
	 * These keys name the cursor-line and print-margin settings that setupDecorationSupport reads
	 * from the shared editors preference store.
	 */
	private static final String CURRENT_LINE_COLOR_KEY = "currentLineColor"; //$NON-NLS-1$
	private static final String PRINT_MARGIN_KEY = "printMargin"; //$NON-NLS-1$
	private static final String PRINT_MARGIN_COLOR_KEY = "printMarginColor"; //$NON-NLS-1$
	private static final String PRINT_MARGIN_COLUMN_KEY = "printMarginColumn"; //$NON-NLS-1$
	
	/**
	 * Width in pixels of the overview ruler that the public full constructor creates.
	 */
	private static final int OVERVIEW_RULER_WIDTH = 12;
	
	/**
	 * Number of undo steps kept by the undo manager that createConfiguration installs.
	 */
	protected static final int UNDO_HISTORY_SIZE = 100;
	
	private static final Color ERROR_COLOR = ColorConstants.red; 
	private static final Color WARNING_COLOR = ColorConstants.orange; 
	
	/**
	 * Loaded once for the class; CtlAnnotation.paint draws one of these in the annotation ruler
	 * column.
	 */
	private static final Image ERROR_IMAGE = IconRegistry.getImage("icons/error.gif"); //$NON-NLS-1$ 
	private static final Image WARNING_IMAGE = IconRegistry.getImage("icons/warning.gif"); //$NON-NLS-1$ 

	/**
	 * The rulers, the painter and CtlAnnotation must all use these same ids, because the rulers
	 * and painter are told which types to draw.
	 */
	private static final String ERROR_ANNOTATION_TYPE = "ctl.error"; //$NON-NLS-1$
	private static final String WARNING_ANNOTATION_TYPE = "ctl.warning"; //$NON-NLS-1$
	
	/**
	 * Key in the actions map for content assist; it is run by the Ctrl+Space handler in
	 * UndoRedoKeyListener and is left out of the context menu.
	 */
	private static final String CONTENT_ASSIST_ACTION_ID = "content.assist";
	
	// style bits added to the caller's styles
	private static int styleFlags = SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;
	
	/**
	 * Created in setupAnnotations and reused by the projection support and decoration support, so
	 * those must be set up after initializeViewer.
	 */
	private IAnnotationAccess annotationAccess;
	private SourceViewerDecorationSupport decorationSupport;
	/**
	 * Each listener gets a null event after every checkNode call that finds an annotation model.
	 */
	private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();
	/**
	 * compiler, rootNode and errors hold the latest results passed to checkNode; they stay null
	 * until then, and errors is reset to null when a new compiler arrives without errors.
	 */
	private TLCompiler compiler;
	private SimpleNode rootNode;
	private List<ErrorMessage> errors;
	/**
	 * Passed on to the source configuration, so it must be assigned before createConfiguration
	 * runs in the private constructor.
	 */
	private String charset;
	private Map<String, IAction> actions = new HashMap<String, IAction>();
	/**
	 * Gates the undo and redo shortcuts in UndoRedoKeyListener; only the private constructor turns
	 * it on.
	 */
	private boolean undoRedoEnabled = false;
	/**
	 * Stays null when the first public constructor is used, which makes setSubexpressionModel,
	 * setGraph and setMetadataProvider return without effect.
	 */
	private CtlSourceViewerConfiguration configuration;

	/**
	 * Wraps caller-supplied rulers without a document, configuration, projection or context menu;
	 * the vertical ruler must be a CompositeRuler because setupAnnotations casts it to one.
	 */
	public CtlSourceEditor(Composite parent, IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
			boolean showAnnotationsOverview, int styles, String charset) {
		super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles);
		createActions();
		initializeViewer(verticalRuler, overviewRuler);
		this.charset = charset;

	}

	/**
	 * Creates its own CompositeRuler and an overview ruler using the shared editor colors, then
	 * hands off to the private constructor that assembles the full editor.
	 */
	public CtlSourceEditor(Composite parent, final String ctlSource, final SubexpressionModel subexpressionModel, boolean showAnnotationsOverview, 
			final IMetadataProvider metadataProvider, final ETLGraph graph, final boolean isFullTransform, int styles, String charset) {
		this(parent, ctlSource, subexpressionModel, new CompositeRuler(), new OverviewRuler(null, OVERVIEW_RULER_WIDTH,
				EditorsUI.getSharedTextColors()), showAnnotationsOverview, graph, metadataProvider, isFullTransform, styles, charset);
	}
	
	private CtlSourceEditor(Composite parent, final String ctlSource, final SubexpressionModel subexpressionModel, CompositeRuler verticalRuler, 
			IOverviewRuler overviewRuler, boolean showAnnotationsOverview, final ETLGraph graph, final IMetadataProvider metadataProvider,
			final boolean isFullTransform, int styles, String charset) {

		// Unlike the first constructor, this one adds the fixed scroll, multi-line, border and
		// full-selection style bits to the caller's styles.
		super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles | styleFlags);
		
		this.charset = charset;
		
		undoRedoEnabled = true;
		
		// The partitioner is both set on the document and connected to it, so partitions exist for
		// the initial text.
		Document document = new Document(ctlSource);
		IDocumentPartitioner partitioner = new CtlPartitioner();
		document.setDocumentPartitioner(partitioner);
		partitioner.connect(document);
		
		// A plain AnnotationModel is installed because checkNode and showErrors cast
		// getAnnotationModel() to that class.
		setDocument(document, new AnnotationModel());
		
		// Must run before the projection and decoration support below, since it creates the
		// annotationAccess they use; it also puts the annotation column at ruler index 0.
		initializeViewer(verticalRuler, overviewRuler);
		
		// line number ruler
		LineNumberRulerColumn lineNumberColumn = new LineNumberRulerColumn();
		// Index 1 places the line numbers to the right of the annotation column at index 0.
		verticalRuler.addDecorator(1, lineNumberColumn);
		
		ProjectionSupport projectionSupport = new ProjectionSupport(this, annotationAccess, EditorsUI.getSharedTextColors());
		projectionSupport.install();
		
		doOperation(ProjectionViewer.TOGGLE);
		enableProjection();
		
		setupDecorationSupport(overviewRuler);
		
		// Built once the document and rulers exist; configure skips it entirely if it has no
		// metadata provider.
		configuration = createConfiguration(subexpressionModel, graph, metadataProvider, isFullTransform);
		applyConfiguration();

		// The context menu built next looks up these actions by id, so createActions must run
		// first.
		createActions();
		createContextMenu();
		
		activatePlugins();
	}

	/**
	 * Protected so a subclass can supply its own configuration; the anonymous subclass here only
	 * replaces the undo manager with one keeping UNDO_HISTORY_SIZE steps.
	 */
	protected CtlSourceViewerConfiguration createConfiguration(SubexpressionModel subexpressionModel, ETLGraph graph, IMetadataProvider metadataProvider, boolean isFullTransform) {
		return new CtlSourceViewerConfiguration(subexpressionModel, graph, metadataProvider, isFullTransform, charset) {
		@Override
			public IUndoManager getUndoManager(ISourceViewer sourceViewer) {
				return new TextViewerUndoManager(UNDO_HISTORY_SIZE);
			}
	};
	}

	private void applyConfiguration() {
		configure(configuration);
	}
	
	/**
	 * Unconfigures first so the previous setup is released before the updated configuration is
	 * applied; if that configuration has no metadata provider, the viewer is left unconfigured.
	 */
	private void reconfigure() {
		unconfigure();
		applyConfiguration();
	}
	
	/**
	 * The configuration is applied only when it is not a CtlSourceViewerConfiguration or when it
	 * has a metadata provider; otherwise the call does nothing.
	 */
	@Override
	public void configure(SourceViewerConfiguration configuration) {
		if (configuration instanceof CtlSourceViewerConfiguration) {
			if (((CtlSourceViewerConfiguration) configuration).getMetadataProvider() != null) {
				super.configure(configuration);
			}
		} else {
			super.configure(configuration);
		}
	}

	/**
	 * install reads the cursor-line and print-margin settings from the shared editors preference
	 * store under the key names above.
	 */
	private void setupDecorationSupport(IOverviewRuler overviewRuler) {
		decorationSupport = new SourceViewerDecorationSupport(this, overviewRuler, annotationAccess, EditorsUI.getSharedTextColors());
		decorationSupport.setCursorLinePainterPreferenceKeys(CURRENT_LINE_KEY, CURRENT_LINE_COLOR_KEY);
		decorationSupport.setMarginPainterPreferenceKeys(PRINT_MARGIN_KEY, PRINT_MARGIN_COLOR_KEY, PRINT_MARGIN_COLUMN_KEY);
		decorationSupport.install(EditorsUI.getPreferenceStore());
	}

	/**
	 * Decoration support exists only when the private constructor ran, hence the null check before
	 * disposing it.
	 */
	@Override
	protected void handleDispose() {
		if (decorationSupport != null) {
			decorationSupport.dispose();
		}
		super.handleDispose();
	}

	/**
	 * Builds the action map, keyed by the editor-action constants plus custom ids, with each
	 * action driving one text operation on this viewer; it also registers the listeners that
	 * refresh their enabled state.
	 */
	private void createActions() {
		// Undo
		TextViewerAction action = new TextViewerAction(this, ITextOperationTarget.UNDO);
		action.setText("&Undo");
		actions.put(ITextEditorActionConstants.UNDO, action);
		
		// Redo
		action = new TextViewerAction(this, ITextOperationTarget.REDO);
		action.setText("&Redo");
		actions.put(ITextEditorActionConstants.REDO, action);

		// Copy
		action = new TextViewerAction(this, ITextOperationTarget.COPY);
		action.setText("&Copy");
		actions.put(ITextEditorActionConstants.COPY, action);
		
		// Cut
		action = new TextViewerAction(this, ITextOperationTarget.CUT);
		action.setText("Cu&t");
		actions.put(ITextEditorActionConstants.CUT, action);
		
		// Paste
		action = new TextViewerAction(this, ITextOperationTarget.PASTE);
		action.setText("&Paste");
		actions.put(ITextEditorActionConstants.PASTE, action);
		
		// Select All
		action = new TextViewerAction(this, ITextOperationTarget.SELECT_ALL);
		action.setText("Select &All");
		actions.put(ITextEditorActionConstants.SELECT_ALL, action);

		// Shift Right
		action = new TextViewerAction(this, ITextOperationTarget.SHIFT_RIGHT);
		action.setText("Shift Right");
		// Custom ids; fillContextMenu looks the shift actions up by these same strings.
		actions.put("ShiftRight", action);

		// Shift Left
		action = new TextViewerAction(this, ITextOperationTarget.SHIFT_LEFT);
		action.setText("Shift Left");
		actions.put("ShiftLeft", action);

		// Content assist	
		action = new TextViewerAction(this, ISourceViewer.CONTENTASSIST_PROPOSALS);
		action.setText("Content Assist Proposals");
		actions.put(CONTENT_ASSIST_ACTION_ID, action);
		
		// Stored under its own id constant and not placed in the context menu.
		IAction functionSelectionAction = new CtlFunctionSelectionAction2(this);
		actions.put(CtlFunctionSelectionAction2.FUNCTION_SELECTION_ACTION_ID, functionSelectionAction);
		
	    // Update actions if text changed
	    addTextListener(new ITextListener() {
	      public void textChanged(TextEvent event) {
	        // don't broadcast changes to the document (TextEvent with DocumentEvent == null)
	        if(event.getDocumentEvent() != null) {
	        	updateActions();
	        }
	      }
	    });
	    
	    // Update actions on selection change
	    addPostSelectionChangedListener(new ISelectionChangedListener() {
	      // Refreshes enablement, for example of Copy and Cut, whenever the selection settles.
	      public void selectionChanged(SelectionChangedEvent event) {
	        updateActions();
	      }
	    });

	}

	/**
	 * The menu is rebuilt on every show: setRemoveAllWhenShown empties it and the listener refills
	 * it through fillContextMenu.
	 */
	private void createContextMenu() {
		MenuManager manager = new MenuManager(null, null);
	    manager.setRemoveAllWhenShown(true);
	    manager.addMenuListener(new IMenuListener() {
		      public void menuAboutToShow(IMenuManager mgr) {
		        fillContextMenu(mgr);
		      }
		    });
		
	    StyledText text = getTextWidget();
	    Menu menu = manager.createContextMenu(text);
	    text.setMenu(menu);
	}

	/**
	 * Adds three groups in order, undo, edit and reorganize, with a separator before the last two;
	 * since the manager is emptied before each show, the groups are added fresh every time.
	 */
	private void fillContextMenu(IMenuManager menu) {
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
	 * Iterates over a copy of the actions and calls update on each one that implements IUpdate so
	 * it recomputes its enabled state; the others are left alone.
	 */
	protected void updateActions() {	  
		List<IAction> allActions = new ArrayList<IAction>(actions.values());
		for (IAction action : allActions) {
			if(action instanceof IUpdate) {
				((IUpdate) action).update();
			}
		}
	}

	/**
	 * Shared by both constructors: sets the text font, registers the annotation types with the
	 * rulers and painter, and adds the shortcut key listener.
	 */
	private void initializeViewer(IVerticalRuler verticalRuler, IOverviewRuler overviewRuler) {
		getTextWidget().setFont(JFaceResources.getTextFont());
		setupAnnotations(verticalRuler, overviewRuler);
		addKeyListener();
	}

	/**
	 * The vertical ruler must be a CompositeRuler, since it is cast to one below to hold the
	 * annotation column.
	 */
	private void setupAnnotations(IVerticalRuler verticalRuler, IOverviewRuler overviewRuler) {
		//overview ruler
		overviewRuler.addAnnotationType(ERROR_ANNOTATION_TYPE);
		// Header types are also counted in the summary header at the top of the overview ruler.
		overviewRuler.addHeaderAnnotationType(ERROR_ANNOTATION_TYPE);
		// Errors sit on layer 3 above warnings on layer 2, so an error is drawn over a warning at
		// the same spot.
		overviewRuler.setAnnotationTypeLayer(ERROR_ANNOTATION_TYPE, 3);
		overviewRuler.setAnnotationTypeColor(ERROR_ANNOTATION_TYPE, ERROR_COLOR);
		
		overviewRuler.addAnnotationType(WARNING_ANNOTATION_TYPE);
		overviewRuler.addHeaderAnnotationType(WARNING_ANNOTATION_TYPE);
		overviewRuler.setAnnotationTypeLayer(WARNING_ANNOTATION_TYPE, 2);
		overviewRuler.setAnnotationTypeColor(WARNING_ANNOTATION_TYPE, WARNING_COLOR);

		annotationAccess = new DefaultMarkerAnnotationAccess();
		
		// Draws the annotations inside the text itself, each in its type's color.
		AnnotationPainter painter = new AnnotationPainter(this, annotationAccess);
		painter.addAnnotationType(ERROR_ANNOTATION_TYPE);
		painter.setAnnotationTypeColor(ERROR_ANNOTATION_TYPE, ERROR_COLOR);
		painter.addAnnotationType(WARNING_ANNOTATION_TYPE);
		painter.setAnnotationTypeColor(WARNING_ANNOTATION_TYPE, WARNING_COLOR);
		addPainter(painter);
		
		// annotation ruler column
		CompositeRuler compositeRuler = (CompositeRuler) verticalRuler;
		// A 16-pixel column at index 0, left of the line numbers, in which CtlAnnotation.paint
		// draws its icons.
		AnnotationRulerColumn annotationRuler = new AnnotationRulerColumn(16, annotationAccess);
		annotationRuler.addAnnotationType(ERROR_ANNOTATION_TYPE);
		annotationRuler.addAnnotationType(WARNING_ANNOTATION_TYPE);
		compositeRuler.addDecorator(0, annotationRuler);

		// annotation hover control
		AnnotationBarHoverManager annotationHoverManager = new AnnotationBarHoverManager(compositeRuler, this, new DefaultAnnotationHover(), new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return new DefaultInformationControl(parent);
			}
		});
		// Hovering over the annotation column shows the annotation text, which is the message
		// built by buildErrorMessage, in a default popup.
		annotationHoverManager.install(annotationRuler.getControl());
	}

	/**
	 * Unlike setGraph and setMetadataProvider, this also calls refresh, so the text widget is
	 * reloaded after the subexpression model changes.
	 */
	public void setSubexpressionModel(SubexpressionModel subexpressionModel) {
		if (configuration == null)
			return;
		configuration.setSubexpressionModel(subexpressionModel);
		reconfigure();
		refresh();
	}
	
	public void setGraph(ETLGraph graph) {
		if (configuration == null)
			return;
		configuration.setGraph(graph);
		reconfigure();
	}

	/**
	 * If the configuration then has no metadata provider, reconfigure leaves the viewer
	 * unconfigured.
	 */
	public void setMetadataProvider(IMetadataProvider metadataProvider) {
		if (configuration == null)
			return;
		configuration.setMetadataProvider(metadataProvider);
		reconfigure();
	}

	private void addKeyListener() {
		getTextWidget().addKeyListener(new UndoRedoKeyListener());
	}

	///////////////////////////////////////
	// NodeChecker

	public void checkNode(TLCompiler compiler, SimpleNode rootNode,
			List<ErrorMessage> errors, int lineShift, int columnShift) {
		
		// Without an annotation model, nothing is cleared, stored or notified.
		AnnotationModel annotationModel = (AnnotationModel) getAnnotationModel();
		if (annotationModel == null) {
			return;
		}
		
		// Old markers always go first, so a call with neither a compiler nor errors just clears
		// the display.
		annotationModel.removeAllAnnotations();

		// A new compiler means a new parse: errors is cleared and the text presentation redrawn,
		// then set again below if errors came with it.
		if (compiler != null) {
			this.compiler = compiler;
			this.rootNode = rootNode;
			this.errors = null;
			invalidateTextPresentation();
		}
		if (errors != null) {
			this.errors = errors;
			showErrors(errors, lineShift, columnShift);
		}
		
		// Runs even when annotations were only cleared; listeners get a null event, so they must
		// not read it.
		notifyModifyListeners();
	}
	
	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}
	
	public void removeModifyListener(ModifyListener listener) {
		modifyListeners.remove(listener);
	}
	
	private void notifyModifyListeners() {
		for (ModifyListener listener : modifyListeners) {
			listener.modifyText(null);
		}
	}
	
	public SimpleNode getRootNode() {
		return rootNode;
	}
	
	public TLCompiler getCompiler() {
		return compiler;
	}
	
	/**
	 * Returns the same list that was given to checkNode, or null until errors have been supplied.
	 */
	public List<ErrorMessage> getErrors() {
		return errors;
	}

	/**
	 * Presents errors as annotations in the editor
	 * @param errors
	 * @param lineShift
	 * @param columnShift
	 */
	protected void showErrors(List<ErrorMessage> errors, int lineShift,
			int columnShift) {
		((AnnotationModel) getAnnotationModel()).removeAllAnnotations();

		if (errors == null) {
			return;
		}

		for (ErrorMessage error : errors) {
			int startPosition = 0;
			int endPosition = 0;
			try {
				ErrorLocation location = error.getLocation();
				startPosition = getDocument().getLineOffset(location.getBeginLine() - 1 - lineShift) + location.getBeginColumn() - 1 - columnShift;
				// The end column is not reduced by one, so the range ends just past it: end column
				// 7 gives 20 + 7 = 27, a length of 3 covering columns 5 to 7.
				endPosition = getDocument().getLineOffset(location.getEndLine() - 1 - lineShift) + location.getEndColumn() - columnShift;
			} catch (BadLocationException e) {
				// A location outside the document skips only that error; the remaining errors are
				// still shown.
				e.printStackTrace();
				continue;
			}
			
			// Warning-level errors get the warning type; every other level is shown as an error.
			getAnnotationModel().addAnnotation(
					new CtlAnnotation(buildErrorMessage(error), error.getErrorLevel() == ErrorMessage.ErrorLevel.WARN), 
					new Position(startPosition, endPosition - startPosition));		
		}
	}

	private String buildErrorMessage(ErrorMessage error) {
		StringBuilder errorMessage = new StringBuilder();
		if (error.getImportFileUrl() != null) {
			errorMessage.append(error.getImportFileUrl()).append("[");
			errorMessage.append(error.getLocalLocation().getBeginLine()).append(":");
			errorMessage.append(error.getLocalLocation().getBeginColumn()).append("]: ");
		}
		errorMessage.append(error.getErrorMessage());
		if (error.getHint() != null) {
			errorMessage.append("\nHINT: ");
			errorMessage.append(error.getHint());
		}
		
		return errorMessage.toString();
	}
	
	/**
	 * Draws its own icon, choosing the warning or error image from the flag rather than from the
	 * type string.
	 */
	protected static class CtlAnnotation extends Annotation implements IAnnotationPresentation {
		
		private final boolean isWarning; 

		public CtlAnnotation(String text, boolean warning) {
			super(warning ? WARNING_ANNOTATION_TYPE : ERROR_ANNOTATION_TYPE, false, text);
			isWarning = warning;
		}
		
		/**
		 * Always 3, so warnings and errors share one layer in the annotation column.
		 */
		public int getLayer() {
			return 3;
		}

		public void paint(GC gc, Canvas canvas, Rectangle bounds) {
			// Centers the icon horizontally and aligns it to the top of the given bounds.
			ImageUtilities.drawImage(isWarning ? WARNING_IMAGE : ERROR_IMAGE, gc, canvas, bounds, SWT.CENTER, SWT.TOP);
		}
		
	}
	
	/**
	 * Also handles Ctrl+Space for content assist, which is checked first and works even when
	 * undoRedoEnabled is false.
	 */
	private class UndoRedoKeyListener extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.keyCode == ' ' && (e.stateMask & SWT.CONTROL) != 0) { // ctrl+space
				runAction(CONTENT_ASSIST_ACTION_ID);
			} else if (undoRedoEnabled && isUndoKey(e)) {
				runAction(ITextEditorActionConstants.UNDO);
			} else if (undoRedoEnabled && isRedoKey(e)) {
				runAction(ITextEditorActionConstants.REDO);
			}
		}

		/**
		 * Looks the action up by id and runs it only if it is enabled, then refreshes every
		 * action's state either way; createActions puts each id used here into the map.
		 */
		private void runAction(String actionID) {
			IAction action = actions.get(actionID);
			if (action.isEnabled()) {
				action.run();			
			}
			updateActions();
		}

		/**
		 * Undo needs any bit of the shortcut modifier mask from EditorPreferences to be held, plus
		 * Z in either case; redo below does the same with Y.
		 */
		private boolean isUndoKey(KeyEvent e) {
			return (e.stateMask & EditorPreferences.getShortcutModifierMask()) > 0
					&& (e.keyCode == 'z' || e.keyCode == 'Z');
		}

		private boolean isRedoKey(KeyEvent e) {
			return (e.stateMask & EditorPreferences.getShortcutModifierMask()) > 0
					&& (e.keyCode == 'y' || e.keyCode == 'Y');
		}
	}

	/**
	 * 
	 * Provides additional information about the edited subexpression.
	 * 
	 */
	public static interface SubexpressionModel {
		
		/**
		 * Sets modifiable expression.
		 * 
		 * @param expression
		 */
		public void setModifiableExpression(String expression);
		
		/**
		 * @return Full transformation source.
		 */
		public String getFullSource();
		
		/**
		 * Filters the given error messages.
		 * 
		 * @param errors
		 * @return The filtered errors.
		 */
		public List<ErrorMessage> filterErrorMessages(List<ErrorMessage> errors);
		
		/**
		 * @return The number of lines of transformation surrounding the expression (relative line shift).
		 */
		@Deprecated
		public int getLineShift();
		/**
		 * @return The number of columns of transformation preceding the expression (relative column shift).
		 */
		@Deprecated
		public int getColumnShift();
		
	}
	
}
