/*
 * Hosts a MappingEditorTabs in a title-area dialog to edit a reader component's tree mapping,
 * configured by a ReaderConfig. Call setTreeMapping before open, because createDialogArea passes
 * that value to the editor. On OK, a dirty editor first writes its mapping source to the schema
 * property, either directly or through a command on the graph's command stack. The mapping text is
 * then parsed as XML, and the user is asked before invalid XML is kept. Finally the editor's
 * command runs and the text is kept in storedMapping. Cancel and closing the window both go
 * through handleShellCloseEvent, which asks Save/Don't Save/Cancel once the editor has reported a
 * change.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.commands.PropertyChangeCommand;
import com.tordarel.gui.editors.tree.reader.ReaderConfig;
import com.tordarel.gui.editors.tree.reader.MappingEditorTabs;
import com.tordarel.gui.propertytoolkit.UndoableElementBasePropertySource;
import com.tordarel.gui.utils.IconRegistry;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertySource;
import org.xml.sax.InputSource;

/**
 * Dialog for editing of reader component mapping.
 */
public class TreeReaderMappingDialog extends TitleAreaDialog {
    /**
     * Used only by getInitialSize, which gives 400 by 600 pixels.
     */
    private static final int dialogHeight = 600;
    private static final int dialogWidth = 400;

    private String treeMapping;

    private MappingEditorTabs treeEditor;
    /**
     * Set by the editor's onEditorChanged callback. Only handleShellCloseEvent reads it, to decide
     * whether to ask before closing.
     */
    private boolean mappingModified = false;
    /**
     * Stays null unless okPressed gets as far as storing the mapping.
     */
    private String storedMapping;
    private ReaderConfig config;

    public TreeReaderMappingDialog(Shell parentShell, ReaderConfig config) {
        super(parentShell);
        // Replaces the default style: a full trim, resizable window that is modal to its parent.
        setShellStyle(SWT.SHELL_TRIM | SWT.PRIMARY_MODAL);
        setTitleImage(IconRegistry.getImage("icons/tordarel32.gif"));
        this.config = config;
    }

    /**
     * @param treeMapping the treeMapping to set
     */
    public void setTreeMapping(String treeMapping) {
        this.treeMapping = treeMapping;
    }

    /**
     * @return XML mapping to store in the component's property, or null if dialog not confirmed
     */
    public String getStoredMapping() {
        return storedMapping;
    }

    protected Point getInitialSize() {
        return new Point(dialogWidth, dialogHeight);
    }

    @Override
    protected Control createContents(Composite parent) {
        Shell shell = getShell();
        // Called on the shell before super.createContents builds the widgets.
        ShellUtils.center(shell, 0.7, 0.7);
        Control result = super.createContents(parent);

        return result;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
    	Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        setTitle(config.getDialogTitle());
        
        // The anonymous subclass records any edit in mappingModified, so a later close or cancel
        // can prompt.
        treeEditor = new MappingEditorTabs(config, this) {
            @Override
            public void onEditorChanged() {
                TreeReaderMappingDialog.this.mappingModified = true;
            }
        };
        // The mapping has to be given before createControl; if setTreeMapping was never called,
        // null is passed.
        treeEditor.setTreeMapping(treeMapping);
        treeEditor.createControl(composite);

        applyDialogFont(composite);
        
        return composite;
    }
    
	@Override
	protected void okPressed() {
		ETLComponent component = config.getComponent();
		
		// The schema property is written only when the editor reports a dirty state.
		if (treeEditor.isDirty()) {
    		ExString url = new ExString(treeEditor.getMappingSource());

    		IPropertySource propertySource = config.getPropertySource();
    		// An UndoableElementBasePropertySource takes the value directly. Otherwise a
    		// PropertyChangeCommand on the graph editor's command stack makes the change undoable.
    		if (propertySource instanceof UndoableElementBasePropertySource) {
    			propertySource.setPropertyValue(config.getSchemaPropertyId(), url);
    		} else {
    			Command setProp = new PropertyChangeCommand(
            				new ElementBase[] { component } ,
                            config.getSchemaPropertyId(), url);
        		component.getGraph().getGraphEditor().getCommandStack().execute(setProp);
    		}
    	}

		boolean isProblem = false;
		
		// The check below runs on the mapping text, which is separate from the mapping source
		// written above.
		String testValue = treeEditor.getMappingText();
        InputSource is = new InputSource(new StringReader(testValue));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setCoalescing(true); /* Convert CDATA nodes to Text nodes */
		try {
			// the mapping is only checked for well-formedness, external entities and DTDs are not loaded
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		// Any exception while building the parser or parsing marks the text as invalid; nothing
		// more is reported.
		try {
			dbf.newDocumentBuilder().parse(is);
		} catch (Exception e) {
			isProblem = true;
		}

		// Valid XML is stored at once. Invalid XML is stored only if the user answers yes; on no,
		// super.okPressed is skipped and the dialog stays open.
		if (!isProblem
				|| MessageDialog
						.openQuestion(
								getShell(),
								"XML invalid",
								"Error occured during parsing of mapping. It is not valid XML. Do you want to store it anyway?")) {
			// set property
			component.getGraph().getGraphEditor().getCommandStack().execute(treeEditor.getCommand());
			// The parsed text, possibly invalid, becomes the value getStoredMapping returns.
			storedMapping = testValue;
			super.okPressed();
		}
	}

    @Override
    protected void handleShellCloseEvent() {
    	// With no recorded edits the dialog closes without a prompt.
    	if (!mappingModified) {
    		super.handleShellCloseEvent();
    		return;
    	}
    	
        // Index 2 (Cancel) is the default button. Any result other than 0 or 1 leaves the dialog
        // open.
        MessageDialog confirm = new MessageDialog(getShell(), "Unsaved Changes", null,
                "There are unsaved changes in the mapping. Do you want to save them?", MessageDialog.QUESTION, 
                new String[] { "Save", "Don't Save", "Cancel" }, 2);
        int result = confirm.open();
        if (result == 1) { //Don't save
            super.handleShellCloseEvent();
        } else if (result == 0) { //Save
            // Save goes through the full OK path, so the dialog can still stay open if the user
            // then refuses to keep invalid XML.
            okPressed();
        }
    }

    @Override
    protected void cancelPressed() {
        // Cancel uses the same unsaved-changes prompt as closing the window.
        handleShellCloseEvent();
    }

}
