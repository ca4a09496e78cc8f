package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLComponent;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

/**
 * Command to set the location of a component.
 * 
 */

public class SetLocationCommand extends Command {
	private static final TextResource TITLE = GraphEditor.getResources().createText(
			"SetLocationCommand.Title", "Set Location");
	
	private Point newLocation;
	private Dimension newSize;
	private Point oldLocation;
	private Dimension oldSize;
	private ETLComponent component;

	/**
	 * Create a new command to set the location (or resize) a component.
	 */
	public SetLocationCommand() {
		super(TITLE.toString());
	}

	/**
	 * Calls {@link #setLocation(Point)} and {@link #setSize(Dimension)} using the given rectangle.
	 * 
	 * @param rectangle the new bounds.
	 */
	public void setBounds(Rectangle rectangle) {
		// Both values are taken from the rectangle, so a later change to the rectangle does not
		// affect the command.
		setLocation(rectangle.getLocation());
		setSize(rectangle.getSize());
	}

	/**
	 * Set the new location that the component will be moved to.
	 * 
	 * @param location the new location.
	 */
	public void setLocation(Point location) {
		this.newLocation = location;
	}

	/**
	 * Set the component to be moved.
	 * 
	 * @param component
	 */
	public void setComponent(ETLComponent component) {
		this.component = component;
	}
	
	/**
	 * Set the new size that the component will be resized to.
	 * 
	 * @param size the new size.
	 */
	public void setSize(Dimension size) {
		this.newSize = size;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	@Override
	public void execute() {
		// The old values are captured only in execute, so repeated redo and undo switch between
		// the same two states.
		oldSize = component.getSize();
		oldLocation = component.getLocation();

		redo();
	}

	/**
	 * @see org.eclipse.gef.commands.Command#redo()
	 */
	public void redo() {
		// Size and location are always both applied; a null size or location set on the command is
		// passed through as is.
		component.setSize(newSize);
		component.setLocation(newLocation);
	}

	/**
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	@Override
	public void undo() {
		component.setSize(oldSize);
		component.setLocation(oldLocation);
	}

}
