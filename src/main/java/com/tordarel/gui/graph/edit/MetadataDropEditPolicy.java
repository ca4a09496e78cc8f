package com.tordarel.gui.graph.edit;

import com.tordarel.gui.ElementFactory;
import com.tordarel.gui.ItemDescriptorHolder;
import com.tordarel.gui.MetadataDescriptor;
import com.tordarel.gui.ElementProvider;
import com.tordarel.gui.actions.AddMetadataAction;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.MoveMetadataCommand;
import com.tordarel.gui.commands.RenameElementCommand;
import com.tordarel.gui.dialog.QuestionDialog;
import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.handler.FileResourceHandler;
import com.tordarel.gui.dialog.url.resource.handler.ProjectResourceHandler;
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.dialog.url.resource.model.LocalBrowser;
import com.tordarel.gui.dialog.url.resource.model.URLResource;
import com.tordarel.gui.dialog.url.resource.model.VirtualBrowser;
import com.tordarel.gui.dialog.url.resource.model.WorkspaceBrowser;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ProjectUtils;
import com.tordarel.gui.utils.ResourceUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.TreeContainerEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.aldetec.util.string.StringUtils;

/**
 * An edit policy for the {@link ETLGraph} main graph
 * which enables creating metadata from files by drag&drop
 * and moving metadata between groups.
 */
@SuppressWarnings("unchecked")
public class MetadataDropEditPolicy extends TreeContainerEditPolicy {

	public static final String MOVE_LABEL = "Move";
	public static final Pattern RSE_PATTERN = Pattern.compile("rse://[^/]+(:\\d+)?/");

	// properties describing the state of the dialog questions
	private boolean dataPromptShown = false;
	private boolean dataPromptAccepted = false;
	private boolean extensionPromptShown = false;
	private boolean extensionPromptAccepted = false;

	/**
	 * Flipped on every create request and not read by the code shown here.
	 */
	private boolean commandToggle = false;

	// cache of temporary groups, searched when looking up groups by name
	private List<ElementGroup> cachedGroups = new ArrayList<ElementGroup>();

	private ElementProvider factory;

	/**
	 * Creates the policy without a specific {@link ElementProvider};
	 * the {@link ElementFactory} is used instead.
	 */
	public MetadataDropEditPolicy() {
		// With neither a class nor a provider, factory stays null and every lookup falls back to
		// ElementFactory.getInstance().
		this(null, null);
	}

	/**
	 * Creates an {@link ElementProvider} for the specified class
	 * using the {@link ElementFactory}.
	 * 
	 * @param classType
	 * @see #createElementsFor(ExString, ETLGraph, boolean)
	 */
	public MetadataDropEditPolicy(Class classType) {
		this(classType, null);
	}

	/**
	 * Creates the policy with the given {@link ElementProvider} factory
	 * implementation, or with one obtained for the specified class.
	 * 
	 * @param classType
	 * @param factory
	 */
	public MetadataDropEditPolicy(Class classType, ElementProvider factory) {
		// An explicit provider wins over classType; if both are null, factory stays null.
		if (factory != null) {
			this.factory = factory;
		} else if (classType != null) {
			ElementFactory graphFactory = ElementFactory.getInstance();
			this.factory = graphFactory.getFactory(classType);
		}
	}

	/**
	 * @return the undo/redo label for the generated command
	 */
	protected String getCommandLabel() {
		return "";
	}

	/**
	 * Creates new graph elements of the specified type for the specified file.
	 * 
	 * @param filePath
	 * @param graph
	 * @param forceCreation
	 * @return the created elements
	 */
	protected ElementBase[] createElementsFor(ExString filePath, ETLGraph graph, boolean forceCreation) {
		if (factory == null) {
			ElementFactory elementFactory = ElementFactory.getInstance();
			return elementFactory.createElements(graph, filePath, forceCreation);
		} else {
			return factory.createElements(graph, filePath, forceCreation);
		}
	}

	/**
	 * Returns the key of the specified element-type to the graph property map.
	 * 
	 * @param element
	 * @return the key of the specified element-type
	 */
	protected String getElementKey(ElementBase element) {
		if (factory == null) {
			ElementFactory elementFactory = ElementFactory.getInstance();
			return elementFactory.getElementName(element);
		} else {
			return factory.getElementName(element);
		}
	}

