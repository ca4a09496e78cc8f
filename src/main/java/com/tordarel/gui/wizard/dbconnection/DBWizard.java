/*
 * Collects a database connection definition on a connection page and, when saving is enabled,
 * writes it as a properties file through a second output page. The workbench calls init first,
 * which records the selection and a container; addPages depends on both. addPages picks the graph
 * whose parameters the connection page uses. performFinish copies the page's properties and
 * password into fields that callers read through the getters after the wizard closes.
 */
package com.tordarel.gui.wizard.dbconnection;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectionGroupEditPart;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ProjectUtils;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.OutputPage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;
import org.aldetec.util.property.PropertiesUtils;

public class DBWizard extends Wizard implements INewWizard {

    /**
     * Extension used for the default file name and enforced by the output page, so the default
     * file is connection.cfg.
     */
    private static final String CONFIG_EXTENSION = "cfg";

    private IStructuredSelection selection;

    private DBConnectionPage connectionPage;

    private OutputPage outputPage;

    /**
     * When false, the output page is never added and performFinish only keeps the results in
     * memory for the caller.
     */
    private boolean saveResult = true;

    // after wizard is performed, access these to get results of wizard
    private Properties connectionProperties;

    // password taken from the connection page
    private String encryptPassword;
    /**
     * The selected resource's project, or the workspace root when nothing is selected. It is set
     * in init and used by fullPathOf, so addPages must run after init.
     */
    private IContainer container;

    public DBWizard() {
        saveResult = true;
    }

    public DBWizard(boolean saveResult) {
        this();
        this.saveResult = saveResult;
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.selection = selection;
        List<IResource> selectedResources = IDE.computeSelectedResources(selection);
        if (!selectedResources.isEmpty()) {
            this.container = selectedResources.get(0).getProject();
        } else {
            this.container = ResourcesPlugin.getWorkspace().getRoot();;
        }
        setWindowTitle(""); //$NON-NLS-1$
    }
    
    /**
     * Returns the full workspace path of the named member of the container, or null when there is
     * no such member, for example a project without workspace.prm.
     */
    private String fullPathOf(String defaultParamsFile) {
       if (container.findMember(defaultParamsFile)!=null) {
         return container.findMember(defaultParamsFile).getFullPath().toString();
       } else {
         return null;
       }
    }

    @Override
    public void addPages() {
        ETLGraph graph = null;
    	// The graph comes from the first selected element. A selection of any other type leaves it
    	// null, and so does an empty selection with no open graph editor.
    	if (!selection.isEmpty()) {
            Object oSelected = selection.getFirstElement();
            if (oSelected instanceof ConnectionEditPart2) {
                graph = ((ElementBase) ((ConnectionEditPart2) oSelected).getModel()).getGraph();
            } else if (oSelected instanceof ConnectionGroupEditPart) {
            	graph = ((ConnectionGroupEditPart) oSelected).getGraph();
            } else if (oSelected instanceof IResource) {
            	graph = createDummyProjectGraph((IResource) oSelected);
            }
    	} else {
    		// nothing selected, use the graph of the active editor
    		GraphEditor editor = ProjectUtils.getEditor();
    		if (editor != null) {
	    		graph = editor.getModel();
    		}
    	}
        
        connectionPage = new DBConnectionPage(null, graph, true);
        addPage(connectionPage);

        
        // The output page exists only when saving, and performFinish relies on outputPage being
        // non-null in that branch.
        if (saveResult) {
            outputPage = new OutputPage(selection);
            outputPage.setTitle(DBConnectionMessages.DBWizard_saveConnection);
            outputPage.setDescription(DBConnectionMessages.DBWizard_saveConnectionToCFG);
            outputPage.setFileName(MessageFormat.format("connection.{0}", CONFIG_EXTENSION)); //$NON-NLS-1$
            outputPage.setAutoExtension(CONFIG_EXTENSION);
            outputPage.setDefaultByProjectProperty(selection, ProjectDirs.CONN_DIR.getPropertyName(), fullPathOf("workspace.prm"));
            addPage(outputPage);
        }
    }

