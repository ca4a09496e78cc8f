/*
 * Static helpers that add a labelled root-element combo and a "Change root element" button to a
 * parent composite. Each widget gets left-aligned, vertically centred GridData, so the parent
 * needs a GridLayout.
 */
package com.tordarel.gui;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SchemaRootWidgets {

	public static Combo createRootElementCombo(Composite parent, SchemaGlobalElement[] globalElements) {
		Label generateLabel = new Label(parent, SWT.NONE);
		generateLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		generateLabel.setText("XSD root element:");
		Combo generateMappingCombo = new Combo(parent, SWT.NONE);
		generateMappingCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Only local names are listed, so same-named elements from different namespaces look
		// identical. Entry positions follow the order of globalElements.
		for(SchemaGlobalElement globalElement : globalElements){
			generateMappingCombo.add(globalElement.getName().getLocalPart());
		}
		// The combo is SWT.NONE, not read-only, so this prompt is editable text rather than a list
		// entry, and no item is selected until the user picks one.
		generateMappingCombo.setText("Select root...");
		return generateMappingCombo;
	}
	
	public static Button createChangeRootButton(Composite parent) {
		Button generateButton = new Button(parent, SWT.NONE);
		generateButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		generateButton.setText("Change root element");
		// The button is returned disabled, and nothing here enables it.
		generateButton.setEnabled(false);
		return generateButton;
	}

}