	/**
	 * @return a list of accepted extensions of processed files 
	 */
	protected String[] getAcceptedExtensions() {
		// null means any extension is accepted: loadElements then skips the extension check and
		// never shows the extension prompt.
		if (factory == null) {
			return null;
		} else {
			return factory.getElementNames();
		}
	}

	/**
	 * @return <code>null</code>
	 */
	protected Command getAddCommand(ChangeBoundsRequest request) {
		return null;
	}

	/**
	 * @return <code>null</code>
	 */
	protected Command getMoveChildrenCommand(ChangeBoundsRequest request) {
		return null;
	}

	/**
	 * @param request
	 */
	protected Command getCreateCommand(CreateRequest request) {
		// Prompt answers and cached groups last only for one drop, so a multi-file drop asks at
		// most once per remembered question, and the next drop starts fresh.
		resetPromptFlags();
		cachedGroups.clear();
		commandToggle = !commandToggle;

		Object obj = request.getNewObject();
		if (obj instanceof Object[]) {
			return createCompoundCommand(request, ((Object[]) obj));
		} else {
			return createCommandFor(obj, request);
		}
	}

	private void resetPromptFlags() {
		dataPromptShown = false;
		dataPromptAccepted = false;
		extensionPromptShown = false;
		extensionPromptAccepted = false;
	}

	/**
	 * Commands that are null or cannot execute are left out, so one rejected item does not block
	 * the others; if every item is rejected, the compound is empty.
	 */
	private Command createCompoundCommand(CreateRequest request, Object[] array) {
		CompoundCommand mainCmd = new CompoundCommand(getCommandLabel());
		Command lastCommand;

		for (Object object : array) {
			lastCommand = createCommandFor(object, request);
			if (lastCommand != null && lastCommand.canExecute()) {
				mainCmd.add(lastCommand);
			}
		}
		return mainCmd;
	}

