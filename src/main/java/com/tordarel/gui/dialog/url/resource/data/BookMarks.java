// Missing from the first commit: the source of the URL dialog's bookmarks. LocalResourcePanel and
// WorkspaceResourcePanel keep theirs by type; the resource folder hands the list to them once.
package com.tordarel.gui.dialog.url.resource.data;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookMarks {

	/**
	 * A bookmark for each graph or project parameter that names a folder (none without a graph), each
	 * file-system root and the user's home folder.
	 */
	public static BookMark[] create(ETLGraph graph) {
		// Order: parameter bookmarks first, then file-system roots, then the home folder.
		List<BookMark> ret = new ArrayList<BookMark>();
		if (graph != null) {
			for (GraphParameter parameter : graph.getGraphParameters()) {
				if (parameter.isDirectoryParameter()) {
					String name = parameter.getName().toString();
					// The "${NAME}" reference is resolved against the graph, while the description
					// keeps its unresolved form; for example, a parameter DATADIR is described as
					// "${DATADIR}".
					String path = ResourceUtil.getResource(graph, "${" + name + "}").toAbsolutePath();
					ret.add(create(path, "${" + name + "}", name, BookMarkTypeEnum.LOCAL_PARAMETER));
				}
			}
		}
		for (File root : File.listRoots()) {
			// Backslashes become slashes, so "C:\" becomes "C:/". Roots and home have no parameter
			// name.
			String path = root.getAbsolutePath().replace('\\', '/');
			ret.add(create(path, path, null, BookMarkTypeEnum.LOCAL_DISK));
		}
		// The same slash conversion as for the roots.
		String home = System.getProperty("user.home").replace('\\', '/');
		ret.add(create(home, home, null, BookMarkTypeEnum.LOCAL_SYSTEM_DIR));
		return ret.toArray(new BookMark[ret.size()]);
	}

	private static BookMark create(String path, String description, String parameterName, BookMarkTypeEnum type) {
		BookMark bookMark = new BookMark(path, description, parameterName);
		bookMark.setType(type);
		return bookMark;
	}
}
