/*
 * Editor part that loads a workspace metadata file into a MetadataEditorPanel and writes it back
 * through MetadataBuilder. setInput reads the file into a fresh GraphMetadata, and updateInput
 * moves the workspace change registration to the current file. Workspace deltas pass through
 * ResourceDeltaVisitor to visitDelta, which notifies the registered MetadataResourceListener
 * objects, here the ResourceListener2 added by setInput, which reload, retarget or close the
 * editor. The saving flag is set while doSave writes, so the editor does not reload its own
 * output.
 */
package com.tordarel.gui.editors;

import com.tordarel.commons.Assert;
import com.tordarel.commons.Compare;
import com.tordarel.gui.DialogUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.actions.SaveOperation;
import com.tordarel.gui.editors.metadata.MetadataEditorPanel;
import com.tordarel.gui.license.LicenseCheck;
import com.tordarel.gui.license.LicenseCheckConfiguration;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.model.primitive.ExString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Editor for GraphMetadata.
 */
public class MetadataEditorPart extends EditorPart{

	/**
	 * Created in createPartControl and null until then, which refreshEditorContents checks before
	 * using it.
	 */
	private MetadataEditorPanel editorWidget;
	private GraphMetadata metadata;
	/**
	 * True only while doSave writes the file; setInput and onFileChanged return early while it is
	 * set.
	 */
	private boolean saving = false;
	private ResourceListener2 resourceListener = new ResourceListener2();
	
	
	/**
	 * Save the metadata.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
        // When the license check fails for this product version and feature, the save is refused
        // and the monitor is cancelled.
        if (!LicenseCheck.isLicensed(getProductId(), getProductMajorVersion(), getProductMinorVersion(),
        		getFeatureId(),getLicenseCheckConfiguration())) {
        	monitor.setCanceled(true);
    		return;
        }
        
		final IFile file = ((IFileEditorInput)getEditorInput()).getFile();
		
        // An out-of-sync file is overwritten only if the user agrees; declining cancels the
        // monitor so the workbench knows the save did not happen.
        if (!file.isSynchronized(IResource.DEPTH_ZERO)
                && !MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        "Synchronization problem",
                        "The file '" + file.getFullPath() + "'"
                                + "has been changed on the file system. "
                                + "Do you want to overwrite the changes made on the file system?")) {
			if (monitor != null) {
				monitor.setCanceled(true);
			}
			
            return;
        }
        // If the confirmation for the lockable metadata is refused, nothing is written.
        if (!DialogUtils.confirmUnlockLockable(metadata)) {
            return;
        }
        metadata.unlock();
		
        // The metadata is serialised to memory first, and the bytes are handed to SaveOperation,
        // which runs as a workspace operation inside a progress dialog.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
        	saving = true;
        	MetadataBuilder.writeMetadataToStream(metadata, bos);
			
			final IFile targetFile = ((IFileEditorInput)getEditorInput()).getFile();
			bos.flush();
			
			final WorkspaceModifyOperation op = new SaveOperation(bos.toByteArray(), targetFile);
			final ProgressMonitorDialog dlg = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			
			// Runs in the UI thread (fork false) and can be cancelled.
			dlg.run(false, true, op);
		} catch (Exception e) {
			// A failed write returns before the command stack is flushed and before any dirty
			// notification is sent.
			e.printStackTrace();
			return;
		} finally {
			// Reset in finally so that a failed save does not leave later reloads blocked.
			saving = false;
		}
        
        // After a successful write, the undo history is cleared before listeners are told that the
        // dirty state changed.
        editorWidget.getCommandStack().flush();
		
		firePropertyChange(PROP_DIRTY);
	}
	
	protected String getProductId() {
		return GuiPlugin.getCloverProduct().getProductId();
	}

	protected String getFeatureId() {
		return "com.tordarel.gui";
	}

	protected int getProductMajorVersion() {
		return GuiPlugin.getMajorVersion();
	}
	
	protected int getProductMinorVersion() {
		return GuiPlugin.getMinorVersion();
	}

	protected LicenseCheckConfiguration getLicenseCheckConfiguration() {
		return new LicenseCheckConfiguration("Metadata Editor");
	}


	
	/**
	 * Save the metadata to a different file.
	 */
	@Override
	public void doSaveAs() {

        SaveAsDialog dialog = new SaveAsDialog(getSite().getWorkbenchWindow().getShell());
        dialog.setOriginalFile(((IFileEditorInput)getEditorInput()).getFile());
        dialog.open();
        // Null when the dialog was cancelled.
        IPath path = dialog.getResult();
        if (path == null) {
            return;
        }

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // Workspace handle for the chosen path; the file need not exist yet.
        final IFile file = workspace.getRoot().getFile(path);
        // The chosen file is written; an existing file has its contents replaced.
        {
            WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
                @Override
                public void execute(final IProgressMonitor monitor) throws InvocationTargetException {
                    try {
                    	ByteArrayOutputStream out = new ByteArrayOutputStream();
						MetadataBuilder.writeMetadataToStream(metadata, out);
						final byte[] fileContent = out.toByteArray();
						
						// An existing file has its contents replaced with force and local history
						// kept; a missing one is created with force.
						if (file.exists()) {
							file.setContents(new ByteArrayInputStream(fileContent), true, true, monitor);
						} else {
							file.create(new ByteArrayInputStream(fileContent), true, monitor);
						}
						
						out.close();
					} catch (Exception e) {
						// execute may throw only InvocationTargetException, so failures are
						// wrapped; the caller prints the error and returns, leaving the input on
						// the old file.
						throw new InvocationTargetException(e);
					}
                }
            };

            try {
                new ProgressMonitorDialog(getSite().getWorkbenchWindow().getShell()).run(false, true, op);
            } catch (Exception e) {
            	e.printStackTrace();
            	return;
            }
        }
        
