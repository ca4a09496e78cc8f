/*
 * Shows a title-area dialog that hosts a SchemaReaderDialog tree editor for a reader config and,
 * when OK is pressed, keeps the editor's getDocumentation text as the result.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.tree.reader.ReaderConfig;
import com.tordarel.gui.editors.tree.reader.SchemaReaderDialog;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 *	Dialog used by WS Reader editor to allow to edit source of the request body.
 *
 */
public class RequestTreeDialog extends TitleAreaDialog {
	
	private static final Point DEFAULT_SIZE = new Point(450, 500);
	private SchemaReaderDialog treeEditor;
	private ReaderConfig<?> config;
	
	private static final TextResource TITLE_TEXT = 
		GraphEditor.getResources().createText("WSRequestTreeDialog.DialogTitle", "Request body structure tree");
	
	private String result = null;
	
	public RequestTreeDialog(Shell parentShell, ReaderConfig<?> config) {
		super(parentShell);
		// A trimmed, primary-modal shell that blocks its parent while open.
		setShellStyle(SWT.SHELL_TRIM | SWT.PRIMARY_MODAL);
		setTitleImage(IconRegistry.getImage("icons/tordarel32.gif"));
		this.config = config;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite) super.createDialogArea(parent);
		
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		setTitle(TITLE_TEXT.toString());
								
		//create direct editor
        treeEditor = new SchemaReaderDialog(config, this);
        // The tree editor receives this dialog and builds its controls inside the filling
        // composite.
        treeEditor.createControl(composite);
        
		applyDialogFont(composite);

		return composite;
	}
	
	/**
     * {@inheritDoc}
     * 
     */
	protected void okPressed() {
		// The result is read before the dialog closes, while the editor still exists; after Cancel
		// it stays null.
		result = treeEditor.getDocumentation();
		super.okPressed();
	}

    public String getResult() {
        return result;
    }
    
    /**
     * {@inheritDoc}
     * 
     */
	protected Point getInitialSize() {
		// Fixed initial size of 450 by 500 pixels, whatever the content.
		return DEFAULT_SIZE;
	}

}
