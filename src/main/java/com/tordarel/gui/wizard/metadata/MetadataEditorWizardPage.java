/*
 * Base wizard page hosting a MetadataEditorPanel whose edits mark the page complete whenever the
 * panel reports valid metadata. When the wizard's next page is an OutputPage, moving forward
 * serializes the edited metadata into it as initial contents and proposes a file name from the
 * record name. createControl must run before the metadata getters and setters, since it creates
 * the editor they use.
 */
package com.tordarel.gui.wizard.metadata;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.metadata.MetadataEditorPanel;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.wizard.OutputPage;

import java.io.ByteArrayOutputStream;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Base class for all wizard pages that edit metadata e. g. with autodetecting
 * etc. Provides a full metadata editor widget and functionality.
 * 
 */
public class MetadataEditorWizardPage extends WizardPage {
   
	/**
	 * Also serves as the page name used by the no-argument constructor.
	 */
	public static final TextResource NAME = GraphEditor.getResources().createText(
			"DBMetadataEditorPage.Name", "Metadata editor");
	private static final TextResource TITLE_TEXT = GraphEditor.getResources().createText(
			"DBMetadataEditorPage.Title", "Metadata editor");
    private static final TextResource DESCRIPTION_TEXT = GraphEditor.getResources().createText(
    		"DBMetadataEditorPage.Description", "Edit metadata properties");

    /** Main panel with editor trees. */
    protected MetadataEditorPanel editor;

    private Composite composite;
    
    public MetadataEditorWizardPage() {
        this(NAME.toString()); 
    }
    
    public MetadataEditorWizardPage(String title) {
        super(title);
        setTitle(MetadataEditorWizardPage.TITLE_TEXT.toString());
        setDescription(MetadataEditorWizardPage.DESCRIPTION_TEXT.toString());
        // Starts incomplete; the editor's validity decides later.
        setPageComplete(false);
    }
 
    
    /** 
     * @return the edited metadata model.
     */
    public GraphMetadata getMetadataModel() {
        return getMetadataEditor().getMetadata();
    }
    
    /**
     * Sets the metadata source into view.
     * 
     * @param graphMetadata
     */
    public void setMetadataModel(GraphMetadata graphMetadata) {
    	// A null model fails the assertion before the editor is touched; completeness then follows
    	// the editor's validity.
    	Assert.notNull(graphMetadata, "Metadata model is null");
        editor.setMetadata(graphMetadata);
        setPageComplete(editor.isValid());
    }

    public void createControl(Composite parent) {        
        composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridLayout layout2 = new GridLayout();
        layout2.numColumns = 1;
        composite.setLayout(layout2);

        editor = new MetadataEditorPanel(composite);
        editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Each edit recomputes completeness, which enables or disables the wizard's Next and
        // Finish buttons.
        editor.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                setPageComplete(editor.isValid());
            }
        });
        
        setControl(composite);
    }
    
    /**
     * Sets initial contents into wizard's OutputPage. 
     * 
     * @throws Exception 
     */
    public void setInitialContentsToOutPage() throws Exception {
        // Serializes the metadata into memory with MetadataBuilder and hands the bytes to the
        // wizard's next page, which must be an OutputPage for the cast to succeed.
        GraphMetadata metadataModel = getMetadataModel();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        MetadataBuilder.writeMetadataToStream(metadataModel, bos);
        bos.flush();
        ((OutputPage) getWizard().getNextPage(this)).setInitialContents(bos.toByteArray());        
    }
       
    
    /**
     * No wizard or no following page gives null. For an OutputPage the contents and file name are
     * set, e.g. a record named orders gives orders.fmt; a serialization error shows as the page
     * message and returns null so the wizard stays here. Any other page type fails the assertion.
     */
    @Override
    public IWizardPage getNextPage() {
        IWizard w = getWizard();
        if (w == null) {
            return null;
        }
        IWizardPage nextPage = w.getNextPage(this);
        if (nextPage == null) {
            return null;
        }
        
        if (nextPage instanceof OutputPage) {        	
            try { 
                setInitialContentsToOutPage();
                // set default file name to metadata name
                ((OutputPage)nextPage).setFileName(getMetadataModel().getMetadata().getName() + "."
                        + MetadataWizard.FILE_EXTENSION);
                return nextPage;
            }
            catch (Exception e) {            	
                setErrorMessage(e.getMessage());
                return null;
            }
        }        
        
        Assert.fail("Unknown page follows");
        return nextPage;
    }
    
    /**
     * Next is enabled only when the page is complete and the wizard has a following page.
     */
    @Override
    public boolean canFlipToNextPage() {
        if (!isPageComplete()) {
            return false;
        }
        
        IWizard w = getWizard();
        if (w == null) {
            return false;
        }
        
        return w.getNextPage(this) != null;
    }

	public MetadataEditorPanel getMetadataEditor() {
		return editor;
	}
}
