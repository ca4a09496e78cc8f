/*
 * Supplies property sources for metadata fields: a FieldMetadata object gets a new
 * FieldPropertySource sharing this provider's command stack, error map and show-errors flag, and
 * any other object gets null.
 */
package com.tordarel.gui.editors.metadata;

import com.tordarel.gui.model.FieldMetadata;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;

public class FieldPropertySourceProvider implements IPropertySourceProvider {

	private CommandStack commandStack;
	private FieldErrorMap errorSource;
	private boolean showErrors = MetadataEditorPanel.isShowWhitespace();
	
	public FieldPropertySourceProvider(CommandStack commandStack, 
			FieldErrorMap errors) {
		this.commandStack = commandStack;
		this.errorSource = errors;
	}
	
	@Override
	public IPropertySource getPropertySource(Object object) {
		if (object instanceof FieldMetadata) {
			return new FieldPropertySource((FieldMetadata) object, commandStack,
					errorSource, showErrors);
		} else {
			return null;
		}
	}

	/**
	 * The flag is read on each request, so a change reaches only property sources created after
	 * it.
	 */
	public void setShowErrors(boolean show) {
		showErrors = show;
	}
}
