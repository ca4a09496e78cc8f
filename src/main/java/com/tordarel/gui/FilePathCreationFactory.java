package com.tordarel.gui;

import com.tordarel.gui.dialog.url.URLStringUtils;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.requests.CreationFactory;

/**
 * A creation factory for objects that need an assigned file path. Automatically infers possible parameters
 * given the file's URL.
 */
public abstract class FilePathCreationFactory implements CreationFactory {
	private EditPartViewer viewer;

	public FilePathCreationFactory(EditPartViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public abstract Object getNewObject();

	@Override
	public abstract Object getObjectType();

	/**
	 * Called upon one file path added. <br>
	 * This is where object configuration takes place (file path + parameter).
	 * 
	 * @param filePath
	 *            file path
	 * @param inferredParameters
	 *            parameter inferred from file path (can either be entered
	 *            directly or handled some other way)
	 */
	public abstract void applyFilePath(String filePath, String inferredParameters);
	
	/**
	 * Guesses the correct parameter entry for the given file.
	 * 
	 * @param filePath
	 *            path to the file
	 * @return applicable parameter entry for the file, or the file path itself
	 *         if the viewer does not show a graph
	 */
	private String inferPathParameters(String filePath) {
		// The parameters can be inferred only when the viewer shows a graph; for any other
		// content, the path is passed through unchanged as the inferred value.
		Object model = viewer.getContents().getModel();
		if(model instanceof ETLGraph) {
			ETLGraph graph = (ETLGraph) model;
			return URLStringUtils.inferParameters(graph, filePath);
		}
		else {
			return filePath;
		}
	}

	/**
	 * Adds a single file path, inferring its parameters.
	 * 
	 * @param filePath
	 */
	public final void addFilePath(String filePath) {
		String inferredFilePath = inferPathParameters(filePath);
		// The subclass receives both the raw path and the inferred form, and chooses which one to
		// store.
		applyFilePath(filePath, inferredFilePath);
	}

	/**
	 * Adds multiple file paths, inferring parameters of each one.
	 * 
	 * @param filePaths
	 */
	public final void addFilePaths(String[] filePaths) {
		// Each path is inferred on its own; a null array throws.
		for(String filePath : filePaths) {
			addFilePath(filePath);
		}
	}

	EditPartViewer getViewer() {
		return viewer;
	}
}
