/*
 * Launches a metadata wizard supplied by a MetadataWizardDescriptor, which also gives the action
 * its id and menu label. run builds a fresh wizard from the descriptor's factory each time,
 * initialises it with the current selection and shows it in a WizardDialog.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeGroupEditPart;
import com.tordarel.gui.plugin.metadata.MetadataWizardDescriptor;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.metadata.MetadataWizard;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class MetadataWizardAction extends EditPartSelectionAction {

    private final MetadataWizardDescriptor metadataPlugin;

    public MetadataWizardAction(IWorkbenchPart workbenchPart, MetadataWizardDescriptor plugin) {
        super(workbenchPart);
        metadataPlugin = plugin;
        setId(plugin.getId());
        setImageDescriptor(IconRegistry.getDescriptor("icons/metadata-external-16.png"));
    }
    
    @Override
    public String getText() {
    	// The label is read from the descriptor on every call instead of being set once in the
    	// constructor.
    	return metadataPlugin.getLabel();
    }
    
    @Override
    public void run() {
        MetadataWizard wizard = metadataPlugin.getWizardFactory().newMetadataWizard();
        // The current selection is passed to the wizard as a structured selection.
        wizard.init(PlatformUI.getWorkbench(),(IStructuredSelection) getSelection());
        WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
        dialog.open();
    }
    
    @Override
    protected boolean calculateEnabled() {
        // The superclass helper must accept the selection first, and any selection it rejects
        // disables the action before the type test below.
        if (!justMetadataOrConnectionEditPartsSelected()) {
            return false;
        }

        List<?> selected = getSelectedObjects();
        // only the first selected object decides
        return selected.get(0) instanceof MetadataTreeGroupEditPart
                || selected.get(0) instanceof ConnectorEditPart2
                || selected.get(0) instanceof MetadataTreeEditPart
                || selected.get(0) instanceof ConnectorEditPart;
    }

}
