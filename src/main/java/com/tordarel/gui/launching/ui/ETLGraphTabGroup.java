/*
 * Builds the tab list for the graph launch configuration dialog. It holds graph-specific main and
 * properties tabs, then the standard Java arguments, JRE, classpath and common tabs, and a
 * dictionary tab only when dictionary plugins exist.
 */
package com.tordarel.gui.launching.ui;

import com.tordarel.gui.GraphPropertiesTab;
import com.tordarel.gui.plugin.dictionary.DictionaryPluginRegistry;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaClasspathTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaJRETab;

public class ETLGraphTabGroup extends AbstractLaunchConfigurationTabGroup {
	public ETLGraphTabGroup() {
		super();
	}
	
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		List<ILaunchConfigurationTab> tabs=new ArrayList<ILaunchConfigurationTab>();
		
		tabs.add(new GraphMainTab(true, IconRegistry.getImage("icons/launcherMainTab.gif")));
		// The string passed here is the attribute key this properties tab is constructed with.
		tabs.add(new GraphPropertiesTab("com.tordarel.gui.launching.GRAPH_PROPERTIES_ATTR"));
                        
		tabs.add(new JavaArgumentsTab());
		tabs.add(new JavaJRETab());
		tabs.add(new JavaClasspathTab());
		tabs.add(new CommonTab());
		
		// The dictionary tab is added last, and only when the plugin registry's list is non-empty.
		if (!DictionaryPluginRegistry.getPlugins().isEmpty()) {
			tabs.add(new DictionaryTab());
		}
		// Tabs appear in the order they were added to the list.
		setTabs(tabs.toArray(new ILaunchConfigurationTab[tabs.size()]));
	}
}
