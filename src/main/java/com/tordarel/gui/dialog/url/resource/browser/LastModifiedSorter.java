/*
 * Orders resources by last-modified time for a viewer, putting ".." and directories ahead of
 * files; reverseOrder flips the direction for later sorts.
 */
package com.tordarel.gui.dialog.url.resource.browser;

import com.tordarel.gui.dialog.url.resource.model.URLResource;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Last modified date viewer sorter.
 * 
 *
 */
class LastModifiedSorter extends ViewerSorter {
	private boolean ascending;

	public LastModifiedSorter(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		URLResource s1 = (URLResource) e1;
		URLResource s2 = (URLResource) e2;
		if (s1.getName().equals(".."))
			return -1;
		// Directory against file gives -1000+1 = -999, file against directory gives -1+1000 = 999,
		// and two of a kind cancel to 0, so the ±1 time term only decides within a kind; equal
		// times still give ±1, never 0.
		int c = s1.isDirectory() ? -1000 : -1;
		int c2 = s2.isDirectory() ? 1000 : 1;
		return c + c2 + (ascending ? 1 : -1) * (s1.getLastModified() < s2.getLastModified() ? 1 : -1);
	}

	public void reverseOrder() {
		ascending = !ascending;
	}

	@Override
	public void sort(Viewer viewer, Object[] elements) {
		super.sort(viewer, elements);
	}
}
