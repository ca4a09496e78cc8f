/*
 * A file editor input that also carries a component id and a transform attribute name, both fixed
 * at construction and read back through plain getters.
 */
package com.tordarel.gui.editors.ctl;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.part.FileEditorInput;

public class CTLDocumentInput extends FileEditorInput {
	
	private String componentId;
	private String transformAttribute;
	
	public CTLDocumentInput(String componentId, String transformAttribute, IFile file) {
		super(file);
		this.componentId = componentId;
		this.transformAttribute = transformAttribute;
	}

	public String getComponentId() {
		return componentId;
	}
	
	public String getTransformAttribute() {
		return transformAttribute;
	}
	
}
