/*
 * A modal dialog that hosts a SchemaGenerationPanel built for the given component. When OK is
 * pressed, it runs that panel's schema generation through the inherited generateSchema helper and
 * keeps the resulting pair of a string and schema documents for getGeneratedSchema. The OK button
 * follows the panel's isValid state: open sets it once, and a modify listener added in
 * createDialogArea updates it on every edit. getGeneratedSchema returns null until a generation
 * has completed without throwing.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.utils.Pair;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.SchemaGenerationPanel;
import com.tordarel.gui.editors.tree.reader.SchemaGeneratorDialog;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.utils.ErrorDialogs;
import com.tordarel.gui.utils.IconRegistry;

import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class XmlSchemaGeneratorDialog extends SchemaGeneratorDialog<SchemaDocument[]> {
	
	public static final String TITLE = "XML Schema generator";
	
	public static final int WIDTH = 230;
	public static final int HEIGHT = 450;
	
	private String editorTitle;
	private ETLComponent component;
	private SchemaGenerationPanel schemaSourceEditor;
	private Pair<String, SchemaDocument[]> generatedSchema;

	public XmlSchemaGeneratorDialog(Shell shell, String editorTitle, ETLComponent component) {
		super(shell);
		// SHELL_TRIM gives a resizable window with the usual title bar controls, and PRIMARY_MODAL
		// blocks input to the parent shell while the dialog is open.
		setShellStyle(SWT.SHELL_TRIM | SWT.PRIMARY_MODAL);
		setTitleImage(IconRegistry.getImage("icons/tordarel32.gif"));
		
		this.editorTitle = editorTitle;
		this.component = component;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setTitle(editorTitle);
		
		schemaSourceEditor = new SchemaGenerationPanel(component);
		schemaSourceEditor.createControls(composite);
		schemaSourceEditor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getButton(IDialogConstants.OK_ID).setEnabled(schemaSourceEditor.isValid());
			}
		});
		
		applyDialogFont(composite);
		composite.layout();
		
		return composite;
	}
	
	@Override
	public int open() {
		// Sets the initial OK state before the first edit fires the listener, creating the buttons
		// and editor first unless the caller has.
		if (getShell() == null) {
			create();
		}
		getButton(IDialogConstants.OK_ID).setEnabled(schemaSourceEditor.isValid());
		return super.open();
	}
	
	@Override
	public Pair<String, SchemaDocument[]> getGeneratedSchema() throws Exception {
		return generatedSchema;
	}
	
	@Override
	protected void okPressed() {
		try {
			// The URLs are read into final locals so that the anonymous generator below can use
			// them. They are taken as they stand at the moment OK is pressed.
			final String source = schemaSourceEditor.getSourceUrl();
			final String target = schemaSourceEditor.getTargetUrl();
			
			// generatedSchema is only replaced when generation returns normally; if it throws, the
			// field keeps its earlier value.
			generatedSchema = generateSchema(new SchemaGenerator<SchemaDocument[]>() {
				@Override
				public Pair<String, SchemaDocument[]> generate(IProgressMonitor monitor) throws Exception {
					return schemaSourceEditor.generateSchemas(getShell(), source, target, monitor);
				}
			});
		} catch (Throwable e) {
			String message = "Failed to generate schema.";
			// The error dialog shows the underlying cause when there is one, while the log entry
			// below records the throwable that was caught.
			ErrorDialogs.showErrorDialogDetailed(getShell(), "Unexpected Exception", message, (e.getCause() != null) ? e.getCause() : e, true);
			GuiPlugin.getDefault().getLog().log(new Status(Status.ERROR, GuiPlugin.getID(), message, e));
		}
		
		// The dialog closes with the OK code even after a failed generation, so callers have to
		// check getGeneratedSchema for an actual result.
		super.okPressed();
	}

}
