/*
 * An Eclipse workbench action that adds metadata to a graph's model, either through a wizard of
 * the chosen type or by linking shared definition files picked in a URL dialog. The first selected
 * edit part supplies the graph and the target group, and run builds the new groups and metadata
 * into one compound command. For linked definitions, each chosen location gets a resource handler
 * (remote for ftp/sftp, project-based otherwise), and directories are walked breadth-first into
 * matching groups. After the command runs, any selected connectors are bound to the first added
 * metadata, and the result stays readable through getLastMetadata.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.ElementFactory;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.StringValidator;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.ConnectorMetadataCommand;
import com.tordarel.gui.dialog.url.URLConstants;
import com.tordarel.gui.dialog.url.URLDialog;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.URLStringUtils;
import com.tordarel.gui.dialog.url.resource.handler.RemoteResourceHandler;
import com.tordarel.gui.dialog.url.resource.handler.ResourceHandler;
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.dialog.url.resource.model.ResourceUtil;
import com.tordarel.gui.dialog.url.resource.model.URLResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeGroupEditPart;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.MetaElement;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.DataSourceWizard;
import com.tordarel.gui.wizard.MetadataExtractWizardDialog;
import com.tordarel.gui.wizard.metadata.MetadataByHandWizard;
import com.tordarel.gui.wizard.metadata.MetadataWizard;
import com.tordarel.gui.wizard.metadata.db.DBMetadataWizard;
import com.tordarel.gui.wizard.metadata.dbf.DbfMetadataWizard;
import com.tordarel.gui.wizard.metadata.flat.FlatFileWizard;
import com.tordarel.gui.wizard.metadata.xls.XlsMetadataWizard;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.aldetec.util.file.FileURLParser;

/**
 * This action opens up "Add Metadata" wizard, depending on it's configuration, and then adds the metadata
 * to selected group, or model root. If external metadata are selected, then a URL dialog to choose the shared
 * definitions is opened instead of the wizard.<br>
 * <br>
 * Supported types are:
 * <ul>
 * <li>From a flat file</li>
 * <li>From a database table</li>
 * <li>User defined (blank)</li>
 * <li>From an .xls file</li>
 * <li>From an .dbf file</li>
 * </ul>
 * <br>
 * The action is also enabled when the selected connection is a {@link DBConnection} and the
 * "From a database table" action is used.<br>
 * <br>
 * The action can also be created with FILE_METADATA metadata type and binded properties set to add a metadata from a
 * file with a path corresponding to the set property: 
 * action.addProperty(AddMetadataAction.ActionProperty.FILE_PATH, "${PROJECT}/wrong/path.fmt");
 * 
 */
public class AddMetadataAction extends EditPartSelectionAction {

	/**
	 * Label of the compound command that run builds, so every element added by one run shares this
	 * title.
	 */
	public static final TextResource COMMAND_TITLE = GraphEditor.getResources().createText("AddMetadataAction.Title", "Add metadata");
	
	/**
	 * The constructor picks one title/tooltip pair from these by metadataType; an external action
	 * uses the external pair whatever its type.
	 */
	private final static TextResource fileTitle = GraphEditor.getResources().createText("AddMetadataAction.FileTitle", "Extract from flat file");
	private final static TextResource dbTitle = GraphEditor.getResources().createText("AddMetadataAction.DBTitle", "Extract from database");
	private final static TextResource handTitle = GraphEditor.getResources().createText("AddMetadataAction.HandTitle", "User defined");
	private final static TextResource dbfTitle = GraphEditor.getResources().createText("AddMetadataAction.DbfTitle", "Extract from DBF file");
	private final static TextResource xlsTitle = GraphEditor.getResources().createText("AddMetadataAction.XlsTitle", "Extract from XLS(X) file");
	private final static TextResource externalTitle = GraphEditor.getResources().createText("AddMetadataAction.ExternalTitle", "Link shared definition");

	private final static TextResource fileTooltip = GraphEditor.getResources().createText("AddMetadataAction.FileTooltip", "Extract from flat file");
	private final static TextResource dbTooltip = GraphEditor.getResources().createText("AddMetadataAction.DBTooltip", "Extract from database");
	private final static TextResource handTooltip = GraphEditor.getResources().createText("AddMetadataAction.HandTooltip", "Define by hand");
	private final static TextResource xlsTooltip = GraphEditor.getResources().createText("AddMetadataAction.XlsTooltip", "Extract from XLS(X) file");
	private final static TextResource dbfTooltip = GraphEditor.getResources().createText("AddMetadataAction.DbfTooltip", "Extract from DBF file");
	private final static TextResource externalTooltip = GraphEditor.getResources().createText("AddMetadataAction.Tooltip", "Link shared .fmt definition");
	
