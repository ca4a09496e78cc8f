package com.tordarel.gui.commands;

import com.tordarel.gui.model.Connector;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;

/**
 * Base command for operations on bendpoints of a connection.
 */
public class BendpointCommand extends Command {
    
    /**
     * Index where bendpoint will be removed / inserted
     */
    private int index;
    
    /**
     * Location of bendpoint
     */
    private Point location;
    
    /**
     * Associated connection
     */
    private Connector connector;
    
    /**
     * when moving an existing bendpoint, this command will possibly contain
     * two additional distances between new bendpoint and original end and
     * start connection locations
     */
    private Dimension firstDimension;
    private Dimension secondDimension;
    
    /**
     * @return firstDimension 
     */
    public Dimension getFirstDimension() {
		return firstDimension;
	}
    
    /**
     * @return secondDimension 
     */
	public Dimension getSecondDimension() {
		return secondDimension;
	}
	
	/**
     * Sets distances for command:
     * first is distance of new point from connection's start point,
     * second is distance of new point from connection's end point
     */
	public void setDimensions(Dimension firstDimension,
			Dimension secondDimension) {
		this.firstDimension = firstDimension;
		this.secondDimension = secondDimension;
	}

	/**
     * @return index
     */
    public int getIndex() {
        return index;
    }
    
    /**
     * @param index 
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return location
     */
    public Point getLocation() {
        return location;
    }
    
    /**
     * @param location Where should be the bendpoint displayed
     */
    public void setLocation(Point location) {
        this.location = location;
    }

    
    /**
     * @return connector
     */
    public Connector getConnector() {
        return connector;
    }
    
    /**
     * @param connector Connection where the bendpoint will be removed / inserted
     */
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    /**
     * Redo just repeats execute, which subclasses supply. Execute must therefore be repeatable on
     * the stored index and location.
     */
    public void redo() {
        execute();
    }
}
