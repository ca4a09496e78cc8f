/*
 * Wraps a JFace SourceViewer with line-number and overview rulers inside a bordered composite,
 * plus a label showing the caret's line and column, to serve as an ExpressionEditor. createControl
 * builds the viewer, then the edit actions keyed by ITextEditorActionConstants ids, then a context
 * menu rebuilt from those actions on every show. Text changes update undo and redo and set the
 * dirty flag, which setOption overwrites after loading new content; selection changes update only
 * the action ids listed in actionIdsToUpdate. A key listener matches presses against the
 * preference modifier mask and runs the mapped action when it is enabled. createControl must run
 * before setOption, getText, getTextWidget or getAction can work.
 */
package com.tordarel.gui;

import com.tordarel.gui.utils.EditorPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IFindReplaceTargetExtension;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.actions.TextViewerAction;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.IUpdate;

public class SourceTextEditor implements ExpressionEditor {

	/**
	 * Set true by every text change, including the document.set inside setOption; setOption then
	 * assigns its own argument, so loading content leaves the editor clean unless the caller asks
	 * otherwise.
	 */
	private boolean dirty = false;

	private Composite container;
	
	private SourceViewer sourceViewer;
	
	private Label positionLabel;
	
	private IPreferenceStore preferenceStore;
	
	private SourceViewerConfiguration viewerConfiguration;
	
	/**
	 * Created lazily by the first setOption and reused afterwards, so later loads replace the text
	 * in the same document.
	 */
	private IDocument document;
	
	/**
	 * Keyed by ITextEditorActionConstants ids, plus the plain key GotoLine for the go-to-line
	 * action.
	 */
	private Map<String, Action> actions = new HashMap<>();
	
	/**
	 * Ids of the actions that updateActions refreshes on every selection change in the viewer.
	 */
	private List<String> actionIdsToUpdate = new ArrayList<>(4);
	
	/**
	 * Width in pixels of the overview ruler at the viewer's right edge.
	 */
	private static final int overviewRulerWidth = 12;
	
	private static int viewerStyle = SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;
	
	public SourceTextEditor() {
		viewerConfiguration = new TextSourceViewerConfiguration();
	}
	
	public SourceTextEditor(SourceViewerConfiguration sourceViewerConfiguration) {
		viewerConfiguration = sourceViewerConfiguration;
	}

	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		
		// bordered composite around the source viewer
		Composite sourceViewerBorderComposite = new Composite(container, SWT.BORDER);
		sourceViewerBorderComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sourceViewerBorderComposite.setLayout(new GridLayout(1, false));
		
		sourceViewer = createSourceViewer(sourceViewerBorderComposite, viewerConfiguration);
		sourceViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sourceViewer.getTextWidget().addCaretListener(new CaretPositionListener());
		
		positionLabel = new Label(container, SWT.RIGHT);
		// The leading spaces make the label's initial computed width wide enough for longer
		// positions, since later setText calls do not re-layout the container.
		positionLabel.setText("                      1 : 1");
		positionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
		
