/*
 * Wraps a MappingEditorComposite in a title-area dialog to edit a writer component's XML mapping.
 * The composite is built in the constructor from all the writer options, and createDialogArea only
 * creates its controls. It then listens for modifications and refreshes the title-area message
 * from the editor's sort-hint status. OK parses the mapping text through TreeWriterMapping.fromXml
 * and asks before keeping text that fails. It then stores the text in mappingResult and closes.
 * Cancel and closing the window both ask Save/Don't Save/Cancel when the editor reports changes,
 * and Save goes through okPressed.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.ConfigurationStatus2;
import com.tordarel.gui.MappingEditorComposite;
import com.tordarel.gui.MappingViewerFactory;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.utils.IconRegistry;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;

/**
 * Dialog for editing of writer component mapping
 */
public class TreeWriterMappingDialog extends TitleAreaDialog {
    private static final int dialogHeight = 600;
    private static final int dialogWidth = 400;

    private MappingEditorComposite mappingEditor;
    private String mappingResult;
	private String editorTitle;

    public TreeWriterMappingDialog(Shell parentShell, String editorTitle, String mapping,
    		ETLComponent component, URL[] schemaURL, String sortHints,
    		boolean partition, boolean oneRecordPerFile, boolean oneMaxRecord, MappingViewerFactory configuration) {
        super(parentShell);
        this.editorTitle = editorTitle;
        setShellStyle(SWT.SHELL_TRIM | SWT.PRIMARY_MODAL);
        setTitleImage(IconRegistry.getImage("icons/tordarel32.gif"));
        // The editor holds the mapping and options from here on, but has no widgets until
        // createControls runs in createDialogArea.
        mappingEditor = new MappingEditorComposite(mapping, schemaURL, component, sortHints, partition, oneRecordPerFile, oneMaxRecord, configuration);
    }

    /**
     * @return XML mapping, or null if dialog not confirmed
     */
    public String getResult() {
        return mappingResult;
    }

    protected Point getInitialSize() {
        return new Point(dialogWidth, dialogHeight);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
    	Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        setTitle(editorTitle);
        
        mappingEditor.createControls(composite);
        
        // Added after createControls, so the editor's controls exist when the listener is
        // attached.
        mappingEditor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateMessage();
			}
		});
        
        applyDialogFont(composite);
        // Runs after the font is applied and before the layout pass below.
        ShellUtils.center(getShell(), dialogWidth, dialogHeight);		//centers the dialog
        composite.layout();
        // Sets the message once for the loaded mapping, before any edit fires the listener.
        updateMessage();
        
        // HelpSupport puts the context id "com.tordarel.gui.docs.XmlWriterDialog" on this dialog's
        // shell.
        HelpSupport.setHelp(composite, "XmlWriterDialog");
        
        return composite;
    }

	/**
	 * The severity comes from the message prefix: text starting with "ERROR" or "WARNING" (the
	 * Severity enum names) is shown with that level, and null clears the message. Any other text
	 * leaves the current message unchanged.
	 */
	private void updateMessage() {
        String msg = mappingEditor.getMappingSortHints();
        if (msg == null) {
            setMessage(null);
        } else if (msg.startsWith(ConfigurationStatus2.Severity.ERROR.name())) {
            setMessage(msg, IMessageProvider.ERROR);
        } else if (msg.startsWith(ConfigurationStatus2.Severity.WARNING.name())) {
            setMessage(msg, IMessageProvider.WARNING);
        }
	}
    
    @Override
	protected void okPressed() {
		String testValue = mappingEditor.getMappingText();
        byte[] testValueBytes;
		try {
			// If UTF-8 is not available, a warning is shown and the platform default encoding is
			// used for the check.
			testValueBytes =testValue.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			MessageDialog.openWarning(getShell(), "Invalid encoding", "Error occured during parsing of mapping. Charater encoding UTF-8 is not supported. Platform default will be used.\n\n" + e.getMessage());
			testValueBytes = testValue.getBytes();
		}
		try {
			// The parsed mapping is thrown away; this call only tests the text. Only
			// XMLStreamException leads to the prompt.
			TreeWriterMapping.fromXml(new ByteArrayInputStream(testValueBytes));
		} catch (XMLStreamException e) {
			if (!MessageDialog
						.openQuestion(
								getShell(),
								"XML invalid",
								"Error occured during parsing of mapping. It is not well-formed XML. Do you want to store it anyway?\n\n" + e.getMessage())) {
				// Returning here keeps the dialog open and leaves mappingResult unchanged.
				return;
			}
		}
		// Text that is stored anyway after a failed parse is also returned by getResult.
		mappingResult = testValue;
		super.okPressed();		
	}
    
    @Override
    protected void cancelPressed() {
    	// An unmodified editor cancels without a prompt, and mappingResult stays null.
    	if (!mappingEditor.isModified()) {
    		super.cancelPressed();
    		return;
    	}
        // Cancel, at index 2, is the default. Any result other than 0 or 1 keeps the dialog open.
        MessageDialog confirm = new MessageDialog(getShell(), "Unsaved Changes", null,
                "There are unsaved changes in the mapping. Do you want to save them?", MessageDialog.QUESTION, 
                new String[] { "Save", "Don't Save", "Cancel" }, 2);
        int result = confirm.open();
        if (result == 1) { //Don't save
            super.cancelPressed();
        } else if (result == 0) { //Save
            // Save runs the full OK check, which can still keep the dialog open.
            okPressed();
        }
    }

    @Override
    protected void handleShellCloseEvent() {
    	// Closing the window asks the same question as Cancel, but closes through
    	// handleShellCloseEvent instead of cancelPressed.
    	if (!mappingEditor.isModified()) {
    		super.handleShellCloseEvent();
    		return;
    	}
        MessageDialog confirm = new MessageDialog(getShell(), "Unsaved Changes", null,
                "There are unsaved changes in the mapping. Do you want to save them?", MessageDialog.QUESTION, 
                new String[] { "Save", "Don't Save", "Cancel" }, 2);
        int result = confirm.open();
        if (result == 1) { //Don't save
            super.handleShellCloseEvent();
        } else if (result == 0) { //Save
            okPressed();
        }
    }

}
