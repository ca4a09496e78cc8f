package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ICommonResource;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Atomic operation saving contents to an {@link IFile file} or to a common resource.
 */
public class SaveOperation extends WorkspaceModifyOperation {
    /**
     * Message displayed with progress dialog.
     */
    private final TextResource progressMessage = GraphEditor.getResources().createText("SaveOperation.PROGRESS_MESSAGE", "Saving...");

    /**
     * Contents to save.
     */
    private byte[] contents;

    /**
     * File where to save the contents.
     */
    private IFile targetFile;

    /**
     * When this is set it takes precedence over targetFile in execute.
     */
    private ICommonResource targetResource;

    
    /**
     * Creates operation for saving contents to specified file.
     *
     * @param contents contents to save
     * @param targetFile target file
     */
    public SaveOperation(byte[] contents, IFile targetFile) {
        this.contents = contents;
        this.targetFile = targetFile;
    }
    
    
    public SaveOperation(byte[] contents, ICommonResource targetResource) {
        this.contents = contents;
        this.targetResource = targetResource;
    }
    

    @Override
    protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException {
        try {
            // The task is started with 100 units, but no progress is reported before done is
            // called in the finally block.
            monitor.beginTask(progressMessage.toString(), 100);
            
            if (targetResource != null) {
                // Exactly one target is set, by whichever constructor was used, so the other
                // branch's field stays null.
                targetResource.storeData(new ByteArrayInputStream(contents));
            } else {
                // The arguments force the write even if the file is out of sync with the file
                // system and keep no local history entry.
                targetFile.setContents(new ByteArrayInputStream(contents), true, false, monitor);
            }
        } catch (Exception e) {
            // Every failure, including CoreException, reaches the caller wrapped in
            // InvocationTargetException.
            throw new InvocationTargetException(e);
        } finally {
            monitor.done();
        }
    }
}
