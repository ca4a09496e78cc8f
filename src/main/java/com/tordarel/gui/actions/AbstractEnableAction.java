/*
 * Base for selection actions that switch graph components and notes between enabled and disabled
 * in one undoable step. A subclass can use countMatchingEnabledState to see how many selected
 * elements a change would affect. It then calls applyEnabledState, which gathers the elements that
 * need to change and runs a single compound command built from two commands. Neither method stores
 * state; each reads the current selection again.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.commands.ComponentEnabledCommand;
import com.tordarel.gui.commands.SetNotesEnabledCommand;
import com.tordarel.gui.graph.edit.ComponentEditPart;
import com.tordarel.gui.graph.edit.ETLComponentEditPart;
import com.tordarel.gui.graph.edit.NoteEditPart;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.Note;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An abstract action that operates on selection of components and can
 * enable/disable them (components and/or notes) in one step.
 */
public abstract class AbstractEnableAction extends SelectionAction {
    protected AbstractEnableAction(IWorkbenchPart part) {
        super(part);
    }
    
    /**
     * Returns how many selected components and notes would change their state
     * when set to the given one, or 0 if the selection contains anything else.
     */
    protected int countMatchingEnabledState(boolean enabled) {
        List selected = getSelectedObjects();
        int enabledCount = 0, disabledCount = 0;
        
        for (Iterator it = selected.iterator(); it.hasNext(); ) {
            Object o = it.next();
            // Any selected object that is not an edit part makes the whole count 0, so a mixed
            // selection reports nothing to change.
            if (!(o instanceof AbstractEditPart)) return 0;

            AbstractEditPart epart = (AbstractEditPart) o;
            Object model = epart.getModel();
            if (model instanceof ETLComponent) {
                // The counters are crossed on purpose: an enabled element adds to disabledCount
                // because disabling would change it. Example: two enabled components and one
                // disabled note give 1 for true and 2 for false.
                if (((ETLComponent)model).isEnabled()) disabledCount++;
                else enabledCount++;
            } else if (model instanceof Note) {
                if (((Note) model).isEnabled()) disabledCount++;
                else enabledCount++;
            } else return 0;
        }
        return enabled ? enabledCount : disabledCount;
    }

    /**
     * Casts every selected object to AbstractEditPart without checking, so any other object in the
     * selection throws ClassCastException.
     */
    protected void applyEnabledState(boolean enable) {
        List selected = getSelectedObjects();

        ArrayList comps = new ArrayList();
        ArrayList notes = new ArrayList();

        for (Iterator it = selected.iterator(); it.hasNext(); ) {
            AbstractEditPart aep = (AbstractEditPart)it.next();
            
            if (aep instanceof ComponentEditPart || aep instanceof ETLComponentEditPart) {
                ETLComponent comp = (ETLComponent) aep.getModel();
                // Elements already in the target state are left out, so the commands only touch
                // elements that really change.
                if (comp.isEnabled() != enable)
                    comps.add(comp);
            } else if (aep instanceof NoteEditPart) {
                Note note = (Note) aep.getModel();
                if (note.isEnabled() != enable)
                    notes.add(note);
                // Selecting a note also switches the components placed on it, even when those
                // components are not selected themselves.
                List<ETLComponent> componentsOnNotes = note.getComponentsOnNote();
                for (ETLComponent component : componentsOnNotes) {
                	if (component.isEnabled() != enable)
                		comps.add(component);
				}
            }
        }

        // Both commands are always added, even with empty arrays, and run as one compound command
        // so a single undo reverts everything.
        CompoundCommand compoundCmd = new CompoundCommand();
        
        ETLComponent[] compArr = (ETLComponent[]) comps.toArray(new ETLComponent[comps.size()]);
        compoundCmd.add(new ComponentEnabledCommand(compArr, enable));
        Note[] noteArr = (Note[]) notes.toArray(new Note[notes.size()]);
        compoundCmd.add(new SetNotesEnabledCommand(noteArr, enable));
        
        execute(compoundCmd);
    }

}
