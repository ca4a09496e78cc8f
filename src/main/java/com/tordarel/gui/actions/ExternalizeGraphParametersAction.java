/*
 * Moves the selected internal graph parameters into a new parameter file and relinks the graph to
 * it. run collects the names and values into a Properties object and writes it to a buffer. It
 * queues a delete command for each parameter, then opens a one-page wizard whose page shows that
 * text and lets the user pick the file. Only when Finish creates the file are add commands for
 * linked copies appended and the whole compound command executed. Cancelling therefore leaves the
 * graph untouched.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.GraphParameterEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.DummyWizardDialog;
import com.tordarel.gui.wizard.OutputPage;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.aldetec.util.property.PropertiesUtils;
import org.aldetec.util.property.RefResFlag;

/**
 * If selected, the action displays a dialog where the user selects a file
 * where to store the selected graph parameters; the parameters are then
 * replaced by parameters linked to that file. This action is enabled when
 * only internal graph parameters are selected.
 */
public class ExternalizeGraphParametersAction extends SelectionAction {

    /**
     * Action's identifier
     */
    public final static String actionId = "ExternalizeGraphParametersActionId";

    /**
     * Action's label
     */
    public final static String label = "Externalize parameters";

    /**
     * Action's tooltip text
     */
    public final static String tooltip = "Save parameters as an external file and link them to graph.";

    /** Icon of the action */
    public static final String iconPath = "icons/parameter-file-16.png"; //$NON-NLS-1$

    /** A default file extension added if no other is given. */
    private static final String paramsExtension = "prm"; //$NON-NLS-1$

    /**
     * Title of the error dialog shown when the chosen parameter file could not be created.
     */
    private static final TextResource saveErrorTitle = GraphEditor.getResources().createText(
            "ExternalizeGraphParametersAction.ErrorTitle", "Saving error");
    private static final TextResource saveErrorMessage = GraphEditor.getResources().createText(
            "ExternalizeGraphParametersAction.ErrorTitle", "The file could not be created.");
    private static final TextResource commandTitleText = GraphEditor.getResources().createText(
            "ExternalizeGraphParametersAction.CommandTitle", "Externalize graph parameters");

    /**
     * Creates the action.
     * 
     * @param part
     *            Part which the action belongs to
     */
    public ExternalizeGraphParametersAction(IWorkbenchPart part) {
        super(part);
        setId(actionId);
        setText(label);
        setToolTipText(tooltip);
        setImageDescriptor(IconRegistry.getDescriptor(iconPath));
        setDisabledImageDescriptor(IconRegistry.getDescriptor(iconPath));
    }

    /**
     * Enabled only for a non-empty selection in which every item is a GraphParameterEditPart whose
     * parameter is not yet external. One external or foreign item disables the action.
     */
    @Override
    protected boolean calculateEnabled() {
        final List<?> selected = getSelectedObjects();
        if (selected.isEmpty()) {
            return false;
        }
        for (Object o : selected) {
            if (!(o instanceof GraphParameterEditPart && !((GraphParameter) ((GraphParameterEditPart) o).getModel()).isExternal())) {
            	return false;
            }
        }
        return true;
    }

