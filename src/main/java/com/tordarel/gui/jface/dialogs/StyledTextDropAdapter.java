/*
 * A drop listener that inserts text into the StyledText given at construction when the drop
 * carries plain text; drops of any other type are ignored.
 */
package com.tordarel.gui.jface.dialogs;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;

/**
 * Default styled text drop adapter
 * 
 */
class StyledTextDropAdapter
extends DropTargetAdapter {
    
    StyledText target;
    
    StyledTextDropAdapter(StyledText text) {
        target = text;
    }

    public void drop(DropTargetEvent event) {
        if(TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
            // StyledText.insert puts the text at the caret and replaces any current selection.
            target.insert((String) event.data);
        }
    }

}
