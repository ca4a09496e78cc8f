/*
 * Edits one ETLComponent through a ComponentEditorTabs editor, with the component's name and
 * description editable in the header. Focus-lost listeners on the header and description write
 * their text into the editor's property source. The Apply button and the Save choice on close both
 * run applyChanges, which turns the pending changes into a command executed by the action, then
 * refreshes the titles and disposes the editor controls. The cache named
 * "edit_component_dialog_cache" is cleared when the dialog is constructed and again on close.
 * handleShellCloseEvent and applyChanges use the editor created in createDialogArea.
 */
package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.ComponentEditorTabs;
import com.tordarel.gui.actions.EditComponentAction;
import com.tordarel.gui.cache.impl.SimpleCacheAccessor;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EditComponentDialog extends EditableHeaderDialog {

	private static final TextResource titleText = GraphEditor.getResources().createText("EditComponentDialog.Title", "Edit component");
	private static final TextResource applyText = GraphEditor.getResources().createText("EditComponentDialog.ApplyButton", "Apply");
	private static final TextResource confirmTitle = GraphEditor.getResources().createText("EditComponentDialog.ConfirmTitle", "Confirm exit");
	private static final TextResource confirmText = GraphEditor.getResources().createText("EditComponentDialog.ConfirmText", "Exit component editor? Changes will be lost...");
	
	/**
	 * Offset from CLIENT_ID so the Apply id does not collide with the standard JFace button ids.
	 */
	private final static int applyButtonId = IDialogConstants.CLIENT_ID + 1;
	
	private ComponentEditorTabs editor;
	private final ETLComponent component;
	private final EditComponentAction action;
	private Control editorArea;
		
	/**
	 * The last committed header name; focus loss compares against it so an unchanged name writes
	 * no property.
	 */
	private String editedName = null;
	
	public EditComponentDialog(Shell parentShell, ETLComponent component, EditComponentAction action) {
		super(parentShell);
		this.component = component;
		this.action = action;
		this.editedName = component.getName().toString();
		// resizable shell with minimize and maximize buttons
		setShellStyle(getShellStyle() | SWT.MIN | SWT.MAX | SWT.RESIZE);
		// set description placeholder
		super.setDescriptionPlaceholder("Click here to edit component description...");
		
		// clear component edit cache on show dialog
		SimpleCacheAccessor.getOrCreateCache("edit_component_dialog_cache").clear();
	}

	@Override
	protected void handleShellCloseEvent() {
		// With no new values in the property source the shell closes without asking.
		if (editor.getComponentWrapper().getPropertySource().getNewValues().isEmpty()) {
			super.handleShellCloseEvent();
			return;
		}
		MessageDialog confirm = new MessageDialog(getShell(), "Unsaved Changes", null, 
			"There are unsaved changes. Do you want to save them?",
			MessageDialog.QUESTION, new String[] {"Save", "Don't Save", "Cancel"}, 2);
		
		// Results follow the button array: 0 Save, 1 Don't Save, 2 Cancel, with 2 also the
		// default. Any result but 2 closes, and only 0 applies first, so Don't Save closes and
		// drops the changes.
		int result = confirm.open();
		if (result == 2) { // cancel
			return;
		} else if (result == 0) { // save
			applyChanges();
		}
		super.handleShellCloseEvent();
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Created before the inherited buttons, so Apply comes before them in the bar; false keeps
		// it from being the default button.
		createButton(parent, applyButtonId, applyText.toString(), false);
		super.createButtonsForButtonBar(parent);
	}

	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// create editor tabs and controls
		editor = new ComponentEditorTabs() {
			public void showMessage(String msg) {
				super.showMessage(msg);
				if (StringUtils.isEmpty(msg)) {
					msg = null;
				}
			};
		};
		editorArea = editor.createControl(area, component);
		editorArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		setHeaderText(component.getName() + " (" + component.getType() + ")");
		setHeaderImage(component.getComponentDescriptor().getLargeIcon());
		
    java.lang.String description = component.getDescription().toString();
    // An empty description shows the placeholder text instead of an empty field.
    if(description.isEmpty()) {
    	super.showDescriptionPlaceholder();  
    } else {
    	super.setDescriptionText(description);
    }
		  
    final String desriptionPropertyId = ETLComponentDescriptor.DESCRIPTION_PROPERTY.getName();
    final String namePropertyId = ETLComponentDescriptor.NAME_PROPERTY.getName();
    super.addDescriptionFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				String desc = getDescriptionText();
				desc = desc != null ? desc.trim() : desc;
				
				// Writes on every focus loss, changed or not, as an ExString of the trimmed text;
				// null text stays null.
				editor.getComponentWrapper().getPropertySource().setPropertyValue(desriptionPropertyId, new ExString(desc));
			}
			
			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		
	super.addHeaderFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				String name = getHeaderField().getText();
				 name = name != null ? name.trim() : name;
				// Only a trimmed name that differs from editedName becomes a property change.
				if(name != null && !name.equals(editedName)) {
					// update name
					editedName = name;
					editor.getComponentWrapper().getPropertySource().setPropertyValue(namePropertyId, new ExString(editedName));
				}
				updateTitle();
				// force descendant controls update
				editor.disposeControls();
			}
			
			// While idle the header shows "name (type)", so gaining focus swaps in the bare name
			// for editing.
			@Override
			public void focusGained(FocusEvent e) {
				// prefill edit field with current value
				setHeaderText(editedName);
			}
		});

		
		// attach context help
		HelpSupport.setHelp(area, "EditComponentDialog", "COMPONENT_" + component.getType().toString());
		return area;
	}

	private void updateTitle() {
		// always refresh name of component
		setHeaderText(editedName + " (" +component.getType() + ")");
	}

	@Override
	public void create() {
		super.create();
		// Packs the shell to the content built by super.create.
		getShell().pack();
    getShell().setText(titleText.toString() + " " + component.getName() + " (" + component.getType() + ")");
	}
  
	@Override
	protected void buttonPressed(int buttonId) {
		// The inherited handler acts only on OK and Cancel, so for Apply the dialog stays open
		// while changes are applied.
		super.buttonPressed(buttonId);
		if (buttonId == applyButtonId) {
			applyChanges();
		}
	}

	/**
	 * Moving focus into the editor area first makes the header or description field lose focus, so
	 * its listener writes pending text before OK is handled.
	 */
	@Override
	protected void okPressed() {
		// force flush changes on the component
		editorArea.forceFocus();
		super.okPressed();
	}

	@Override
	public boolean close() {
		// Clearing here as well keeps cached values from outliving this dialog.
		SimpleCacheAccessor.clearCache("edit_component_dialog_cache");
		return super.close();
	}
	
	protected void applyChanges() {
		Command editComponentCommand = createEditCommand();
    // With no command there is nothing to run, and titles and controls are left untouched.
    if (editComponentCommand == null) {
        return;
    }
    action.execute(editComponentCommand);
    getShell().setText(titleText.toString() + " " + component.getName() + " (" + component.getType() + ")");
    updateTitle();
    // force descendant controls update
		editor.disposeControls();
	}

	/**
	 * Builds a fresh command from the wrapper's pending changes on each call.
	 */
	public Command createEditCommand() {
		return editor.getComponentWrapper().createCommand();
	}
}