	private final static TextResource internalIcon = GraphEditor.getResources().createText("AddMetadataAction.InternalIcon", "icons/metadata-16.png");
	private final static TextResource externalIcon = GraphEditor.getResources().createText("AddMetadataActionExternal.Icon", "icons/metadata-external-16.png");

	/**
	 * Prefixes of the ids built by getIdFromSpec; isEnabled compares getId against
	 * ADD_EXTERNAL_METADATA exactly.
	 */
	public final static String ADD_INTERNAL_METADATA = "AddMetadataAction.INTERNAL";
	public final static String ADD_EXTERNAL_METADATA = "AddMetadataAction.EXTERNAL";
	public static final String DIALOG_ACTION = "DIALOG";

	/**
	 * Type of metadata to add; defined by this action
	 *
	 */
	public enum ActionType {
		FILE_METADATA,
		DB_METADATA,
		HAND_METADATA,
		XLS_METADATA,
		DBF_METADATA
	}
	
	/**
	 * Enum used to identify properties of this action
	 *
	 */
	public enum ActionProperty {
		FILE_PATH,				//filepath of a file to extract metadata from
		CONNECTION(Connection.class);			//a connection used as source for the metadata
		
		/**
		 * The class a value must be an instance of; addProperty enforces it.
		 */
		private Class<?> classType;
		
		/**
		 * Properties declared without a class, such as FILE_PATH, take String values.
		 */
		private ActionProperty() {
			this(String.class);
		}
		
		private ActionProperty(Class<?> classType) {
			this.classType = classType;
		}
		
		public Class<?> getClassType() {
			return classType;
		}
	}
	
	/**
	 * Chooses between the URL-dialog path and the wizard path in run, and the external labels in
	 * the constructor.
	 */
	private boolean external;
	protected ActionType metadataType;
	/**
	 * Created lazily by addProperty, so it stays null until the first property is set; run checks
	 * for null before reading it.
	 */
	private Map<ActionProperty, Object> properties;	//custom properties of the action
	
	/**
	 * Replaced only when run reaches its end, so a cancelled run keeps the array from the previous
	 * run.
	 */
	private GraphMetadata[] lastMetadatas;
	/**
	 * Rebuilt at the start of each run; holds groups and metadata in the order they become
	 * AddElementCommands.
	 */
	private List<MetaElement> elements;
	
	public AddMetadataAction(IWorkbenchPart part, boolean external, ActionType metadataType) {
		super(part);
		this.external = external;
		this.metadataType = metadataType;

		if (external) {
			setText(externalTitle.toString());
			setToolTipText(externalTooltip.toString());
			setImageDescriptor(IconRegistry.getDescriptor(externalIcon.toString()));
			setDisabledImageDescriptor(IconRegistry.getDescriptor(externalIcon.toString()));
		} else {
			// For an internal action, metadataType must be non-null, because a switch on a null
			// enum throws NullPointerException.
			switch (metadataType) {
			case FILE_METADATA: 
				setText(fileTitle.toString());
				setToolTipText(fileTooltip.toString());
				break;
			case DB_METADATA:
				setText(dbTitle.toString());
				setToolTipText(dbTooltip.toString());
				break;
			case HAND_METADATA:
				setText(handTitle.toString());
				setToolTipText(handTooltip.toString());
				break;
			case XLS_METADATA:
				setText(xlsTitle.toString());
				setToolTipText(xlsTooltip.toString());
				break;
			case DBF_METADATA:
				setText(dbfTitle.toString());
				setToolTipText(dbfTooltip.toString());
				break;
			}

			setImageDescriptor(IconRegistry.getDescriptor(internalIcon.toString()));
			setDisabledImageDescriptor(IconRegistry.getDescriptor(internalIcon.toString()));
		}
	}
	
