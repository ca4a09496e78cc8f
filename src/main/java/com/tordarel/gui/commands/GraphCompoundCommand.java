package com.tordarel.gui.commands;

import org.eclipse.gef.commands.CompoundCommand;

/**
 * Compound command for graph manipulation actions inside of GraphEditor.
 */
public class GraphCompoundCommand extends CompoundCommand  {
}
