/*
 * Builds the right-click menu for the graph editor and its outline view, rebuilding it from the
 * current selection and action states each time it opens. buildContextMenu first lays out two
 * custom groups followed by the standard GEF groups. It then looks up shared actions by id in the
 * ActionRegistry and appends them to those groups, most of them only when enabled. Submenus for
 * alignment, metadata, connections, parameters, sequences and lookup tables are filled the same
 * way. The static helpers build the "new metadata" menu and the "from template" menu, which offers
 * copies of the prescribed metadata of ports at the ends of selected connectors. For a single
 * selected component, one open action is added per property that declares an open-action label.
 */
package com.tordarel.gui.graph;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.actions.AddMetadataAction;
import com.tordarel.gui.actions.AddMetadataAction.ActionType;
import com.tordarel.gui.actions.AddMetadataAndEdgesAction;
import com.tordarel.gui.actions.DeleteFromEdgeAction;
import com.tordarel.gui.actions.EdgeRouterAction;
import com.tordarel.gui.actions.LockAction;
import com.tordarel.gui.actions.OpenFileInEditorAction;
import com.tordarel.gui.actions.SetEdgeTypeAction;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.plugin.connection.ConnectionPluginFacility;
import com.tordarel.gui.plugin.metadata.ExtractWizardRegistry;
import com.tordarel.gui.plugin.metadata.MetadataWizardRegistry;
import com.tordarel.gui.utils.EditorPreferences;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.aldetec.util.string.StringUtils;

/**
 * This object is responsible for creating new context menu. Each time the menu
 * is requested ({@link #buildContextMenu(IMenuManager)}) it retrieves the
 * associated {@link ActionRegistry} and adds all subsequent actions to the given
 * {@link IMenuManager}.
 */
public class GraphContextMenuProvider extends ContextMenuProvider {

    /**
     * Each menu title is a TextResource built from the editor's resources with a key and an
     * English default; toString is called at build time to get the label.
     */
    private static final TextResource alignmentsTitle = 
        GraphEditor.getResources().createText("ContextMenu.alignmentsTitle", "Alignments"); //$NON-NLS-1$
    
    private static final TextResource metadataTitle = 
        GraphEditor.getResources().createText("ContextMenu.metadataTitle", "New metadata"); //$NON-NLS-1$
    private static final TextResource metadataFromTemplateTitle = 
        GraphEditor.getResources().createText("ContextMenu.metadataFromTemplateTitle", "New metadata from template"); //$NON-NLS-1$
    private static final TextResource selectMetadataTitle = 
        GraphEditor.getResources().createText("ContextMenu.selectMetadataTitle", "Select Metadata"); //$NON-NLS-1$
    private static final TextResource connectionsTitle = 
        GraphEditor.getResources().createText("ContextMenu.connectionsTitle", "Connections"); //$NON-NLS-1$
    private static final TextResource parametersTitle = 
        GraphEditor.getResources().createText("ContextMenu.parametersTitle", "Parameters"); //$NON-NLS-1$
    private static final TextResource sequencesTitle = 
        GraphEditor.getResources().createText("ContextMenu.sequenceTitle", "Sequences"); //$NON-NLS-1$
    private static final TextResource lookupTablesTitle = 
        GraphEditor.getResources().createText("ContextMenu.lookupTableTitle", "Lookup tables"); //$NON-NLS-1$
    private static final TextResource edgeTypeTitle = 
        GraphEditor.getResources().createText("ContextMenu.edgeTypeTitle", "Edge type"); //$NON-NLS-1$
    
    /**
     * Ids of the two custom separators added at the top of every menu. They are added before the
     * GEF standard groups, so anything appended to them appears above undo, edit and the other
     * standard groups.
     */
    private static final String openGroupId = "com.tordarel.gui.group.open"; //$NON-NLS-1$
    private static final String connectorGroupId = "com.tordarel.gui.group.connector"; //$NON-NLS-1$