	/**
	 * Adds a custom property to this actions; value of the property is later given to the wizard
	 * @param key key of the property set
	 * @param property value of the property
	 */
	public void addProperty(ActionProperty key, Object property) {
		// Values must match the key's class type; null is rejected too, since isInstance returns
		// false for null. For example, passing a String for CONNECTION throws
		// IllegalArgumentException, and setting a key twice keeps only the last value.
		if(properties == null) {
			properties = new HashMap<AddMetadataAction.ActionProperty, Object>();
		}
		
		if(!key.getClassType().isInstance(property)) {
			throw new IllegalArgumentException("Property " + property + " is wrong type. Expected class type " + key.getClassType());
		}
	
		properties.put(key, property);
	}
	
	protected boolean calculateEnabled() {
		// Only the first selected edit part decides the result once this selection gate passes.
		if (!justMetadataOrConnectionorNoteEditPartsSelected()) {
            return false;
        }
		List<?> selected = getSelectedObjects();
		
		//only when db metadata and db connection are selected
		if (selected.get(0) instanceof ConnectionEditPart2
				&& ((ConnectionEditPart2)selected.get(0)).getModel() instanceof DBConnection) {
			// A DB connection enables only the database action; for other types it falls through
			// to the edit-part check below.
			if(metadataType == ActionType.DB_METADATA) {
				return true;
			} 
		}
		
		//otherwise, depends on the type of the selected edit part
		return selected.get(0) instanceof MetadataTreeGroupEditPart
				|| selected.get(0) instanceof ConnectorEditPart2
				|| selected.get(0) instanceof MetadataTreeEditPart
				|| selected.get(0) instanceof ConnectorEditPart;
	}
	
	@Override
	public String getId() {
		return getIdFromSpec(external, isDialogAction(), metadataType);
	}
	
	@Override
	public void run() {
		// The first selected part fixes the graph and the parent group; parent stays null (root
		// level) unless that part's model is an ElementGroup.
		EditPart selectedTmp = (EditPart)getSelectedObjects().get(0);
		ETLGraph graph = null;
		Object model = selectedTmp.getModel();
		ElementGroup parent = model instanceof ElementGroup ? (ElementGroup)model  : null;
		
		if (model instanceof ElementBase) {
			graph = ((ElementBase)model).getGraph();
		} else {
			// Any model that is not an ElementBase is cast to TreeGroup, so other model types
			// would throw ClassCastException here.
			graph = ((TreeGroup)model).getGraph();
		}
		
		// Connectors are gathered from the whole selection, not just the first part, and are bound
		// to the first added metadata at the end.
		List<Connector> selectedConnectors = new ArrayList<Connector>();
		Object modelTmp;
		this.elements = new ArrayList<MetaElement>();
		
		for (Iterator<?> selectedItems = getSelectedObjects().iterator(); selectedItems.hasNext();) {
			EditPart selected = (EditPart) selectedItems.next();
			modelTmp = selected.getModel();
			if (modelTmp instanceof Connector)
				selectedConnectors.add((Connector) modelTmp);
		}
			
		if (external) {
			List<StringValidator> lRestrictions = new ArrayList<StringValidator>();
			// Returning false rejects the chosen URL; archive URLs are accepted only if the user
			// confirms the question.
			lRestrictions.add(new StringValidator() {
				public boolean isValid(String urlResource) {
					if(FileURLParser.isArchiveURL(urlResource)){
						return MessageDialog.openQuestion(
									PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									"Question", "Archived file probably wont be accessed in the ETL engine. Do you want to select it anyway?\n\n" + urlResource);
					}
					return true;
				}
			});
			
			IPath path = graph.getResourceLoader().getProjectContainer().getLocation();
			
			// The dialog starts at the project container location with graph parameters inferred;
			// with no location it starts with null input.
			String stringPath = path != null? URLStringUtils.inferParameters(graph, path.toString()) : null;
			String result = getStringFromURLDialog(stringPath, graph, lRestrictions);
			
			// A cancelled dialog returns before any command is built, so lastMetadatas is left
			// unchanged.
			if (result == null) return;

			// The dialog result may hold several URLs joined by URL_SEPARATOR; they are split and
			// then folded so an adjacent nested path is not linked twice.
			List<String> locations = foldPaths(result.split(URLConstants.URL_SEPARATOR));
			List<MetaElement> locationMeta;
			
			// Locations that cannot be resolved give null and are skipped, so one bad URL does not
			// stop the others.
			for(String location : locations) 
				if((locationMeta = resolveMetadata(graph, parent, location.toString())) != null)
					elements.addAll(locationMeta);
		} else {
			MetadataWizard wizard = createMetadataWizard(graph);
			if (getSelection() == null)
				wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			else
				wizard.init(PlatformUI.getWorkbench(), (IStructuredSelection) getSelection());
			
			wizard.setNeedsProgressMonitor(false);
			WizardDialog dialog = createDialog(wizard);
			// create must come first: the dialog's shell, which centerWithPreview needs, exists
			// only after create.
			dialog.create();
			// The cast relies on createMetadataWizard returning a FlatFileWizard for this type; an
			// override returning another class would fail here.
			if (metadataType == ActionType.FILE_METADATA) {
				((FlatFileWizard)wizard).centerWithPreview(dialog.getShell());
			}
            
			//if the controlled wizard is a data source wizard and has a data source set, then use it
            if(wizard instanceof DataSourceWizard) {
            	// If both properties are set, the connection is applied after the file path.
            	if(properties != null && properties.containsKey(ActionProperty.FILE_PATH)) {
            		String filePath = (String)properties.get(ActionProperty.FILE_PATH);
            		((DataSourceWizard)wizard).setDataSource(filePath);
            	}
            
            	if(properties != null && properties.containsKey(ActionProperty.CONNECTION)) {
            		Connection connection = (Connection)properties.get(ActionProperty.CONNECTION);
            		((DataSourceWizard)wizard).setDataSource(connection);
            	}
            }
			
			// Only CANCEL aborts; any other return code is treated as a finished wizard whose
			// metadata is read next.
			int retCode = openWizardDialog(dialog);

			if (retCode == Window.CANCEL) {
				return;
			}

			GraphMetadata meta = wizard.getMetadata();
			meta.setParent(parent);
			elements.add(meta);
		}
		
		// Only GraphMetadata entries go into lastMetadatas; groups created for linked directories
		// are added to the graph but not listed here.
		List<GraphMetadata> metadatas = new ArrayList<GraphMetadata>(elements.size());
		
		// All additions go into one compound command and one execute call, so they run together as
		// a single command.
		CompoundCommand mainCmd = new CompoundCommand(COMMAND_TITLE.toString());
		for (MetaElement meta : elements) {
			if(meta instanceof GraphMetadata)
				metadatas.add((GraphMetadata) meta);

			AddElementCommand cmd = new AddElementCommand();
			cmd.setElement(meta);
			cmd.setGraph(graph);
			mainCmd.add(cmd);
		}
		execute(mainCmd);

		this.lastMetadatas = metadatas.toArray(new GraphMetadata[]{});

		// Connectors get only the first metadata, in the order elements were collected; for a
		// linked directory that is the first file loaded by the breadth-first walk.
		if (lastMetadatas.length > 0 && selectedConnectors.size() > 0)
			execute(new ConnectorMetadataCommand(selectedConnectors.toArray(new Connector[selectedConnectors.size()]), this.lastMetadatas[0]));
	}
	
