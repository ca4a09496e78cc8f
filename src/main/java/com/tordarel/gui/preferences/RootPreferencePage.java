/*
 * Builds the main preference page of the plug-in from JFace field editors that are bound to keys
 * in PluginPreferencesConstants and to the GuiPlugin preference store. createFieldEditors sets up
 * the groups for debug folder, appearance, engine and general options, and keeps the debug and
 * engine composites and their editors in fields. initialize runs after the editors have loaded
 * their stored values, and uses those values to set the enabled state of the dependent path
 * editors. The plugins-location checkbox is a plain SWT button whose state is never stored itself.
 * It is rebuilt in initialize from whether a plugins path exists, and performOk blanks that path
 * when the box is unchecked.
 */
package com.tordarel.gui.preferences;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.plugin.ExtensionLoader;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that
 * is contributed to the Preferences dialog. By
 * subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows
 * us to create a page that is small and knows how to 
 * save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 */
public class RootPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Enabled only while usePluginsLocationButton is checked; initialize and the button's listener
	 * keep the two in step.
	 */
	private DirectoryFieldEditor pluginsLocationEditor;
	/**
	 * The parent composite of the engine and plugins location editors; setEnabled on a field
	 * editor needs the composite its controls live in.
	 */
	private Composite engineComposite;
	/**
	 * Not a field editor, so it has no preference key; its checked state is worked out again from
	 * pluginsLocationEditor on each initialize.
	 */
	private Button usePluginsLocationButton;
	
	/**
	 * Enabled only while alternateDebugPathEditor is true.
	 */
	private DirectoryFieldEditor debugLocationEditor;
	/**
	 * The change-aware subclass is used so that its checkbox can be fetched and given an extra
	 * listener below.
	 */
	private ChangeableBooleanFieldEditor alternateDebugPathEditor;
	/**
	 * Parent of both debug editors, passed back to setEnabled whenever the debug folder editor is
	 * toggled.
	 */
	private Composite debugComposite;
	
	public RootPreferencePage() {
		// GRID lays the field editors out in a grid whose column count follows the editor with the
		// most controls.
		super(FieldEditorPreferencePage.GRID);
		// Binds every field editor on the page to the plug-in store, the same one that
		// PluginPreferencesConstants seeds with defaults.
		setPreferenceStore(GuiPlugin.getDefault().getPreferenceStore());
		setDescription(MessageFormat.format(GuiPreferencesMessages.RootPreferencePage_mainPreferencesTitle, ProductCustomization.getDesignerProductName()));
	}
	
	/**
	 * Creates the field editors. Field editors are abstractions of
	 * the common GUI blocks needed to manipulate various types
	 * of preferences. Each field editor knows how to save and
	 * restore itself.
	 */
	public void createFieldEditors() {
		
		// Each group holds an inner composite, and the field editors are placed in that composite
		// rather than straight in the group.
		Group debugGroup= new Group(getFieldEditorParent(), SWT.SHADOW_ETCHED_IN);
		debugGroup.setText(GuiPreferencesMessages.RootPreferencePage_edgeDebugTemp);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		debugGroup.setLayoutData(gridData);
		debugGroup.setLayout(new GridLayout(1, false));
		debugComposite = new Composite(debugGroup, SWT.NONE);		
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		debugComposite.setLayoutData(gridData);
		debugComposite.setLayout(new GridLayout(1, false));		
		
		alternateDebugPathEditor = new ChangeableBooleanFieldEditor(PluginPreferencesConstants.ROOT_ALTERNATE_DEBUG_PATH,GuiPreferencesMessages.RootPreferencePage_useAnotherDebugFolder ,SWT.NONE, debugComposite);
		// getChangeControl gives back the checkbox that the field editor built in its constructor,
		// so this listener is added alongside the editor's own.
		Button chb = alternateDebugPathEditor.getChangeControl(debugComposite);
		chb.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
                // debugLocationEditor is assigned a few lines later, but this runs only when the
                // user clicks, which is after createFieldEditors has finished.
                debugLocationEditor.setEnabled(alternateDebugPathEditor.getBooleanValue(),debugComposite);
                
            }
		});
		
		addField(alternateDebugPathEditor);
        
		debugLocationEditor= new DirectoryFieldEditor(PluginPreferencesConstants.ROOT_DEBUG_PATH, GuiPreferencesMessages.RootPreferencePage_debugFolder, debugComposite );
		addField(debugLocationEditor);
	    Group appearanceGroup= new Group(getFieldEditorParent(), SWT.SHADOW_ETCHED_IN);
	    appearanceGroup.setText(GuiPreferencesMessages.RootPreferencePage_appearance);
	    gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
	    // DirectoryFieldEditor uses three controls (label, text, browse button), so the page grid
	    // can have three columns; a span of 3 makes the group fill a whole row.
	    gridData.horizontalSpan = 3;
	    appearanceGroup.setLayoutData(gridData);
	    appearanceGroup.setLayout(new GridLayout(1, false));
	    
	    Composite innerComposite = new Composite(appearanceGroup, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		innerComposite.setLayoutData(gridData);
		innerComposite.setLayout(new GridLayout(1, false));
	    
		BooleanFieldEditor appearanceShowComponentIcon=new BooleanFieldEditor(PluginPreferencesConstants.ROOT_APPEARANCE_SHOW_COMPONENT_ICON, GuiPreferencesMessages.RootPreferencePage_showComponentIcon,SWT.NONE,innerComposite);
		addField(appearanceShowComponentIcon);
		BooleanFieldEditor appearanceShowComponentBackground=new BooleanFieldEditor(PluginPreferencesConstants.ROOT_APPEARANCE_SHOW_COMPONENT_BACKGROUND,GuiPreferencesMessages.RootPreferencePage_showComponentBg,SWT.NONE,innerComposite);
		addField(appearanceShowComponentBackground);
		BooleanFieldEditor autoResizeComponents=new BooleanFieldEditor(PluginPreferencesConstants.ROOT_APPEARANCE_AUTO_RESIZE_COMPONENTS,GuiPreferencesMessages.RootPreferencePage_autoResizeComponent,SWT.NONE,innerComposite);
		addField(autoResizeComponents);
		BooleanFieldEditor showComponentDescription=new BooleanFieldEditor(PluginPreferencesConstants.ROOT_APPEARANCE_SHOW_COMPONENT_DESCRIPTION,GuiPreferencesMessages.RootPreferencePage_showComponentDesc,SWT.NONE,innerComposite);
		addField(showComponentDescription);
		BooleanFieldEditor createDefaultComponentDescription=new BooleanFieldEditor(PluginPreferencesConstants.ROOT_APPEARANCE_CREATE_DEFAULT_COMPONENT_DESCRIPTION,GuiPreferencesMessages.RootPreferencePage_displayDefaultComponentDesc,SWT.NONE,innerComposite);
		addField(createDefaultComponentDescription);
		BooleanFieldEditor RouteCollisionAvoidance=new BooleanFieldEditor(PluginPreferencesConstants.ROOT_ROUTE_COLLISION_AVOIDANCE,GuiPreferencesMessages.RootPreferencePage_routeEdgesToAvoidOverlap,SWT.NONE,innerComposite);
		addField(RouteCollisionAvoidance);
		BooleanFieldEditor showAdvancedEditorTooltips=new BooleanFieldEditor(PluginPreferencesConstants.ROOT_APPEARANCE_SHOW_ADVANCED_EDITOR_TOOLTIPS,GuiPreferencesMessages.RootPreferencePage_showRichTooltips,SWT.NONE,innerComposite);
		addField(showAdvancedEditorTooltips);
	    
		Group engineGroup = new Group(getFieldEditorParent(), SWT.SHADOW_ETCHED_IN);
		engineGroup.setText(MessageFormat.format(GuiPreferencesMessages.RootPreferencePage_cloverEngine, ProductCustomization.getShortProductName()));
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 3;
		engineGroup.setLayoutData(gridData);
		engineGroup.setLayout(new GridLayout(1, false));
		engineComposite = new Composite(engineGroup, SWT.NONE);		
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		engineComposite.setLayoutData(gridData);
		engineComposite.setLayout(new GridLayout(1, false));
		DirectoryFieldEditor engineLocationField = new DirectoryFieldEditor(PluginPreferencesConstants.ROOT_ENGINE_LOCATION, GuiPreferencesMessages.RootPreferencePage_engineLocation, engineComposite);
		addField(engineLocationField);
		// The engine path can be edited only when the license manager does not report the
		// community edition for the current product.
		engineLocationField.setEnabled(!ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct()), engineComposite);
		usePluginsLocationButton = new Button(engineComposite, SWT.CHECK);
		usePluginsLocationButton.setText(GuiPreferencesMessages.RootPreferencePage_useAnotherPluginsLocation);
		usePluginsLocationButton.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				// Reads the button's live selection, so a click turns the plugins path editor on
				// or off at once, before anything is saved.
				pluginsLocationEditor.setEnabled(usePluginsLocationButton.getSelection(), engineComposite);
			}
		});
		// The same license check as the engine location field, so both engine controls are locked
		// together.
		usePluginsLocationButton.setEnabled(!ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct()));
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 3;
		usePluginsLocationButton.setLayoutData(gridData);
		pluginsLocationEditor = new DirectoryFieldEditor(PluginPreferencesConstants.ROOT_PLUGINS_LOCATION, GuiPreferencesMessages.RootPreferencePage_pluginsLocation, engineComposite);
		addField(pluginsLocationEditor);
		
	    // The general options below go straight into the page's field editor parent, without a
	    // group.
	    BooleanFieldEditor checkGraphConfiguration = new BooleanFieldEditor(
	    		PluginPreferencesConstants.ROOT_CHECK_GRAPH_CONFIGURATION,
	    		GuiPreferencesMessages.RootPreferencePage_checkGraphConfiguration,
	    		SWT.NONE,getFieldEditorParent());
	    addField(checkGraphConfiguration);
	    
	    BooleanFieldEditor generateComponentIDs=new BooleanFieldEditor(PluginPreferencesConstants.ROOT_GENERATE_COMPONENT_ID,GuiPreferencesMessages.RootPreferencePage_generateComponentIDfromName,SWT.NONE,getFieldEditorParent());
		addField(generateComponentIDs);
	    
		BooleanFieldEditor openEdgeContextMenu=new BooleanFieldEditor(PluginPreferencesConstants.ROOT_OPEN_EDGE_CONTEXT_MENU,GuiPreferencesMessages.RootPreferencePage_openEdgeContextMenu,SWT.NONE,getFieldEditorParent());
		addField(openEdgeContextMenu);

		// Three columns put the three choices on one row; each pair is a label and the
		// MessageDialogWithToggle value that gets stored, and the last argument wraps the radios
		// in a group.
		FieldEditor edit = new RadioGroupFieldEditor(
				PluginPreferencesConstants.SWITCH_GRAPH_NATURE_PERSPECTIVE,
				GuiPreferencesMessages.RootPreferencePage_switchedToPreferredPerspective, 3,
				 new String[][] { 
				 	{GuiPreferencesMessages.RootPreferencePage_always, MessageDialogWithToggle.ALWAYS }, 
				 	{GuiPreferencesMessages.RootPreferencePage_never, MessageDialogWithToggle.NEVER },
					{GuiPreferencesMessages.RootPreferencePage_prompt, MessageDialogWithToggle.PROMPT } },
				getFieldEditorParent(), true);		
		
		addField(edit);
	}
	
	@Override
	protected void initialize() {
		// super.initialize loads stored values into every field editor, so the reads below must
		// come after it to see the saved state.
		super.initialize();
		// For example, with the stored alternate-debug flag false, the debug folder editor starts
		// disabled even though its path is still shown.
		debugLocationEditor.setEnabled(alternateDebugPathEditor.getBooleanValue(), debugComposite);
		// Any non-empty stored plugins path counts as using another plugins location, so the
		// checkbox starts checked.
		usePluginsLocationButton.setSelection(!StringUtils.isEmpty(pluginsLocationEditor.getStringValue()));
		pluginsLocationEditor.setEnabled(usePluginsLocationButton.getSelection(), engineComposite);
	}
	
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performOk() {
		// An unchecked box means no custom plugins location; the editor's value is set to null
		// before super.performOk stores every field editor, so on the next initialize the empty
		// path leaves the box unchecked.
		if (!usePluginsLocationButton.getSelection()) {
			pluginsLocationEditor.setStringValue(null);
		}
		return super.performOk();
	}
	
	
}
