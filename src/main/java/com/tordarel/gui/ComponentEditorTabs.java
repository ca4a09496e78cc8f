/*
 * Builds a two-tab editor for a component. The Properties tab is a property sheet showing the
 * component wrapper's properties, with the description property filtered out. The Ports tab is a
 * PortsTablePanel over the same wrapper. createControl must run before getComponentWrapper or
 * disposeControls, because it creates the wrapper and both pages.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.FilteredPropertySheetEntry;
import com.tordarel.gui.jface.PropertySheetBase;
import com.tordarel.gui.jface.TextCallback;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;

/**
 * Tabbed component editing GUI.
 * 
 */
public class ComponentEditorTabs {
	
	private static final TextResource PROPERTIES_TAB_TITLE = GraphEditor.getResources().createText("ComponentEditor.PropertiesTab.Title", "Properties"); 
	private static final TextResource PORTS_TAB_TITLE = GraphEditor.getResources().createText("ComponentEditor.PortsTab.Title", "Ports"); 
	
	private CTabFolder tabFolder;
	private ComponentPropertyEditor componentWrapper;
	
	private PropertySheetBase propertiesPage;
	private PortsTablePanel portsPage;

	/**
	 * GUI construction
	 * 
	 * @param parent
	 * @param component
	 * @return top level control
	 */
	public Control createControl(Composite parent, ETLComponent component) {
		// One wrapper is shared by both pages, so edits in either one act on the same object.
		componentWrapper = new ComponentPropertyEditor(component);

		tabFolder = new CTabFolder(parent, SWT.BORDER | SWT.TOP);

		CTabItem propsTab = new CTabItem(tabFolder, SWT.NONE);
		propsTab.setText(PROPERTIES_TAB_TITLE.toString());
		propsTab.setControl(createPropertiesPage(tabFolder));

		CTabItem portsTab = new CTabItem(tabFolder, SWT.NONE);
		portsTab.setText(PORTS_TAB_TITLE.toString());
		portsTab.setControl(createPortsPage(tabFolder));
		
		// Opens on the Properties tab.
		tabFolder.setSelection(tabFolder.getItem(0));
		tabFolder.redraw();

		return tabFolder;
	}

	private Control createPortsPage(Composite parent) {
		portsPage = new PortsTablePanel(parent, componentWrapper);
		return portsPage.getControl();
	}

	private Control createPropertiesPage(Composite parent) {
		propertiesPage = new PropertySheetBase();
		propertiesPage.createControl(parent);

		// Properties with these ids are left out of the sheet.
		String[] idsToOmit = new String[] {
			ETLComponentDescriptor.DESCRIPTION_PROPERTY.getName()
		};
		FilteredPropertySheetEntry rootEntry = new FilteredPropertySheetEntry(idsToOmit);
		rootEntry.setPropertySourceProvider(new IPropertySourceProvider() {

			@Override
			public IPropertySource getPropertySource(Object object) {
				// Only the wrapper yields a property source; any other object gets null.
				return (object instanceof ComponentPropertyEditor)
						? ((ComponentPropertyEditor) object)
								.getPropertySource()
						: null;
			}

		});
		propertiesPage.setRootEntry(rootEntry);
		propertiesPage.setInput(new Object[] { componentWrapper });
		propertiesPage.setTextCallback(new TextCallback() {

			@Override
			public void onLocked(String errMessage) {
				// A lock shows its message only when it is non-empty; unlocking always clears the
				// message.
				if (!StringUtils.isEmpty(errMessage)) {
					showMessage(errMessage);				
				}		
			}

			@Override
			public void onUnlocked(String message) {
				showMessage("");				
			}
			
		});
		return propertiesPage.getControl();
	}
	
	/**
	 * Empty hook that subclasses can override to display lock messages from the property sheet.
	 */
	public void showMessage(String message) {}

	public ComponentPropertyEditor getComponentWrapper() {
		return componentWrapper;
	}

	/**
	 * Clears the wrapper's port groups and refreshes both pages; the widgets themselves are not
	 * disposed here.
	 */
	public void disposeControls() {
		componentWrapper.clearPortGroups();
		portsPage.refresh();
		propertiesPage.refresh();
	}
}