	private List<String> foldPaths(String[] unfoldedPaths) {
		ArrayList<String> folded = new ArrayList<String>(unfoldedPaths.length);
		
		if(unfoldedPaths.length > 1) {
			for(int i = 0; i<unfoldedPaths.length;i++) {
				folded.add(unfoldedPaths[i]);
				// A path immediately followed by one that lies under it is kept and the follower
				// is skipped, so only adjacent pairs fold; e.g. ["a", "a/b", "a/b/c"] gives ["a",
				// "a/b/c"] because "a/b/c" is compared with the skipped "a/b" only after the skip
				// moves past it.
				if(i  < unfoldedPaths.length - 1 && isNestedPath(unfoldedPaths[i], unfoldedPaths[i + 1])) i++;
			}
		}else {
			// A single path needs no folding and is returned as is.
			folded.add(unfoldedPaths[0]);
		}
		
		return folded;
	}
	
	/**
	 * A path is nested when it starts with parentPath at a segment boundary: "a/b" under "a" is
	 * true, "a/bc" under "a/b" is false because the next char is 'c', "a/x" under "a/" is true,
	 * and equal paths count as nested.
	 */
	private boolean isNestedPath(String parentPath, String path) {
		if (!path.startsWith(parentPath))
			return false;
		return path.length() == parentPath.length() || parentPath.endsWith("/")
				|| path.charAt(parentPath.length()) == '/';
	}
	
	private ElementGroup findGroup(ETLGraph graph, ElementGroup parent, String groupName) {
		// A null parent means the root level, so the lookup is among the graph's root groups.
		return parent == null ? graph.getRootGroup(groupName) : parent.getSubgroup(groupName);
	}
	
