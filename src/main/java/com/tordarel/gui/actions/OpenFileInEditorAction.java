/*
 * Opens, in a workbench editor, the file named by one string property of an ETL component, and
 * shows an information dialog for each case where it cannot. run reads the property value and
 * resolves it against the component's graph into a common resource. After checking that the
 * resource exists, it opens workspace files with IDE.openEditor and other file resources through
 * the local file store. Workspace resources that are not files, and other resource kinds, get a
 * message instead. A PartInitException from opening an editor becomes an error dialog.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.FileResource;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ResourceUtil;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.aldetec.util.property.RefResFlag;
import org.aldetec.util.string.StringUtils;

/**
 * Action for opening the file referenced by a component property in an appropriate editor.
 * 
 */
public class OpenFileInEditorAction extends Action {

	private ETLComponent component;
	private PropertyDescriptor propertyDescriptor;

	public OpenFileInEditorAction(ETLComponent component, PropertyDescriptor propertyDescriptor) {
		this.component = component;
		this.propertyDescriptor = propertyDescriptor;
		setText(propertyDescriptor.getOpenActionLabel());
	}

	@Override
	public void run() {
		// Open a new editor part
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		Shell shell = page.getWorkbenchWindow().getShell();
		
		// The descriptor's name is the key of the property, and its value must be an ExString for
		// this cast to hold.
		ExString filePropertyValue = (ExString) component.getPropertyValue(propertyDescriptor.getName());
		String propertyValue = filePropertyValue.getValue(RefResFlag.SPEC_CHARACTERS_OFF);
		// A null or empty value stops the action here and names the property by its display name
		// in the message.
		if(StringUtils.isEmpty(propertyValue)) {
			// empty file property value
			MessageDialog.openInformation(
					shell, 
					ActionsMessages.OpenFileInEditorAction_cannot_open_dialog_title, 
					NLS.bind(ActionsMessages.OpenFileInEditorAction_cannot_open_dialog_property_empty_message, propertyDescriptor.getDisplayName()));
			return;
		}
		
		// The path is resolved against the component's graph, so relative values depend on where
		// that graph lives.
		ICommonResource fileResource = ResourceUtil.getResource(component.getGraph(), propertyValue);

		// check if the referenced resource exists; has to be done before we attempt to open it
		if(!fileResource.exists()) {
			// The message binds the ExString itself as its second argument, so its string form is
			// what the user sees.
			MessageDialog.openInformation(
					shell, 
					ActionsMessages.OpenFileInEditorAction_cannot_open_dialog_title, 
					NLS.bind(ActionsMessages.OpenFileInEditorAction_file_doesnt_exist_message, propertyDescriptor.getDisplayName(), filePropertyValue));
			return;
		}
		
		try {
			if (fileResource instanceof EclipseIResource) {
				EclipseIResource eclipseFileResource = (EclipseIResource) fileResource;
				IResource resource = eclipseFileResource.getIResource();
				// A workspace resource that is not an IFile, such as a folder, cannot be opened in
				// an editor, so the user gets a message instead.
				if(resource instanceof IFile) {
					IFile file = (IFile) resource;
					IDE.openEditor(page, file);
				}
				else {
					MessageDialog.openInformation(
							shell, 
							ActionsMessages.OpenFileInEditorAction_cannot_open_dialog_title, 
							NLS.bind(ActionsMessages.OpenFileInEditorAction_path_isnt_file_message, filePropertyValue));
				}
			} else if (fileResource instanceof FileResource) {
				// Resources outside the workspace are opened through their absolute path on the
				// local file system store.
				IPath path = new Path(((FileResource) fileResource).toAbsolutePath());		
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(path);
				IDE.openEditorOnFileStore(page, fileStore);
			}	else {
				MessageDialog.openInformation(
						shell, 
						ActionsMessages.OpenFileInEditorAction_cannot_open_dialog_title, 
						NLS.bind(ActionsMessages.OpenFileInEditorAction_unknown_resource_message, filePropertyValue));
			}
		} catch (PartInitException e) {
			// The exception is bound into the message, so its string form appears in the dialog.
			MessageDialog.openError(
					shell, 
					ActionsMessages.OpenFileInEditorAction_cannot_open_editor_title, 
					NLS.bind(ActionsMessages.OpenFileInEditorAction_cannot_open_editor_message, e));
		}
	}

}
