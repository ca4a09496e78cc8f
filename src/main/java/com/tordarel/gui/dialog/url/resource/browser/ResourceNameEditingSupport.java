/*
 * Lets the user rename a file or directory in place from the browser table. The name cell opens a
 * text editor seeded with the resource name, and committing it renames the file on disk within its
 * parent directory. A failure is logged and shown in an error dialog. Either way the panel then
 * refreshes and selects the new path. F7 inside the editor asks the panel to create a new
 * directory.
 */
package com.tordarel.gui.dialog.url.resource.browser;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.model.URLResource;
import com.tordarel.gui.utils.FileUtils;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Cell editor for resource name role
 * 
 *
 */
public class ResourceNameEditingSupport extends EditingSupport{

	/**
	 * A single editor is built on the viewer's table and shared by every row.
	 */
	private final TextCellEditor textEditor;
	private final CBrowserPanel browserPanel;

	public ResourceNameEditingSupport(TableViewer viewer, CBrowserPanel panel) {
		super(viewer);
		this.browserPanel = panel;
		textEditor = new TextCellEditor(viewer.getTable());
		textEditor.getControl().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.F7)
					panel.createdNewDir();
			}
        });
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if (element instanceof URLResource) {
			return textEditor;
		}
		return null;
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof URLResource;
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof URLResource) {
			return ((URLResource) element).getName();
		}
		return null;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof URLResource && value instanceof String) {
			// The parent is the path up to the last separator: renaming "/home/u/a.txt" to "b.txt"
			// gives "/home/u/b.txt". A path with no separator makes substring throw.
			File file = new File(((URLResource) element).getPathFile());
			String separator = System.getProperty("file.separator");
			String path = file.getPath().substring(0, file.getPath().lastIndexOf(separator));
			path = path + separator + value;
			File newFile = new File(path);
			// renameTo reports failure by returning false rather than by throwing.
			if (!file.renameTo(newFile)) {
				// After a failed rename the original still exists under its old name, so
				// isDirectory describes the item the user tried to rename.
				String type = file.isDirectory() ? ResourceBrowserMessages.DirectoryEdititngSupport_directory :
							ResourceBrowserMessages.DirectoryEdititngSupport_file;
				String message = MessageFormat.format(ResourceBrowserMessages.DirectoryEdititngSupport_failedToRename,
						type, file.getAbsolutePath(), newFile.getAbsolutePath());
				GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), message));
				MessageDialog.openError(Display.getDefault().getActiveShell(), ResourceBrowserMessages.DirectoryEdititngSupport_operationFailed,
						message);
			}
			// Runs after both success and failure. The refresh comes first so that the panel lists
			// the renamed item before it is selected.
			browserPanel.refresh();
			URLDialogDataElement ude = new URLDialogDataElement(FileUtils.normalizeFilePath(newFile.getAbsolutePath()));
			if (ude != null)
				browserPanel.selectResource(ude);
		}
	}

}
