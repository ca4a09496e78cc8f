/*
 * Label provider for mapping tree nodes. It shows a node's simple content as its text and routes
 * tooltip, background and foreground to inherited helpers; those helpers belong to the superclass
 * built with the validator and tagger passed here.
 */
package com.tordarel.gui;

import org.eclipse.swt.graphics.Color;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.util.AbstractMappingValidator;
import org.aldetec.component.tree.writer.util.MappingTagger;

public class MappingLabelProvider3 extends MappingLabelProvider2 {

	public MappingLabelProvider3(AbstractMappingValidator validator, MappingTagger tagger) {
		super(validator, tagger);
	}

	@Override
	public java.lang.String getText(java.lang.Object element) {
		// Anything other than an AbstractNode gets no label text.
		if (!(element instanceof AbstractNode))
			return null;
		
		AbstractNode modelElement = (AbstractNode) element;
		return modelElement.getSimpleContent();
	}

	@Override
	public java.lang.String getToolTipText(java.lang.Object element) {
		return getTooltipText(element);
	}

	@Override
	public Color getBackground(java.lang.Object element) {
		return getErrorColor(element);
	}

	@Override
	public Color getForeground(java.lang.Object element) {
		return getNodeColor(element);
	}

}
