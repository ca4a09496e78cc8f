/*
 * Renders a resource's size for a table column: directories get a localized label, files get their
 * byte count grouped in threes with spaces, and any other element gets an empty string.
 */
package com.tordarel.gui.dialog.url.resource.browser;

import com.tordarel.gui.dialog.url.resource.model.URLResource;

import java.text.DecimalFormat;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Resource file size label provider - used to render size of file in bytes.
 * 
 *
 */
public class FileSizeLabelProvider  extends ColumnLabelProvider {

    private static final DecimalFormat sizeFormat = new DecimalFormat("###,###,###,###,###,##0");
	
	public FileSizeLabelProvider() {
		super();
	}
	
	@Override
    public String getText(Object element) {
        if (element instanceof URLResource) {
        	if (((URLResource) element).isDirectory()) {
        		return ResourceBrowserMessages.FileSizeLabelProvider_directoryLabel;
        	} else {
        		// For 1234567 the pattern gives "1,234,567", and the commas become spaces, giving
        		// "1 234 567 B"; a size of 0 gives "0 B".
        		return sizeFormat.format(((URLResource) element).getFileSize()).replaceAll(",", " ") + " B";
        	}
        } else
        	return ""; //$NON-NLS-1$
    }
}
