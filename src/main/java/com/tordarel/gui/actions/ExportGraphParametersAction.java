/*
 * Exports the selected internal graph parameters to a parameter file chosen through a one-page
 * save wizard. calculateEnabled requires a non-empty selection made up only of
 * GraphParameterEditPart objects whose parameters are not external. run collects each parameter's
 * name and value into a Properties object, serializes it into memory, and gives the bytes to an
 * OutputPage as the new file's contents. The page defaults to the graph's project, the name
 * parameters.prm and the project's workspace.prm location, and the finish handler reports when the
 * file cannot be created.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.GraphParameterEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.DummyWizardDialog;
import com.tordarel.gui.wizard.OutputPage;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.aldetec.util.property.PropertiesUtils;
import org.aldetec.util.property.RefResFlag;

public class ExportGraphParametersAction extends SelectionAction {

	public static final String actionId = "ExportGraphParametersActionId"; //$NON-NLS-1$

	public static final String actionText = "Export graph parameters"; //$NON-NLS-1$

	public static final String actionTooltip = "Save graph parameters as an external file."; //$NON-NLS-1$

	public static final String iconPath = "icons/parameter-file-16.png"; //$NON-NLS-1$

	private static final String fileExtension = "prm"; //$NON-NLS-1$

	private static final TextResource errorTitle =
                GraphEditor.getResources().createText("ExportGraphParametersAction.ErrorTitle", //$NON-NLS-1$
                                "Saving error"); //$NON-NLS-1$

	private static final TextResource errorMessage =
                GraphEditor.getResources().createText("ExportGraphParametersAction.ErrorTitle", //$NON-NLS-1$
                                "The file could not be created."); //$NON-NLS-1$

	private static final TextResource commandTitle =
                GraphEditor.getResources().createText("ExportGraphParametersAction.CommandTitle", //$NON-NLS-1$
                                "Export graph parameters"); //$NON-NLS-1$

	public ExportGraphParametersAction(IWorkbenchPart part) {
		super(part);
		setId(actionId);
		setText(actionText.toString());
		setToolTipText(actionTooltip.toString());
		setImageDescriptor(IconRegistry.getDescriptor(iconPath.toString()));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(iconPath.toString()));
	}

	@Override
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();
		if (selected.isEmpty())
			return false;

		// Each object must be a GraphParameterEditPart holding a non-external parameter. Any other
		// object, or an external parameter, falls through to return false. For example, two
		// internal parameters plus one external parameter disable the action.
		for (Object o : selected) {
			if (o instanceof GraphParameterEditPart) {
				GraphParameter gp = (GraphParameter) ((GraphParameterEditPart) o).getModel();
				if (! gp.isExternal()) {
					continue;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public void run() {		
		List<?> selected = getSelectedObjects();
		
		//create properties containing selected parameters
		GraphParameter gp = null;
		Properties props = new Properties();
		// The casts depend on calculateEnabled. After the loop, gp holds the last selected
		// parameter, which is used below only to reach the project.
		for (Object object : selected) {
			gp = (GraphParameter) ((GraphParameterEditPart) object).getModel();
			// The parameter name becomes the key, and the value is read with the
			// SPEC_CHARACTERS_OFF flag. Two parameters with the same name leave only the later
			// value, because setProperty overwrites.
			props.setProperty(((ExString) gp.getPropertyValue(GraphParameter.NAME_PROPERTY)).getValue(), 
							  ((ExString) gp.getPropertyValue(GraphParameter.VALUE_PROPERTY)).getValue(RefResFlag.SPEC_CHARACTERS_OFF));
		}
		
		//store selected properties into a byte stream
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The properties are written to memory instead of a file so that the page can later create
		// the file wherever the user chooses.
		PropertiesUtils.storeGraphProperties(props, os, ProjectDirs.PROJECT_DIR.getPropertyName(), "#Project path", "\n\n");
		
		// The wizard is scoped to the project that contains the graph of the last selected
		// parameter.
		StructuredSelection project = new StructuredSelection(gp.getGraph().getContainer().getProject());
		final OutputPage page = new OutputPage(project);
		page.setTitle(commandTitle.toString());
		page.setInitialContents(os.toByteArray());
		page.setFileName("parameters.prm");
		page.setAutoExtension("prm");
		// resolveParamsPath gives the full workspace path of workspace.prm in that project, or an
		// empty string when the project has no such file.
		page.setDefaultByProjectProperty(project, ProjectDirs.PROJECT_DIR.getPropertyName(), resolveParamsPath("workspace.prm", project));
		
		DummyWizardDialog dialog = new DummyWizardDialog(getWorkbenchPart().getSite().getShell(), page) {

			@Override
			protected void finishPressed() {
				// createNewFile writes the prepared bytes. A null result means the file was not
				// created, which leads to an error dialog. super.finishPressed() still runs in
				// both cases.
				IFile file = page.createNewFile();
				if (file == null) {
					MessageDialog.openError(ExportGraphParametersAction.this.getWorkbenchPart().getSite().getShell(),
							errorTitle.toString(), errorMessage.toString());
				}
				super.finishPressed();
			}
		};

		dialog.create();
		ShellUtils.center(dialog.getShell());
		dialog.open();
	}
	
	/**
	 * Expects the selection's first element to be an IProject. findMember returns null for a
	 * missing file, which is mapped to an empty string.
	 */
	private String resolveParamsPath(String defaultParamsFile, StructuredSelection selection) {
		IResource resource = ((IProject)selection.getFirstElement()).findMember(defaultParamsFile);
		return resource != null ? resource.getFullPath().toString() : "";
	}

}
