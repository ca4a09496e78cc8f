/*
 * Adds a transform-type selection page ahead of the inherited class page; the type chosen there
 * becomes the new class's superclass.
 */
package com.tordarel.gui.wizard.transform;

public class SelectableTransformTypeWizard extends NewJavaTransformWizard {
	TransformSelectionPage transformTypePage;
	
	@Override
	public void addPages() {
		if (this.transformTypePage == null) {
			this.transformTypePage = new TransformSelectionPage("Transform Selection Type");
			addPage(this.transformTypePage);
		}
		
		super.addPages();
	}
}
