/*
 * Creates a Java transform like its parent, but first shows a confirmation dialog telling the user
 * to close the component editor to view the new class.
 */
package com.tordarel.gui.wizard.transform;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.dialogs.MessageDialog;

public class TransformSuccessWizard extends NewJavaTransformWizard {

    private static final TextResource successTitle = GraphEditor.getResources().createText("WarningTransformWizard.title", "Success");  //$NON-NLS-1$//$NON-NLS-2$
    private static final TextResource successMessage = GraphEditor.getResources().createText("WarningTransformWizard.msg", "After pressing OK, Please close the Component Editor to view and modify the new Java Transform.");   //$NON-NLS-1$//$NON-NLS-2$
    
	
	public TransformSuccessWizard(){
		
	}
	
	
    /**
     * The dialog's OK or Cancel result is not checked, so the type is created either way, after
     * the dialog closes.
     */
    @Override
    public boolean performFinish() {
        // open Confirm dialog
        MessageDialog.openConfirm(JavaPlugin.getActiveWorkbenchShell(),
        		successTitle.toString(),successMessage.toString());
        		
        return super.performFinish();
    }

}
