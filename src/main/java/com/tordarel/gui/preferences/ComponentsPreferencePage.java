/*
 * Builds a preference page for custom components: a file field picks an XML (or any) file, Import
 * appends the components read from it, and a list shows each component as "name - class name" with
 * buttons to delete the selected ones or all of them. init takes the working list from the custom
 * component registry, and the import and delete handlers edit that list in place and rebuild the
 * SWT list from it, so row i always shows element i. performOk hands the list back to the registry
 * after the file path is stored.
 */
package com.tordarel.gui.preferences;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.descriptors.CustomComponentRegistry;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ComponentsPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    
	private FileFieldEditor fileEditor;

	/**
	 * The registry singleton is captured once per page instance and serves both init and
	 * performOk.
	 */
	private CustomComponentRegistry registry = CustomComponentRegistry.getInstance();
	/**
	 * Raw list of component descriptors; it is null until init runs, and refreshList would fail if
	 * createFieldEditors ran earlier.
	 */
	private List components;
	
	private org.eclipse.swt.widgets.List componentList;
	private Button deleteButton;
	private Button deleteAllButton;
	private Button importButton;
	
	public ComponentsPreferencePage() {
		super(GRID);
        setPreferenceStore(GuiPlugin.getDefault().getPreferenceStore());
        setDescription(GuiPreferencesMessages.ComponentsPreferencePage_customComponentEditor);
	}
	
	public void createFieldEditors() {
		fileEditor = new FileFieldEditor("componentsFile", GuiPreferencesMessages.ComponentsPreferencePage_importNewComponent, getFieldEditorParent()); //$NON-NLS-1$
		// Filter patterns for the file dialog; the first restricts it to XML files, the second
		// allows any file.
		fileEditor.setFileExtensions(new String[] { "*.xml", "*.*" });
		addField(fileEditor);

		// FileFieldEditor takes three grid cells (label, text, browse button), so two empty labels
		// push the import button under the browse button in the third column.
		new Label(getFieldEditorParent(), SWT.NONE);
		new Label(getFieldEditorParent(), SWT.NONE);
		
		importButton = new Button(getFieldEditorParent(), SWT.NONE);
		importButton.setText(GuiPreferencesMessages.ComponentsPreferencePage_import);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		importButton.setLayoutData(gd);
		importButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				importComponents(e);
			}
		});
		
		componentList = new org.eclipse.swt.widgets.List(getFieldEditorParent(), SWT.BORDER | SWT.MULTI);
		gd = new GridData(GridData.FILL_BOTH);
		// The list spans two columns and the delete-button composite fills the third, completing
		// the three-cell row.
		gd.horizontalSpan = 2;
		componentList.setLayoutData(gd);
		componentList.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// Delete is usable only while at least one row is selected.
				deleteButton.setEnabled(componentList.getSelectionCount() > 0);
			}
		});

		Composite deleteButtonsComposit = new Composite(getFieldEditorParent(), SWT.NONE);

		deleteButtonsComposit.setLayout(new GridLayout(1, true));
		gd = new GridData(GridData.FILL_BOTH);
		deleteButtonsComposit.setLayoutData(gd);

		deleteButton = new Button(deleteButtonsComposit, SWT.NONE);
		deleteButton.setText(GuiPreferencesMessages.ComponentsPreferencePage_delete);
		// Starts disabled because a fresh list has no selection.
		deleteButton.setEnabled(false);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		deleteButton.setLayoutData(gd);
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteSelected(e);
			}
		});

		deleteAllButton = new Button(deleteButtonsComposit, SWT.NONE);
		deleteAllButton.setText(GuiPreferencesMessages.ComponentsPreferencePage_deleteAll);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		deleteAllButton.setLayoutData(gd);
		deleteAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteAll(e);
			}
		});

		Label messageLabel = new Label(getFieldEditorParent(), SWT.NONE);
		messageLabel.setText(GuiPreferencesMessages.ComponentsPreferencePage_closeEditorsUpdatePalette);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// Spans all three columns so the note sits on its own row.
		gd.horizontalSpan = 3;
		messageLabel.setLayoutData(gd);
		
		refreshList();
	}
	
	private void refreshList() {
		// Rows are rebuilt from scratch in list order, keeping each row index equal to its
		// element's index in components, which deleteSelected relies on.
		componentList.removeAll();
		Iterator it = components.iterator();
		while (it.hasNext()) {
			ETLComponentDescriptor comp = (ETLComponentDescriptor) it.next();
			componentList.add(comp.getName() + " - " + comp.getClassName());
		}
	}
	
	private void deleteAll(SelectionEvent e) {
		components.clear();
		refreshList();
	}

	
	private void deleteSelected(SelectionEvent e) {
		int[] idxs = componentList.getSelectionIndices();
		// Walks the indices backwards so earlier ones stay valid: with indices 1 and 3, removing 3
		// then 1 deletes both rows, whereas removing 1 first would shift the old element 3 to
		// index 2 and delete the wrong one.
		for (int i = idxs.length-1; i >= 0 ; i--) {
			components.remove(idxs[i]);
		}
		refreshList();
	}
	
	private void importComponents(SelectionEvent e) {
		// Appends what the file yields to the current list without checking for components already
		// present, so importing a file twice appends its components twice.
		components.addAll(CustomComponentRegistry.loadComponents(fileEditor.getStringValue()));
		refreshList();
	}	
	
	public void init(IWorkbench workbench) {
		components = registry.getComponents();
	}

	public boolean performOk() {
		// Field editors store the file path first; the page then always reports success and passes
		// the edited list to the registry.
		super.performOk();
		registry.setComponents(components);
		return true;
	}

}
