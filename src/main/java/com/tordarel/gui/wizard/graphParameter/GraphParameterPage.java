/*
 * Wizard page that lets the user edit a set of graph parameters, held in a Properties object,
 * through a GraphPropertyEditor. createControl builds the editor in a one-column grid and
 * registers a one-shot Show listener on the shell. Once the dialog is visible, that listener
 * preselects a given parameter and/or starts a new one. The edited values are read back through
 * getProperties or getContentBytes, which both need createControl to have run first. getNextPage
 * expects only an OutputPage to follow.
 */
package com.tordarel.gui.wizard.graphParameter;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.GraphPropertyEditor;
import com.tordarel.gui.wizard.OutputPage;

import java.util.Properties;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class GraphParameterPage extends WizardPage {
	
	private static final TextResource NAME_TEXT = GraphEditor.getResources().createText("GraphParameterPage.Name", "Graph parameters");
	private static final TextResource TITLE_TEXT = GraphEditor.getResources().createText("GraphParameterPage.Title", "Graph parameters");
	private static final TextResource DESCRIPTION_TEXT = GraphEditor.getResources().createText("GraphParameterPage.Description", "Define graph parameters");
	private static final TextResource ICON_PATH_TEXT = GraphEditor.getResources().createText("GraphParameterPage.Icon", "icons/editor64.png");

	private GraphPropertyEditor propertyEditor;
	private Properties graphParameters;
	private ETLGraph graph;
	/**
	 * May be null, in which case nothing is preselected when the dialog opens.
	 */
	private GraphParameter parameterToBeSelected;
	private boolean addNewParameter;
	
	/**
	 * Initializes this wizard page for editing properties
	 * used in the given graph.
	 * 
	 * @param graph
	 * @param graphParameters 
	 * @param addNewParameter 
	 */
	public GraphParameterPage(ETLGraph graph, Properties graphParameters, GraphParameter parameterToBeSelected, boolean addNewParameter) {
		super(NAME_TEXT.toString(), TITLE_TEXT.toString(), IconRegistry.getDescriptor(ICON_PATH_TEXT.toString()));
		setDescription(DESCRIPTION_TEXT.toString());
		this.graph = graph;
		this.graphParameters = graphParameters;
		this.parameterToBeSelected = parameterToBeSelected;
		this.addNewParameter = addNewParameter;
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));

		propertyEditor = new GraphPropertyEditor(
				container, graph, graphParameters,
				true,
				true,
				true
		);
		// The editor's composite is cast so it can take GridData; FILL_BOTH makes it fill the
		// single column of the container in both directions.
		Composite propertyViewerComposite = (Composite) propertyEditor.getComposite();
		propertyViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		propertyViewerComposite.layout();

		container.layout();
		// Must come before getControl below, which returns the control registered here.
		setControl(container);

		HelpSupport.setHelp(getControl(), "GraphParameterPage");
		final Shell shell = getShell();
		
		// preselect or add a parameter once the shell is first shown
		shell.addListener(SWT.Show, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Runs on the first Show, when the editor already exists; a parameter whose name
				// or value is null is skipped without notice.
				if (parameterToBeSelected != null) {
					ExString key = parameterToBeSelected.getName();
					ExString value = parameterToBeSelected.getValue();
					if (key != null && value != null)
						propertyEditor.addProperty(key.toString(), value.toString());
				}
				if (addNewParameter) {
					propertyEditor.addNewParameter();
				}
				// Removing the listener makes this run only once, so showing the shell again does
				// not add the same parameter a second time.
				shell.removeListener(SWT.Show, this);
			}
			
		});
	}
	
	@Override
	public boolean isPageComplete() {
		return true;
	}
	
	/**
	 * propertyEditor is set only in createControl, so calling this earlier throws a
	 * NullPointerException.
	 */
	public Properties getProperties() {
		return propertyEditor.getProperties();
	}
	
	@Override
	public IWizardPage getNextPage() {
		if (!isPageComplete())
			return null;
		
		IWizard wizard = getWizard();
		if (wizard == null)
			return null;
		
		// Null here means this is the last page, as when GraphParameterWizard does not save its
		// result and adds no output page.
		IWizardPage nextPage = wizard.getNextPage(this);
		if (nextPage == null)
			return null;
		
		// Only OutputPage is possible after this page.
		if (nextPage instanceof OutputPage)
			return nextPage;
		
		Assert.fail("Unknown page follows");
		return nextPage;
	}
	
	/**
	 * getBytes() with no argument encodes the editor content in the platform default charset.
	 */
	protected byte[] getContentBytes() {
	    return propertyEditor.getContent().getBytes();
	}
	
}
