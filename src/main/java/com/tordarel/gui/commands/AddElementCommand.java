/*
 * Command that adds one element to an ETLGraph and removes it again on undo. Execute and redo
 * choose the graph method by the element's runtime type, testing metadata, metadata groups,
 * connections, parameters, sequences, lookup tables and dictionary entries in that order. Undo
 * removes the element from the matching graph collection. The element and the graph come from the
 * two-argument constructor or from the setters, and both must be set before execute.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.LookupTable;

import org.eclipse.gef.commands.Command;

/**
 * Adds an element to the graph, supports Undo/Redo.
 *
 */
public class AddElementCommand extends Command {
    private static final TextResource TITLE =
            GraphEditor.getResources().createText("AddElementCommand.Title", "Add element");

    private ElementBase element;
    private ETLGraph graph;

    public AddElementCommand() {
        super(TITLE.toString());
    }

    /**
     * Sets both fields at once; unlike the no-argument constructor, it passes no title label to
     * the superclass.
     */
    public AddElementCommand(ElementBase element,ETLGraph graph) {
        this.element = element;
        this.graph = graph;
    }

    public void setElement(ElementBase element) {
        this.element = element;
    }

    public void setGraph(ETLGraph graph) {
        this.graph = graph;
    }

    @Override
    public void execute() {
        // Only execute checks the graph; redo and undo assume that execute has already run.
        Assert.notNull(graph, "graph null");
        if (element instanceof GraphMetadata) {
            GraphMetadata meta = (GraphMetadata) element;
            // Metadata that has a parent is attached to that parent before being added to the
            // graph, and undo detaches it in the same case, so the parent link follows the
            // element's presence in the graph.
            if (meta.getParent() != null) {
                meta.attachToParent();
            }
            graph.addMetadata(meta);
        } else if(element instanceof ElementGroup){
            ElementGroup dir = (ElementGroup)element;
            if (dir.getParent() != null) {
                dir.attachToParent();
            }
            graph.addMetadataGroup(dir);
        } else if (element instanceof Connection) {
            graph.addConnection((Connection)element);
        } else if (element instanceof GraphParameter) {
            graph.addGraphParameter((GraphParameter)element);
        } else if (element instanceof GraphSequence) {
            graph.addGraphSequence((GraphSequence)element);
        } else if (element instanceof LookupTable) {
            graph.addLookupTable((LookupTable)element);
        } else if (element instanceof GraphDictEntry) {
            graph.addDictEntry((GraphDictEntry)element);
        } else {
            // Any element type not matched above reaches Assert.fail rather than being ignored.
            Assert.fail("Unknown graph element");
        }
    }

    @Override
    public void redo() {
        // Repeats execute step for step but without the null check on the graph.
        if (element instanceof GraphMetadata) {
            GraphMetadata meta = (GraphMetadata) element;
            if (meta.getParent() != null) {
                meta.attachToParent();
            }
            graph.addMetadata(meta);
        } else if(element instanceof ElementGroup){
            ElementGroup dir = (ElementGroup)element;
            if (dir.getParent() != null) {
                dir.attachToParent();
            }
            graph.addMetadataGroup(dir);
        } else if (element instanceof Connection) {
            graph.addConnection((Connection)element);
        } else if (element instanceof GraphParameter) {
            graph.addGraphParameter((GraphParameter)element);
        } else if (element instanceof GraphSequence) {
            graph.addGraphSequence((GraphSequence)element);
        } else if (element instanceof LookupTable) {
            graph.addLookupTable((LookupTable)element);
        } else if (element instanceof GraphDictEntry) {
            graph.addDictEntry((GraphDictEntry)element);
        } else {
            Assert.fail("Unknown graph element");
        }
    }

    @Override
    public void undo() {
        // Removes the element from the collection that each graph getter returns, testing types in
        // the same order as execute.
        if (element instanceof GraphMetadata) {
            GraphMetadata meta = (GraphMetadata) element;
            if (meta.getParent() != null) {
                meta.detachFromParent();
            }
            graph.getMetadata().remove(meta);
        } else if(element instanceof ElementGroup){
            ElementGroup dir = (ElementGroup)element;
            if (dir.getParent() != null) {
                dir.detachFromParent();
            }
            graph.getMetadataGroups().remove(dir);
        } else if (element instanceof Connection) {
            graph.getConnections().remove((Connection)element);
        } else if (element instanceof GraphParameter) {
            graph.getGraphParameters().remove((GraphParameter)element);
        } else if (element instanceof GraphSequence) {
            graph.getSequences().remove((GraphSequence)element);
        } else if (element instanceof LookupTable) {
            graph.getLookupTables().remove((LookupTable)element);
        } else if (element instanceof GraphDictEntry) {
            graph.getDictionary().remove((GraphDictEntry)element);
        } else {
            Assert.fail("Unknown graph element");
        }
    }
}
