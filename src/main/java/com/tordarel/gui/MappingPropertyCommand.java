/*
 * A GEF command that sets one mapping property on a tree node and can be undone. execute records
 * the old value before writing the new one, and undo restores that recorded value.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.Command;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;

public class MappingPropertyCommand extends Command {

	private AbstractNode element;
	
	private MappingProperty property;
	
	private String newValue;
	
	private String previousValue;
	
	public MappingPropertyCommand(AbstractNode element, MappingProperty property, String newValue) {
		this.element = element;
		this.property = property;
		this.newValue = newValue;
	}
	
	@Override
	public void execute() {
		// The previous value is captured at execute time rather than at construction, so undo
		// restores the state just before the latest execute.
		previousValue = element.getProperty(property);
		element.setProperty(property, newValue);
	}
	
	@Override
	public void undo() {
		element.setProperty(property, previousValue);
	}

}
