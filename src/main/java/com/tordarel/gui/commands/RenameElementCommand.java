/*
 * Command that renames a MetaElement. Execute, redo and undo all swap the element's name with the
 * stored one, so each call toggles the element between two names.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.MetaElement;

import org.eclipse.gef.commands.Command;

/**
 * Renames an element, supports Undo/Redo.
 * 
 *
 */
public class RenameElementCommand extends Command {
    private static final TextResource TITLE =
            GraphEditor.getResources().createText("RenameMetaElementCommand.Title", "Rename");
    
    private MetaElement element;
    private String newName;

    public RenameElementCommand(MetaElement element, String newName) {
        super(TITLE.toString());
        this.element = element;
        this.newName = newName;
    }

    @Override
    public void execute() {
        swapName();
    }

    public void redo() {
        swapName();
    }

    @Override
    public void undo() {
        swapName();
    }

    /** Sets the stored name and keeps the previous one for the next swap. */
    private void swapName() {
        // Example: with name "A" and stored "B", execute sets "B" and stores "A"; undo then sets
        // "A" and stores "B" again.
        String oldName = element.getName();
        element.setName(newName);
        newName = oldName;
    }
}
