/*
 * Models one input or output record as a tree node whose children are FieldTEs kept in an ordered
 * list. Field metadata comes from a MetadataContainer handler, and the first field of the
 * handler's GUI metadata stands for the record. getEngineMetadata writes the current field list
 * back into that metadata and regenerates the handler. Field additions, removals and moves set
 * metadataDirty, which callers read through isMetadataDirty.
 */
package com.tordarel.gui.editors.transform.model;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.ctl.MetadataContainer;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.aldetec.exception.InvalidGraphObjectNameException;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public class PortTE extends AbstractVisualElement {
	private static final TextResource errorTitle = GraphEditor.getResources().createText("PortTE.ErrorTitle", "Transform editor dialog"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final TextResource changeNameErrorMessage = GraphEditor.getResources().createText("PortTE.ChangeNameErrorMessage", "New port name is not valid. (follow pattern [A-Za-z0-9_])"); //$NON-NLS-1$ //$NON-NLS-2$
	
	private Port model;
	private MetadataContainer.MetadataHandler metadataHandler;
	private List<FieldTE> fields;
	/**
	 * Set by field adds, removes and moves and by FieldTE renames and type changes; only
	 * setMetadataDirty can clear it.
	 */
	private boolean metadataDirty = false;
	/**
	 * index names the port in toString and in findPort lookups; realPortIndex starts equal to it
	 * and is changed on its own through setRealPortIndex.
	 */
	private int index;
	private int realPortIndex;
	private boolean input;
	private String name;
	private TransformMappingModelTE transformModel;
	private boolean editable;
	
	public PortTE(MetadataContainer.MetadataHandler metadata, int index, boolean isInput, TransformMappingModelTE model) {
		super(null);
		initialize(metadata, index, isInput, model);
		setEditable(true); //default behavior
	}

	public PortTE(MetadataContainer.MetadataHandler metadata, int index, boolean isInput, TransformMappingModelTE model, boolean editable) {
		super(null);
		initialize(metadata, index, isInput, model);
		setEditable(editable);
	}

	private void initialize(MetadataContainer.MetadataHandler metadata, int index, boolean isInput, TransformMappingModelTE model) {
		this.index = index;
		this.realPortIndex = index; // initially the same as index
		this.fields = new ArrayList<FieldTE>();
		this.transformModel = model;
		this.input = isInput;
		this.metadataHandler = metadata;
		// The name is read once here; later renames through setMetadataName change the record
		// metadata, not this field.
		this.name = metadata.getGuiMetadata().getName();
	}
	
	private PortTE() {
		super(null);
	}
	
	@Override
	public PortTE clone() {
		// Shallow copy: the clone shares the same fields list, so field edits show in both.
		// editable and realPortIndex are copied as well.
		PortTE result = new PortTE();
		result.model = model;
		result.metadataHandler = metadataHandler;
		result.fields = fields;
		
		result.metadataDirty = metadataDirty;
		result.index = index;
		result.input = input;
		result.name = name;
		result.transformModel = transformModel;
		result.realPortIndex = realPortIndex;
		result.editable = editable;
		
		return result;
	}
	
	public Port getModel() {
		return model;
	}
	
	public FieldTE[] getFields() {
		return fields.toArray(new FieldTE[fields.size()]);
	}
	
	public List<FieldTE> getFieldsAsList() {
		return fields;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * An unchanged name returns at once. A name that fails StringUtils.isValidObjectName throws to
	 * the caller, while a rejection from setName itself is only shown in a dialog.
	 */
	public void setMetadataName(String name) {
		if (getRecordMetadata().getName().getValue().equals(name))
			return;
		
		if (!StringUtils.isValidObjectName(name)) {
			throw new InvalidGraphObjectNameException(name, "RECORD"); //$NON-NLS-1$
		}
		
		setMetadataDirty(true);
		
		try {
			getRecordMetadata().setName(new ExString(name));
		} catch (InvalidGraphObjectNameException e) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					errorTitle.toString(),
					changeNameErrorMessage.toString());
		}
	}
	
	// VisualNode methods
	@Override
	public String getVisualName() {
		// With a handler, the label is the record metadata name, so it follows setMetadataName.
		if (metadataHandler != null) {
			return getRecordMetadata().getName().getValue();
		}
		else {
			return model.getName();
		}
	}
	
	@Override
	public List<? extends VisualNode> getVisualChildren() {
		return getFieldsAsList();
	}
	
	@Override
	public String toString() {
		return Integer.toString(index);
	}

	public FieldTE getFieldByName(String name) {
		for (FieldTE field : fields)
			if (field.getName().equals(name))
				return field;
		return null;
	}
	
	public FieldTE getFieldByNameCaseInsensitive(String name) {
		for (FieldTE field : fields)
			if (field.getName().equalsIgnoreCase(name))
				return field;
		return null;
	}
	
	public List<FieldTE> addFields(List<FieldMetadata> dataFields) {
		return addFields(dataFields, fields.size());
	}
	
	/**
	 * Inserts the fields at idx, idx+1 and so on, keeping their given order: three fields added at
	 * idx 2 land at positions 2, 3 and 4.
	 */
	public List<FieldTE> addFields(List<FieldMetadata> dataFields, int idx) {
		metadataDirty = true;
		final PortTEFactory portTEFactory = transformModel.getPortTEFactory();
		List<FieldTE> newFields = portTEFactory.createFields(dataFields, this, transformModel);
		for (FieldTE fieldTE : newFields) {
			fields.add(idx++, fieldTE);
		}
		return newFields;
	}

	/**
	 * The first field of the GUI metadata is the record itself; its child fields are the record's
	 * fields.
	 */
	public FieldMetadata getRecordMetadata() {
		return metadataHandler.getGuiMetadata().getFields().get(0);
	}
	
	public GraphMetadata getGraphMetadata() {
		return metadataHandler.getGuiMetadata();
	}

	/**
	 * Clears the record's child list and refills it from fields, so the engine metadata follows
	 * the editor's current order; it returns null when the port has no fields, though the handler
	 * is still replaced.
	 */
	public DataRecordMetadata getEngineMetadata() {
		FieldMetadata recordMetadata = getRecordMetadata();
		List<FieldMetadata> childMetadata = recordMetadata.getChildFields();
		childMetadata.clear();
		
		for (FieldTE field : fields) {
			childMetadata.add(field.getModel());
		}
		// generate the new metadata so that changes are reflected 
		metadataHandler = metadataHandler.withGuiMetadata(metadataHandler.getGuiMetadata());
		return fields.size() == 0 ? null : metadataHandler.getEngineMetadata();
	}

	public MetadataContainer.MetadataHandler getMetadataHandler() {
		return metadataHandler;
	}
	
	public boolean isMetadataDirty() {
		return metadataDirty;
	}

	public void setMetadataDirty(boolean dirty) {
		metadataDirty = dirty;
	}

	/**
	 * Creates new string-typed field metadata under the record and inserts it before field, or
	 * appends it when field is null.
	 */
	public void addField(FieldTE field, String fieldName) {
		metadataDirty = true;
		FieldMetadata fm = new FieldMetadata(metadataHandler.getGuiMetadata(), getRecordMetadata());
		fm.setName(new ExString(fieldName));
		fm.setType(new ExString(DataFieldType.STRING.getName()));
		fields.add((field == null) ? fields.size() : fields.indexOf(field), new FieldTE(fm, this, transformModel));
	}
	
	public void addField(FieldTE field, FieldMetadata metadata) {
		metadataDirty = true;
		fields.add((field == null) ? fields.size() : fields.indexOf(field), new FieldTE(metadata, this, transformModel));
	}

	/**
	 * Unlike the other add methods, this method and addFieldTEs append without setting
	 * metadataDirty.
	 */
	public void addField(FieldTE fieldTE) {
		fields.add(fieldTE);
	}
	
	public void addFieldTEs(List<FieldTE> fields) {
		this.fields.addAll(fields);
	}

	public void removeField(FieldTE field) {
		metadataDirty = true;
		fields.remove(field);
	}

	public void moveTop(FieldTE field) {
		metadataDirty = true;
		fields.remove(field);
		fields.add(0, field);
	}

	/**
	 * A field already at the top is not moved, but the port is still marked dirty; moveDown does
	 * the same at the bottom.
	 */
	public void moveUp(FieldTE field) {
		metadataDirty = true;
		int idx = fields.indexOf(field);
		if (idx > 0) {
			fields.remove(field);
			fields.add(idx - 1, field);
		}
	}

	public void moveDown(FieldTE field) {
		metadataDirty = true;
		int idx = fields.indexOf(field);
		if (idx < fields.size() - 1) {
			fields.remove(field);
			fields.add(idx + 1, field);
		}
	}
	/**
	 * Each moving field is removed and put at the target's current position, so the fields end up
	 * directly before it in the given order: moving [d, a] before c in [a, b, c, d] gives [b, d,
	 * a, c].
	 */
	public void moveBefore(List<FieldTE> movingFields, FieldTE targetField) {
		metadataDirty = true;
		for(FieldTE currentField: movingFields) {
			fields.remove(currentField);
			int idx = fields.indexOf(targetField);
			fields.add(idx, currentField);
		}
	}

	public void moveFloor(FieldTE field) {
		metadataDirty = true;
		fields.remove(field);
		fields.add(fields.size(), field);
	}
	
	public void setInput(boolean isInput) {
		this.input = isInput;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public boolean isInput() {
		return this.input;
	}
	
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	

	public int getRealPortIndex() {
		return realPortIndex;
	}

	public void setRealPortIndex(int realPortIndex) {
		this.realPortIndex = realPortIndex;
	}
}