        // The input moves to the new file; marking the save location clears
        // dirty.
        try {
			// updateInput is used instead of setInput so the metadata is not read again from the
			// file just written.
			updateInput(new FileEditorInput(file));
			editorWidget.getCommandStack().markSaveLocation();
		} catch (Exception e) {
			e.printStackTrace();
		} 

        firePropertyChange(PROP_DIRTY);
        
	}

	
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Only workspace files are checked for sync here; any other input reaches setInput, which
        // rejects it.
        if (input instanceof IFileEditorInput) {
            IFileEditorInput fileInput = (IFileEditorInput) input;
            IFile file = fileInput.getFile();
            if (!file.isSynchronized(IResource.DEPTH_ZERO)) {
                throw new PartInitException("Resource is out of sync with the files system: '" + file.getFullPath()
                        + "'\n" + "\n"
                        + "Press 'F5' or select File > Refresh to refresh the file, and re-open the editor.");
            }
        }	    
	    
		setSite(site);
		setInput(input);
	}

	@Override
	public void setInput(IEditorInput input) {
		// A non-workspace input shows an error, and the close is queued with asyncExec so it runs
		// after the current call returns.
		if (!(input instanceof IFileEditorInput)) {
			MessageDialog.openError(null, "Open metadata error", "Please open only "
					+ ProductCustomization.getShortProductName() + " metadata located in the workspace.");
	        asyncExec(new Runnable() {
	            @Override
	            public void run() {
	                // the editor is closed asynchronously
	                close(false);
	            }
	        });
			return;
		}
		 // While doSave is writing, a new input is ignored so the editor's own save does not
		 // reload it.
		 if (isSaving()) return;
		
		// The input and change registration are switched before reading, so a read failure still
		// leaves the part on the new file.
		updateInput(input);
		final IFile file = ((IFileEditorInput)input).getFile();
		try {
			InputStream is = file.getContents(false);
			try {

		        if (!LicenseCheck.isLicensed(getProductId(), getProductMajorVersion(), getProductMinorVersion(),
		        		getFeatureId(),getLicenseCheckConfiguration())) {
		        	
		        }
			} finally {
				is.close();
			}
			
			// addResourceChangedListener skips duplicates, so repeated setInput calls keep a
			// single ResourceListener2.
			addResourceChangedListener(resourceListener);
			
			// A new GraphMetadata receives the file contents; refreshEditorContents shows it only
			// if the panel already exists, otherwise createPartControl does.
			metadata = new GraphMetadata(null, new ExString(""));
			MetadataBuilder.readMetadataFromStream(metadata, file.getContents(false));
			
			refreshEditorContents();
		} catch (Exception e) {
            // Any read failure is shown in a dialog, written to the plugin log, and the editor is
            // closed asynchronously.
            IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), IStatus.OK, e.getMessage(), e);
            ErrorDialog.openError(getSite().getShell(), "Error", "Cannot open metadata editor", status);
			GuiPlugin.getDefault().getLog().log(status);
			 Display.getCurrent().asyncExec(new Runnable() {
				    public void run(){
				        // the editor is closed asynchronously
				        close(false);
				    }
				});
						
		}
	}


	private void refreshEditorContents() {
		if (editorWidget != null && !editorWidget.isDisposed())
			editorWidget.setMetadata(metadata);
	}

	/**
	 * Moves the workspace change registration from the old input to the new one and renames the
	 * tab after the file without reading its contents, which is why onFileMoved and doSaveAs use
	 * it.
	 */
	private void updateInput(IEditorInput input) {
		// if old input has been set 
		if (getEditorInput() != null) {
			final IFile file = ((FileEditorInput)getEditorInput()).getFile();
			file.getWorkspace().removeResourceChangeListener(resourceVisitor);
		}
		super.setInput(input);
		
		if (getEditorInput() != null) {
			final IFile file = ((FileEditorInput)getEditorInput()).getFile();
			file.getWorkspace().addResourceChangeListener(resourceVisitor);
			setPartName(file.getName());
		}
	}
	
	@Override
	public void dispose() {
		// Also removed in dispose, because updateInput leaves the visitor registered for the
		// current input.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceVisitor);
		super.dispose();
	}
	
	@Override
	public boolean isDirty() {
		return editorWidget.isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public void createPartControl(Composite composite) {
		editorWidget = new MetadataEditorPanel(composite, false, false, getAdapter(CommandStack.class)); 
		editorWidget.setMetadata(metadata);
		// Every panel modification fires PROP_DIRTY so the workbench asks isDirty again.
		editorWidget.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
            	firePropertyChange(PROP_DIRTY);
            }
        });
	}


	@Override
	public void setFocus() {
	}

	public void close(boolean save) {
		getSite().getPage().closeEditor(this, save);
	}

	public IAction getAction(String workbenchActionId) {
		return editorWidget.getAction(workbenchActionId);
	}

	private boolean isSaving() {
		return saving;
	}
	

	/**
	 * Posts the task to the workbench display's event queue, so it runs later in the UI thread
	 * whichever thread calls this.
	 */
	public static void asyncExec(Runnable task) {
		GuiPlugin.getDefault().getWorkbench().getDisplay().asyncExec(task);
	}	
	

    /**
     * Listeners notified by visitDelta; addResourceChangedListener keeps duplicates out of this
     * list.
     */
    private Collection<MetadataResourceListener> resourceListeners = new ArrayList<MetadataResourceListener>();
    
    
    /**
     * Returns true only when the listener was not present yet and has been added.
     */
    public boolean addResourceChangedListener(MetadataResourceListener l) {
        if (!resourceListeners.contains(l)) {
            return resourceListeners.add(l);
        } else {
            return false;
        }
    }
    
    public void removeAllResourceChangedListener() {
    	resourceListeners.clear();
    }
    


    /**
     * Matches the changed file with the currently opened file and if there is a match
     * reloads, moves or closes the editor accordingly.
     */
    private class ResourceListener2 implements MetadataResourceListener {

        private boolean isOwnFile(IFile file) {
            // Events for any file other than the current input's file are ignored.
            return Compare.equals(file, ((FileEditorInput)getEditorInput()).getFile());
        }

        @Override
        public void onFileChanged(final IFile file) {
            if (!isOwnFile(file))
                return;

            // Change events caused by the editor's own save are skipped while saving is set.
            if (!isSaving()) {
                final IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(file.getFullPath());
                asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // Unsaved edits are replaced only if the user agrees, while a clean editor
                        // reloads at once; after a reload the command stack is flushed so undo
                        // cannot return to the old contents.
                        if (isDirty()) {
                            boolean replace = MessageDialog.openQuestion(getSite().getShell(), "Graph changed", "The graph file '" + file.getFullPath() + "' has been changed on"
                                    + " the file system. Do you want to replace" + " the graph editor contents with these changes?");
                            if (replace) {
                                setInput(new FileEditorInput(newFile));
                        		editorWidget.getCommandStack().flush();
                            }
                        } else {
                        	setInput(new FileEditorInput(newFile));
                    		editorWidget.getCommandStack().flush();
                        }
                    }
                });
            }
        }

        @Override
        public void onFileMoved(final IFile file, final IPath newPath) {
            if (!isOwnFile(file))
                return;

            // Only the input and tab name follow the move; the metadata in memory is kept.
            final IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(newPath);
            asyncExec(new Runnable() {
                @Override
                public void run() {
                    updateInput(new FileEditorInput(newFile));
                }
            });
        }

        @Override
        public void onFileRemoved(IFile file) {
            if (!isOwnFile(file))
                return;

            // A dirty editor stays open after its file is deleted, so its unsaved edits remain; a
            // clean one is closed.
            if (!isDirty()) {
                asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // the editor is closed asynchronously
                        close(false);
                    }
                });
            }
        }

    }

    
    
    /**
     * A single instance serves both as the workspace change listener and as the delta visitor.
     */
    private final ResourceDeltaVisitor resourceVisitor = new ResourceDeltaVisitor();

    /**
     * Passes the delta of a resource change event to the resource visitor.
     */
    private void handleResourceChange(IResourceChangeEvent event) {
        IResourceDelta delta = event.getDelta();

        // Process delta, potentially creating new events
        if (delta != null) {
            try {
                delta.accept(resourceVisitor);
            } catch (CoreException e) {
                // Visit errors are reported through Assert.fail and are not thrown back to the
                // workspace.
                Assert.fail(e);
            }
        }
    }

    /**
     * Processes file deltas:
     * <ul>
     * <li><code>IResourceDelta.REMOVED</code> - file was deleted, or moved or renamed when the
     * <code>MOVED_TO</code> flag is set; the new path is then found via getMovedToPath()
     * <li><code>IResourceDelta.CHANGED</code> - file was modified
     * </ul>
     */
    private boolean visitDelta(IResourceDelta delta) {
        // Returning true for folders and projects lets accept descend to the files below them.
        if (!(delta.getResource() instanceof IFile)) {
            return true;
        }

        IFile deltaRes = (IFile) delta.getResource();

        // A rename gives a REMOVED delta with MOVED_TO set, so listeners get onFileMoved with the
        // new path; ADDED deltas match no case and are ignored.
        switch (delta.getKind()) {
        case IResourceDelta.REMOVED:
            if ((delta.getFlags() & IResourceDelta.MOVED_TO) == 0)
            {
                // the file was deleted
                for (MetadataResourceListener listener : resourceListeners) {
                    listener.onFileRemoved(deltaRes);
                }
            }
            else
            {
                // the file was moved and is removed from here
                for (MetadataResourceListener listener : resourceListeners) {
                    listener.onFileMoved(deltaRes, delta.getMovedToPath());
                }
            }
            break;

        case IResourceDelta.CHANGED:
            for (MetadataResourceListener listener : resourceListeners) {
                listener.onFileChanged(deltaRes);
            }
            break;
        }

        // Files have no children, so returning false only stops a descent that would find nothing.
        return false;

    }

    private class ResourceDeltaVisitor implements IResourceChangeListener, IResourceDeltaVisitor {
        /**
         * Handles the resource change event
         */
        @Override
        public void resourceChanged(IResourceChangeEvent event) {
            handleResourceChange(event);
        }

        @Override
        public boolean visit(IResourceDelta delta) {
            return visitDelta(delta);
        }
    }
    
    
    /**
     * Callbacks are made while the delta is being visited; ResourceListener2 defers its UI work
     * through asyncExec.
     */
    public interface MetadataResourceListener {
        /** Is called when the metadata file has been removed. */
        void onFileRemoved(IFile file);
        /**
         * Receives the old file and the workspace path it was moved to.
         */
        void onFileMoved(IFile file, IPath newPath);
        void onFileChanged(IFile file);
    }
    
}
