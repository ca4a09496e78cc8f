/*
 * Keeps a static registry of connection plugins built from extension elements, and answers lookups
 * by XML type or by id in registration order. Action ids are built from a prefix plus the plugin
 * id, and the same rules produce the action objects and the bare add-action ids. Reading and
 * writing connection XML dispatch on the connection type to the plugin's reader/writer, with
 * DefaultConnectionReaderWriter handling any type that no plugin claims.
 */
package com.tordarel.gui.plugin.connection;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.actions.AddConnectionAction;
import com.tordarel.gui.actions.EditConnectionAction;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;

/**
 * This class takes care about loading connection plugins, providing actions, connection reading and connection
 * writing. Each plugin specifies an id (used by actions), a type (used in XML), a name, a tooltip, an icon,
 * a wizard factory and a reader/writer implementing the ConnectionReaderWriter interface.
 */
public class ConnectionPluginFacility {
	
	/**
	 * "add." also begins the internal and external prefixes, so a caller matching on "add." alone
	 * catches all three add-action kinds.
	 */
	public static final String ADD_ACTION_ID_PREFIX = "add.";
	public static final String ADD_INTERNAL_ACTION_ID_PREFIX = "add.internal.";
	public static final String ADD_EXTERNAL_ACTION_ID_PREFIX = "add.external.";
	public static final String EDIT_ACTION_ID_PREFIX = "edit.";
	
	private static final String ID_ATTRIBUTE = "id";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String TOOLTIP_ATTRIBUTE = "tooltip";
	private static final String ICON_ATTRIBUTE = "icon";
	private static final String TYPE_ATTRIBUTE = "type";
	private static final String WIZARD_FACTORY_ATTRIBUTE = "wizardFactory";
	private static final String CONNECTION_READER_WRITER_ATTRIBUTE = "connectionReaderWriter";
	private static final String DISTINCT_INTERNAL_EXTERNAL_ATTRIBUTE = "distinctInternalExternal";
    
	/**
	 * Filled only by addConnectionPlugin; lookups walk it in order, so the first plugin registered
	 * for a type or id wins.
	 */
	static List<ConnectionPlugin> connectionPlugins = new ArrayList<ConnectionPlugin>();

