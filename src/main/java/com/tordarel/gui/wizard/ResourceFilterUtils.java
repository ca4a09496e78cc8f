/*
 * Keeps the files whose extension exactly matches one of the given extensions, compared
 * case-sensitively. Files without an extension are dropped, and a file is added once for each
 * matching array entry.
 */
package com.tordarel.gui.wizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;

public class ResourceFilterUtils {

	static List filterByExtension(List fileList, String[] extensions) {
		ArrayList result = new ArrayList();
		Iterator iter = fileList.iterator();
		while (iter.hasNext()) {
			IFile f = (IFile) iter.next();
			String ext = f.getFileExtension();

			if (ext == null) {
				continue;
			}

			for (int i = 0; i < extensions.length; i++) {
				if (ext.equals(extensions[i])) {
					result.add(f);
				}
			}
		}
		return result;
	}
}