	private ElementGroup createGroup(ETLGraph graph, ElementGroup parent, String groupName) {
		// The group gets a fresh id from the graph but is not added to it here; callers queue it
		// in elementsToCreate so AddElementCommand adds it.
		ElementGroup group = new ElementGroup(graph.createComponentGroupId(), parent);
		group.setName(groupName);
		group.setGraph(graph);
		
		return group;
	}
	
	private GraphMetadata loadMetadata(ElementFactory factory, ETLGraph graph, ElementGroup parent, String filePath) {
		// Only the first created metadata is used. It returns null when the factory gives nothing
		// or when an element with the same name is already in the graph, so linking the same file
		// twice adds it once.
		GraphMetadata[] metadatas = factory.createMetadata(graph, new ExString(filePath), false);
	    if (metadatas != null) {
	    	boolean alreadyInGraph = graph.containsElement(metadatas[0], factory.getElementName(metadatas[0]));
	    	
	        if (!alreadyInGraph) {
	        	metadatas[0].setParent(parent);
	            return metadatas[0]; 
	        }
	    }
	    return null;
	}
	
	private String extractSandboxId(String location) {
		if(location.startsWith("sandbox")) {
			String[] locationSplit =  location.split("/");
			return locationSplit[2];	
		}
		
		return null;
	}
	
	private String lastPathSegment(String path) {
		if(path == null) 
			return null;
		
		// String.split drops trailing empty strings, so "a/b/" gives "b" just like "a/b".
		String[] pathSplit = path.split("/");
		return pathSplit[pathSplit.length - 1];
	}
	
	private String extractBetween(String startSegment, String endSegment, String path) {
		if(path == null)
			return null;

		int startIdx = startSegment == null ? -1 : path.indexOf(startSegment);
		startIdx = startIdx == -1 ? 0 : startIdx + startSegment.length() + 1;
		
		int endIdx = endSegment == null ? path.length() : path.indexOf(endSegment);
		endIdx = endIdx == -1 ? path.length() : endIdx + endSegment.length();
		
		return path.substring(startIdx, endIdx);
	}
	
	private String relativePathAfter(ETLGraph graph, String segment, String path) {
		// The segment is resolved through the graph and its last part is searched in path; the
		// text after its first occurrence is returned. Example: a segment resolving to "data/meta"
		// and path "/p/data/meta/sub/x.fmt" give index 8+4=12, so "/sub/x.fmt".
		String resolvedSegment = lastPathSegment(graph.resolveRef(segment));
		int beginIdx = path.indexOf(resolvedSegment) + resolvedSegment.length();

		return path.substring(beginIdx);
	}
	
	private ElementGroup findOrCreateGroups(ETLGraph graph, ElementGroup parent, List<MetaElement> elementsToCreate, String segment) {
		// Each "/"-separated name of the resolved segment becomes one nested group level, found or
		// created under the previous one; "." parts are skipped. The deepest group is returned, or
		// the given parent when every part is skipped.
		String[] dirNames = graph.resolveRef(segment).split("/");
		ElementGroup group = parent;

		for (String dirName : dirNames) {
			if(dirName.equals(".")) continue;
			
		    group = findGroup(graph, parent, dirName);
		    if (group == null) {
		        group = createGroup(graph, parent, dirName);
		        // New groups are only queued in elementsToCreate; later lookups with findGroup do
		        // not see them until the command adds them to the graph.
		        elementsToCreate.add(group);
		    }
		    parent = group;
		}
		
		return group;
	}
	