    /**
     * Initializes a plugin based on the specified EclipseConfigurationElement.
     * @param element
     */
    public static void addConnectionPlugin(IConfigurationElement element) {
		ImageDescriptor icon = null;
		// The icon path is resolved inside the bundle that contributed the element; an empty path
		// or a file that cannot be found leaves the plugin with a null icon descriptor.
		String iconPath = element.getAttribute(ICON_ATTRIBUTE);
		if (!StringUtils.isEmpty(iconPath)) {
			Bundle bundle = Platform.getBundle(element.getNamespaceIdentifier());
			URL iconURL = FileLocator.find(bundle, new Path(iconPath), null);
			if (iconURL != null) {
				icon = ImageDescriptor.createFromURL(iconURL);
			}
		}
        
		ConnectionWizardFactory wizardFactory;
		ConnectionReaderWriter connectionReaderWriter;
		
		// Both extensions must be created; if either fails for any reason, including class-loading
		// errors caught as Throwable, the plugin is not registered at all.
		try {
	        wizardFactory = (ConnectionWizardFactory) element.createExecutableExtension(WIZARD_FACTORY_ATTRIBUTE);
	        connectionReaderWriter = (ConnectionReaderWriter) element.createExecutableExtension(CONNECTION_READER_WRITER_ATTRIBUTE);
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
		
        // Boolean.parseBoolean returns false for a missing attribute and for anything other than
        // "true" in any case, so internal and external actions are separate only when that is set
        // explicitly.
        connectionPlugins.add(new ConnectionPlugin(element.getAttribute(ID_ATTRIBUTE), element.getAttribute(NAME_ATTRIBUTE), 
        		element.getAttribute(TOOLTIP_ATTRIBUTE), icon, element.getAttribute(TYPE_ATTRIBUTE), wizardFactory, 
        		connectionReaderWriter, Boolean.parseBoolean(element.getAttribute(DISTINCT_INTERNAL_EXTERNAL_ATTRIBUTE))));
    }

    /**
     * @return the plugin of the specified connection type, <code>null</code> if there is none
     */
    public static ConnectionPlugin getConnectionPlugin(String type) {
    	for (ConnectionPlugin connectionPlugin : connectionPlugins) {
    		// Compares exact, case-sensitive type strings.
    		if (connectionPlugin.getType().equals(type)) {
        		return connectionPlugin;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Returns a connection plugin with the specified id.
     * @param connectionId
     */
    public static ConnectionPlugin getConnectionPluginById(String connectionId) {
    	for (ConnectionPlugin connectionPlugin : connectionPlugins) {
    		if (connectionPlugin.getId().equals(connectionId)) {
        		return connectionPlugin;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * For a plugin with id "jdbc", a single add action gives "add.jdbc" and "edit.jdbc", while
     * separate actions give "add.internal.jdbc", "add.external.jdbc" and "edit.jdbc"; every plugin
     * gets exactly one edit action.
     */
    public static Action[] getAllConnectionActions(IWorkbenchPart workbenchPart) {
		List<Action> actions = new ArrayList<Action>();
		for (ConnectionPlugin plugin : connectionPlugins) {
			if (!plugin.distinctInternalExternal()) {
				actions.add(new AddConnectionAction(ADD_ACTION_ID_PREFIX + plugin.getId(), workbenchPart, plugin, ConnectionPattern.INDISCRIMINATE));
				actions.add(new EditConnectionAction(EDIT_ACTION_ID_PREFIX + plugin.getId(), workbenchPart, plugin));
			} else {
				actions.add(new AddConnectionAction(ADD_INTERNAL_ACTION_ID_PREFIX + plugin.getId(), workbenchPart, plugin, ConnectionPattern.INTERNAL));
				actions.add(new AddConnectionAction(ADD_EXTERNAL_ACTION_ID_PREFIX + plugin.getId(), workbenchPart, plugin, ConnectionPattern.EXTERNAL));
				actions.add(new EditConnectionAction(EDIT_ACTION_ID_PREFIX + plugin.getId(), workbenchPart, plugin));
			}
		}
		return actions.toArray(new Action[actions.size()]);
    }

    /**
     * Produces the same add ids, in the same order, as the add actions built by
     * getAllConnectionActions, without creating any actions.
     */
    public static String[] getAllAddConnectionActionIds() {
		List<String> actionIds = new ArrayList<String>();
		for (ConnectionPlugin plugin : connectionPlugins) {
			if (!plugin.distinctInternalExternal()) {
				actionIds.add(ADD_ACTION_ID_PREFIX + plugin.getId());
			} else {
				actionIds.add(ADD_INTERNAL_ACTION_ID_PREFIX + plugin.getId());
				actionIds.add(ADD_EXTERNAL_ACTION_ID_PREFIX + plugin.getId());
			}
		}
		return actionIds.toArray(new String[actionIds.size()]);
    }
    
    /**
     * Finds the plugin by type rather than id, so a connection's type gives the edit action
     * registered for its plugin; an unknown type returns null.
     */
    public static String getEditActionId(String type) {
    	for (ConnectionPlugin connectionPlugin : connectionPlugins) {
    		if (connectionPlugin.getType().equals(type)) {
        		return EDIT_ACTION_ID_PREFIX + connectionPlugin.getId();
    		}
    	}
    	
    	return null;
    }
    
    public static Connection createConnection(String type, Element connection) {
    	// Passes a null graph, so readers that use the graph as parsing context get none.
    	return createConnection(type, connection, null);
    } 
    /**
     * Creates a connection of the specified type from the specified XML representation.
     */
    public static Connection createConnection(String type, Element connection, ETLGraph graph) {
    	ConnectionPlugin connectionPlugin = getConnectionPlugin(type);
    	// For an unknown type the graph is not used: the default reader keeps the element's
    	// attributes as an UnknownConnection.
    	if (connectionPlugin == null) {
    		return new DefaultConnectionReaderWriter().read(connection);
    	}
    	
    	return connectionPlugin.getConnectionReaderWriter().read(connection, graph);
    }
    
    /**
     * Writes the specified connection into the specified <code>Element</code>.
     * 
     * @param connection
     * @param connElement
     */
    public static void writeConnection(Connection connection, Element connElement) {
    	// Dispatches on the connection's own type, so an UnknownConnection read for an
    	// unregistered type is written back by the default writer.
    	ConnectionPlugin connectionPlugin = getConnectionPlugin(connection.getType());
    	if (connectionPlugin == null) {
    		new DefaultConnectionReaderWriter().write(connection, connElement);
    	} else {
    		connectionPlugin.getConnectionReaderWriter().write(connection, connElement);
    	}
    }

}
