/*
 * Wraps one field's metadata as a tree child of a PortTE, so the editor can rename the field and
 * change its type while marking the owning port's metadata as dirty. Types are handled as
 * positions in TransformVariable.getTypeNames(false). A rejected name or an out-of-range type is
 * shown in an error dialog instead of reaching the caller. isAssigned asks the shared mapping
 * model whether any transformation uses the field on the chosen side.
 */
package com.tordarel.gui.editors.transform.model;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.aldetec.exception.InvalidGraphObjectNameException;

public class FieldTE extends AbstractVisualElement implements FieldElement {
	private static final TextResource errorTitle = GraphEditor.getResources().createText("FieldTE.ErrorTitle", "Transform editor dialog"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final TextResource changeNameErrorMessage = GraphEditor.getResources().createText("FieldTE.ChangeNameErrorMessage", "New field name is not valid. (follow pattern [A-Za-z0-9_])"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final TextResource unknownTypeErrorMessage = GraphEditor.getResources().createText("FieldTE.UnknownTypeErrorMessage", "Unknown field type specified"); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Non-CTL references have the form IN_PREFIX, port, dot, field, IN_SUFIX, as in ${in.0.name},
	 * which InputPortsTE.getInputField cuts back to 0.name.
	 */
	public static final String IN_PREFIX = "${in."; //$NON-NLS-1$
	
	public static final String IN_SUFIX = "}"; //$NON-NLS-1$
	
	public static final String OUT_PREFIX = "${out."; //$NON-NLS-1$
	
	public static final String OUT_SUFIX = "}"; //$NON-NLS-1$
	
	public static final FieldTE[] EMPTY = new FieldTE[0];
	
	/**
	 * Static, and so shared by all fields: it is true only while an error dialog is open, so a
	 * second error raised while that modal dialog runs is not shown on top of it.
	 */
	private static boolean errorShown = false;
	
	private FieldMetadata metadata;
	private PortTE parentPort;
	private TransformMappingModelTE transformModel;
	private boolean systemManaged; 
	
	public FieldTE(FieldMetadata field, PortTE parentPort, TransformMappingModelTE model) {
		super(parentPort);
		metadata = field;
		this.parentPort = parentPort;
		transformModel = model;
	}
	
	public FieldMetadata getModel() {
		return metadata;
	}
	
	public PortTE getParentPort() {
		return parentPort;
	}
	
	public String getName() {
		return metadata.getName().getValue();
	}
	
	@Override
	public String getVisualName() {
		return getName();
	}
	
	public void setName(String name) {
		// An unchanged name returns early, so the port is not marked dirty.
		if (metadata.getName().getValue().equals(name))
			return;

		parentPort.setMetadataDirty(true);

		try {
			metadata.setName(new ExString(name));
		} catch (InvalidGraphObjectNameException e) {
			if (!errorShown) {
				errorShown = true;
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), errorTitle.toString(), changeNameErrorMessage.toString());
				errorShown = false;
			}
		}
	}
	
	/**
	 * Returns the position of the stored type name in the type list, or -1 when the name is not in
	 * it; setType takes the same positions.
	 */
	public int getType() {
		return Arrays.asList(TransformVariable.getTypeNames(false)).indexOf(metadata.getType().getValue());
	}
	
	public void setType(int type) {
		int typesLimit = TransformVariable.getTypeNames(false).length;
		// Positions outside the type list, such as -1 from getType, only show an error and leave
		// the metadata untouched.
		if(type < 0 || type >= typesLimit) {
			if (!errorShown) {
				errorShown = true;
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), errorTitle.toString(), unknownTypeErrorMessage.toString());
				errorShown = false;
			}
			return;
		}
		// The comparison ignores case, so a stored type that differs from the list entry only in
		// letter case counts as unchanged and leaves the port clean.
		if (metadata.getType().getValue().equalsIgnoreCase(TransformVariable.getTypeNames(false)[type]))
			return;

		parentPort.setMetadataDirty(true);

		metadata.setType(new ExString(TransformVariable.getTypeNames(false)[type]));
	}

	public boolean isInputField() {
		return getParentPort().isInput();
	}

	/**
	 * onOutput selects which side of each transformation is searched: true checks the output field
	 * lists, false the input ones, and the first match returns true.
	 */
	public boolean isAssigned(boolean onOutput) {
		List<TransformTE> transforms = transformModel.getTransforms().getTransformsAsList();
		for (TransformTE transform : transforms) {
			if ((transform.getOutputFieldsAsList().contains(this) && onOutput)
					||
				(transform.getInputFieldsAsList().contains(this) && !onOutput)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return (isInputField() ? "Input" : "Output") + " field " + getName()+" of record "+getParentPort();
	}
	
	protected TransformMappingModelTE getMappingModel() {
		return transformModel;
	}

	public boolean isSystemManaged() {
		return systemManaged;
	}

	public void setSystemManaged(boolean systemManaged) {
		this.systemManaged = systemManaged;
	}
}
