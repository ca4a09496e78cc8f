/*
 * Launch configuration tab that shows the graph's parameters in a two-column tree and lets the
 * user override their values. initializeFrom finds the project and graph file named in the
 * configuration and reads the parameters into sets: inline parameters first, then one set per
 * external file. It then applies the stored overrides. performApply writes every overridden value
 * back as a name-to-value map under parametersKey. The listener callbacks change values in the
 * shared parameterSets, refresh the affected rows and notify the launch dialog. createControl has
 * to run before initializeFrom, because initializeFrom fills the tree viewer that createControl
 * builds.
 */
package com.tordarel.gui;

import com.tordarel.gui.Attributes.Attribute2;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphModelProvider;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ToolBar;

public class GraphPropertiesTab extends AbstractLaunchConfigurationTab implements AttributeListener {

	private TreeViewer treeViewer;
	/**
	 * Parameter sets shown in the tree. The list stays empty until initializeFrom loads a graph,
	 * and performApply and the reset callbacks read their values from it.
	 */
	private List<Attributes> parameterSets = Collections.emptyList();
	/**
	 * Attribute key under which the override map is read from and stored into the launch
	 * configuration; the constructor rejects null.
	 */
	private final String parametersKey;
	
	private SelectionAwareAction revertAction;
	private SelectionAwareAction clearAction;
	private SelectionAwareAction editAction;

	/**
	 * @param parametersKey the key into launch configuration attributes at which the parameter overrides should be stored
	 */
	public GraphPropertiesTab(String parametersKey) {
		if (parametersKey == null) {
			throw new NullPointerException("null parameters key");
		}
		this.parametersKey = parametersKey;
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);
		
