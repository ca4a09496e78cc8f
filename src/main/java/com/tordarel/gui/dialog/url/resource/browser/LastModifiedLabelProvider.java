/*
 * Shows a resource's last-modified time, held in epoch milliseconds, as a local date-time string;
 * non-resources and resources without a positive time show blank.
 */
package com.tordarel.gui.dialog.url.resource.browser;

import com.tordarel.gui.dialog.url.resource.model.URLResource;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Resource last modified date label provider - converts time in milliseconds to date string.
 * 
 *
 */
public class LastModifiedLabelProvider extends ColumnLabelProvider {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public LastModifiedLabelProvider() {
		super();
	}
	
	@Override
    public String getText(java.lang.Object element) {
        // A zero or negative time yields an empty cell rather than a date at or before the epoch.
        if (element instanceof URLResource && ((URLResource) element).getLastModified() > 0) {
            return dateFormat.format(new Date(((URLResource) element).getLastModified()));
        } else {
        	return ""; //$NON-NLS-1$
        }
    }
}
