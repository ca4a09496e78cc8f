package com.tordarel.gui.dialog.url.resource.browser;

import com.tordarel.gui.dialog.url.resource.model.URLResource;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;

/**
 * Icon renderer.
 * 
 *
 */
public class ResourceImageLabelProvider extends ColumnLabelProvider {
	private static final Image folderImage = IconRegistry.getImage("icons/folderw16.png");  //$NON-NLS-1$
	private static final Image fileImage = IconRegistry.getImage("icons/filew16.png");  //$NON-NLS-1$

	@Override
    public Image getImage(Object element) {
        URLResource source = (URLResource) element;
        String name = source.getName();
        int lastDot = name.lastIndexOf('.');
        // When there is no dot, lastDot+1 is 0 and the whole name is used as the extension.
        if (lastDot < 0 || lastDot >= name.length()) {
            return getIconFor(name.substring(lastDot + 1), source.isDirectory());
        } else {
        	// The ".." entry gets no icon, but only in this branch, since its last dot is at index
        	// 1.
        	if (name.equals("..")) return null; 
        	return getIconFor(name.substring(lastDot + 1), source.isDirectory());
        }
    }

	@Override
    public String getText(Object element) {
        if (element instanceof URLResource) {
            return ((URLResource) element).getName();
        } else
        	return ""; //$NON-NLS-1$
    }
	
    private Image getIconFor(String extension, boolean isDirectory) {
        if (isDirectory) {
            return folderImage;
        } else {
            // Icons are cached in the shared JFace registry under the bare extension, so different
            // file types with the same extension share one icon.
            Image image = JFaceResources.getImageRegistry().get(extension);
            if (image != null) {
                // icon for the extension found 
            	return image;
            } else {
                // icon for the extension not found
            	Program program = Program.findProgram(extension);
                if (program != null) {
                	// icon not found but the application is registered on OS 
                	image = new Image(null, program.getImageData());
                	// push the icon into the registry for later use
                	JFaceResources.getImageRegistry().put(extension, image);
                } else {
                	// totally unknown type of file, no icon image could be found
                	image = fileImage;
                }
                
                return image;
            }
        }
    }
}
