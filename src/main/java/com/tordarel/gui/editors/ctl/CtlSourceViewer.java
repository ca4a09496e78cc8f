/*
 * A CTL source editor widget that partitions its documents with CtlPartitioner, maps modifier
 * shortcuts to find/replace, go-to-line and function-selection actions, and colours the find scope
 * from the editors preference store. Actions are stored by id in a map and looked up by a key
 * listener on the text widget. Colours created from preferences are cached here. dispose releases
 * them, running asynchronously on the display thread once the parent composite is disposed or the
 * object is finalized.
 */
package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.GotoLineAction;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.CtlFunctionSelectionAction2;
import com.tordarel.gui.utils.EditorPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.gef.Disposable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IFindReplaceTargetExtension;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

/**
 * Generic source viewer for CloverDataTransformation.
 */
public class CtlSourceViewer extends CtlSourceEditor implements Disposable, DisposeListener {

	/**
	 * Actions keyed by id; getKeyAction reads them back by the same ids registerActions stores.
	 */
	private Map<String, Action> actions = new HashMap<String, Action>();
	private IPreferenceStore preferenceStore = EditorsUI.getPreferenceStore();
	/**
	 * Colours built from preferences, owned here and disposed in dispose.
	 */
	private Map<String, Color> colorCache = new HashMap<String, Color>();

	/**
	 * The parent's dispose listener triggers colour cleanup, and actions are registered against
	 * the parent's shell.
	 */
	public CtlSourceViewer(Composite parent, int styles, String charset) {
		super(parent, "", null, true, null, null, true, styles, charset);
		parent.addDisposeListener(this);
		updateFindScopeColor();
		registerActions(parent.getShell());
	}

	/**
	 * Delegates to the basic constructor, then sets the metadata provider and graph.
	 */
	public CtlSourceViewer(Composite parent, int styles,
			IMetadataProvider metadataProvider, ETLGraph graph, String charset) {
		this(parent, styles, charset);
		setMetadataProvider(metadataProvider);
		setGraph(graph);
	}

	public void toggleAnnotationsOverview(boolean show) {
		super.showAnnotationsOverview(show);
	}

	public void toggleAnnotations(boolean show) {
		super.showAnnotations(show);
	}

	/**
	 * Each call builds a new document with its own CTL partitioner and a fresh AnnotationModel,
	 * replacing what the viewer showed before.
	 */
	public Document createDocument(String source) {
		Document document = new Document(source);

		IDocumentPartitioner partitioner = new CtlPartitioner();
		document.setDocumentPartitioner(partitioner);
		partitioner.connect(document);

		setDocument(document, new AnnotationModel());
		return document;
	}

	/**
	 * Marks a zero-length range at the offset and moves the viewer to it.
	 */
	public void highlightOffset(int offset) {
		setRangeIndication(offset, 0, true);
	}

	public int getLineOffset(int line) {
		return getTextWidget().getOffsetAtLine(line);
	}

	public int getOffset(int line, int column) {
		if (column < 0) {
			throw new IllegalArgumentException("negative column");
		}
		return getTextWidget().getOffsetAtLine(line) + column;
	}

	public void selectLine(int line) {
		highlightOffset(getLineOffset(line));
	}

	public void selectPosition(int line, int column) {
		highlightOffset(getOffset(line, column));
	}

	/**
	 * A colour is created once per key, and only when the store holds that key; an unknown key
	 * returns null without caching, so it is looked up again on the next call.
	 */
	private Color getColor(String key) {
		Color result = colorCache.get(key);
		if (result == null) {
			RGB rgb = null;
			if (preferenceStore.contains(key)) {
				// A key still at its default is read through getDefaultColor, otherwise the stored
				// value is used.
				if (preferenceStore.isDefault(key)) {
					rgb = PreferenceConverter.getDefaultColor(preferenceStore,
							key);
				} else {
					rgb = PreferenceConverter.getColor(preferenceStore, key);
				}
				if (rgb != null) {
					Display display = getTextWidget().getDisplay();
					result = new Color(display, rgb);
					colorCache.put(key, result);
				}
			}

		}

		return result;
	}

	/**
	 * The find-scope colour is applied only when the find/replace target supports the extension
	 * interface.
	 */
	private void updateFindScopeColor() {
		if (preferenceStore != null) {
			Color color = getColor("AbstractTextEditor.Color.FindScope");
			IFindReplaceTarget target = getFindReplaceTarget();
			if (target != null && target instanceof IFindReplaceTargetExtension) {
				((IFindReplaceTargetExtension) target).setScopeHighlightColor(color);
			}
		}
	}

    /**
     * Emptying the cache after disposing means a later call, from the dispose listener and then
     * finalize, finds nothing to dispose.
     */
    public void dispose() {
		for (Color resource : colorCache.values()) {
			resource.dispose();
		}
		colorCache.clear();
    }
    
	private void registerActions(Shell shell) {
		// Find && Replace Action
		Action action= new FindReplaceAction(ResourceBundle.getBundle("org.eclipse.ui.texteditor.ConstructedEditorMessages"), "Editor.FindReplace.", shell, getFindReplaceTarget()); //$NON-NLS-1$ //$NON-NLS-2$
		action.setActionDefinitionId("org.eclipse.ui.edit.findReplace"); //$NON-NLS-1$
		action.setEnabled(true);
		actions.put(ITextEditorActionConstants.FIND, action);

		// Goto Line Action
		action= new GotoLineAction(this, shell);
		action.setActionDefinitionId("org.eclipse.ui.edit.text.goto.line"); //$NON-NLS-1$
		actions.put("GotoLine", action); //$NON-NLS-1$
		
		// function selection action
		action= new CtlFunctionSelectionAction2(this);
		actions.put(CtlFunctionSelectionAction2.FUNCTION_SELECTION_ACTION_ID, action);
		
        // Shortcuts are handled by a key listener on the text widget, which runs the mapped
        // action.
        getTextWidget().addKeyListener(new KeyHandler2());
        
	}
	
	private final class KeyHandler2 extends KeyAdapter {
		
		@Override
		public void keyPressed(KeyEvent e) {
			IAction action= getKeyAction(e);
			// A disabled action is ignored even when its shortcut matches.
			if (action != null && action.isEnabled()) {
				action.run();
			}
		}
	}
	
	private IAction getKeyAction(KeyEvent e) {
		// Only an exact match with the shortcut modifier mask counts, so extra modifiers such as
		// Shift give no action. An id with no registered action also yields null, and that
		// shortcut does nothing.
		if (e.stateMask == EditorPreferences.getShortcutModifierMask()) {
			switch (e.keyCode) {
			case 'f':
	            return actions.get(ITextEditorActionConstants.FIND);
			case 'l':
	            return actions.get("GotoLine"); //$NON-NLS-1$
			case 'z':
	            return actions.get(ITextEditorActionConstants.UNDO);
			case 'y':
	            return actions.get(ITextEditorActionConstants.REDO);
			case ' ':
	            return actions.get("ContentAssistProposal");
			}
		}
		
		return null;
	}
	
	/**
	 * Disposal is deferred with asyncExec onto the default display's thread.
	 */
	public void widgetDisposed(DisposeEvent e) {
		// do the disposal asynchronously!!!
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				dispose();
			}
		});
	}

	/**
	 * Finalization schedules the same disposal; repeating dispose is harmless because the cache is
	 * already emptied.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		// do the disposal asynchronously!!!
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				dispose();
			}
		});
	}
}
