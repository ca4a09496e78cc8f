/*
 * New-file wizard that collects JMS connection properties on a JmsConnectionPage and writes them
 * out as a properties file through an OutputPage. init records the selection and picks the
 * container that findMemberPath searches, so it must run before addPages, which uses both.
 * performFinish strips two keys and encrypts the password when flagged. It then serializes the
 * properties to bytes and has the output page create the file from them.
 */
package com.tordarel.gui.jms;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.wizard.OutputPage;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard for filling information about JMS connection and saving it to a .cfg
 * file.
 */
public class JmsWizard extends Wizard implements INewWizard {

	private static final TextResource titleResource = GraphEditor.getResources().createText("JmsWizard.Title", "Save connection");

	private static final TextResource descriptionResource = GraphEditor.getResources().createText("JmsWizard.Description", "Save connection to .cfg file");

	private static final String cfgExtension = "cfg";

	private static final String defaultFileName = "connection.cfg";

	private IStructuredSelection selection;

	private JmsConnectionPage connectionPage;

	private OutputPage outputPage;

	private IContainer container;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
		List<IResource> selectedResources = IDE.computeSelectedResources(selection);
		if (!selectedResources.isEmpty()) {
			// Only the first selected resource counts, and its project, not its folder, becomes
			// the container.
			container = selectedResources.get(0).getProject();
		} else {
			// With nothing selected, searches fall back to the whole workspace root.
			container = ResourcesPlugin.getWorkspace().getRoot();
		}
	}

	/**
	 * Returns the member's workspace-relative full path, or null if it is absent. For example,
	 * workspace.prm in project P gives /P/workspace.prm.
	 */
	private String findMemberPath(String defaultParamsFile) {
		if (container.findMember(defaultParamsFile) != null) {
			return container.findMember(defaultParamsFile).getFullPath().toString();
		} else {
			return null;
		}
	}

	@Override
	public void addPages() {
		// The page starts from an empty Properties object.
		connectionPage = new JmsConnectionPage(new Properties());
		connectionPage.setWizard(this);
		addPage(connectionPage);

		outputPage = new OutputPage(selection);
		outputPage.setTitle(titleResource.toString());
		outputPage.setDescription(descriptionResource.toString());
		outputPage.setFileName(defaultFileName);
		outputPage.setAutoExtension(cfgExtension);
		// The path of workspace.prm, or null when the container lacks it, is passed along with the
		// connection-directory property name.
		outputPage.setDefaultByProjectProperty(selection, ProjectDirs.CONN_DIR.getPropertyName(),
				findMemberPath("workspace.prm"));
		addPage(outputPage);
	}

	@Override
	public boolean performFinish() {
		Properties connection = connectionPage.getConnectionProperties();
		// These keys are removed so they are not written into the saved file.
		connection.remove("JMS");
		connection.remove(JmsConnectionModel.FILE_URL_PROPERTY);

		// Only the exact string "true" triggers encryption. The encrypted value then replaces the
		// plain password before storing.
		if ("true".equals(connection.getProperty(JmsConnectionModel.PASSWORD_ENCRYPTED_PROPERTY))) {
			String password = connection.getProperty(JmsConnectionModel.PASSWORD_PROPERTY);
			String p = JmsConnectionModel.encryptPassword(getShell(), null, password);
			connection.setProperty(JmsConnectionModel.PASSWORD_PROPERTY, p);
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// A null comment means Properties.store writes only its date line before the key/value
			// pairs.
			connection.store(bos, null);
			bos.flush();
			outputPage.setInitialContents(bos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			// Returning false keeps the wizard open after a serialization failure.
			return false;
		}

		// Success depends on the output page actually creating the file.
		return outputPage.createNewFile() != null;
	}

}