	private Command createCommandFor(Object obj, CreateRequest request) {
		if (!(obj instanceof String) && !(obj instanceof MetadataDescriptor) && !(obj instanceof ItemDescriptorHolder)) {
			return null;
		}

		// Dropping onto a group (ConnectorEditPart2) takes the graph from that group; otherwise
		// the host's parent model is taken to be the graph.
		EditPart editPart = getTargetEditPart(request);

		ETLGraph graph = null;
		if (editPart instanceof ConnectorEditPart2) {
			graph = ((ElementGroup) editPart.getModel()).getGraph();
		} else {
			graph = (ETLGraph) getHost().getParent().getModel();
		}

		if (obj instanceof String) {
			String path = (String) obj;
			// The original path string is still passed to ResourceUtil.getResource below; only the
			// metadata path uses the converted form.
			ExString exPath = new ExString(StringUtils.specCharToString(path));

			String extension = getFileExtension(exPath);

			ICommonResource resource = ResourceUtil.getResource(graph, path);

			// Drops outside a group part, .fmt files and directories go through the browse path,
			// which creates elements and groups; other files on a group part open the add-metadata
			// action instead.
			if (!(editPart instanceof MetadataTreeGroupEditPart) && !(editPart instanceof ConnectorEditPart2) || extension.equals(".fmt")
					|| resource.isDirectory()) {
				CompoundCommand cmd = new CompoundCommand("Add element");

				ElementGroup parent = (editPart instanceof ConnectorEditPart2) ? (ElementGroup) editPart.getModel() : null;

				VirtualBrowser browser;
				if (resource instanceof EclipseIResource) {
					EclipseIResource er = ((EclipseIResource) resource);
					browser = new WorkspaceBrowser(new ProjectResourceHandler(er.getIResource().getProject()));
				} else {
					browser = new LocalBrowser(new FileResourceHandler());
				}

				cmd.add(createBrowseCommand(browser, graph, parent, path, exPath));

				return cmd;
			} else {
				AddMetadataAction.ActionType metadataType = AddMetadataAction.ActionType.FILE_METADATA;

				// getFileExtension returns the last four characters, so "file.xlsx" yields "xlsx"
				// without the dot, which is why it is compared this way.
				if (extension.equals(".xls") || extension.equals("xlsx")) {
					metadataType = AddMetadataAction.ActionType.XLS_METADATA;
				} else if (extension.equals(".cfg")) {
					metadataType = AddMetadataAction.ActionType.DB_METADATA;
				} else if (extension.equals(".dbf")) {
					metadataType = AddMetadataAction.ActionType.DBF_METADATA;
				}

				return createMetadataCommand(graph, metadataType, AddMetadataAction.ActionProperty.FILE_PATH, exPath.toString());
			}
		} else if (editPart instanceof MetadataTreeGroupEditPart || editPart instanceof ConnectorEditPart2) {
			if (obj instanceof MetadataDescriptor) {
				Object descriptorModel = ((MetadataDescriptor)obj).getModel();
				if (descriptorModel instanceof Connection) {
					return createMetadataCommand(graph, AddMetadataAction.ActionType.DB_METADATA, AddMetadataAction.ActionProperty.CONNECTION, (Connection)descriptorModel);
				} else if (descriptorModel instanceof com.tordarel.gui.model.MetaElement) {
					List<com.tordarel.gui.model.MetaElement> elementsToMove = new ArrayList<com.tordarel.gui.model.MetaElement>(1);
					elementsToMove.add((com.tordarel.gui.model.MetaElement) descriptorModel);
					CompoundCommand cmd = new CompoundCommand(MOVE_LABEL);
					// A single dragged element is rejected outright when it would land inside
					// itself or when the user declines the group renames.
					if(!canDropInto((com.tordarel.gui.model.MetaElement) descriptorModel, editPart) 
							|| !addMovedElements(elementsToMove, editPart, cmd)) {
						return null;
					}
					cmd.add(new MoveMetadataCommand(graph, (com.tordarel.gui.model.MetaElement) descriptorModel, editPart));
					return cmd;
				} else {
					return null;
				}
			} else {
				List<MetadataDescriptor> descriptors = ((ItemDescriptorHolder)obj).getItems();
				List<com.tordarel.gui.model.MetaElement> elementsToMove = new ArrayList<com.tordarel.gui.model.MetaElement>(descriptors.size());
				CompoundCommand cmd = new CompoundCommand(MOVE_LABEL);
				for (MetadataDescriptor descriptor : descriptors) {
					if (descriptor.getModel() instanceof com.tordarel.gui.model.MetaElement) {
						if (canDropInto((com.tordarel.gui.model.MetaElement) descriptor.getModel(), editPart)) {
							elementsToMove.add((com.tordarel.gui.model.MetaElement) descriptor.getModel());
							cmd.add(new MoveMetadataCommand(graph, (com.tordarel.gui.model.MetaElement) descriptor.getModel(), editPart));
						}
					}
				}
				// Null is returned when nothing can be moved or when a name conflict is declined.
				if(cmd.getCommands().isEmpty() || !addMovedElements(elementsToMove, editPart, cmd)) {
					return null;
				}
				return cmd;
			}
		}

		return null;
	}

	/**
	 * Tries to find a subgroup group with provided name in its parent element (if provided).
	 * If parent is not provided, this method will try to find a top-level group in the provided graph. 
	 * @param graph
	 * @param parent
	 * @param groupName
	 * @return found subgroup or {@code null}
	 */
	private ElementGroup findGroup(ETLGraph graph, ElementGroup parent, String groupName) {
		// Checks the model first, then cachedGroups; groups created during this drop are looked up
		// by identity of their parent.
		ElementGroup group = (parent == null) ? graph.getRootGroup(groupName) : parent.getSubgroup(groupName);

		if (group == null) {
			// also try to find the directory in the cache
			for (ElementGroup cachedGroup : cachedGroups) {
				if (cachedGroup.getParent() == parent && cachedGroup.getName().equals(groupName)) {
					return cachedGroup;
				}
			}
		}

		return group;
	}

