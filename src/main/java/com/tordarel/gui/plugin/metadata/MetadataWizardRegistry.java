/*
 * Collects metadata wizard descriptors in one static list shared by the whole class. register
 * reads an id, a label and an instantiated factory from an extension configuration element and
 * appends a descriptor; createActions and getIds then walk that list in registration order.
 * register must run first for a wizard to appear in their results.
 */
package com.tordarel.gui.plugin.metadata;

import com.tordarel.gui.actions.MetadataWizardAction;
import com.tordarel.gui.wizard.metadata.IMetadataWizardFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.ui.IWorkbenchPart;

public class MetadataWizardRegistry {
	
	private static final String ATTR_LABEL = "label";

	private static final String ATTR_ID = "id";

	private static final String ATTR_WIZARD_FACTORY_CLASS = "wizardFactoryClass";

	/**
	 * Never cleared; registering the same element twice adds two descriptors, so that wizard gets
	 * two actions and its id appears twice.
	 */
	private static List<MetadataWizardDescriptor> wizards = new ArrayList<MetadataWizardDescriptor>();
	
	public static void register(IConfigurationElement configElement) {
		String id = configElement.getAttribute(ATTR_ID);
		String label = configElement.getAttribute(ATTR_LABEL);
		IMetadataWizardFactory wizardFactory;
		try {
			wizardFactory = (IMetadataWizardFactory) configElement.createExecutableExtension(ATTR_WIZARD_FACTORY_CLASS);
		} catch (CoreException e) {
			e.printStackTrace();
			return;
		}
		wizards.add(new MetadataWizardDescriptor(id, label, wizardFactory));
	}
	
	public static Collection<MetadataWizardAction> createActions(IWorkbenchPart workbenchPart) {
		List<MetadataWizardAction> actions = new ArrayList<MetadataWizardAction>();
		for (MetadataWizardDescriptor plugin : wizards) {
			actions.add(new MetadataWizardAction(workbenchPart, plugin));
		}
		// A read-only view of a list built fresh on each call.
		return Collections.unmodifiableCollection(actions);
	}
	
	public static Collection<String> getIds() {
		List<String> ids = new ArrayList<String>();
		for (MetadataWizardDescriptor plugin : wizards) {
			ids.add(plugin.getId());
		}
		return Collections.unmodifiableCollection(ids);
	}
	
}
