/*
 * Adds a component group to a graph as an undoable command, first fitting the group to optional
 * bounds. Non-empty bounds are grown and become the group's location and size. Empty bounds only
 * move the location up, leaving the group's size unset. undo removes the group from the graph's
 * group list.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ComponentGroup;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

public class PropertyDescriptorItem extends Command {
	
	private static final TextResource TITLE = GraphEditor.getResources()
	.createText("CreateComponentGroupCommand.Title", "Add component group");

	private final ComponentGroup group;
	private final ETLGraph graph;
	private Rectangle bounds;

	
	public PropertyDescriptorItem(ComponentGroup group,ETLGraph graph) {
		this.group = group;
		this.graph = graph;
	}
	
    public void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }
	
	@Override
	public void execute() {
		if (bounds != null) {
			Insets expansion = computeExpansion();
	        if (!bounds.isEmpty()) {
	        	bounds.expand(expansion);
	        }else{
	        	bounds.x -= expansion.left;
	        	bounds.y -= expansion.top;
	        }
	        group.setLocation(bounds.getLocation());
	        if (!bounds.isEmpty()) {
	        	group.setSize(bounds.getSize());
	        }
		}
		graph.addComponentGroup(group);
	}

	private Insets computeExpansion(){
		// Only top and bottom get 2, and left and right stay 0, so bounds (10,10,100,50) expand to
		// (10,8,100,54).
		Insets expansion = new Insets(0, 0, 0, 0);
		expansion.top = 2;
		expansion.bottom = 2;
		
		return expansion; 
	}
	
	@Override
	public void undo() {
		graph.getComponentGroups().remove(group);
	}

}