	private ElementGroup createGroup(ETLGraph graph, ElementGroup parent, String groupName) {
		// The new group is not added to the graph here; the caller must add an AddElementCommand
		// for it.
		ElementGroup group = new ElementGroup(graph.createMetadataGroupId(), parent);
		group.setName(groupName);
		group.setGraph(graph);

		return group;
	}

	/**
	 * Converts an absolute path to a place within a remote project into a "sandbox://" path
	 * starting from that project's sandbox.
	 * 
	 * @param rseString
	 * @return the sandbox path of the parent directory or {@code null} if no remote project contains the path
	 */
	private String toSandboxPath(String rseString) {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (IProject project : projects) {
			if (!ProjectUtils.isLocal(project) && rseString.startsWith(project.getLocationURI().toString())) {
				String[] locationSplit = project.getLocationURI().toString().split("/");
				String sandbox = locationSplit[locationSplit.length - 1];
				int beginIdx = rseString.indexOf(sandbox) + sandbox.length();
				int endIdx = rseString.lastIndexOf("/");

				return "sandbox://" + sandbox + rseString.substring(beginIdx, endIdx);
			}
		}

		return null;
	}

	private ElementGroup ensureGroupPath(ETLGraph graph, ElementGroup parent, CompoundCommand cmd, String segment) {
		// Each path segment becomes a nested group; "." segments are skipped so "./a" maps to
		// group "a". Missing groups are created and queued in cmd.
		String[] dirNames = graph.resolveRef(segment).split("/");
		ElementGroup group = parent;
		for (String dirName : dirNames) {
			if (dirName.equals(".")) {
				continue;
			}
			group = findGroup(graph, parent, dirName);
			if (group == null) {
				group = createGroup(graph, parent, dirName);
				cmd.add(new AddElementCommand(group, graph));
			}
			parent = group;
		}
		return group;
	}

	private Command createBrowseCommand(VirtualBrowser browser, ETLGraph graph, ElementGroup parent, String location, ExString exPath) {
		CompoundCommand cmd = new CompoundCommand();

		try {
			// The static graph must be set before the URLDialogDataElement is built from the
			// location.
			browser.setContextURL(graph.getProjectURL());

			URLDialogDataElement.setGraph(graph);

			URLDialogDataElement urlElement = new URLDialogDataElement(location);
			browser.setInitialData(urlElement);
			IResourceModel resourceModel = browser.getResourceModel();

			String prefix = null;
			String server = null;

			Matcher resMatcher = RSE_PATTERN.matcher(exPath.toString());
			if (resMatcher.find()) {
				server = resMatcher.group();
				prefix = toSandboxPath(exPath.toString());
			}

			// A plain file, or the root directory "/", is added as a single element instead of
			// being expanded.
			if (!resourceModel.isDirectory() || resourceModel.getCurrentDirectory().equals("/")) {
				String[] pathSplit = exPath.toString().split("/");
				String metaPath = (prefix != null) ? (prefix + "/" + pathSplit[pathSplit.length - 1]) : null;

				CompoundCommand addMetaCommand = createElementCommand(graph, (metaPath == null) ? exPath : new ExString(metaPath, graph).inferAllParameters(true), parent);
				if (addMetaCommand != null) {
					cmd.add(addMetaCommand);
				}

				return cmd;
			}

			// we want to expand the directory path with source-relative paths but insert them to target path
			// we need to store the source relative base path (without the first component) and insert it
			// as the prefix for the target path
			String metaBase = exPath.toString().replaceFirst("/[^/]+$", "/");	

			// collect the top-level resources of the directory to be added
			ArrayDeque<URLResource> resources = new ArrayDeque<URLResource>();

			// ".." entries are skipped so the walk never climbs above the dropped directory.
			for (URLResource resource : resourceModel.listURLResources()) {
				if (resource.getName().equals("..")) {
					continue;
				}
				resources.add(resource);
			}

			// parents is kept parallel to resources: each queued resource has its target group at
			// the same queue position.
			LinkedList<ElementGroup> parents = new LinkedList<ElementGroup>();

			String[] locationSplit = location.split("/");
			ElementGroup group = ensureGroupPath(graph, parent, cmd, locationSplit[locationSplit.length - 1]);

			for (int i = 0; i < resources.size(); i++) {
				parents.add(group);
			}

			// Breadth-first walk of the directory tree; subdirectories enqueue their children with
			// their own group as parent.
			while (!resources.isEmpty()) {
				ElementGroup resourceParent = parents.remove();
				URLResource resource = resources.remove();

				// The shared model is pointed at each resource in turn before asking whether it is
				// a directory or listing it.
				resourceModel.setResource(resource.getResource());
				
				if (resourceModel.isDirectory()) {
					group = ensureGroupPath(graph, resourceParent, cmd, resource.getName());

					for (URLResource urlResource : resourceModel.listURLResources()) {
						if (urlResource.getName().equals("..")) {
							continue;
						}
						resources.add(urlResource);
						parents.add(group);
					}
					continue;
				}

				ExString exMetaPath;

				if (server != null) {
					// replace the remote host part with the matched server part,
					// then replace the source base path with the sandbox prefix if there is one
					String metaPath = resource.getPathFile().replaceFirst("rse://?[^/]+/", server);
					if (prefix != null) {
						// metaBase ends with "/", so length - 1 keeps the leading slash of the
						// remaining relative path.
						metaPath = prefix + metaPath.substring(metaBase.length() - 1); 
					}

					exMetaPath = new ExString(StringUtils.specCharToString(metaPath), graph).inferAllParameters(true);
				} else {
					exMetaPath = new ExString(resource.getPathFile(), graph).inferAllParameters(true);
				}

				CompoundCommand addMetaCommand = createElementCommand(graph, exMetaPath, resourceParent);
				if (addMetaCommand != null) {
					if (!addMetaCommand.isEmpty()) {
						cmd.add(addMetaCommand);
					}
				}
			}
		} catch (Exception e) {
			// on failure, the commands collected so far are returned
		} finally {
			// Runs on success and failure so the browser is always released.
			browser.release();
		}

		return cmd;
	}

