/*
 * Sets several properties of one ETLComponent from a key-to-value map, and restores them from a
 * second map on undo. Execute and redo write every entry of newProperties through
 * setPropertyValue. Undo writes every entry of oldProperties the same way.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.ETLComponent;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Generic command to set multiple properties on a single component
 */
public class SetPropertiesCommand extends Command {

	private ETLComponent component;
	private Map newProperties;
	private Map oldProperties;

	public SetPropertiesCommand(ETLComponent p, Map newProps, Map oldProps) {
		component = p;
		newProperties = newProps;
		oldProperties = oldProps;
	}

	@Override
	public void execute() {
		Iterator it = newProperties.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = newProperties.get(key);
			component.setPropertyValue(key, value);
		}
	}
	
	public void redo() {
		execute();
	}

	@Override
	public void undo() {
		// Undo only writes keys found in the old map, so a key present only in the new map keeps
		// its new value.
		Iterator it = oldProperties.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = oldProperties.get(key);
			component.setPropertyValue(key, value);
		}
	}

}