    @Override
    public void run() {
        final List<?> selected = getSelectedObjects();
        Properties props = new Properties();
        CompoundCommand cmd = new CompoundCommand(commandTitleText.toString());
        // The graph is read from the first selected parameter and later reused inside the dialog
        // callback; this assumes all selected parameters belong to the same graph.
        ETLGraph graph = ((GraphParameter) ((GraphParameterEditPart) selected.get(0)).getModel()).getGraph();
        GraphParameter gp = null;
        // The names act as keys, so if two selected parameters share a name, the later value
        // overwrites the earlier one in the file. Both parameters are still deleted and re-added.
        for (Object object : selected) {
            gp = ((GraphParameter) ((GraphParameterEditPart) object).getModel());
            props.setProperty(((ExString) gp.getPropertyValue(GraphParameter.NAME_PROPERTY)).getValue(),
                            ((ExString) gp.getPropertyValue(GraphParameter.VALUE_PROPERTY)).getValue(RefResFlag.SPEC_CHARACTERS_OFF));
            // Deletes are only queued here and are not executed, so they take effect together with
            // the adds in a single undoable step.
            DeleteElementCommand deleteCom = new DeleteElementCommand();
            deleteCom.setElement(gp);
            cmd.add(deleteCom);
        }

        // The parameters are serialized into memory first, because the target file is not known
        // until the user picks it in the dialog.
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        PropertiesUtils.storeGraphProperties(props, os, ProjectDirs.PROJECT_DIR.getPropertyName(),
                "#Project path", "\n\n");

        // configure the page showing the output
        final StructuredSelection project = new StructuredSelection(gp.getGraph().getContainer().getProject());
        final OutputPage page = new OutputPage(project);
        page.setInitialContents(os.toByteArray());
        page.setTitle(commandTitleText.toString());
        page.setFileName("parameters.prm");
        page.setAutoExtension(paramsExtension);
        // When the project contains workspace.prm, its full path is offered as the default for the
        // project-directory property. Otherwise an empty string is offered.
        page.setDefaultByProjectProperty(project, ProjectDirs.PROJECT_DIR.getPropertyName(), 
                resolveParamsPath("workspace.prm", project));
              
        // configure the dialog using the output settings
        final DummyWizardDialog dialog = new DummyWizardDialog(getWorkbenchPart().getSite().getShell(), page) {
            @Override
            protected void finishPressed() {
                // Finish is intercepted so the queued deletes and the new adds run only after the
                // file really exists on disk.
                IFile file;
                // finalize the selection of the file
                if ((file = page.createNewFile()) != null 
                            && file.exists()) {
                    // The created file's workspace path is turned into a project-relative path.
                    // That path becomes the link each new parameter points to.
                    ICommonResource resource = ResourceUtil.getResource(graph, file.getFullPath().toPortableString());
                    ExString fileURL = new ExString(ResourceUtil.toProjectPath(resource), graph);
                                         
                    for (Object object : selected) {
                        GraphParameter gp = (GraphParameter) ((GraphParameterEditPart) object).getModel();
                        AddElementCommand addCmd = new AddElementCommand();
                        // Each re-added parameter keeps its id, name and value but is now linked to
                        // the new file through its project-relative path.
                        addCmd.setElement(new GraphParameter(
                        		gp.getId(),
                        		fileURL,
                        		(ExString)gp.getPropertyValue(GraphParameter.NAME_PROPERTY),
                        		(ExString) gp.getPropertyValue(GraphParameter.VALUE_PROPERTY)));
                        addCmd.setGraph(graph);
                        cmd.add(addCmd);
                    }
                    // A single execute covers every delete and add, so one undo restores the
                    // original internal parameters.
                    execute(cmd);
                    super.finishPressed();
                    return;
                }
                // If the file could not be created, an error is shown and the dialog still closes.
                // The compound command is never executed, so the graph keeps its internal
                // parameters.
                MessageDialog
                        .openError(getWorkbenchPart().getSite().getShell(), 
                        		saveErrorTitle.toString(),
                        		saveErrorMessage.toString());
                super.finishPressed();
                return;   
            }
        };

        // open the dialog
        dialog.create();
        ShellUtils.center(dialog.getShell());

        dialog.open();

    }

    /**
     * Looks the default file up inside the project selected for output; a missing member yields an
     * empty string. For example, a project P containing workspace.prm yields /P/workspace.prm.
     */
    private String resolveParamsPath(String defaultParamsFile, StructuredSelection selection) {
        IResource resource = ((IProject)selection.getFirstElement()).findMember(defaultParamsFile);
        return resource != null
                ? resource.getFullPath().toString()
                : "";
    }

}