	private ElementGroup findMetaGroup(ETLGraph graph, ElementGroup parent, String groupName) {
		List<com.tordarel.gui.model.MetaElement> rootMetaElements = (parent == null) ? graph.getRootMetaElements() : parent.getChildren();
		for (com.tordarel.gui.model.MetaElement element : rootMetaElements) {
			if (element instanceof ElementGroup && element.getName().equals(groupName)) {
				return (ElementGroup) element;
			}
		}

		// also try to find the directory in the cache
		for (ElementGroup cachedGroup : cachedGroups) {
			if (cachedGroup.getParent() == parent && cachedGroup.getName().equals(groupName)) {
				return cachedGroup;
			}
		}

		return null;
	}
	
	private boolean canDropInto(com.tordarel.gui.model.MetaElement dropSource, EditPart targetPart) {
		if (!(targetPart instanceof ConnectorEditPart2) 
				&& !(targetPart instanceof MetadataTreeGroupEditPart)
				&& !(targetPart instanceof MetadataTreeEditPart)) {
			return false;
		}
		
		// Top-level elements (no parent) cannot be dropped onto a MetadataTreeGroupEditPart.
		if ((targetPart instanceof MetadataTreeGroupEditPart) && (dropSource.getParent() == null)) {
			return false;
		}

		Object target = targetPart.getModel();
		// Walks up from the target; dropping a group into itself or into one of its descendants is
		// refused.
		while (target instanceof GraphMetadata || target instanceof ElementGroup) {
			if (target == dropSource) {
				return false;
			}
			target = ((com.tordarel.gui.model.MetaElement)target).getParent();
		}

		return true;
	}
	
