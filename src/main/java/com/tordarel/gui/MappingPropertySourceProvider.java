/*
 * Property source provider that can be given the TreeWriterMapping it works on.
 */
package com.tordarel.gui;

import org.eclipse.ui.views.properties.IPropertySourceProvider;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;

public interface MappingPropertySourceProvider extends IPropertySourceProvider {

	void setMapping(TreeWriterMapping mapping);
	
}