		// Order matters: the actions wrap the viewer built above, and the context menu is filled
		// from the actions map.
		createActions(parent.getShell());
		createContextMenu();
	}
	
	private void createContextMenu() {
        MenuManager manager = new MenuManager(null, null);
        // The menu is emptied before each show, so fillContextMenu adds all groups and items again
        // every time it opens.
        manager.setRemoveAllWhenShown(true);
        
        manager.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager mgr) {
            	fillContextMenu(mgr);
            }
        });
        
        StyledText text = sourceViewer.getTextWidget();
        Menu menu = manager.createContextMenu(text);
        text.setMenu(menu);
    }
	
	public Control getControl() {
		return container;
	}
	
	@SuppressWarnings("deprecation")
	private SourceViewer createSourceViewer(Composite parent, SourceViewerConfiguration sourceViewerConfiguration) {
		CompositeRuler verticalRuler = new CompositeRuler();
		LineNumberRulerColumn lineNumberColumn = new LineNumberRulerColumn();
		// The line-number column is inserted as a decorator of the composite ruler at index 1.
		verticalRuler.addDecorator(1, lineNumberColumn);
		OverviewRuler overviewRuler = new OverviewRuler(null, overviewRulerWidth, EditorsPlugin.getDefault().getSharedTextColors());
		
		SourceViewer viewer = new SourceViewer(parent, verticalRuler, overviewRuler, true, viewerStyle);
		viewer.getTextWidget().setFont(JFaceResources.getFont("org.eclipse.wst.sse.ui.textfont"));
		viewer.setEditable(true);

        // Assigned before updateScopeHighlight, which does nothing while the store is null.
        preferenceStore = getPreferenceStore();
		
		updateScopeHighlight(viewer);
		
        // A null configuration leaves the viewer unconfigured instead of failing.
        if (sourceViewerConfiguration != null)
            viewer.configure(sourceViewerConfiguration);
        
        // update undo/redo actions and mark the editor dirty after a text change
        viewer.addTextListener(new ITextListener() {
            // Runs for every change, including loads from setOption, so undo and redo enablement
            // always reflects the current history.
            public void textChanged(TextEvent event) {
            	updateAction(ITextEditorActionConstants.UNDO);
        		updateAction(ITextEditorActionConstants.REDO);
        		dirty = true;
            }
        });
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateActions();
			}
		});
        return viewer;
	}
	
    private void createActions(Shell shell) {
        Action action;
        
        // Each TextViewerAction forwards its operation code to the viewer's text operation target.
        action = new TextViewerAction(sourceViewer, ITextOperationTarget.UNDO);
        action.setActionDefinitionId("org.eclipse.ui.edit.undo");
        action.setText("Undo");
        actions.put(ITextEditorActionConstants.UNDO, action);
        
        action = new TextViewerAction(sourceViewer, ITextOperationTarget.REDO);
        action.setActionDefinitionId("org.eclipse.ui.edit.redo");
        action.setText("Redo");
        actions.put(ITextEditorActionConstants.REDO, action);
        
        action = new TextViewerAction(sourceViewer, ITextOperationTarget.CUT);
        action.setActionDefinitionId("org.eclipse.ui.edit.cut");
        action.setText("Cut");
        actions.put(ITextEditorActionConstants.CUT, action);
        
        action = new TextViewerAction(sourceViewer, ITextOperationTarget.COPY);
        action.setActionDefinitionId("org.eclipse.ui.edit.copy");
        action.setText("Copy");
        actions.put(ITextEditorActionConstants.COPY, action);
        
        action = new TextViewerAction(sourceViewer, ITextOperationTarget.PASTE);
        action.setActionDefinitionId("org.eclipse.ui.edit.paste");
        action.setText("Paste");
        actions.put(ITextEditorActionConstants.PASTE, action);
        
        action = new TextViewerAction(sourceViewer, ITextOperationTarget.SELECT_ALL);
        action.setActionDefinitionId("org.eclipse.ui.edit.selectAll");
        action.setText("Select All");
        actions.put(ITextEditorActionConstants.SELECT_ALL, action);
        
		// Labels are read from the resource bundle under the Editor.FindReplace. prefix, and the
		// action is enabled explicitly.
		action = new FindReplaceAction(ResourceBundle.getBundle("org.eclipse.ui.texteditor.ConstructedEditorMessages"),
				"Editor.FindReplace.", shell, sourceViewer.getFindReplaceTarget());
		action.setActionDefinitionId("org.eclipse.ui.edit.findReplace");
		action.setEnabled(true);
		actions.put(ITextEditorActionConstants.FIND, action);
		
		action = new GotoLineAction(sourceViewer, shell);
		action.setActionDefinitionId("org.eclipse.ui.edit.text.goto.line");
		actions.put("GotoLine", action);
		
		// Undo, redo, find and go-to-line also run through this listener, which resolves key
		// presses itself.
		ShortcutKeyListener keyListener = new ShortcutKeyListener();
		sourceViewer.getTextWidget().addKeyListener(keyListener);
    }
    
    private void fillContextMenu(IMenuManager menu) {
    	
		// undo/redo
        menu.add(new GroupMarker("group.undo"));
        menu.appendToGroup("group.undo", actions.get(ITextEditorActionConstants.UNDO));
        menu.appendToGroup("group.undo", actions.get(ITextEditorActionConstants.REDO));
		
		// clipboard
		menu.add(new Separator("group.edit"));
        menu.appendToGroup("group.edit", actions.get(ITextEditorActionConstants.CUT));
        menu.appendToGroup("group.edit", actions.get(ITextEditorActionConstants.COPY));
        menu.appendToGroup("group.edit", actions.get(ITextEditorActionConstants.PASTE));
        menu.appendToGroup("group.edit", actions.get(ITextEditorActionConstants.SELECT_ALL));
    }
    
    /**
     * Aktualizuje vsechny akce registrovane v {@link #actionIdsToUpdate}.
     * @see #updateAction(String)
     */
    private void updateActions() {
    	for (String actionId: actionIdsToUpdate) {
    		updateAction(actionId);
    	}
    }
	
    /**
     * Aktualizuje akci s danym id v {@link #actions}.
     * @see #updateActions()
     */
	private void updateAction(String actionId) {
        // An unknown id yields null, which fails the instanceof check, so missing or non-IUpdate
        // actions are silently skipped.
        Action action = actions.get(actionId);
        if (action instanceof IUpdate)
            ((IUpdate) action).update();
	}
	
	public IAction getAction(String id) {
		return actions.get(id);
	}
	
	public String getText() {
		return sourceViewer.getDocument().get();
	}

	@Override
	public void setOption(String value, boolean dirty) {
		// Only the first call creates and attaches the document.
		if (document == null) {
			document = new Document();
			sourceViewer.setDocument(document);
		}
		document.set(value);
		this.dirty = dirty;
	}

	@Override
	public boolean isModified() {
		return dirty;
	}

	@Override
	public boolean isReady() {
		return false;
	}
	
	public StyledText getTextWidget() {
		return sourceViewer.getTextWidget();
	}
	
	@Override
	public TextViewer getViewer() {
		return sourceViewer;
	}
	
	/**
	 * Vraci referenci na aktualni akci podle stisknute klavesove zkratky
	 * @param e KeyEvent
	 * @return the action bound to the shortcut, null - action not found
	 */
	private IAction findShortcutAction(KeyEvent e) {
		// The state mask must equal the modifier mask exactly, so an extra Shift or Alt matches
		// nothing; letters are compared as lowercase because SWT reports letter keys by their
		// lowercase code.
		if (e.stateMask == EditorPreferences.getShortcutModifierMask()) {
			switch (e.keyCode) {
				case (int) 'z':
					return actions.get(ITextEditorActionConstants.UNDO);
				case (int) 'y':
					return actions.get(ITextEditorActionConstants.REDO);
				// Ctrl+F -> find/replace
				case (int) 'f':
					return actions.get(ITextEditorActionConstants.FIND);
				case (int) 'l':
					return actions.get("GotoLine");
				// Primary modifier plus Space. No action is stored
				// under "ContentAssistProposal" in this class, so this returns null unless one is
				// added.
				case SWT.SPACE:
					return actions.get("ContentAssistProposal");
				default:
			}
		}
		return null;
	}
	
    private final class ShortcutKeyListener extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			IAction action = findShortcutAction(e);
			// Disabled actions are skipped, for example Undo when there is nothing to undo.
			if (action != null && action.isEnabled()) {
				action.run();
			}
		}
	}
    
    /**
     * Reads the preference's default RGB when the key holds its default and the stored RGB
     * otherwise; an absent key or missing RGB gives null, and a non-null result is a new Color for
     * the caller.
     */
    private Color getColor(IPreferenceStore store, String key, Display display) {
    	
		RGB rgb = null;
		if (store.contains(key)) {
			if (store.isDefault(key)) {
				rgb = PreferenceConverter.getDefaultColor(store, key);
			} else {
				rgb = PreferenceConverter.getColor(store, key);
			}
			if (rgb != null) {
				return new Color(display, rgb);
			}
		}
		return null;
	}
    
    private IPreferenceStore getPreferenceStore() {
		return EditorsUI.getPreferenceStore();
    }
    
    private void updateScopeHighlight(ISourceViewer viewer) {
		if (preferenceStore != null) {
			StyledText styledText = viewer.getTextWidget();
			Color color = getColor(preferenceStore, "AbstractTextEditor.Color.FindScope", styledText.getDisplay());
			IFindReplaceTarget target = viewer.getFindReplaceTarget();
			// The instanceof test also rejects null, so the explicit null check is redundant but
			// harmless.
			if (target != null && target instanceof IFindReplaceTargetExtension) {
				((IFindReplaceTargetExtension)target).setScopeHighlightColor(color);
			}
		}
	}
    
    /**
     * Listener ktery je volan pri kazde zmene pozice kurzoru a aktualizuje pozici kurzoru na indikatoru.
     */
    private final class CaretPositionListener implements CaretListener {
		@Override
		public void caretMoved(CaretEvent event) {
			StyledText textWidget = (StyledText) event.widget;
			int line = textWidget.getLineAtOffset(event.caretOffset);
			positionLabel.setText((line + 1) + " : " + (event.caretOffset - textWidget.getOffsetAtLine(line) + 1));
		}
    }
    
	@Override
	public void refresh() {
	}
	
}
