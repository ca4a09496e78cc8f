/*
 * Base for mapping property-source providers, holding the mapping context, command stack and model
 * listener that subclasses share; setMapping forwards the mapping to the context and does nothing
 * when the context is null.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;

public abstract class MappingPolicyBase implements MappingPropertySourceProvider {

	protected MappingContext mappingContext;
	protected CommandStack commandStack;
	protected ModelListener listener;

	public MappingPolicyBase(MappingContext mappingContext, CommandStack commandStack,
			ModelListener listener) {
		this.mappingContext = mappingContext;
		this.commandStack = commandStack;
		this.listener = listener;
	}

	public void setMapping(TreeWriterMapping mapping) {
		if (mappingContext != null) {
			mappingContext.setMapping(mapping);
		}
	}
	
}
