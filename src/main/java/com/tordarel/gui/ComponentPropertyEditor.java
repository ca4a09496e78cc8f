/*
 * Collects edits to one ETLComponent's properties and ports and turns them into a single undoable
 * GEF command. Property edits go through the property source, which keeps old and new values;
 * renaming the component also asks ComponentIdGenerator for a new id and stores it in the same
 * source. getPortGroups lazily builds two PortList groups. createCommand puts their commands first
 * and the property change last. It reads portGroups directly, so getPortGroups must be called
 * after any clearPortGroups and before createCommand.
 */
package com.tordarel.gui;

import com.tordarel.gui.commands.ComponentIdGenerator;
import com.tordarel.gui.commands.SetPropertiesCommand;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.propertytoolkit.UndoableElementBasePropertySource;

import java.util.Map;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Provides cummulation of changes of properties of a single ETLComponent.
 * Creates {@link Command} which contains all changes performed with this editor.
 *
 */
public class ComponentPropertyEditor {

    private final ETLComponent component;
    private final UndoableElementBasePropertySource propertySource;
    /**
     * Null until getPortGroups builds it; clearPortGroups sets it back to null, dropping any
     * pending port edits.
     */
    private PortList[] portGroups = null;

    public ComponentPropertyEditor(ETLComponent component) {
        this.component = component;
        this.propertySource = new UndoableElementBasePropertySource(component) {
            @Override
            public void setPropertyValue(Object id, Object value) {
                // Only a name change given as an ExString makes a new id; every other property or
                // value type is stored unchanged.
                if (ETLComponent.NAME_PROPERTY.equals(id) && value instanceof ExString) {
                    String newName = ((ExString)value).getValue();
                    ETLGraph graph = component.getGraph();
                    String type = component.getType().getValue();
                    // Read through super so the id and name are this source's current values,
                    // taken before the new name is stored.
                    String currentId = (String) super.getPropertyValue("id");
                    String currentName = ((ExString)super.getPropertyValue(ETLComponent.NAME_PROPERTY)).getValue();
                    
                    // The generator gets both the current and the new name; a null result means
                    // the id stays as it is.
                    String newId = ComponentIdGenerator.generateNewId(graph, currentId, currentName, type, newName);
                    super.setPropertyValue(id, value);
                    if (newId != null) {
                        // The id goes into the same source, so it is part of the same
                        // SetPropertiesCommand and is undone together with the name.
                        super.setPropertyValue("id", newId);
                    }
                } else {
                    super.setPropertyValue(id, value);
                }
            }
        };        
    }

    public UndoableElementBasePropertySource getPropertySource() {
        return propertySource;
    }
    
    
    /**
     * Returns null when no port group has a command and the property maps are equal; otherwise
     * returns a compound whose port commands run before the property change.
     */
    public Command createCommand() {
        CompoundCommand compound = new CompoundCommand();
        // first append container commands
        for (PortList list : portGroups) {
            Command command = list.buildCommand();
            if (command != null) {
                compound.add(command);
            }
        }
        // now append property command; it will be executed the last
        Map newValues = propertySource.getNewValues();
        Map oldValues = propertySource.getOldValues();
        // Maps are compared with Map.equals, so values that were set back to their old value add
        // no property command.
        if (!newValues.equals(oldValues)) {
            compound.add(new SetPropertiesCommand(component, newValues, oldValues));
        } else if (compound.isEmpty()) {
            // if both compound and the command are empty, return null
            return null;
        }
        return compound;
    }
    
    public ETLComponent getComponent() {
        return component;
    }
    
    /**
     * Drops all stored edit commands about ports.
     */
    public void clearPortGroups() {
        portGroups = null;
    }
    
    public PortList[] getPortGroups() {
        if (portGroups == null) {
            // Created once and reused until clearPortGroups; the first group is built with true,
            // the second with false.
            portGroups = new PortList[2];
            portGroups[0] = new PortList(component, true);
            portGroups[1] = new PortList(component, false);
        }
        return portGroups;
    }
}
