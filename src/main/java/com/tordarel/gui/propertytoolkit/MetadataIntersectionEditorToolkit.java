/*
 * Supplies filter cell editors for component and connector properties, shown through a
 * DelimitedTextLabelProvider. When a component's property type sets metadataIntersection to
 * "true", the editor is built around a MetadataIntersectionProvider. That provider offers one
 * record holding only the fields present, with the same name and type, in every metadata of a
 * component's list; otherwise the standard component or connector editor is used. The intersection
 * is rebuilt on each metadata request, and saving through the provider changes nothing.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.editors.ctl.IExtendedMetadataProvider;
import com.tordarel.gui.editors.ctl.MetadataContainer;
import com.tordarel.gui.editors.transform.model.PortTE;
import com.tordarel.gui.jface.viewers.FilterCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Property toolkit providing a filter cell editor for components and connectors.
 * 
 * With the metadataIntersection attribute set, the fields common to the component's metadata
 * (same name and type) serve as the source for field selection.
 * 
 *
 */
public class MetadataIntersectionEditorToolkit extends AbstractUIPropertyToolkit {
	private static final String METADATA_INTERSECTION_ATTRIBUTE = "metadataIntersection";

	@Override
	public CellEditor getEditor(Composite parent) {
		// Any editable value that is not an ETLComponent is cast to Connector below, so other
		// element types throw ClassCastException.
		if (getEditableValue() instanceof ETLComponent) {
			ETLComponent component = (ETLComponent)getEditableValue();
			// Only the text "true" in any case enables the intersection; an absent attribute or
			// any other value falls back to the standard editor.
			if (getPropertyDescriptor().getType().existAttribute(METADATA_INTERSECTION_ATTRIBUTE) &&
					"true".equalsIgnoreCase(getPropertyDescriptor().getType().getStringAttribute(METADATA_INTERSECTION_ATTRIBUTE))) {
				
				IExtendedMetadataProvider metadataProvider = new MetadataIntersectionProvider(component);
				FilterCellEditor filterCellEditor = new FilterCellEditor(parent, getLabelProvider(), component.getGraph(), metadataProvider, null, null, null);
				filterCellEditor.setShowPortNumbers(false);
				
				return filterCellEditor;
			} else {//no metadata intersection, used "standard" FilterCellEditor
				return new FilterCellEditor(parent, getLabelProvider(), component, null, null);
			}
		} else {
			return new FilterCellEditor(parent, getLabelProvider(), (Connector)getEditableValue(), null, null);
		}
	}

	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new DelimitedTextLabelProvider((ElementBase)getEditableValue(), getPropertyDescriptor());
		}
		
		return labelProvider;
	}
	
	private static class MetadataIntersectionProvider implements IExtendedMetadataProvider {
		private ETLComponent component;
		
		private MetadataIntersectionProvider(ETLComponent component) {
			this.component = component;
		}
		
		/**
		 * Intersect DataRecordMetadata fields specified by their names and types and create new DataRecordMetadata
		 * with fields from intersection.
		 */
		public static DataRecordMetadata intersect(List<DataRecordMetadata> metadataList) {
			// A null or empty list keeps this empty set and yields a record with no fields;
			// retainAll is only ever called on the set returned by collectFields.
			Set<FieldKey> intersectionFields = Collections.emptySet();
			if (metadataList != null && !metadataList.isEmpty()) {
				// Fields keep the first record's order, because retainAll on a LinkedHashSet keeps
				// insertion order. For example, (id:int, name:string) intersected with
				// (name:string, id:long) leaves only name:string, because the two id fields differ
				// in type.
				intersectionFields = collectFields(metadataList.get(0));
				if (metadataList.size() > 1) {
					for (int i = 1; i < metadataList.size(); i++) {
						intersectionFields.retainAll(collectFields(metadataList.get(i)));
						// Once nothing is common, later records cannot add fields back, so the
						// loop stops early.
						if (intersectionFields.isEmpty()) {
							break;
						}
					}
				}
			}
			
			DataRecordMetadata intersection = new DataRecordMetadata("CommonInputFields");
			
			for (FieldKey field : intersectionFields) {
				intersection.addField(new DataFieldMetadata(field.getName(), field.getDataType(), null));
			}
			
			return intersection;
		}

		private static Set<FieldKey> collectFields(DataRecordMetadata metadata) {
			// Fields repeated with the same name and type in one record collapse into a single
			// key.
			Set<FieldKey> fields = new LinkedHashSet<FieldKey>();
			for (DataFieldMetadata field : metadata.getFields()) {
				fields.add(new FieldKey(field));
			}
			return fields;
		}
		
		@Override
		public MetadataContainer getInMetadata() {
			// Each call intersects the component's current metadata anew and wraps the single
			// result record as a one-element list.
			return MetadataContainer.wrap(Collections.singletonList(intersect(component.getOutMetadata())));
		}

		@Override
		public MetadataContainer getOutMetadata() {
			return MetadataContainer.wrap(Collections.singletonList(intersect(component.getInMetadata())));
		}

		@Override
		public String[] getOutputPortNames() {
			return null;
		}
		
		private static class FieldKey {
			private String name;
			private DataFieldType dataType;
			
			private FieldKey(DataFieldMetadata field) {
				this.name = field.getName();
				this.dataType = field.getDataType();
			}

			public String getName() {
				return name;
			}
			
			public DataFieldType getDataType() {
				return dataType;
			}
			
			@Override
			public boolean equals(Object obj) {
				if (!(obj instanceof FieldKey)) {
					return false;
				}
				FieldKey field = (FieldKey) obj;
				return name.equals(field.getName()) && dataType == field.getDataType();
			}

			@Override
			public int hashCode() {
				// Combines the same two members that equals compares, so equal keys hash alike; a
				// null name throws in both methods, and a null type throws here.
				int hash = 1;
				hash = hash * 31 + name.hashCode();
				hash = hash * 31 + dataType.hashCode();
				return hash;
			}
		}

		@Override
		public boolean saveMetadata(PortTE[] ports) {
			return true; //nothing to do
		}
	}

}