	/**
	 * Creates a <code>ETLGraph</code> created solely from parameters of the project, to be used 
	 * for resolving connection parameters in the wizard. The workspace.prm file has to exist in the 
	 * root of the project, otherwise the method returns null;
	 * 
	 * @param selectedResource resource whose project is used
	 * @return the graph holding the project parameters, or null
	 */
	public static ETLGraph createDummyProjectGraph(IResource selectedResource) {
		IProject project = selectedResource.getProject();
		IResource resource = project.findMember("workspace.prm"); //$NON-NLS-1$
		ETLGraph graph = null;
		// Only a regular file named workspace.prm in the project root is read. A folder with that
		// name, or no such member, makes the method return null.
		if (resource != null && resource.getType() == IResource.FILE) {
			Properties props = new Properties();
			InputStream inputStream = null;
			try {
				inputStream = ((IFile) resource).getContents();
				PropertiesUtils.loadProperties(props, inputStream);
				ICommonResource iResource = ResourceUtil.getResource(new ResourceLoader(project), null, "."); //$NON-NLS-1$
				// The project directory URL is stored under ProjectDirs.PROJECT_DIR and replaces
				// any value the file gave that key.
				props.put(ProjectDirs.PROJECT_DIR, iResource.toURL().toString());
				graph = new ETLGraph("id", new ResourceLoader(project)); //$NON-NLS-1$
				int id = 0;
				// Each property becomes a graph parameter, with ids counted from 0 in the
				// iteration order of the Properties map rather than the file order. For example,
				// three entries get ids 0, 1 and 2 in hash order.
				for (Map.Entry<Object, Object> entry : props.entrySet()) {
					graph.addElement(new GraphParameter(String.valueOf(id++), 
							new ExString(entry.getKey().toString()), new ExString(entry.getValue().toString())));
				}
			} catch (IOException e) {
				// A read failure is only logged. The method still returns graph, which is null if
				// the failure happened before the graph was created.
				GuiPlugin.logErrorMessage(MessageFormat.format(
						DBConnectionMessages.DBWizard_failedToLoadPropertiesFile, "workspace.prm"), e); //$NON-NLS-1$ 
			} catch (CoreException e) {
				GuiPlugin.logErrorMessage(MessageFormat.format(
						DBConnectionMessages.DBWizard_failedToLoadPropertiesFile, "workspace.prm"), e); //$NON-NLS-1$ 
			} finally {
				// The stream is closed on every path, and an error while closing it is ignored.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return graph;
	}

    @Override
    public boolean performFinish() {
        // ask for confirmation when the connection is not valid
        if (connectionPage.isConnectionInvalid()) {
            MessageBox alert = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
            alert.setText(DBConnectionMessages.DBWizard_warning);
            alert.setMessage(DBConnectionMessages.DBWizard_invalidConnection);
            int res = alert.open();
            if (res != SWT.OK) {
                return false;
            }
        }
        
        // The results are copied before the save branch, so the getters return them even when
        // saving is off or fails.
        encryptPassword = connectionPage.getEncryptPassword();
        connectionProperties = connectionPage.getConnectionProperties();

        
        if (saveResult) {
            if (! connectionPage.isCorrectPassword()) {
              return false;
            }
            //serialize created connection into output stream
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // The properties are serialized to memory first and handed to the output page as
                // the new file's contents. Any failure prints the stack trace and keeps the wizard
                // open.
                connectionProperties.store(bos, null);
                bos.flush();
                outputPage.setInitialContents(bos.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            
            //store serialized content to target file
            return outputPage.createNewFile() != null;
        } else {
            return true;
        }
    }
    
    /**
     * @return connection configuration
     */
    public Properties getConnectionConfiguration() {
        // Null until performFinish has copied the page's properties.
        return connectionProperties;
    }

    /**
     * @return password taken from the connection page
     */
    public String getEncryptPassword() {
        return encryptPassword;
    }

}
