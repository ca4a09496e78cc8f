/*
 * Shows a CTL source editor in a resizable title-area dialog, seeded with the given source and fed
 * the component's input and output metadata, while the title-area message tracks validation as the
 * text changes. The edited text is copied out only when OK is pressed, so getTransformation
 * returns null after Cancel or while the dialog is still open.
 */
package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.model.ETLComponent;

import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.ctl.ErrorMessage;
import org.aldetec.data.Defaults;

/**
 * CTL editor in a dialog.
 */
public class CtlEditorDialog extends TitleAreaDialog {

	private String ctlSource;
	private ETLComponent component;
	
	private CtlSourceEditor sourceEditor;
	
	private String transformation;

	/**
	 * Creates CTL editor dialog
	 * 
	 * @param parentShell
	 * @param ctlSource
	 * @param component
	 */
	public CtlEditorDialog(Shell parentShell, String ctlSource, ETLComponent component) {
        super(parentShell);
        this.ctlSource = ctlSource;
        this.component = component;
        // SHELL_TRIM adds title, close, minimise, maximise and resize to the shell, so the user
        // can enlarge the editor.
        setShellStyle(SWT.SHELL_TRIM | SWT.BORDER);
    }

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// The provider asks the component for its metadata on every call, so the editor always
		// sees what the component holds at that moment rather than a copy taken when the dialog
		// opened.
		IMetadataProvider metadataProvider = new IMetadataProvider() {
			
			@Override
			public MetadataContainer getInMetadata() {
				return MetadataContainer.wrap(component.getInMetadata());
			}
			
			@Override
			public MetadataContainer getOutMetadata() {
				return MetadataContainer.wrap(component.getOutMetadata());
			}
		};
		// The editor fills the dialog area and is given the component's graph and the default
		// source-code charset.
		sourceEditor = new CtlSourceEditor(composite, ctlSource, null, true, metadataProvider, component.getGraph(), true, SWT.NONE, Defaults.DEFAULT_SOURCE_CODE_CHARSET);
		sourceEditor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sourceEditor.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Runs after every edit; a null or empty error list counts as valid.
				List<ErrorMessage> errors = sourceEditor.getErrors();
				if(errors != null && !errors.isEmpty()) {
					// Only the first message of the list is shown in the title area.
					setMessage(errors.get(0).getErrorMessage(), IMessageProvider.ERROR);  
				} else {
					setMessage("Transformation is valid", IMessageProvider.INFORMATION);  
				}
			}
		});
		return composite;
	}
	
	
	@Override
	protected void okPressed() {
		// The document is read before super.okPressed closes the dialog and disposes its widgets,
		// after which the editor could no longer be read.
		transformation = sourceEditor.getDocument().get();
		super.okPressed();
	}
	
	/**
	 * Returns CTL transformation
	 * 
	 * @return
	 */
	public String getTransformation() {
		return transformation;
	}
}
