/*
 * Holds the settings a URL dialog reads: graph and component, project location and URL, selection
 * and single-URL modes, a relative-path prefix, validators and flags. The constructors chain from
 * none to a component to a graph, so a given component supplies the graph. getInstance lazily
 * builds one shared default with no graph, which URLDialog uses until setConfiguration swaps it,
 * so changes to that instance carry over to every later dialog that keeps it.
 * mandatoryExistingFile and useParameters start true, and selectionMode starts null.
 */
package com.tordarel.gui.dialog.url;

import com.tordarel.gui.StringValidator;
import com.tordarel.gui.dialog.url.resource.browser.SelectionModeEnum;
import com.tordarel.gui.dialog.url.resource.data.ResourceDirection;
import com.tordarel.gui.dialog.url.resource.data.ResourceDirectionType;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

public class URLDialogConfiguration {

	private static URLDialogConfiguration instance;
	private ETLComponent component;
	private ETLGraph graph;
	private ResourceDirectionType fieldEnum;
	private ResourceDirection dictionaryEnum;
	private URL projectURL;
	private boolean singleURL;
	private String relativePath;
	private List<StringValidator> resourceRestrictions;
	private boolean useParameters = true;
	private SelectionModeEnum selectionMode;
	private boolean mandatoryExistingFile = true;
	private IProject project;
	
	public URLDialogConfiguration() {
		this((ETLComponent) null);
	}
	
	public URLDialogConfiguration(ETLComponent component) {
		// A null component gives a null graph; the component itself is stored after the chained
		// constructor returns.
		this(component == null ? null : component.getGraph());
		this.component = component;
	}

	public URLDialogConfiguration(ETLGraph graph) {
		this.graph = graph;

		resourceRestrictions = new ArrayList<StringValidator>();
	}
	
	static URLDialogConfiguration getInstance() {
		if (instance == null) {
			instance = new URLDialogConfiguration();
		}
		
		return instance;
	}

	public ETLGraph getGraph() {
		return graph;
	}

	public ETLComponent getComponent() {
		return component;
	}
	
	public URL getProjectURL() {
		if (projectURL != null) {
			return projectURL;
		}
		
		// Taken from the graph on first use and cached; a value from setProjectURL takes
		// precedence, and with no graph the result stays null.
		projectURL = graph == null ? null : graph.getProjectURL();
		return projectURL;
	}

	public void setProjectURL(URL contextURL) {
		this.projectURL = contextURL;
	}
	
	public void setFieldEnum(ResourceDirectionType fieldEnum) {
		this.fieldEnum = fieldEnum;
	}

	public ResourceDirectionType getFieldEnum() {
		return fieldEnum;
	}

	public void setDictionaryEnum(ResourceDirection dictionaryEnum) {
		this.dictionaryEnum = dictionaryEnum;
	}

	public ResourceDirection getDictionaryEnum() {
		return dictionaryEnum;
	}

	public boolean isLocalSystem() {
		return true;
	}

	public boolean isRemoteSystem() {
		return true;
	}

	/**
	 * True once a ResourceDirectionType has been set; isDictionary works the same way for the
	 * dictionary direction.
	 */
	public boolean isPort() {
		return fieldEnum != null;
	}
	
	public boolean isDictionary() {
		return dictionaryEnum != null;
	}
	
	public void setSingleURL(boolean singleURL) {
		this.singleURL = singleURL;
	}

	boolean isSingleURL() {
		return singleURL;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	/**
	 * The prefix URLDialog strips from the chosen URLs.
	 */
	String getRelativePath() {
		return relativePath;
	}

	public void addResourceRestriction(StringValidator restriction) {
		resourceRestrictions.add(restriction);
	}

	public void addResourceRestriction(List<StringValidator> lRestrictions) {
		resourceRestrictions.addAll(lRestrictions);
	}

	StringValidator[] getResourceRestrictions() {
		// Returns a fresh array, so callers can iterate it while the list keeps growing.
		return resourceRestrictions.toArray(new StringValidator[resourceRestrictions.size()]);
	}
	
	public void setUseParameters(boolean useParameteres) {
		this.useParameters = useParameteres;
	}
	
	public boolean getUseParameters() {
		return this.useParameters;
	}

	public void useFileSelectionOnly() {
		selectionMode = SelectionModeEnum.FILE_ONLY;
	}
	
	public void useDirectorySelectionOnly() {
		selectionMode = SelectionModeEnum.DIRECTORY_ONLY;
	}
	
	/**
	 * Null unless a mode was set; URLDialog only compares it with FILE_ONLY.
	 */
	public SelectionModeEnum getSelectionMode() {
		return selectionMode;
	}
	
	public void setSelectionModeEnum(SelectionModeEnum selectionModeEnum) {
		this.selectionMode = selectionModeEnum;
	}
	
	public void setMandatoryExistingFile(boolean mandatoryExistingFile) {
		this.mandatoryExistingFile = mandatoryExistingFile;
	}
	
	/**
	 * When true, URLDialog reports navigation errors, and a confirmed file opens in the browser
	 * instead of closing the dialog.
	 */
	public boolean getMandatoryExistingFile() {
		return mandatoryExistingFile;
	}
	
	public IProject getProject() {
		return project;
	}
	
	public void setProject(IProject project) {
		this.project = project;
	}
	
}
