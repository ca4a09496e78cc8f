/*
 * Shows a resizable dialog where the CTL transformation source of a component is edited, reporting
 * parse status in the title area after each edit. The edited text is copied into a field only when
 * OK is pressed, so getTransformation returns null after a cancel or before the dialog closes with
 * OK.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.editors.ctl.MetadataContainer;
import com.tordarel.gui.model.ETLComponent;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.interpreter.ParseException;

public class CtlTransformationDialog extends TitleAreaDialog {
	private String ctlSource;
	private CTLSourceViewer editor;
	private ETLComponent component;
	
	private String transformation;

	public CtlTransformationDialog(Shell parentShell, String ctlSource, ETLComponent component) {
		super(parentShell);
		this.ctlSource = ctlSource;
		this.component = component;
        // Minimize, maximize and resize in the trim let the user enlarge the dialog, and the
        // editor grows with it because it fills the dialog area.
        this.setShellStyle(SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// Metadata is fetched from the component on each call rather than captured once, so the
		// editor always sees the component's current input and output metadata.
		IMetadataProvider metadataProvider = new IMetadataProvider() {
			public MetadataContainer getInMetadata() {
				return MetadataContainer.wrap(component.getInMetadata());
			}
			public MetadataContainer getOutMetadata() {
				return MetadataContainer.wrap(component.getOutMetadata());
			}
		};
		
        editor = new CTLSourceViewer(composite, ctlSource, null, true, metadataProvider, component.getGraph(), true, SWT.NONE);
		editor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The message is refreshed only when the text changes, so before the first edit the title
		// area shows no parse status.
		editor.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				ParseException parseException = editor.getParseException();
				if (parseException == null) {
					setMessage("Transformation is valid", IMessageProvider.INFORMATION);
				} else {
					setMessage(parseException.getMessage(), IMessageProvider.ERROR);
				}
			}
		});
		
		return composite;
	}

	@Override
	protected void okPressed() {
	    transformation = editor.getDocument().get();
	    
		super.okPressed();
	}
	
	public String getTransformation() {
		return transformation;
	}
	
}
