/*
 * Orders resources by name, ignoring case, putting ".." and directories ahead of files;
 * reverseOrder flips the direction.
 */
package com.tordarel.gui.dialog.url.resource.browser;

import com.tordarel.gui.dialog.url.resource.model.URLResource;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * File name viewer sorter.
 * 
 *
 */
class NameSorter extends ViewerSorter {
	private boolean ascending;

	public NameSorter(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		URLResource s1 = (URLResource) e1;
		URLResource s2 = (URLResource) e2;
		if (s1.getName().equals(".."))
			return -1;
		// Uses the same ±1000 weighting as the other sorters; for example, directory "b" against
		// file "a" when ascending gives -1000 + 1 + 1 = -998, so the directory sorts first.
		int c = s1.isDirectory() ? -1000 : -1;
		int c2 = s2.isDirectory() ? 1000 : 1;
		return c + c2 + (ascending ? 1 : -1) * s1.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
	}

	public void reverseOrder() {
		ascending = !ascending;
	}

	@Override
	public void sort(Viewer viewer, Object[] elements) {
		super.sort(viewer, elements);
	}
}