	/**
	* Collects metadata from files under the given location.
	* The metadata are not added to graph, but instead returned.
	*
	* @return {@link List} of metadata objects - a {@link ElementGroup} objects, and or {@link GraphMetadata} objects
	*/
	private List<MetaElement> collectMetadata(ResourceHandler resourceHandler, ETLGraph graph, ElementGroup parent, String location) {
		ElementFactory factory = ElementFactory.getInstance();
		List<MetaElement> elementsToCreate = new ArrayList<MetaElement>();
		
		try {
			// The graph is set statically for URL resolution and cleared in finally, so it never
			// outlives this call even when an exception is thrown.
			URLDialogDataElement.setGraph(graph);
			URLDialogDataElement urlElement = new URLDialogDataElement(location);
			IResourceModel resourceModel = resourceHandler.createResourceModel(graph.getProjectURL(), 
															urlElement.getURLDataResolved());
			
			//a single file, or the root directory, is loaded directly from the location
			if (!resourceModel.isDirectory() || resourceModel.getCurrentDirectory().equals("/")) {
				// stored with graph parameters where they fit, else relative to the project
				String sPathAbsInh = com.tordarel.gui.utils.ResourceUtil.toProjectPath(graph,
						com.tordarel.gui.utils.ResourceUtil.getResource(graph, location)).toString();
				
				GraphMetadata meta = loadMetadata(factory, graph, parent, sPathAbsInh);
				
				if (meta != null)
					elementsToCreate.add(meta);
				
				return elementsToCreate;
			}

			String delimitingSeg = lastPathSegment(location);
			String sandboxID = extractSandboxId(location);
			String prefix = extractBetween(sandboxID, delimitingSeg, location);
			String sandboxPrefix = (sandboxID == null? "" : "sandbox://" + sandboxID + "/") + prefix;

			// ".." entries are dropped here and when directories are expanded below, so the walk
			// never climbs to a parent.
			ArrayDeque<URLResource> resources = new ArrayDeque<URLResource>();
			for (URLResource resource : resourceModel.listURLResources())
				if(!resource.getName().equals("..")) resources.add(resource);
			
			// parents runs in step with resources: the group at each position is the one the
			// matching resource belongs to.
			LinkedList<ElementGroup> parents = new LinkedList<ElementGroup>();
			ElementGroup group;
			
			String[] locationSplit = location.split("/");
			// The top group is named after the location's last segment and sits under the selected
			// parent.
			group = findOrCreateGroups(graph, parent, elementsToCreate, locationSplit[locationSplit.length - 1]);

			for (int i = 0; i < resources.size(); i++)
				parents.add(group);

			while (!resources.isEmpty()) {
				ElementGroup resourceParent = parents.remove();
				URLResource resource = resources.remove();
				// The single resource model is reused as a cursor; setResource moves it so
				// isDirectory and listURLResources refer to this resource.
				resourceModel.setResource(resource.getResource());

				if (resourceModel.isDirectory()) {
					// A subdirectory becomes a group under its parent's group, and its children
					// are queued with that group, giving a breadth-first walk.
					group = findOrCreateGroups(graph, resourceParent, elementsToCreate, resource.getName());
					for(URLResource urlResource : resourceModel.listURLResources()) {
						if(!urlResource.getName().equals("..")) {
							resources.add(urlResource);
							parents.add(group);
						}
					}
				} else {
					String metaName = new ExString(sandboxPrefix + relativePathAfter(graph, delimitingSeg, resource.getPathFile()), graph).toString();
					GraphMetadata metadata = loadMetadata(factory, graph, resourceParent, metaName);
					
					if (metadata != null) 
						elementsToCreate.add(metadata);
				}
			}

		} catch (Exception e) {
			// Any failure logs the error and returns what was collected so far, so run may still
			// add a partial set.
			GuiPlugin.logErrorMessage("File not found. URL could not be resolved.", e);
			return elementsToCreate;
		} finally {
			URLDialogDataElement.setGraph(null);
		}

		return elementsToCreate;
	}
	
	private List<MetaElement> resolveMetadata(ETLGraph graph, ElementGroup parent, String location) {
		String proto = null;
		// Before each unwrap, a trailing "#..." after ")" is cut back to ")"; unwrapping repeats
		// until unwrapArchive returns null, leaving the innermost URL, whose scheme picks the
		// handler.
		String unwrapped = ResourceUtil.unwrapArchive(location.replaceFirst("\\)#.+$", "\\)"));
		String lastUnwrapped = null;
		
		try {
			while(unwrapped != null) {
				lastUnwrapped = unwrapped;
				unwrapped = ResourceUtil.unwrapArchive(unwrapped.replaceFirst("\\)#.+$", "\\)"));
			}

			if(lastUnwrapped == null) {
				URI uri = new URI(location);
				proto = uri.getScheme();
			} else {
				URI uri = new URI(lastUnwrapped);
				proto = uri.getScheme();
			}
		} catch (URISyntaxException e) {/*ignore*/}
		
		//can be sftp or ftp
		ResourceHandler resourceHandler = null;
		try {
			if("ftp".equals(proto) || "sftp".equals(proto)) {
				resourceHandler = new RemoteResourceHandler();
			} else {
				// The innermost URL, with all graph parameters inferred, is turned into a project
				// resource that supplies its own handler.
				String sPathAbsInh = new ExString(lastUnwrapped == null ? location : lastUnwrapped, graph).inferAllParameters(true).toString();
				ICommonResource resource = com.tordarel.gui.utils.ResourceUtil.getResource(graph, sPathAbsInh);
				resourceHandler = resource.createResourceHandler();
			}
			
			// Collection always uses the original location, not the unwrapped one; any exception
			// here gives null, and run skips that location.
			return resourceHandler == null ? null : collectMetadata(resourceHandler, graph, parent, location);
		} catch (Exception e) {}
		
		return null;
	}
	
