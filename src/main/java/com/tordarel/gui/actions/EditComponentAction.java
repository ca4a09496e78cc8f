/*
 * Opens an edit dialog for one selected component and executes the command that dialog builds, but
 * only once the product is licensed. calculateEnabled accepts a single ComponentEditPart or
 * ETLComponentEditPart. run unwraps the ETLComponent model and shows EditComponentDialog centred
 * on the workbench shell. If the dialog returns a command, run passes it to execute, which puts it
 * on the editor's GEF command stack.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.EditComponentDialog;
import com.tordarel.gui.dialog.LicenseDialog2;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ComponentEditPart;
import com.tordarel.gui.graph.edit.ETLComponentEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.license.LicenseManager;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class EditComponentAction extends SelectionAction {
    /** Title of the action. */
    private static final TextResource titleResource = GraphEditor.getResources().createText("EditComponentAction.Title", "Edit component"); //$NON-NLS-1$
    
    private static final TextResource tooltipResource = GraphEditor.getResources().createText("EditComponentAction.Tooltip", "Edit component"); //$NON-NLS-1$

    /** Icon for the action. */
    private static final TextResource iconResource = GraphEditor.getResources().createText("EditComponentAction.Icon", "icons/gear.gif");
    
    /** Action ID. */
    public static final String EDIT_COMPONENT = "EditComponentAction";
    
    public EditComponentAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected void init() {
        super.init();
        setId(EDIT_COMPONENT);
        setText(titleResource.toString());
        setToolTipText(tooltipResource.toString());
        // The same icon serves both the enabled and the disabled state.
        setImageDescriptor(IconRegistry.getDescriptor(iconResource.toString()));
        setDisabledImageDescriptor(IconRegistry.getDescriptor(iconResource.toString()));
    }
    
    @Override
    protected boolean calculateEnabled() {
        // Exactly one selected object is required; an empty selection or a multi-selection
        // disables the action.
        List<?> selected = getSelectedObjects();
        if (selected.size() != 1)
            return false;

        Object cep = selected.get(0);
        if (cep instanceof ComponentEditPart || cep instanceof ETLComponentEditPart)
        	return true;
        else 
        	return false;
    }

    @Override
    public void run() {
    	// When the product is unlicensed, the activation wizard is offered first. The licence is
    	// then checked a second time, so a successful activation lets the edit go on. If the
    	// product is still unlicensed, run returns without a message.
    	if (!LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
    		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    		LicenseDialog2.openActivationWizard(shell);
    	}
    	if (!LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
    		return;
    	}
    	

    	Object editPart = getSelectedObjects().get(0);
    
        ETLComponent component = null;
        
        // An ETLComponentEditPart's model is cast directly. A ComponentEditPart's model is
        // type-checked first, since it need not be an ETLComponent. Any other case reaches
        // Assert.fail, which calculateEnabled normally excludes.
        if (editPart instanceof ETLComponentEditPart) {
        	component = (ETLComponent) ((ETLComponentEditPart)editPart).getModel();
        } else if (editPart instanceof ComponentEditPart) {
        	Object c = ((ComponentEditPart)editPart).getModel();
        	if (c instanceof ETLComponent) {
        		component = (ETLComponent)c;
        	} else {
        		Assert.fail();
        	}
        } else {
        	Assert.fail();
        }
    	
        final EditComponentDialog dialog = new EditComponentDialog(
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), component, this);
        // create() builds the shell before open, so the shell can be centred before it is shown.
        dialog.create();
        ShellUtils.center(dialog.getShell());
        if (dialog.open() == Window.CANCEL) {
            return;
        }

        Command editComponentCommand = dialog.createEditCommand();
        // A null command is treated as nothing to execute.
        if (editComponentCommand == null) {
        	return;
        }
        
        execute(editComponentCommand);
    }
    
    /**
     * Overridden only to widen access from protected to public, so code outside this class can
     * execute commands through this action.
     */
    @Override
    public void execute(Command command) {
    	super.execute(command);
    }
}
