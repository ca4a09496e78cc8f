/*
 * Moves and resizes a ComponentGroup as an undoable command. Callers set the group and the target
 * location and size, often through setBounds. Execute records the group's current size and
 * location, then redo applies the new location before the new size. Undo applies the recorded
 * values in the same order.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ComponentGroup;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

public class SetComponentGroupConstraintCommand extends Command {

    /**
     * Set location command title
     */
    private static final TextResource title = GraphEditor.getResources().createText("SetComponentGroupConstraintCommand.Title",
	    "Set Location");

    /**
     * Set in the constructor and passed to every setLocation call on the group, in redo and in
     * undo alike.
     */
    private boolean resize;
    private Point location;
    private Dimension size;
    private Point oldLocation;
    private Dimension oldSize;
    private ComponentGroup group;

    public SetComponentGroupConstraintCommand(boolean r) {
	super(title.toString());
	resize = r;
    }

    public void setBounds(Rectangle r) {
	setLocation(r.getLocation());
	setSize(r.getSize());
    }

    public void setLocation(Point p) {
	location = p;
    }

    public void setGroup(ComponentGroup newGroup) {
	group = newGroup;
    }

    public void setSize(Dimension newSize) {
	size = newSize;
    }

    @Override
    public void execute() {
	// The snapshot is taken when execute runs, not when the command is built, so the setters may
	// be called any time before execution.
	oldSize = group.getSize();
	oldLocation = group.getLocation();
	redo();
    }

    public void redo() {
	group.setLocation(location, resize);
	group.setSize(size);
    }

    @Override
    public void undo() {
	group.setLocation(oldLocation, resize);
	group.setSize(oldSize);
    }
}