	/**
	 * Checks the moved groups for name conflicts in the target group and adds rename commands if the user agrees.
	 * 
	 * @param elementsToMove
	 * @param insertionPoint
	 * @param cmd
	 * @return {@code true} if the elements may be moved
	 */
	private boolean addMovedElements(List<com.tordarel.gui.model.MetaElement> elementsToMove, EditPart insertionPoint, CompoundCommand cmd) {
		if (elementsToMove == null || elementsToMove.isEmpty()) {
			return false;
		}
		
		ElementGroup insertionDir;
		if (insertionPoint instanceof ConnectorEditPart2) {
			insertionDir = (ElementGroup) insertionPoint.getModel();
		} else if (insertionPoint instanceof MetadataTreeEditPart) {
			// Dropping onto a metadata item inserts into that item's parent group; a null parent
			// means top level.
			insertionDir = ((GraphMetadata) insertionPoint.getModel()).getParent();
		} else if (insertionPoint instanceof MetadataTreeGroupEditPart) {
			insertionDir = null;
		} else {
			return false;
		}
		
		//filter top level dirs (other elements need not concern us)
		Set<String> targetDirNames = new HashSet<String>(elementsToMove.size());
		
		// Only groups can clash; the first moved element supplies the graph for the top-level
		// lookup.
		List<com.tordarel.gui.model.MetaElement> targetDirElements = (insertionDir == null) ? 
				elementsToMove.get(0).getGraph().getRootMetaElements() : insertionDir.getChildren();
		
		for (com.tordarel.gui.model.MetaElement element : targetDirElements) {
			//groups only
			if (element instanceof ElementGroup) {
				targetDirNames.add(element.getName());
			}
		}
		
		List<com.tordarel.gui.model.MetaElement> elementsToRename = new ArrayList<com.tordarel.gui.model.MetaElement>(targetDirNames.size());
		for (com.tordarel.gui.model.MetaElement elementToMove : elementsToMove) {
			if ((elementToMove instanceof ElementGroup) && targetDirNames.contains(elementToMove.getName())) {
				elementsToRename.add(elementToMove);
			}
		}
		
		if (!elementsToRename.isEmpty()) {
			return resolveNameConflicts(targetDirNames, elementsToRename, cmd);
		}
		
		return true;
	}
	
	/**
	 * Asks user to resolve name conflicts between moved metadata groups and already existing groups in target dir.
	 * @param targetDirNames
	 * @param elementsToRename
	 * @param cmd
	 * @return {@code true} if we want to continue with adding metadata (rename them) or {@code false} if we don't
	 */
	private boolean resolveNameConflicts(Set<String> targetDirNames, List<com.tordarel.gui.model.MetaElement> elementsToRename, CompoundCommand cmd) {
		boolean doRename = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "Rename metadata groups",
				"The selected graph contains metadata groups with conflicting names. Automatically rename pasted metadata groups?");
		
		if (doRename) {
			int renameCounter = 1;
			
			Pattern renamePattern = Pattern.compile("_\\d{1,9}$");
			for (String targetName : targetDirNames) {
				Matcher matcher = renamePattern.matcher(targetName);
				if (matcher.find()) {
					// The counter is raised above every existing "_digits" suffix of up to nine
					// digits (an int). One shared suffix is added to every conflicting group.
					int matchedCounter = Integer.parseInt(matcher.group().substring(1));
					if (matchedCounter >= renameCounter) {
						renameCounter = matchedCounter + 1;
					}
				}
			}
			String suffix = "_" + String.valueOf(renameCounter);
			
			for (com.tordarel.gui.model.MetaElement elementToRename : elementsToRename) {
				cmd.add(new RenameElementCommand(elementToRename, elementToRename.getName() + suffix));
			}
		}
		
