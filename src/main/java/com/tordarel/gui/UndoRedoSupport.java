/*
 * Abstract base that keeps a GEF CommandStack of mapping edits and exposes undo and redo through
 * two actions, the platform shortcut keys and a change event. bindSelection must run before
 * onChange or handleKey, since both use the actions it creates. Each undo or redo that the stack
 * allows refreshes the actions' enabled state and then notifies every registered ModelListener;
 * the class is itself a ModelListener, so a model change reported to it takes the same path.
 */
package com.tordarel.gui;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.utils.EditorPreferences;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.keys.IBindingService;
import org.aldetec.component.tree.writer.util.AbstractMappingValidator;
import org.aldetec.component.tree.writer.util.MappingTagger;

public abstract class UndoRedoSupport implements ModelListener, MappingViewerFactory{
    /**
     * Notified in the order they were added; addListener skips a listener already present.
     */
    protected List<ModelListener> listeners = new ArrayList<ModelListener>();
    
    /**
     * Stores all mapping modifications that can be undone using CTRL+Z
     */
    protected CommandStack commandStack = new CommandStack();

    /** Action executed by the button or menu item for undo operation. */
    protected UndoAction undoAction;

    /** Action executed by the button or menu item for redo operation. */
    protected RedoAction redoAction;

    /**
     * take the last entry of the CommandStack and (silently) undo it
     */
    protected void undo() {
        // On an empty stack nothing happens and no change event fires.
        if (commandStack.canUndo()) {
            commandStack.undo();
            onChange();
        }
    }

    /**
     * take the last entry of the CommandStack and (silently) redo it
     */
    protected void redo() {
        if (commandStack.canRedo()) {
            commandStack.redo();
            onChange();
        }
    }
    
    protected class UndoAction extends Action {
        public UndoAction() {
            // Starts disabled; isEnabled asks the stack directly, and updateEnabled pushes that
            // value into the action's stored state so bound buttons and menu items follow it.
            setEnabled(false);
        }
        
        @Override
        public boolean isEnabled() {
            return commandStack.canUndo();
        }
        
        @Override
        public void run() {
            undo();
        }

        public void updateEnabled() {
            setEnabled(isEnabled());
        }
    }

    protected class RedoAction extends Action {
        public RedoAction() {
            setEnabled(false);
        }
        
        @Override
        public boolean isEnabled() {
            return commandStack.canRedo();
        }
        
        @Override
        public void run() {
            redo();
        }
        
        public void updateEnabled() {
            setEnabled(isEnabled());
        }
    }

    /**
     * Creates the undo and redo actions, labelled with their active key bindings.
     * 
     * @param tagger
     * @param provider
     */
    public void bindSelection(MappingTagger tagger, ISelectionProvider provider) {
        IBindingService service = PlatformUI.getWorkbench().getService(IBindingService.class);
        undoAction = new UndoAction();
        // The label is the word, a tab, then the active key binding for the workbench undo
        // command.
        undoAction.setText("Undo\t"
                + StringUtils.toNotNullString(service.getBestActiveBindingFormattedFor(ActionFactory.UNDO.getCommandId())));
        undoAction.setImageDescriptor(IconRegistry.getDescriptor("icons/undo_edit.gif"));

        redoAction = new RedoAction();
        redoAction.setText("Redo\t"
                + StringUtils.toNotNullString(service.getBestActiveBindingFormattedFor(ActionFactory.REDO.getCommandId())));
        redoAction.setImageDescriptor(IconRegistry.getDescriptor("icons/redo_edit.gif"));
    }

    /**
     * Add a listener
     * 
     * @param listener
     */
    public void addListener(ModelListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a model listener.
     * 
     * @param listener
     */
    public void removeListener(ModelListener listener) {
        listeners.remove(listener);
    }

    public void onChange() {
        // Both actions must already exist, so bindSelection has to have run first.
        undoAction.updateEnabled();
        redoAction.updateEnabled();
        for (ModelListener listener : listeners) {
            // A listener that throws is logged and skipped so the remaining listeners are still
            // notified.
            try {
                listener.onChange();
            } catch (Exception e) { //ensure that the chain will continue despite exception
                GuiPlugin.logErrorMessage(e.getMessage(), e);
            }
        }
    }

    public CommandStack getCommandStack() {
        return commandStack;
    }

    /**
     * Handle CNTR+Z and CNTR+Y events
     * @param keyEvent
     */
    public void handleKey(KeyEvent keyEvent, ISelection selection) {
        // CNTR+Z - undo
        if (keyEvent.stateMask == EditorPreferences.getShortcutModifierMask() && keyEvent.keyCode == (int) 'z') {
            // Requires the exact modifier mask from the editor preferences with the lower-case z
            // key code; with Shift also held the state mask differs and nothing happens.
            if (undoAction.isEnabled()) {
                undo();
            }
        }
        // CNTR+Y - redo
        if (keyEvent.stateMask == EditorPreferences.getShortcutModifierMask() && keyEvent.keyCode == (int) 'y') {
            // Same rule with the y key code for redo.
            if (redoAction.isEnabled()) {
                redo();
            }
        }
        
    }

    /**
     * Default label providers for the MappingViewerFactory side; the status provider also gets the
     * map of status images.
     */
    public ColumnLabelProvider createLabelProvider(AbstractMappingValidator validator, MappingTagger tagger, Map<Object, MappingEntry> statusImages) {
        return new MappingStatusLabelProvider(validator, tagger, statusImages);
    }

    public ColumnLabelProvider createEditLabelProvider(AbstractMappingValidator validator, MappingTagger tagger) {
        return new MappingLabelProvider3(validator, tagger);
    }
    
    public void updateMenu(IMenuManager menuManager, ISelection selection) {
    	contributeMenu(menuManager, selection);
    }
}
