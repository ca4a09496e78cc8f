/*
 * Builds a preference page where the user chooses, per graph nature, which registered components
 * are visible. init fetches every descriptor from the component registry, and createFieldEditors
 * hands that same list to one visibility editor tied to the "invisibleComponents" key, so init has
 * to run first or the editor receives null. On OK the field editor stores the key before the
 * registry saves its preferences.
 */
package com.tordarel.gui.preferences;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;

import java.util.List;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ComponentsListPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private ComponentsVisibilityEditor visibilityEditor;
	
	private List<ETLComponentDescriptor> components;
	
	public ComponentsListPreferencePage() {
		super(GRID);
		setPreferenceStore(GuiPlugin.getDefault().getPreferenceStore());
		setDescription(GuiPreferencesMessages.ComponentsListPreferencePage_componentList);
	}
	
	@Override
	protected void createFieldEditors() {
		visibilityEditor = new ComponentsVisibilityEditor("invisibleComponents", GuiPreferencesMessages.ComponentsListPreferencePage_componentsForPalette, getFieldEditorParent(), components);
		addField(visibilityEditor);
	}
	
	@Override
	public void init(IWorkbench workbench) {
		components = ComponentRegistry.getInstance().getAllComponents();
	}
	
	@Override
	public boolean performOk() {
		// The page's result comes from the field editors alone; the registry save runs whether it
		// is true or false.
		boolean result = super.performOk();
		ComponentRegistry.getInstance().savePreferences();
		return result;
	}
	
}