		// The actions are created first because the toolbar and context menu add them, and
		// createParametersGroup sets their selection providers.
		createActions();
		createParametersGroup(container);
	}
	
	protected Group createParametersGroup(Composite parent) {
		Group group = new Group(parent, SWT.SHADOW_NONE);
		group.setText("Parameters");
		// Two columns: the vertical toolbar on the left and the tree on the right.
		group.setLayout(new GridLayout(2, false));
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(group);
		
		ToolBar toolBar = createToolBar(group);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.BEGINNING).grab(false, true).applyTo(toolBar);
		
		treeViewer = new TreeViewer(group, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		treeViewer.getTree().setHeaderVisible(true);
		treeViewer.setContentProvider(new ParameterTreeContentProvider());
		
		// The revert and clear actions are bound to the tree selection.
		revertAction.setSelectionProvider(treeViewer);
		clearAction.setSelectionProvider(treeViewer);
		
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(treeViewer.getControl());
		
		TreeViewerColumn nameColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
		nameColumn.setLabelProvider(new ParameterLabelProvider(true));
		nameColumn.getColumn().setText("Name");
		nameColumn.getColumn().setResizable(true);
		nameColumn.getColumn().setWidth(250);
		
		TreeViewerColumn valueColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
		valueColumn.setLabelProvider(new ParameterLabelProvider(false));
		// Only the value column gets editing support.
		valueColumn.setEditingSupport(new AliasEditingSupport(treeViewer, this));
		valueColumn.getColumn().setText("Value");
		valueColumn.getColumn().setResizable(true);
		valueColumn.getColumn().setWidth(400);
		
		// The context menu lists the same actions, in the same order, as the toolbar.
		MenuManager menuManager = new MenuManager();
		menuManager.add(clearAction);
		menuManager.add(editAction);
		menuManager.add(new Separator());
		menuManager.add(revertAction);
		
		treeViewer.getControl().setMenu(menuManager.createContextMenu(treeViewer.getControl()));
		return group;
	}
	
	private ToolBar createToolBar(Composite parent) {
		ToolBarManager toolMgr = new ToolBarManager(SWT.FLAT | SWT.VERTICAL);
		toolMgr.add(clearAction);
		toolMgr.add(editAction);
		toolMgr.add(new Separator());
		toolMgr.add(revertAction);
		return toolMgr.createControl(parent);
	}
	
	private void createActions() {
		// Both selection-bound actions start disabled, while editAction keeps its default state.
		revertAction = new ClearValueAction(this);
		revertAction.setEnabled(false);
		
		clearAction = new RestoreValueAction(this);
		clearAction.setEnabled(false);
		
		editAction = new RestoreAllAction(this);
	}

	/**
	 * Reads the parameter sets of the given graph; returns an empty list on failure.
	 */
	protected List<Attributes> loadParameters(IFile graphFile) {
		try {
			// A null file yields no parameter sets and sets no error message.
			if (graphFile == null) {
				return Collections.emptyList();
			}
			
			return readParameters(graphFile);
		} catch (Exception e) {
			// The error is logged and shown on the tab, and an empty list is returned so the tab
			// still shows an empty tree.
			GuiPlugin.logErrorMessage("Failed to read parameters from graph " + graphFile, e);
			setErrorMessage("Could not read parameters from graph (" + graphFile.getProject().getName() + "/" + graphFile.getProjectRelativePath().toString() + "):\n" + e.getMessage());
			return Collections.emptyList();
		}
	}
	
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// The defaults are simply the values read from the configuration itself.
		initializeFrom(configuration);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			// The project name and the graph path both come from the Java launch attributes; the
			// main type name attribute holds the graph file's path relative to the project.
			String projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
			if ("".equals(projectName)) {
				setErrorMessage("No project specified in launch configuration.");
				return;
			}
			
			// Path.ROOT.append turns the name into an absolute workspace path, and only a resource
			// of project type is accepted.
			IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(Path.ROOT.append(projectName));
			if (resource == null || resource.getType() != IResource.PROJECT) {
				setErrorMessage("Could not find project for launch configuration.");
				return;
			}
			
			String fileName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "");
			IFile graphFile = ((IProject)resource).getFile(fileName);
			if (graphFile == null) {
				setErrorMessage("Could not find graph file for launch configuration.");
				return;
			}
			
			// Stored overrides default to an empty map, so a new configuration shows the graph's
			// own values.
			Map<String, String> overrides = configuration.getAttribute(parametersKey, Collections.<String,String>emptyMap());
			parameterSets = loadParameters(graphFile);
			applyOverrides(parameterSets, overrides);
			
			// The list of sets is the tree's input; expandAll opens every set so that all
			// parameters are visible at once.
			treeViewer.setInput(parameterSets);
			treeViewer.refresh();
			treeViewer.expandAll();
			
		} catch (CoreException e) {
			GuiPlugin.logErrorMessage("Failed to read parameters from launch config.", e);
			setErrorMessage("Could not load parameters from launch configuration.");
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Only overridden parameters are written, so values the user left alone keep following the
		// graph.
		configuration.setAttribute(parametersKey, collectOverrides(parameterSets));
	}
	
	@Override
	public String getName() {
		return "Parameters";
	}
	
	@Override
	public Image getImage() {
		return IconRegistry.getImage("icons/parameter-16.png");
	}

	private List<Attributes> readParameters(IFile graphFile) throws Exception {
		// The model is built from the file's current contents within its project.
		ETLGraph graph = GraphModelProvider.loadModel(graphFile.getContents(), graphFile.getProject());
				
		// group parameters into sets (internal graph parameters are in one set, each external parameters file in a separate set)
		List<Attributes> result = new LinkedList<Attributes>();
		// The inline set always comes first, even when the graph has no inline parameters.
		Attributes inlineParams = new Attributes(true);
		result.add(inlineParams);
		
		// collect external parameter files
		Collection<ExString> externals = new LinkedHashSet<ExString>();
		// externals is a LinkedHashSet, so an external file named by many parameters still gets
		// one set, and the sets follow the order in which the files first appear.
		for (GraphParameter param : graph.getGraphParameters()) {
			if (!param.isExternal()) {
				inlineParams.addParameter(param.getName().getValue(), param.getValue().getValue());
			}
			else {
				externals.add(param.getFile());
			}
		}
		
		// create a parameter set for each external parameter file
		for (ExString extUrl : externals) {
			Attributes parameters = new Attributes(extUrl.getValue());
			result.add(parameters);
			
			// The parameters of each file are fetched from the graph by file path, separately from
			// the loop above.
			for (GraphParameter param : graph.getExternGraphParameters(extUrl)) {
				parameters.addParameter(param.getName().getValue(), param.getValue().getValue());
			}
		}
		
		return result;
	}

	private void applyOverrides(Collection<Attributes> params, Map<String, String> overrides) {
		for (Attributes parameters : params) {
			for (Attributes.Attribute2 parameter : parameters.getAttributes()) {
				// Overrides match by name only. A name found in several sets is overridden in each
				// of them, and stored names that the graph no longer has are ignored, so the next
				// apply drops them.
				if (overrides.containsKey(parameter.getName())) {
					parameter.setValue(overrides.get(parameter.getName()));
				}
			}
		}
	}
	
	private Map<String, String> collectOverrides(Collection<Attributes> params) {
		// A HashMap keeps one entry per name; if two sets both override a parameter called x, the
		// value from the later set in the list wins.
		Map<String,String> map = new HashMap<String, String>();
		for (Attributes parameters : params) {
			for (Attributes.Attribute2 parameter : parameters.getAttributes()) {
				if (parameter.isOverridden()) {
					map.put(parameter.getName(), parameter.getValue());
				}
			}
		}
		return map;
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.AttributeListener#attributeChanged(com.tordarel.gui.Attributes.Attribute2)
	 */
	@Override
	public void attributeChanged(Attributes.Attribute2 parameter) {
		// Setting null drops the override, the same step attributeValueChanged uses when a value
		// returns to the original.
		parameter.setValue(null);
		treeViewer.update(parameter, null);
		
		// If the parameter was selected, the selection is narrowed to that parameter alone, and
		// viewer selection listeners are notified.
		if (getSelectedParameters().contains(parameter)) {
			treeViewer.setSelection(new StructuredSelection(parameter));
		}
		
		updateLaunchConfigurationDialog();
	}

	@Override
	public void attributeValueChanged(Attribute2 parameter, String value) {
		boolean change = false;
		// An edit equal to the graph's original value removes an existing override instead of
		// storing it. For example, with original 10, typing 10 drops the override and typing 12
		// stores 12; typing 10 when there is no override changes nothing and refreshes nothing.
		if (value.equals(parameter.getOriginalValue())) {
			if (parameter.isOverridden()) {
				parameter.setValue(null);
				change = true;
			}
		}
		else {
			parameter.setValue(value);
			change = true;
		}
		
		if (change) {
			treeViewer.update(parameter, null);
			
			if (getSelectedParameters().contains(parameter)) {
				treeViewer.setSelection(new StructuredSelection(parameter));
			}
			
			updateLaunchConfigurationDialog();
		}
	}

	private List<Attribute2> getSelectedParameters() {
		// Only Attribute2 rows are collected; any other element in the selection is skipped.
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		List<Attribute2> params = new LinkedList<Attribute2>();
		for (Object selected : selection.toList()) {
			if (selected instanceof Attributes.Attribute2) {
				Attributes.Attribute2 pair = (Attributes.Attribute2) selected;
				params.add(pair);
			}
		}
		return params;
	}
	
	@Override
	public void selectionCleared() {
		// Overrides are gathered first so that the tree and the dialog are refreshed only when at
		// least one value actually changes.
		List<Attribute2> overridden = new LinkedList<Attribute2>();
		for (Attributes params : parameterSets) {
			for (Attribute2 param : params.getAttributes()) {
				if (param.isOverridden()) {
					overridden.add(param);
				}
			}
		}
		
		if (!overridden.isEmpty()) {
			// reset all overridden values
			for (Attribute2 param : overridden) {
				param.setValue(null);
			}
			treeViewer.update(overridden.toArray(), null);
			updateLaunchConfigurationDialog();
		}
	}

	@Override
	public void attributesChanged(Collection<Attribute2> parameters) {
		for (Attribute2 parameter : parameters) {
			// Each parameter gets an empty-string value, unlike attributesRemoved, which sets
			// null.
			parameter.setValue("");
		}
		treeViewer.update(parameters.toArray(), null);
		updateLaunchConfigurationDialog();
	}

	@Override
	public void attributesRemoved(Collection<Attribute2> parameters) {
		for (Attribute2 parameter : parameters) {
			parameter.setValue(null);
		}
		treeViewer.update(parameters.toArray(), null);
		updateLaunchConfigurationDialog();
	}

}