		return doRename;
	}

	private Command createMetadataCommand(ETLGraph graph, AddMetadataAction.ActionType metadataType, AddMetadataAction.ActionProperty key, Object property) {
		GraphEditor editor = graph.getGraphEditor();
		final AddMetadataAction action = new AddMetadataAction(editor, false, metadataType);

		EditPart graphEditPart = getHost();
		// The action reads its selection from this stub, which always reports the host edit part.
		action.setSelectionProvider(new SelectionProviderStub(graphEditPart));

		action.addProperty(key, property);
		action.update();

		return new Command() {

			@Override
			public void execute() {
				action.run();
			}
		};
	}

	/**
	 * @param exPath
	 * @return the filename extension
	 */
	private String getFileExtension(ExString exPath) {
		int length = exPath.toString().length();
		// Names of four characters or fewer have no extension; "a.fmt" yields ".fmt".
		return (length > 4) ? exPath.toString().toLowerCase().substring(length - 4, length) : "";
	}

	private CompoundCommand createElementCommand(ETLGraph graph, ExString exPath, ElementGroup parent) {
		CompoundCommand mainCmd = new CompoundCommand(getCommandLabel());
		
		ElementBase[] elements = loadElements(graph, exPath);

		if (elements != null) {
			for (ElementBase element : elements) {
				// The parent is set before the duplicate check, and elements already in the graph
				// under their key are not added again.
				if (element instanceof com.tordarel.gui.model.MetaElement) {
					((com.tordarel.gui.model.MetaElement) element).setParent(parent);
				}
				
				String propertyKey = getElementKey(element);
				boolean elementInGraph = graph.containsElement(element, propertyKey);
				
				if (!elementInGraph) {
					AddElementCommand cmd = new AddElementCommand(element, graph);
					mainCmd.add(cmd);
				}
			}
			return mainCmd;
		}

		return null;
	}

	/**
	 * Creates the elements for the given file, asking the user when the file has an unexpected extension
	 * or may not contain all required data. Answers remembered by the user are reused for further files.
	 * 
	 * @param graph
	 * @param exPath
	 * @return the created elements or <code>null</code> if no elements are to be inserted
	 */
	private ElementBase[] loadElements(ETLGraph graph, ExString exPath) {
		boolean skip = false;
		if (getAcceptedExtensions() != null) {
			String extension = getFileExtension(exPath);
			skip = !Arrays.asList(getAcceptedExtensions()).contains(extension);
		}

		boolean forceCreation = false;

		if (skip) {
			if (extensionPromptShown) {
				// A remembered extension answer is reused: a remembered "no" skips the file,
				// otherwise creation is forced.
				skip = extensionPromptAccepted;
				forceCreation = !skip;
			} else {
				QuestionDialog dialog = QuestionDialog.openYesNo(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Question",
						"Selected file doesn't correspond with expected extension. Do you want to select it anyway?\n\n" + exPath.toString());
				skip = (dialog.open() != Window.OK);
				extensionPromptShown = dialog.isRememberChoice();
				// Only a remembered refusal is stored as accepted, so extensionPromptAccepted
				// means "skip".
				extensionPromptAccepted = extensionPromptShown && skip;

				forceCreation = !skip;
			}
		}

		ElementBase[] elements = null;

		// On a null result without forced creation, the user is asked whether to force creation,
		// and the file is retried once with force.
		if (!skip && (elements = createElementsFor(exPath, graph, forceCreation)) == null) {
			if (!skip && !forceCreation) {
				if (dataPromptShown) {
					forceCreation = dataPromptAccepted;

					if (!forceCreation || (elements = createElementsFor(exPath, graph, forceCreation)) == null) {
						return null;
					}
				} else {
					QuestionDialog dialog = QuestionDialog.openYesNo(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Question",
							"Selected file may not contain all required data. Do you want to select it anyway?\n\n" + exPath.toString());
					forceCreation = (dialog.open() == Window.OK);
					dataPromptShown = dialog.isRememberChoice();
					// Only a remembered "yes" is stored, so later files are forced without a
					// prompt.
					dataPromptAccepted = dataPromptShown && forceCreation;

					if (!forceCreation || (elements = createElementsFor(exPath, graph, forceCreation)) == null) {
						return null;
					}
				}
			} else {
				return null;
			}
		}

		return elements;
	}

	@Override
	public Command getCommand(Request request) {
		// Add-children requests get no command from this policy, so the drop goes ahead without
		// using it.
		if (request.getType().equals(REQ_ADD)) {
			// because it is TreeContainerEditPolicy, there are some cases
			// when the const. Command is misused with add children requests
			// when nulled, then no exception and the drop is ok

			// FIXME solve this more elegantly
			return null;
		}
		return super.getCommand(request);
	}

	private static final class SelectionProviderStub implements ISelectionProvider {
		private final EditPart editPart;

		private SelectionProviderStub(EditPart graphEditPart) {
			editPart = graphEditPart;
		}

		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
		}

		@Override
		public ISelection getSelection() {
			return new StructuredSelection(editPart);
		}

		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		}

		@Override
		public void setSelection(ISelection selection) {
		}
	}

}
