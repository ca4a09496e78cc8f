/*
 * Eclipse new-resource wizard that collects Hadoop connection settings on one page and writes them
 * to a .cfg file chosen on a second page. init records the selection and picks the container used
 * to resolve workspace paths. addPages builds both pages from that state. performFinish serialises
 * the connection's properties in java.util.Properties format and hands the bytes to the output
 * page, which creates the file. init must run before addPages, because addPages and
 * resolveWorkspacePath read the selection and container it sets.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.wizard.OutputPage;
import com.tordarel.gui.wizard.dbconnection.DBWizard;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;

public class NewHadoopConnectionWizard extends Wizard implements INewWizard {

	private static final TextResource titleText = GraphEditor.getResources().createText("NewHadoopConnectionWizard.Title", "Save connection");
	private static final TextResource nameText = GraphEditor.getResources().createText("NewHadoopConnectionWizard.Name", "Hadoop connection");
	private static final TextResource descriptionText = GraphEditor.getResources().createText("NewHadoopConnectionWizard.Description", "Save connection to .cfg file");
	
	private static final String fileExtension = "cfg";
	/**
	 * Gives hadoopConnection.cfg, the file name initially offered on the output page.
	 */
	private static final String defaultFileName = "hadoopConnection." + fileExtension;
	
	private OutputPage outputPage;
	private HadoopConnectionPage connectionPage;
	
	private IStructuredSelection selection;
	/**
	 * Holds the project of the first selected resource, or the workspace root. It is read only by
	 * resolveWorkspacePath.
	 */
	private IContainer workspaceContainer;
	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
		// use the project of the first selected resource, or the workspace root if nothing is selected
        List<IResource> resources = IDE.computeSelectedResources(selection);
        if (!resources.isEmpty()) {
        	this.workspaceContainer = resources.get(0).getProject();
        } else {
        	this.workspaceContainer = ResourcesPlugin.getWorkspace().getRoot();     	
        }
	}
	
	/**
	 * Returns the full workspace path of a member of workspaceContainer, or null when no such
	 * member exists. For example, workspace.prm inside a selected project resolves to a path that
	 * begins with that project's name.
	 */
	private String resolveWorkspacePath(String path) {
		if (workspaceContainer.findMember(path) != null) {
			return workspaceContainer.findMember(path).getFullPath().toString();
		} else {
			return null;
		}
	}
	
	@Override
	public void addPages() {
		ETLGraph selectedGraph = null;
		// A dummy project graph is built only when the first selected element is a resource.
		// Otherwise the connection page receives a null graph.
		if (!selection.isEmpty()) {
			Object selected = selection.getFirstElement();
			if (selected instanceof IResource) {
				selectedGraph = DBWizard.createDummyProjectGraph((IResource)selected);
			}
		}

		connectionPage = HadoopConnectionPage.create(nameText.toString(), selectedGraph);
		addPage(connectionPage);
		
		outputPage = new OutputPage(selection);
		outputPage.setTitle(titleText.toString());
		outputPage.setDescription(descriptionText.toString());
		outputPage.setFileName(defaultFileName);
		outputPage.setAutoExtension(fileExtension);
		// Pre-fills the output location from the connection-directory project property. It also
		// passes the resolved workspace.prm path, which is null when that file is absent.
		outputPage.setDefaultByProjectProperty(selection, ProjectDirs.CONN_DIR.getValue(), resolveWorkspacePath("workspace.prm"));
		addPage(outputPage);
	}

	@Override
	public boolean performFinish() {
		Properties props = connectionPage.getConnection().getPropertiesAsProperties();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
        try {
			// Writes key=value lines into the in-memory buffer. With a null comment, store adds
			// only its timestamp header line.
			props.store(out, null);
			out.flush();
			outputPage.setInitialContents(out.toByteArray());
		} catch (Exception e) {
			GuiPlugin.logErrorMessage("Hadoop connection saving faild", e);
			MessageDialog.openError(getShell(), nameText.toString(), "Hadoop connection saving faild: " + e.getMessage());
			return false;
		}
		
		// Finishing succeeds only when the output page actually created the file.
		return outputPage.createNewFile() != null;
	}

}