    /**
     * Protected hook for building the dialog; run calls create on it before reading its shell.
     */
    protected WizardDialog createDialog(MetadataWizard wizard) {
        return new MetadataExtractWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
    }

    /**
     * Protected hook for opening the dialog; run compares its return code with Window.CANCEL.
     */
    protected int openWizardDialog(WizardDialog dialog) {
    	return dialog.open();
    }
    
	/**
	 * Each of the five action types maps to its own wizard, so the default branch is reached only
	 * by a value outside these cases.
	 */
	protected MetadataWizard createMetadataWizard(ETLGraph graph) {
		switch (metadataType) {
		case FILE_METADATA:	return new FlatFileWizard(false, graph);
		case DB_METADATA:	return new DBMetadataWizard(false);
		case HAND_METADATA:	return new MetadataByHandWizard(graph, false);
		case XLS_METADATA: 	return new XlsMetadataWizard(false, graph);
		case DBF_METADATA:	return new DbfMetadataWizard(false, graph);
		default:			return null;
		}
	}
	
	/**
	 * Shared by other callers as a static helper; null restrictions are allowed, and null is
	 * returned on cancel, else the dialog's result string, which may join several URLs.
	 */
	public static String getStringFromURLDialog(String inputPath, ETLGraph graph, List<StringValidator> lRestrictions) {
		URLDialog dialog = new URLDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell());
		URLDialogConfiguration conf = new URLDialogConfiguration(graph);
		if (lRestrictions != null) {
			conf.addResourceRestriction(lRestrictions);
		}
		dialog.setConfiguration(conf);
		dialog.setInputData(inputPath);

		if (dialog.open() == Window.CANCEL) {
            return null;
        }
		
		return dialog.getResult();
	}
	
	/**
	 * Returns last metadata added from previous run of this action, or null if this action wasn't 
	 * already ran.<br>
	 * <br>
	 * Multiple metadatas are possible only for external metadata action type.
	 * 
	 * @return array of GraphMetadata objects created by this action
	 */
	public GraphMetadata[] getLastMetadata() {
		return lastMetadatas;
	}
	
	public static String getIdFromSpec(boolean external, boolean dialog, ActionType metadataType) {
		// Concatenation binds tighter than the conditional, so only internal ids carry the type:
		// internal FILE_METADATA with a dialog gives
		// "AddMetadataAction.INTERNALFILE_METADATADIALOG", external with a dialog gives
		// "AddMetadataAction.EXTERNALDIALOG".
		String id = external ? ADD_EXTERNAL_METADATA : ADD_INTERNAL_METADATA + metadataType;
		
		if (dialog) id += DIALOG_ACTION;
		
		return id;
	}
	
	/**
	 * Linking shared metadata is not available in the community edition.
	 */
    @Override
    public boolean isEnabled() {
    	// The id must equal ADD_EXTERNAL_METADATA exactly, so this applies to the external action
    	// whose id has no DIALOG suffix.
    	return super.isEnabled() && !(com.tordarel.gui.plugin.ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct()) && 
    			AddMetadataAction.ADD_EXTERNAL_METADATA.equals(getId()));
    }
    
	protected ETLGraph getGraph() {
		// Same lookup as at the start of run: the first selected part's model gives the graph,
		// through ElementBase or else a TreeGroup cast.
		EditPart selectedTmp = (EditPart)getSelectedObjects().get(0);
		Object model = selectedTmp.getModel();
		ETLGraph graph;
		
		if (model instanceof ElementBase)
			graph = ((ElementBase)model).getGraph();
		else
			graph = ((TreeGroup)model).getGraph();
		
		return graph;
	}
	
	/**
	 * Subclasses return true to add the DIALOG suffix to the id built in getId.
	 */
	protected boolean isDialogAction() {
		return false;
	}
}
