/*
 * Renames a component as an undoable command and, when asked, also replaces its id with one
 * derived from the new name. execute records the current name and id, computes the new id once if
 * changeId is set, then applies both. redo reapplies the same stored values, and undo writes back
 * the recorded ones. The static generateNewId returns null whenever the id should stay, and a null
 * new id leaves the component's id untouched.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.preferences.PluginPreferencesConstants;

import org.eclipse.gef.commands.Command;
import org.aldetec.util.string.StringUtils;

public class ComponentIdGenerator extends Command {

	final private ETLComponent component;
	private ExString oldName;
	private String oldId;
	private String newId;
	final private ExString newName;
	private boolean changeId;

	public ComponentIdGenerator(ETLComponent component, ExString newName) {
		this(component, newName, false);
	}

	public ComponentIdGenerator(ETLComponent component, String newName) {
		this(component, newName, false);
	}

	public ComponentIdGenerator(ETLComponent component, String newName, boolean changeId) {
		this(component, new ExString(newName, component), changeId);
	}

	public ComponentIdGenerator(ETLComponent component, ExString newName, boolean changeId) {
		this.component = component;
		this.newName = newName;
		this.changeId = changeId;
	}

	private void applyNameAndId() {
		component.setName(newName);
		if (newId != null) {
			component.setId(newId);
		}
	}
	
    /**
     * True when the id is the type, or the id derived from the name, followed by optional digits;
     * for type READER the ids READER and READER7 match, but MyId does not.
     */
    private static boolean matchesGeneratedId(String id, String name, String type) {
        String generatedId = StringUtils.convertNameToId(name);
        return id.matches(type + "\\d*") || id.matches(generatedId + "\\d*");		
    }
	
	/**
	 * Null means keep the current id: any missing input, a blank new name, the generateComponentID
	 * preference switched off, or an id no longer in generated form.
	 */
	public static String generateNewId(ETLGraph graph, String currentId, String currentName, String type, String newName) {
		if (graph == null || currentId == null || currentName == null || type == null) {
			return null;
		}

		if (StringUtils.isBlank(newName)) {
			return null;
		}

        // user disabled ID handling
        if (!PluginPreferencesConstants.getStore().getBoolean("generateComponentID")) {
            return null;
        }
        
        // id was changed by user - do not touch it
		if (!matchesGeneratedId(currentId, currentName, type)) {
            return null;
        }
        
        return graph.getUniqueId(StringUtils.convertNameToId(newName));
	}
	
	private String computeNewId() {
		final String name = newName.getValue();
		ETLGraph graph = component.getGraph();
		String currentId = component.getId();
		final String currentName = component.getName().getValue();
		String type = component.getType().getValue();
		return generateNewId(graph, currentId, currentName, type, name);
	}

	@Override
	public void execute() {
		oldName = component.getName();
		oldId = component.getId();
		if (changeId) {
			newId = computeNewId();
		}
		applyNameAndId();
	}

	@Override
	public void redo() {
		applyNameAndId();
	}

	@Override
	public void undo() {
		component.setName(oldName);
		component.setId(oldId);
	}

}
