/*
 * Undoable GEF command that gives one GraphMetadata to a whole array of connectors; undo hands
 * each connector back its own earlier metadata.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.GraphMetadata;

import org.eclipse.gef.commands.Command;

public class ConnectorMetadataCommand extends Command {

    private final GraphMetadata newMetadata;
    private final Connector[] connectors;
    private final GraphMetadata[] previousMetadata;
    
    public ConnectorMetadataCommand(Connector[] connectors, GraphMetadata newMetadata) {
        this.connectors = connectors;
        this.newMetadata = newMetadata;
        this.previousMetadata = new GraphMetadata[connectors.length];
    }
    
    @Override
    public void execute() {
        for (int i=0; i<connectors.length; i++) {
            // The old metadata is saved by index during execute, not in the constructor, so undo
            // restores what each connector held just before the first run; redo skips this step.
            previousMetadata[i] = connectors[i].getMetadata();
        }
        redo();
    }

    @Override
    public void redo() {
        for (Connector connector : connectors) {
            connector.setMetadata(newMetadata);
        }
    }

    @Override
    public void undo() {
        for (int i=0; i<connectors.length; i++) {
            connectors[i].setMetadata(previousMetadata[i]);
        }
    }
}