    /**
     * When true, the menu serves the outline view: the open action is then shown only if enabled,
     * and the lock action may be added to the save group.
     */
    private boolean forOutline;
    /**
     * Source of every shared action looked up by id. The template-metadata and property-open
     * actions are not taken from it; they are created anew on each build.
     */
    private ActionRegistry actionRegistry;

    /**
     * Creates new menu manager for given <code>viewer</code> and using given
     * <code>actionRegistry</code>.
     * 
     * @param viewer
     * @param actionRegistry
     * @param forOutline
     */
    public GraphContextMenuProvider(EditPartViewer viewer, ActionRegistry actionRegistry, boolean forOutline) {
        // GEF's ContextMenuProvider is a MenuManager that clears itself and calls buildContextMenu
        // before each show, so enablement checks below always reflect the current selection.
        super(viewer);
        this.actionRegistry = actionRegistry;
        this.forOutline = forOutline;
    }

    /**
     * Builds context menu using actions supplied by <code>actionRegistry</code>.
     */
    @Override
    public void buildContextMenu(IMenuManager manager) {
        IAction action;

        // These groups must exist before any appendToGroup names them; JFace throws
        // IllegalArgumentException when the target group id is not found.
        manager.add(new Separator(openGroupId));
        manager.add(new Separator(connectorGroupId));
        // Adds the GEF standard groups (undo, edit, rest, save, view and others) in a fixed order,
        // so an item's position depends on its group, not on when it is appended below.
        GEFActionConstants.addStandardActionGroups(manager);

        // In the editor the open action is always added, greyed when not applicable; in the
        // outline it is added only when enabled.
        action = actionRegistry.getAction("com.tordarel.gui.action.open"); //$NON-NLS-1$
        if (!forOutline || action.isEnabled())
            manager.appendToGroup(openGroupId, action);

        // Undo, redo, copy, cut and paste are appended without an enablement check, so they appear
        // greyed when unavailable, unlike most other entries here, which are skipped when
        // disabled.
        action = actionRegistry.getAction(ActionFactory.UNDO.getId());
        manager.appendToGroup(GEFActionConstants.GROUP_UNDO, action);
        action = actionRegistry.getAction(ActionFactory.REDO.getId());
        manager.appendToGroup(GEFActionConstants.GROUP_UNDO, action);

        action = actionRegistry.getAction(ActionFactory.COPY.getId());
        manager.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
        action = actionRegistry.getAction(ActionFactory.CUT.getId());
        manager.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
        action = actionRegistry.getAction(ActionFactory.PASTE.getId());
        manager.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
        action = actionRegistry.getAction(GEFActionConstants.DIRECT_EDIT);
        if (action.isEnabled())
           manager.appendToGroup(GEFActionConstants.GROUP_EDIT, action);

        // Alignment submenu: horizontal alignments, then a separator, then vertical alignments,
        // each added only when enabled.
        MenuManager submenu = new MenuManager(alignmentsTitle.toString());
        action = actionRegistry.getAction(GEFActionConstants.ALIGN_LEFT);
        if (action.isEnabled())
            submenu.add(action);
        action = actionRegistry.getAction(GEFActionConstants.ALIGN_CENTER);
        if (action.isEnabled())
            submenu.add(action);
        action = actionRegistry.getAction(GEFActionConstants.ALIGN_RIGHT);
        if (action.isEnabled())
            submenu.add(action);
        submenu.add(new Separator());
        action = actionRegistry.getAction(GEFActionConstants.ALIGN_TOP);
        if (action.isEnabled())
            submenu.add(action);
        action = actionRegistry.getAction(GEFActionConstants.ALIGN_MIDDLE);
        if (action.isEnabled())
            submenu.add(action);
        action = actionRegistry.getAction(GEFActionConstants.ALIGN_BOTTOM);
        if (action.isEnabled())
            submenu.add(action);

        if (!submenu.isEmpty())
            manager.appendToGroup(GEFActionConstants.GROUP_REST, submenu);

        // Phase, enable, disable, pass-through and fold actions go into the open group and appear
        // only when enabled, in this order.
        action = actionRegistry.getAction("SetPhaseAction"); //$NON-NLS-1$
        if (action.isEnabled()) {
            manager.appendToGroup(openGroupId, action);
        }

        action = actionRegistry.getAction("EnableAction"); //$NON-NLS-1$
        if (action.isEnabled()) {
            manager.appendToGroup(openGroupId, action);
        }

        action = actionRegistry.getAction("DisableAction"); //$NON-NLS-1$
        if (action.isEnabled()) {
            manager.appendToGroup(openGroupId, action);
        }

        action = actionRegistry.getAction("SetPassThrough"); //$NON-NLS-1$
        if (action.isEnabled()) {
            manager.appendToGroup(openGroupId, action);
        }

        action = actionRegistry.getAction("FoldAction"); //$NON-NLS-1$
        if (action.isEnabled()) {
            manager.appendToGroup(openGroupId, action);
        }

        // Metadata propagation is placed in the connector group, not the open group, although it
        // sits among the open-group entries here.
        action = actionRegistry.getAction("MetadataPropagateAction"); //$NON-NLS-1$
        if (action.isEnabled()) {
            manager.appendToGroup(connectorGroupId, action);
        }
        
    	// open data viewer
        action = actionRegistry.getAction("ViewDataComponent"); //$NON-NLS-1$
        if (action.isEnabled()) {
            manager.appendToGroup(openGroupId, action);
        }

		action = actionRegistry.getAction("ExtractMetadataAction"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(openGroupId, action);
        
        action = actionRegistry.getAction("ViewDataLookup"); //$NON-NLS-1$
        if (action.isEnabled())
            manager.appendToGroup(openGroupId, action);

		action = actionRegistry.getAction("SetDebugAction"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(openGroupId, action);
		
		action = actionRegistry.getAction("EditDebugPropertiesAction"); //$NON-NLS-1$
		if (action.isEnabled())
		    manager.appendToGroup(openGroupId, action);
	        
    	// open data viewer
        action = actionRegistry.getAction("ViewDataConnector"); //$NON-NLS-1$
        if (action.isEnabled()) {
            manager.appendToGroup(openGroupId, action);
        }

        // The viewer selection is read as a list of edit parts and shared by the property-open
        // actions and the template metadata menu below.
        List<EditPart> selection = ((IStructuredSelection) getViewer().getSelection()).toList();
        // Property-open actions are the last entries appended to the open group, so they follow
        // every registry action placed there above.
        addPropertyOpenActions(manager, selection);

        // add connector specific actions:
        submenu = new MenuManager(selectMetadataTitle.toString());
        // update the "select metadata" submenu according to list of metadata and selected metadata
        submenu.addMenuListener(new ConnectorMenuListener());
        // Besides what the listener adds on show, the only entry added here is the "no metadata"
        // choice, and only when enabled; the submenu itself is always appended.
        action = actionRegistry.getAction("ChooseNoMetadataAction"); //$NON-NLS-1$
        if (action.isEnabled())
            submenu.add(action);
        
		manager.appendToGroup(connectorGroupId, submenu);

		
		// Called with show set to false; the menu is appended only when at least one
		// metadata-creation action is enabled.
		submenu = createNewMetadataMenu(actionRegistry, false, selection);
		if (!submenu.isEmpty())
			manager.appendToGroup(connectorGroupId, submenu);

		// Empty unless the selection contains connectors whose ports have prescribed metadata.
		submenu = createTemplateMetadataMenu(selection);
		if (!submenu.isEmpty())
			manager.appendToGroup(connectorGroupId, submenu);

		// The edge-type submenu is appended before its actions are added; because the manager
		// holds the same submenu object, later additions still show. It is appended even if no
		// edge-type action is enabled.
		submenu = new MenuManager(edgeTypeTitle.toString());
		manager.appendToGroup(connectorGroupId, submenu);

		action = actionRegistry.getAction(SetEdgeTypeAction.defaultId);
		if (action.isEnabled())
			submenu.add(action);

		action = actionRegistry.getAction(SetEdgeTypeAction.directId);
		if (action.isEnabled())
			submenu.add(action);

		action = actionRegistry.getAction(SetEdgeTypeAction.bufferedId);
		if (action.isEnabled())
			submenu.add(action);
		
		action = actionRegistry.getAction(SetEdgeTypeAction.fastPropagateId);
		if (action.isEnabled())
			submenu.add(action);

		// The accelerator is set on every build from the platform shortcut modifier mask combined
		// with 'R'. The cast requires the registry to map toggleId to an EdgeRouterAction, and
		// refreshChecked updates its check state before the menu is shown.
		action = actionRegistry.getAction(EdgeRouterAction.toggleId);
		action.setAccelerator(EditorPreferences.getShortcutModifierMask() | 'R');
		if (action.isEnabled()) {
			((EdgeRouterAction)action).refreshChecked();
			manager.appendToGroup(connectorGroupId, action);
		}

		// Help goes to the standard view group, which GEF places after the edit and connector
		// sections.
		action = actionRegistry.getAction("HelpAction"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(GEFActionConstants.GROUP_VIEW, action);

		// Database actions
		
		action = actionRegistry.getAction("CreateTableAction.CreateTable"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);
		
        // METADATA
		action = actionRegistry.getAction("CreateMetadataGroupActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);
		
		action = actionRegistry.getAction("DuplicateMetadataActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);

		action = actionRegistry.getAction("ExportMetadataActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);

		action = actionRegistry.getAction("ExternalizeMetadataActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);

		action = actionRegistry.getAction("DrawEdgeWithMetadataActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);

		action = actionRegistry.getAction("InternalizeMetadataActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);
		
		action = actionRegistry.getAction("MergeMetadataActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);

		// CONNECTIONS

		submenu = new MenuManager(connectionsTitle.toString());
		action = actionRegistry.getAction("AddDBConnectionAction.INTERNAL"); //$NON-NLS-1$
		if (action.isEnabled())
			submenu.add(action);

		action = actionRegistry.getAction("AddDBConnectionAction.EXTERNAL"); //$NON-NLS-1$
		if (action.isEnabled())
			submenu.add(action);
		
		// Connection plugins contribute further add-connection action ids; each is looked up and
		// added to the Connections submenu when enabled, after the two built-in database entries.
		String[] connectionIds = ConnectionPluginFacility.getAllAddConnectionActionIds();
		for (String connectionId : connectionIds) {
			action = actionRegistry.getAction(connectionId);
			if (action.isEnabled())
				submenu.add(action);
		}

		// The Connections submenu is appended only when at least one add action is enabled; the
		// browse, export, externalize and internalize actions below stay at the top level of the
		// connector group.
		if (!submenu.isEmpty())
			manager.appendToGroup(connectorGroupId, submenu);

		action = actionRegistry.getAction("BrowseDBConnectionAction"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);

        action = actionRegistry.getAction("ExportConnectionActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);

		action = actionRegistry.getAction("ExternalizeConnectionActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);

		action = actionRegistry.getAction("InternalizeConnectionActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);

		// Parameters

		submenu = new MenuManager(parametersTitle.toString());
		action = actionRegistry.getAction("AddGraphParameterAction.INTERNAL"); //$NON-NLS-1$
		if (action.isEnabled())
			submenu.add(action);

		action = actionRegistry.getAction("AddGraphParameterAction.EXTERNAL"); //$NON-NLS-1$
		if (action.isEnabled())
			submenu.add(action);

		action = actionRegistry.getAction("AddGraphParameterAction.NEW_FILE"); //$NON-NLS-1$
		if (action.isEnabled())
			submenu.add(action);

		if (!submenu.isEmpty())
			manager.appendToGroup(connectorGroupId, submenu);
		
		action = actionRegistry.getAction("InternalizeGraphParametersActionId"); //$NON-NLS-1$
        if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);
		
		action = actionRegistry.getAction("ExportGraphParametersActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);
		
		action = actionRegistry.getAction("ExternalizeGraphParametersActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);

		// Sequences
		submenu = new MenuManager(sequencesTitle.toString());
		action = actionRegistry.getAction("AddSequenceAction.Internal"); //$NON-NLS-1$
		if (action.isEnabled())
			submenu.add(action);

		action = actionRegistry.getAction("AddSequenceAction.External"); //$NON-NLS-1$
		if (action.isEnabled())
			submenu.add(action);

		if (!submenu.isEmpty())
			manager.appendToGroup(connectorGroupId, submenu);
		
		action = actionRegistry.getAction("InternalizeSequenceActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);
		
		action = actionRegistry.getAction("ExportSequenceActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);
		
		action = actionRegistry.getAction("ExternalizeSequenceActionId"); //$NON-NLS-1$
		if (action.isEnabled())
			manager.appendToGroup(connectorGroupId, action);

		// Lookup tables
		
		submenu = new MenuManager(lookupTablesTitle.toString());
		
		// Unlike the connection, parameter and sequence submenus, the lookup-table submenu is
		// appended only after its internalize, export and externalize actions, so those three
		// precede it in the connector group.
		action = actionRegistry.getAction("AddLookupTableAction.AddLookupTable"); //$NON-NLS-1$
		if (action.isEnabled())
			submenu.add(action);
		
		action = actionRegistry.getAction("AddLookupTableAction.EXTERNAL"); //$NON-NLS-1$
		if (action.isEnabled()) 
			submenu.add(action);
		
		action = actionRegistry.getAction("InternalizeLookupTableActionId"); //$NON-NLS-1$
		if (action.isEnabled()) 
			manager.appendToGroup(connectorGroupId, action);
		
		action = actionRegistry.getAction("ExportLookupTableActionId"); //$NON-NLS-1$
		if (action.isEnabled()) 
			manager.appendToGroup(connectorGroupId, action);
		
		action = actionRegistry.getAction("ExternalizeLookupTableActionId"); //$NON-NLS-1$
		if (action.isEnabled()) 
			manager.appendToGroup(connectorGroupId, action);
				
		if (!submenu.isEmpty())
			manager.appendToGroup(connectorGroupId, submenu);
		// END OF CONNECTOR SPECIFIC PART

		action = actionRegistry.getAction(ActionFactory.SAVE.getId());
		// Save is appended without an enablement check, so it always shows, greyed when nothing is
		// dirty.
		manager.appendToGroup(GEFActionConstants.GROUP_SAVE, action);
		
		// The lock action is offered only in the outline, and only when it reports itself as
		// always visible. It is then given this menu manager through attachMenuManager.
		if (forOutline) {
			// The cast requires the registry to hold a LockAction under this id.
			LockAction lockAction = (LockAction) actionRegistry.getAction("LockActionId"); //$NON-NLS-1$
			if (lockAction.isAlwaysVisible()) {
				manager.appendToGroup(GEFActionConstants.GROUP_SAVE, lockAction);
				lockAction.attachMenuManager(manager);
			}
		}

        // These two are appended last but land in the standard edit group set up earlier, so they
        // appear with copy, cut and paste, not at the bottom.
        action = actionRegistry.getAction(DeleteFromEdgeAction.ID);
        if (action.isEnabled())
			manager.appendToGroup(GEFActionConstants.GROUP_EDIT, action);

        action = actionRegistry.getAction("RenameMetaActionId"); //$NON-NLS-1$
        if (action.isEnabled())
       	manager.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
	
    }

	/**
	 * Creates "new metadata" menu for popup menu.
	 * 
	 * @param actionRegistry
	 *            registry providing the metadata creation actions
	 * @param show
	 *            passed to {@link AddMetadataAction#getIdFromSpec} and to the
	 *            extract wizard registry to select the action variants
	 */
    public static MenuManager createNewMetadataMenu(ActionRegistry actionRegistry, boolean show) {
        // Delegates with no selection.
        return createNewMetadataMenu(actionRegistry, show, null);
    }

	/**
	 * Creates "new metadata" menu for popup menu.
	 * 
	 * @param actionRegistry
	 *            registry providing the metadata creation actions
	 * @param show
	 *            passed to {@link AddMetadataAction#getIdFromSpec} and to the
	 *            extract wizard registry to select the action variants
	 * @param selectedObjects
	 *            currently selected edit parts (may be null)
	 */
    public static MenuManager createNewMetadataMenu(ActionRegistry actionRegistry, boolean show, List<EditPart> selectedObjects) {
        // Entries keep a fixed order: the FILE_METADATA action with a true first argument, then
        // hand-made metadata, merge, the FILE_METADATA action with a false first argument, DB, XLS
        // and DBF, and finally plugin actions. Each is added only when enabled.
        MenuManager metadataMenu = new MenuManager(metadataTitle.toString());
        IAction action;

        action = actionRegistry.getAction(AddMetadataAction.getIdFromSpec(true, show, ActionType.FILE_METADATA));
        if (action.isEnabled())
            metadataMenu.add(action);

        action = actionRegistry.getAction(AddMetadataAction.getIdFromSpec(false, show, ActionType.HAND_METADATA));
        if (action.isEnabled())
            metadataMenu.add(action);
        
        // merge metadata
        action = actionRegistry.getAction("MergeMetadataActionNewId"); //$NON-NLS-1$
        if (action.isEnabled())
            metadataMenu.add(action);

        action = actionRegistry.getAction(AddMetadataAction.getIdFromSpec(false, show, ActionType.FILE_METADATA));
        if (action.isEnabled())
            metadataMenu.add(action);

        // metadata from DB
        action = actionRegistry.getAction(AddMetadataAction.getIdFromSpec(false, show, ActionType.DB_METADATA));
        if (action.isEnabled())
            metadataMenu.add(action);
        
        // metadata from XLS file
        action = actionRegistry.getAction(AddMetadataAction.getIdFromSpec(false, show, ActionType.XLS_METADATA));
        if (action.isEnabled())
            metadataMenu.add(action);
        
        // metadata from DBF file
        action = actionRegistry.getAction(AddMetadataAction.getIdFromSpec(false, show, ActionType.DBF_METADATA));
        if (action.isEnabled())
            metadataMenu.add(action);

        // metadata plugin actions
		List<String> metadataPluginActionIds = new ArrayList<String>();
		// Plugin action ids are the ExtractWizardRegistry titles for this show value followed by
		// all MetadataWizardRegistry ids.
		metadataPluginActionIds.addAll(Arrays.asList(ExtractWizardRegistry
				.getTitles(show)));
		metadataPluginActionIds.addAll(MetadataWizardRegistry.getIds());

		for (String id : metadataPluginActionIds) {
			action = actionRegistry.getAction(id);
			// Unlike the fixed ids above, plugin ids are checked for null, so an id with no
			// registered action is skipped.
			if ((action != null) && action.isEnabled())
				metadataMenu.add(action);
		}

        return metadataMenu;
    }

	/**
	 * Creates "new metadata from template" menu with actions of metadata from
	 * selected edges.
	 * 
	 * @param selection
	 *            list of selected edges for which prescribed metadata actions
	 *            should be added
	 * @return the created menu
	 */
    public static MenuManager createTemplateMetadataMenu(List<? extends EditPart> selection) {
        // Always returns a menu. It is empty when the selection is null or empty, or when it holds
        // no connectors with templates; the caller checks isEmpty before appending.
        MenuManager metadataTemplateMenu = new MenuManager(metadataFromTemplateTitle.toString());
        
        if (selection != null && !selection.isEmpty()) {
            List<Connector> connectors = getSelectedConnectors(selection);
            // Templates from both ends of each connector are offered, output port first. Every
            // action receives the full connector list, not only the connector it came from.
            // Nothing is deduplicated, so a port visited twice contributes its entries twice.
            for (Connector connector : connectors) {
                addPrescribedMetadataActions(connector.getOutputPort(), metadataTemplateMenu, connectors);
                addPrescribedMetadataActions(connector.getInputPort(), metadataTemplateMenu, connectors);
            }
        }
        
        return metadataTemplateMenu;
    }

    /**
     * Keeps only ConnectorEditPart models, in selection order; components and any other parts are
     * ignored.
     */
    private static List<Connector> getSelectedConnectors(List<? extends EditPart> selection) {
        List<Connector> connectors = new ArrayList<Connector>();
        for (EditPart editPart : selection) {
            if (editPart instanceof ConnectorEditPart) {
                ConnectorEditPart edge = (ConnectorEditPart) editPart;
                connectors.add((Connector) edge.getModel());
            }
        }
        return connectors;
    }

	private static void addPrescribedMetadataActions(Port port,
			MenuManager menu, List<Connector> connectors) {
        // A null list means the port prescribes no metadata, and nothing is added.
        List<GraphMetadata> metadata = port.getPrescribedMetadata();
        if (metadata != null) {
            for (GraphMetadata m : metadata) {
                // In a JFace action label, the text after the tab is shown in the menu item's
                // accelerator column, so "(from <component name>)" appears right-aligned beside
                // the template name.
                String label = m.getName() + "\t(from " + port.getComponent().getName() + ")"; //$NON-NLS-1$ 
				// The prefix is the normalized descriptor name of the port's component. For
				// example, if normalizeName returns "Reader" and the template is named "customer",
				// the offered metadata is named "Reader_customer".
				String metadataNamePrefix = StringUtils
						.normalizeName(port.getComponent()
								.getComponentDescriptor().getName());
				addMetadataAction(menu, label, m, metadataNamePrefix,
						port.getGraph(), connectors);
            }
        }
	}

	private static void addMetadataAction(MenuManager menu, String label,
			GraphMetadata metadataDefinition, String metadataNamePrefix,
			ETLGraph graph, List<Connector> edges) {
        // The rename is applied to the object returned by createCopy, not to the port's prescribed
        // template, so repeated menu builds each start from the template's own name.
        GraphMetadata metadata = metadataDefinition.createCopy();
        metadata.setName(metadataNamePrefix + '_' + metadata.getName());
		// The action is bound to the workbench part that is active while the menu is being built;
		// this call chain requires an active window and page.
		Action action = new AddMetadataAndEdgesAction(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().getActivePart(),
				graph, metadata, edges);
        action.setText(label);
        action.setImageDescriptor(IconRegistry.getDescriptor("icons/metadata-16.png")); //$NON-NLS-1$
        menu.add(action);
    }
	
    /**
     * Adds entries only when exactly one edit part is selected and its model is an ETLComponent.
     * Properties of the component descriptor whose open-action label is null are skipped. The rest
     * each get a new OpenFileInEditorAction in the open group, with an icon only when the
     * descriptor names one.
     */
    private static void addPropertyOpenActions(IMenuManager menu, List<EditPart> selectedObjects) {
        if (selectedObjects.size() != 1) {
            return;
        }
        EditPart editPart = selectedObjects.get(0);
        if (!(editPart.getModel() instanceof ETLComponent)) {
            return;
        }
        ETLComponent component = (ETLComponent)editPart.getModel();
        
        for (PropertyDescriptor propertyDescriptor : component.getComponentDescriptor().getProperties()) {
            String openActionLabel = propertyDescriptor.getOpenActionLabel();
            if (openActionLabel == null) {
                continue;
            }
            OpenFileInEditorAction openFileInEditorAction = new OpenFileInEditorAction(component, propertyDescriptor);
            if (propertyDescriptor.getOpenActionIcon() != null) {
                String iconPath = propertyDescriptor.getOpenActionIcon();
                openFileInEditorAction.setImageDescriptor(IconRegistry.getDescriptor(iconPath));
            }
            menu.appendToGroup(openGroupId, openFileInEditorAction);
            openFileInEditorAction = null;
        }
    }

}
