package com.tordarel.gui.wizard.graphParameter;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.wizard.OutputPage;

import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class GraphParameterWizard extends Wizard implements INewWizard {

	private static final TextResource TITLE_TEXT = GraphEditor.getResources().createText("GraphParameterWizard.Title", "Save parameters file");
	private static final TextResource DESCRIPTION_TEXT = GraphEditor.getResources().createText("GraphParameterWizard.Description", "Save parameters to .cfg file");
	
	private static final String FILE_EXTENSION = "prm";
	private static final String FILE_NAME = "parameters.prm";

	private IStructuredSelection selection;
	private GraphParameterPage parameterPage;
	private OutputPage outputPage;
	
	private boolean saveResult = true;
	private boolean addNewParameter = false;

	private Properties graphParameters;
	private IFile createdFile; // if saveResult == true
	private ETLGraph graph;
	private GraphParameter parameterToBeSelected;
	
	/**
	 * Creates the wizard. The wizard always saves the parameter file, so the
	 * output will be present in the createdFile field.
	 */
	public GraphParameterWizard() {
		saveResult = true;
		graphParameters = new Properties();
	}
	
	/**
	 * Creates the wizard. The wizard may or may not save the file, depending on
	 * an argument.
	 * 
	 * @param graph
	 * @param saveResult
	 *        determines whether the resulting properties are saved to a file
	 *        (true) or are just returned (false)
	 */
	public GraphParameterWizard(ETLGraph graph, boolean saveResult, boolean addNewParameter) {
		// Runs the no-argument constructor first so graphParameters is never null, then overrides
		// saveResult.
		this();
		this.saveResult = saveResult;
	
		this.graph = graph;
		this.addNewParameter = addNewParameter;
	}
	
	public GraphParameterWizard(ETLGraph graph, GraphParameter selectedParameter) {
		// A preselected parameter implies edit-in-place: nothing is saved to a file and no blank
		// parameter is added.
		this(graph, false, false);
		this.parameterToBeSelected = selectedParameter;
	}


	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}


	@Override
	public void addPages() {
		parameterPage = new GraphParameterPage(graph, graphParameters, parameterToBeSelected, addNewParameter);
		addPage(parameterPage);

		// The output page exists only when saving; performFinish and getFileUrl rely on this same
		// flag.
		if (saveResult) {
			outputPage = new OutputPage(selection);

			outputPage.setTitle(TITLE_TEXT.toString());
			outputPage.setDescription(DESCRIPTION_TEXT.toString());
			
			outputPage.setFileName(FILE_NAME);
			outputPage.setAutoExtension(FILE_EXTENSION);
			
			addPage(outputPage);
		}
	}


	@Override
	public boolean performFinish() {
		if (saveResult) {
			// The file contents must be set before createNewFile, which writes them; a null result
			// means creation failed and the wizard stays open.
			outputPage.setInitialContents(parameterPage.getContentBytes());
			createdFile = outputPage.createNewFile();
			return createdFile != null;
		} else {
			// Without saving, the edited properties replace graphParameters so callers read them
			// through getGraphParameters after finish.
			graphParameters = parameterPage.getProperties();
			return true;
		}
	}

	public Properties getGraphParameters() {
		return graphParameters;
	}

	public void setGraphParameters(Properties graphParameters) {
		this.graphParameters = graphParameters;
	}

	/**
	 * @return URL of the file created by this wizard
	 * @throws IllegalStateException
	 *             the wizard wasn't running or does not save result
	 */
	public String getFileUrl() {
		// Checked before createdFile, because a non-saving wizard never sets it.
		if (!saveResult)
			throw new IllegalStateException("wizard does not save result " +
					"(created by new GraphParameterWizard(?, false) call)");
		if (createdFile == null)
			throw new IllegalStateException("no file created yet");

		return createdFile.getFullPath().toString();
	}

}
