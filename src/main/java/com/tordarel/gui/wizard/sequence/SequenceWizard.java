/*
 * Runs a wizard that collects sequence settings on a SequencePage. Built without a graph, as a
 * workbench new-file wizard, it also adds an OutputPage and writes the settings there as a
 * properties .cfg file. Built with a graph, finishing only captures the page's properties. init
 * picks the container that getMemberPath searches, and addPages then builds the pages.
 */
package com.tordarel.gui.wizard.sequence;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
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

public class SequenceWizard extends Wizard implements INewWizard {
	
	private final static TextResource TITLE = GraphEditor.getResources().createText("SequenceWizard.Title", "Save sequence");
	private final static TextResource DESCRIPTION = GraphEditor.getResources().createText("SequenceWizard.Description", "Save sequence to .cfg file");
	
	private final static String CFG_EXTENSION = "cfg";
	private final static String DEFAULT_FILE_NAME = "sequence.cfg";


	private SequencePage sequencePage;
	private OutputPage outputPage;
	
	private IWorkbench workbench;
	private IStructuredSelection selection;
	
	private ETLGraph graph;
	
	/**
	 * True for the no-argument new-file constructor, false when a graph is given; it controls both
	 * whether the output page exists and whether performFinish writes a file.
	 */
	private boolean saveToFile = true;
	private Properties sequenceProperties;
	
	private IContainer container;

	/**
	 * Constructor for a new file wizard.
	 */
	public SequenceWizard() {
		saveToFile = true;
	}
	
	public SequenceWizard(ETLGraph graph) {
		this.graph = graph;
		saveToFile = false;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		sequenceProperties = sequencePage.getProperties();
		if (saveToFile) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				// Properties.store writes key=value lines with a date header and casts every key
				// and value to String. The page's listeners have already replaced the Ex defaults
				// with strings. Any exception returns false, which keeps the wizard open.
				sequenceProperties.store(bos, null);
			    bos.flush();
			    outputPage.setInitialContents(bos.toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
			    return false;
			}
			// Finishing only succeeds if the output page actually created the file.
			return outputPage.createNewFile() != null;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
		
		// The first selected resource's project becomes the container. With nothing selected, the
		// workspace root is used instead.
		List<IResource> selectedResources = IDE.computeSelectedResources(selection);

		if (!selectedResources.isEmpty()) {
			container = selectedResources.get(0).getProject();
		} else {
			container = ResourcesPlugin.getWorkspace().getRoot();
		}
		
		this.setWindowTitle("");
	}
	
	/**
	 * Returns the full workspace path of the named member of the container, or null when it isn't
	 * there.
	 */
	private String getMemberPath(String defaultParamsFile) {
		if (container.findMember(defaultParamsFile) != null) {
			return container.findMember(defaultParamsFile).getFullPath().toString();
		}
		
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	@Override
	public void addPages() {
		sequencePage = new SequencePage(graph, null);
		addPage(sequencePage);
		if (saveToFile) {
			outputPage = new OutputPage(selection);
			outputPage.setTitle(TITLE.toString());
			outputPage.setDescription(DESCRIPTION.toString());
			outputPage.setFileName(DEFAULT_FILE_NAME);
			outputPage.setAutoExtension(CFG_EXTENSION);
			// Passes the project property name for the sequence directory, plus the path of
			// workspace.prm in the container or null when it is absent.
			outputPage.setDefaultByProjectProperty(selection, ProjectDirs.SEQ_DIR.getPropertyName(), getMemberPath("workspace.prm"));
			addPage(outputPage);
		}
	}
	
}
