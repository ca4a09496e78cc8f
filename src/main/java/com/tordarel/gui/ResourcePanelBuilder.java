/*
 * Builds a ResourceFolder of browser panels chosen by a URLDialogConfiguration. The local-system
 * flag adds a workspace panel and a local file panel, registered factories add custom panels, and
 * the remote, port and dictionary flags each add their own panel with a fixed priority. Every
 * added panel is also collected in a list, which addDispatcherItems then pairs into dispatcher
 * items. Bookmarks for the configured graph are attached last.
 */
package com.tordarel.gui;

import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.dialog.url.resource.data.BookMarks;
import com.tordarel.gui.dialog.url.resource.handler.FileResourceHandler;
import com.tordarel.gui.dialog.url.resource.handler.ProjectResourceHandler;
import com.tordarel.gui.dialog.url.resource.handler.RemoteResourceHandler;
import com.tordarel.gui.dialog.url.resource.handler.ResourcePanelFactory;
import com.tordarel.gui.dialog.url.resource.model.LocalBrowser;
import com.tordarel.gui.dialog.url.resource.model.RemoteBrowser;
import com.tordarel.gui.dialog.url.resource.model.ResourceDispatcherItem;
import com.tordarel.gui.dialog.url.resource.model.WorkspaceBrowser;
import com.tordarel.gui.dialog.url.resource.panel.AResourcePanel;
import com.tordarel.gui.dialog.url.resource.panel.DictionaryResourcePanel;
import com.tordarel.gui.dialog.url.resource.panel.LocalResourcePanel;
import com.tordarel.gui.dialog.url.resource.panel.PortResourcePanel;
import com.tordarel.gui.dialog.url.resource.panel.RemotePanel;
import com.tordarel.gui.dialog.url.resource.panel.ResourceFolder;
import com.tordarel.gui.dialog.url.resource.panel.WorkspaceResourcePanel;
import com.tordarel.gui.propertytoolkit.ResourcePanelFactoryRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ResourcePanelBuilder {
	
	/**
	 * Creates browser panels according to passed {@link URLDialogConfiguration},
	 * adds to new {@link ResourceFolder} and returns it.
	 */
	public static final ResourceFolder createResourceFolder (Composite parent, int style, URLDialogConfiguration configuration) {
		// create {@link ResourceFolder}
		ResourceFolder cResourceFolder = new ResourceFolder(parent, style);
		cResourceFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		List<AResourcePanel> allPanels = new ArrayList<AResourcePanel>();
		// The workspace and local panels are both governed by isLocalSystem, so either both are
		// added or neither is.
		if (configuration.isLocalSystem()) {
			//create workspace panel
			WorkspaceResourcePanel cWorkspacePanel = new WorkspaceResourcePanel(cResourceFolder, style, configuration.getGraph());
			cWorkspacePanel.setVirtualBrowser(new WorkspaceBrowser(new ProjectResourceHandler(null), configuration.getProjectURL(), configuration.getProject()));
			cWorkspacePanel.applySelectionMode(configuration.getSelectionMode());
			// The priorities set here are workspace 400, local 500, remote 300, dictionary 100 and
			// port 0; factory panels get no priority from this method.
			cWorkspacePanel.setPriority(400);
			cResourceFolder.addPanel(cWorkspacePanel);
			allPanels.add(cWorkspacePanel);
			
		}
		
		if (configuration.isLocalSystem()) {
			//create local system panel
			LocalResourcePanel cLocalSystemPanel = new LocalResourcePanel(cResourceFolder, style);
			cLocalSystemPanel.setVirtualBrowser(new LocalBrowser(new FileResourceHandler(), configuration.getProjectURL()));
			cLocalSystemPanel.setProjectGraph(configuration.getGraph());
			cLocalSystemPanel.applySelectionMode(configuration.getSelectionMode());
			cLocalSystemPanel.setPriority(500);
			cResourceFolder.addPanel(cLocalSystemPanel);
			allPanels.add(cLocalSystemPanel);
		}
		
		for (ResourcePanelFactory factory : ResourcePanelFactoryRegistry.getResourcePanelFactories()) {
			AResourcePanel panel = factory.createResourcePanel(cResourceFolder, style, configuration);
			// A factory panel that cannot be shown is neither added to the folder nor paired with
			// other panels.
			if (panel.canShowPanel()) {
				cResourceFolder.addPanel(panel);
				allPanels.add(panel);
			}
		}
		
		if (configuration.isRemoteSystem()) {
			//create remote system panel
			RemotePanel panel = new RemotePanel(cResourceFolder, style);
									
			panel.setVirtualBrowser(new RemoteBrowser (new RemoteResourceHandler(), configuration.getProjectURL()));
			panel.setSelectionMode(configuration.getSelectionMode());
			panel.setPriority(300);
			cResourceFolder.addPanel(panel);
			allPanels.add(panel);
		}
		
		if (configuration.isPort()) {
			//create port panel
			PortResourcePanel panel = new PortResourcePanel(cResourceFolder, style);
			panel.setComponent(configuration.getComponent());
			panel.setPortDirection(configuration.getFieldEnum());
			panel.setPriority(0);
			// Controls are created only after the component and port direction are set, so they
			// are built from those values.
			panel.createControls();
			cResourceFolder.addPanel(panel);
			allPanels.add(panel);
		}
		
		if (configuration.isDictionary()) {
			//create dictionary panel
			DictionaryResourcePanel panel = new DictionaryResourcePanel(cResourceFolder, style);
			panel.setGraph(configuration.getGraph());
			panel.setDictionaryType(configuration.getDictionaryEnum());
			panel.setPriority(100);
			panel.reloadDictionary();  // reload dictionary after a set of settings 
			
			cResourceFolder.addPanel(panel);
			allPanels.add(panel);
		}
		
		// Runs after all panels exist, because it needs the complete list to form pairs.
		addDispatcherItems(cResourceFolder, allPanels);
		cResourceFolder.setBookMarks(BookMarks.create(configuration.getGraph()));
		return cResourceFolder;
	}

	/**
	 * For each unordered pair of panels it adds two items, one per direction, unless the pair is
	 * local and workspace or either panel is custom. For example, the list workspace, local,
	 * remote skips the pair (workspace, local) and yields 2 items for (workspace, remote) and 2
	 * for (local, remote), 4 in total.
	 */
	private static void addDispatcherItems(ResourceFolder cResourceFolder, List<AResourcePanel> allPanels) {
		int len = allPanels.size();
		for (int i = 0; i < len; i++) {
			for (int j = i + 1; j < len; j++) {
				AResourcePanel panel1 = allPanels.get(i);
				AResourcePanel panel2 = allPanels.get(j);
				if ((panel1 instanceof LocalResourcePanel || panel2 instanceof LocalResourcePanel) && (panel1 instanceof WorkspaceResourcePanel || panel2 instanceof WorkspaceResourcePanel)) {
					continue;	//no dispatching between local and workspace panels
				}
				if (isCustomPanel(panel1) || isCustomPanel(panel2)) {
					continue;	//no dispatching for custom panels
				}
				cResourceFolder.addDispatcherItem(new ResourceDispatcherItem(panel2, panel1));
				cResourceFolder.addDispatcherItem(new ResourceDispatcherItem(panel1, panel2));
			}
		}
	}

	/**
	 * Uses instanceof, so a subclass of any of the five built-in panel types counts as built-in,
	 * while a panel of any other type is custom.
	 */
	private static boolean isCustomPanel(AResourcePanel panel1) {
		return !(panel1 instanceof LocalResourcePanel 
				|| panel1 instanceof WorkspaceResourcePanel
				|| panel1 instanceof RemotePanel
				|| panel1 instanceof DictionaryResourcePanel
				|| panel1 instanceof PortResourcePanel);
	}
}
