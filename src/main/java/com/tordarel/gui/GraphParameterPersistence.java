/*
 * Stores an edited graph parameter. A parameter defined inline in the graph is swapped for its
 * edited copy through replaceElement, which works on the given compound command. A parameter from
 * an external file only has its lock state written straight into that file, and no command is
 * added. apply hands out a copy of a parameter for editing, and applyWithCommand returns null on
 * every path.
 */
package com.tordarel.gui;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.properties.AnnotatedProperties;
import com.tordarel.gui.actions.SaveOperation;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.ICommonResource;

import java.io.ByteArrayOutputStream;

import org.eclipse.core.resources.IResource;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.aldetec.util.property.PropertiesUtils;

public class GraphParameterPersistence extends ElementReplacer<GraphParameter> {

	/**
	 * Starting capacity of the buffer that receives the serialized properties; the stream grows
	 * past it when needed.
	 */
	private static final int BUFFER_SIZE = 1000; 
	
	public GraphParameterPersistence() {
		super(GraphParameter.class);
	}

	@Override
	public GraphParameter applyWithCommand(GraphParameter parameter, GraphParameter original, CompoundCommand command) throws GuiException {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		
		if (original.getGraph() == null) {
			return null; // this shouldn't happen
		}
		
		// Only the lock flag and lock message are saved for an external parameter; the early
		// return skips replaceElement.
		if (original.isExternal()) {
			try {
				// changing lock state of parameters from external file
				AnnotatedProperties properties = original.getGraph().getExternalGraphPatametersAsProperties(parameter.getFile());
				
				if (parameter.isLocked()) {
					properties.setAnnotation(GraphParameter.LOCK_PROPERTY, Boolean.TRUE.toString());
					properties.setAnnotation(GraphParameter.LOCK_MESSAGE_PROPERTY, parameter.getLockMessage());
				} else {
					properties.getAnnotations().remove(GraphParameter.LOCK_PROPERTY);
					properties.getAnnotations().remove(GraphParameter.LOCK_MESSAGE_PROPERTY);
				}

				// serialize the external parameters into byte array
				ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
				PropertiesUtils.storeGraphProperties(properties, bos, ProjectDirs.PROJECT_DIR.getPropertyName(), "#Project path", "\n\n");

				// save the content into the file
				ICommonResource location = original.getExternalData();
				// If the workspace copy of the file is out of sync with the file system, the user
				// must confirm the overwrite; declining returns without writing anything.
				if (location instanceof EclipseIResource && !((EclipseIResource)location).isSynchronized(IResource.DEPTH_ZERO)) { 
					if (!MessageDialog.openQuestion(shell, "Synchronization problem", "The Graph Parameter file '" + location.toProjectPath() + "'has been changed on the file system. " +
							"Do you want to overwrite the changes made on the file system?")) {
						return null;
					}
				}
				WorkspaceModifyOperation op = new SaveOperation(bos.toByteArray(), location);
				// With fork false the save runs in the UI thread, and the true flag lets the user
				// cancel it from the progress dialog.
				new ProgressMonitorDialog(shell).run(false, true, op);
				return null;
			} catch (Exception e) { 
				// Any failure, including one thrown by the save operation inside the dialog,
				// reaches the caller wrapped in a GuiException.
				throw new GuiException("Unable to store graph parameter", e);
			}
		}
		
		replaceElement(parameter, original, command);
		
		return null;
	}

	@Override
	public GraphParameter apply(GraphParameter element) throws GuiException {
		return element.createCopy();
	}

}
