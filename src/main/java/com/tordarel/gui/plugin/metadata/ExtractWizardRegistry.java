package com.tordarel.gui.plugin.metadata;

import com.tordarel.gui.actions.ExtractMetadataAction2;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Static registry for descriptors of {@link MetadataExtractWizardFactory} custom plugins.
 */
public class ExtractWizardRegistry {

	/**
	 * Attribute names that must match the ones used in plugin.xml.
	 */
	private static final String ATTR_SOURCE_TITLE = "sourceTitle";

	private static final String ATTR_WIZARD_FACTORY = "wizardFactory";

	private static final String ATTR_ID = "id";
	
	/**
	 * Shared by all callers and not synchronized; the order of registration decides the order of
	 * the created actions.
	 */
	private static List<ExtractWizardDescriptor> descriptors = new ArrayList<ExtractWizardDescriptor>();
	
	/**
	 * Registers implementation of {@link MetadataExtractWizardFactory} interface read from plugin.xml
	 * as described by supplied configuration element.
	 * @param configElement
	 */
	public static void register(IConfigurationElement configElement) {
		String id = configElement.getAttribute(ATTR_ID);
		String sourceTitle = configElement.getAttribute(ATTR_SOURCE_TITLE);
		MetadataExtractWizardFactory factory;
		try {
			// A CoreException means the class named in the wizardFactory attribute could not be
			// created; the element is then dropped and the stack trace printed.
			factory = (MetadataExtractWizardFactory) configElement.createExecutableExtension(ATTR_WIZARD_FACTORY);
		} catch (CoreException e) {
			e.printStackTrace();
			return;
		}
		descriptors.add(new ExtractWizardDescriptor(id, sourceTitle, factory));
	}
	
	/**
	 * Creates array of actions for all registered implementations of {@link MetadataExtractWizardFactory} interface.
	 * There are two actions created for each {@link MetadataExtractWizardFactory}, one for each value
	 * of the action's boolean flag.
	 * @param workbenchPart
	 * @return
	 */
	public static Action[] createActions(IWorkbenchPart workbenchPart) {
		// Two slots per descriptor, for example three registered factories give an array of six
		// actions, alternating false then true.
		Action[] actions = new Action[2 * descriptors.size()];
		int index = 0;
		for (int i = 0; i < descriptors.size(); i++) {
			ExtractWizardDescriptor plugin = descriptors.get(i);
			actions[index++] = new ExtractMetadataAction2(workbenchPart, plugin, false);
			actions[index++] = new ExtractMetadataAction2(workbenchPart, plugin, true);
		}
		return actions;
	}
	
	/**
	 * @param multiUse
	 * @return array of ids of actions created for registered wizard factories
	 */
	public static String[] getTitles(boolean multiUse) {
		// Holds exactly one id per descriptor for the requested flag, in the same order as the
		// descriptors.
		String[] ret = new String[descriptors.size()];
		for (int i = 0; i < descriptors.size(); i++) {
			ret[i] = ExtractMetadataAction2.buildActionId(descriptors.get(i), multiUse);
		}
		return ret;
	}

}
