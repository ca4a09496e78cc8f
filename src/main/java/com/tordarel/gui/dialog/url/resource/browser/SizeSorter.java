/*
 * Orders resources by size, putting ".." and directories ahead of files; directories among
 * themselves sort by case-sensitive name in either direction, and reverseOrder flips the direction
 * for files.
 */
package com.tordarel.gui.dialog.url.resource.browser;

import com.tordarel.gui.dialog.url.resource.model.URLResource;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * File size viewer sorter - used to sort files by their size.
 * 
 *
 */
class SizeSorter extends ViewerSorter {
    private boolean ascending;

    public SizeSorter(boolean ascending) {
        this.ascending = ascending;
    }

    public int compare(Viewer viewer, Object e1, Object e2) {
        URLResource s1 = (URLResource) e1;
        URLResource s2 = (URLResource) e2;
        if (s1.getName().equals("..")) return -1;
        int c = s1.isDirectory() ? -1000 : -1;
        int c2 = s2.isDirectory() ? 1000 : 1;
        // Two directories are compared only by name, so ascending has no effect and sizes are not
        // read.
        if (c == -1000 && c2 == 1000) {
            return s1.getName().compareTo(s2.getName()); // If both items are
            // folder, compare
            // alphabetically
        }
        // For files of 10 and 20 bytes with ascending true the result is 0 + 1*1 = 1, so the
        // smaller file sorts later; equal sizes give -1, never 0.
        return c + c2 + (ascending ? 1 : -1) * (s1.getFileSize() < s2.getFileSize() ? 1 : -1);
    }

    public void reverseOrder() {
        ascending = !ascending;
    }

    @Override
    public void sort(Viewer viewer, Object[] elements) {
        super.sort(viewer, elements);
    }
}
