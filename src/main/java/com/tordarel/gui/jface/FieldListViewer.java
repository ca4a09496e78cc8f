/*
 * Shows record metadata as a tree whose top-level nodes are records and whose children are their
 * fields, by filling the base panel's hooks for hierarchy and columns. The hierarchy hook lists a
 * record's fields, maps a field back to its owning record and names both. The column hook builds
 * either a two-column layout (name, type) or a seven-column one, depending on simpleView when it
 * is called. Each column gets its own label provider, which returns text for records, for fields,
 * or for neither. The column factories are inner classes so they can pass the panel's visuals
 * provider to every label provider.
 */
package com.tordarel.gui.jface;

import com.tordarel.gui.utils.IconRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeColumn;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class FieldListViewer extends MetadataTreePanel<DataRecordMetadata, DataFieldMetadata> {

	private static final String ICON_PATH = "icons/metadata-16.png"; 
	/**
	 * Loaded once at class initialization and shared by every NameLabelProvider as the fallback
	 * icon for records.
	 */
	private static final org.eclipse.swt.graphics.Image METADATA_ICON = IconRegistry.getImage(ICON_PATH.toString());
	
	/**
	 * When true, the two-column layout is used; it is read only by createColumnProvider and
	 * defaults to the full layout.
	 */
	private boolean simpleView = false;

	/**
	 * With this constructor simpleView stays false, so the full seven-column set is chosen.
	 */
	public FieldListViewer(int style) {
		// COMPARE_BY_IDENTITY is always OR'ed into the caller's style, so no caller can clear it.
		super(style | TreeOptions.COMPARE_BY_IDENTITY, DataRecordMetadata.class, DataFieldMetadata.class);
	}
	/**
	 * This delegates to the style constructor first, so simpleView is assigned only after the
	 * superclass constructor has returned.
	 */
	public FieldListViewer(int style, boolean simpleView) {
		this(style);
		this.simpleView = simpleView;
	}

	/**
	 * Fills the name column with the record or field name and supplies that column's icons.
	 */
	public static class NameLabelProvider extends MetadataLabelProvider<DataRecordMetadata, DataFieldMetadata> {

		public NameLabelProvider(MetadataVisuals<DataRecordMetadata, DataFieldMetadata> visuals) {
			super(visuals, DataRecordMetadata.class, DataFieldMetadata.class);
		}
		
		/**
		 * Claims an image for every element, records and fields alike; getImage may still return
		 * null for a field.
		 */
		protected boolean hasImage(Object element) {
			return true;
		}

		public String getText(Object element) {
			if (element instanceof DataRecordMetadata) {
				DataRecordMetadata metadata = (DataRecordMetadata)element;
				return metadata.getName();
			}
			else if (element instanceof DataFieldMetadata) {
				DataFieldMetadata metadata = (DataFieldMetadata)element;
				return metadata.getName();
			}
			// Elements that are neither records nor fields get no text.
			return null;
		}
		
		public org.eclipse.swt.graphics.Image getImage(Object element) {
			// The base provider's image wins; only when it is null does a record fall back to
			// METADATA_ICON, while a field gets none.
			org.eclipse.swt.graphics.Image result = super.getImage(element);
			if (result != null) {
				return result;
			}
			
			if (element instanceof DataRecordMetadata) {
				return METADATA_ICON;
			}

			return null;
		}
	}
	
	/**
	 * In the type column records show an empty string rather than null, and fields show their data
	 * type rendered with their container type.
	 */
	public static class TypeLabelProvider extends MetadataLabelProvider<DataRecordMetadata, DataFieldMetadata> {

		public TypeLabelProvider(MetadataVisuals<DataRecordMetadata, DataFieldMetadata> visuals) {
			super(visuals, DataRecordMetadata.class, DataFieldMetadata.class);
		}
		
		public String getText(Object element) {
			if (element instanceof DataRecordMetadata) {
				return "";
			}
			else if (element instanceof DataFieldMetadata) {
				DataFieldMetadata metadata = (DataFieldMetadata)element;
				return metadata.getDataType().toString(metadata.getContainerType());
			}
			return null;
		}
		
	}
	
	/**
	 * Reads the label of either a field or a record, so both rows can show text.
	 */
	public static class LabelTextProvider extends MetadataLabelProvider<DataRecordMetadata, DataFieldMetadata> {

		public LabelTextProvider(MetadataVisuals<DataRecordMetadata, DataFieldMetadata> visuals) {
			super(visuals, DataRecordMetadata.class, DataFieldMetadata.class);
		}
		
		public String getText(Object element) {
			if (element instanceof DataFieldMetadata) {
				DataFieldMetadata metadata = (DataFieldMetadata)element;
				return metadata.getLabel();
			}
			else if (element instanceof DataRecordMetadata) {
				DataRecordMetadata metadata = (DataRecordMetadata)element;
				return metadata.getLabel();
			}
			
			return null;
		}
		
	}
	
	/**
	 * Renders field nullability as "true" or "false"; records get null, leaving their cell blank.
	 */
	public static class NullableLabelProvider extends MetadataLabelProvider<DataRecordMetadata, DataFieldMetadata> {

		public NullableLabelProvider(MetadataVisuals<DataRecordMetadata, DataFieldMetadata> visuals) {
			super(visuals, DataRecordMetadata.class, DataFieldMetadata.class);
		}
		
		public String getText(Object element) {
			if (element instanceof DataFieldMetadata) {
				DataFieldMetadata metadata = (DataFieldMetadata)element;
				return String.valueOf(metadata.isNullable());
			}
			
			return null;
		}
		
	}
	
	/**
	 * Only fields have a format here; records and anything else get null.
	 */
	public static class FormatLabelProvider extends MetadataLabelProvider<DataRecordMetadata, DataFieldMetadata> {

		public FormatLabelProvider(MetadataVisuals<DataRecordMetadata, DataFieldMetadata> visuals) {
			super(visuals, DataRecordMetadata.class, DataFieldMetadata.class);
		}
		
		public String getText(Object element) {
			if (element instanceof DataFieldMetadata) {
				DataFieldMetadata metadata = (DataFieldMetadata)element;
				return metadata.getFormat();
			}
			
			return null;
		}
		
	}
	
	/**
	 * Both fields and records report a locale string.
	 */
	public static class LocaleLabelProvider extends MetadataLabelProvider<DataRecordMetadata, DataFieldMetadata> {

		public LocaleLabelProvider(MetadataVisuals<DataRecordMetadata, DataFieldMetadata> visuals) {
			super(visuals, DataRecordMetadata.class, DataFieldMetadata.class);
		}
		
		public String getText(Object element) {
			if (element instanceof DataFieldMetadata) {
				DataFieldMetadata metadata = (DataFieldMetadata)element;
				return metadata.getLocaleStr();
			}
			else if (element instanceof DataRecordMetadata) {
				DataRecordMetadata metadata = (DataRecordMetadata)element;
				return metadata.getLocaleStr();
			}
			
			return null;
		}
		
	}
	
	/**
	 * Both fields and records report their description.
	 */
	public static class DescriptionLabelProvider extends MetadataLabelProvider<DataRecordMetadata, DataFieldMetadata> {

		public DescriptionLabelProvider(MetadataVisuals<DataRecordMetadata, DataFieldMetadata> visuals) {
			super(visuals, DataRecordMetadata.class, DataFieldMetadata.class);
		}
		
		public String getText(Object element) {
			if (element instanceof DataFieldMetadata) {
				DataFieldMetadata metadata = (DataFieldMetadata)element;
				return metadata.getDescription();
			}
			else if (element instanceof DataRecordMetadata) {
				DataRecordMetadata metadata = (DataRecordMetadata)element;
				return metadata.getDescription();
			}

			return null;
		}
		
	}	
	
	/**
	 * Builds the name and type columns with equal weight (50 each) and minimum widths of 100 and
	 * 150, so spare width splits evenly between them.
	 */
	public class SimpleColumnFactory implements ColumnProvider {

		public TreeViewerColumn[] createColumns(TreeViewer treeViewer, TreeColumnLayout layout) {
			final TreeColumn pnameColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(pnameColumn, new ColumnWeightData(50, 100));
			pnameColumn.setText(JFaceMessages.DataRecordMetadataTreeViewer_field_name.toString());
			final TreeViewerColumn nameColumn = new TreeViewerColumn(treeViewer, pnameColumn);
			nameColumn.setLabelProvider(new NameLabelProvider(getVisualsProvider()));

			final TreeColumn pvalueColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(pvalueColumn, new ColumnWeightData(50, 150));
			pvalueColumn.setText(JFaceMessages.DataRecordMetadataTreeViewer_field_type.toString());
			final TreeViewerColumn typeColumn = new TreeViewerColumn(treeViewer, pvalueColumn);
			typeColumn.setLabelProvider(new TypeLabelProvider(getVisualsProvider()));

			return new TreeViewerColumn[] { nameColumn, typeColumn };
		}
	}
	
	/**
	 * Name is weighted 17 and the six others 16 each, 113 in total, so name takes about 15% of
	 * spare width (17/113) and every other column about 14% (16/113). Every column except name has
	 * a minimum of 150.
	 */
	public class FullColumnFactory implements ColumnProvider {

		public TreeViewerColumn[] createColumns(TreeViewer treeViewer, TreeColumnLayout layout) {
			final TreeColumn pnameColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(pnameColumn, new ColumnWeightData(17, 100));
			pnameColumn.setText(JFaceMessages.DataRecordMetadataTreeViewer_field_name.toString());
			final TreeViewerColumn nameColumn = new TreeViewerColumn(treeViewer, pnameColumn);
			nameColumn.setLabelProvider(new NameLabelProvider(getVisualsProvider()));

			final TreeColumn pvalueColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(pvalueColumn, new ColumnWeightData(16, 150));
			pvalueColumn.setText(JFaceMessages.DataRecordMetadataTreeViewer_field_type.toString());
			final TreeViewerColumn typeColumn = new TreeViewerColumn(treeViewer, pvalueColumn);
			typeColumn.setLabelProvider(new TypeLabelProvider(getVisualsProvider()));

			final TreeColumn plabelColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(plabelColumn, new ColumnWeightData(16, 150));
			plabelColumn.setText(JFaceMessages.DataRecordMetadataTreeViewer_field_label.toString());
			final TreeViewerColumn labelColumn = new TreeViewerColumn(treeViewer, plabelColumn);
			labelColumn.setLabelProvider(new LabelTextProvider(getVisualsProvider()));
			
			final TreeColumn pnullableColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(pnullableColumn, new ColumnWeightData(16, 150));
			pnullableColumn.setText(JFaceMessages.DataRecordMetadataTreeViewer_field_nullable.toString());
			final TreeViewerColumn nullableColumn = new TreeViewerColumn(treeViewer, pnullableColumn);
			nullableColumn.setLabelProvider(new NullableLabelProvider(getVisualsProvider()));

			final TreeColumn pformatColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(pformatColumn, new ColumnWeightData(16, 150));
			pformatColumn.setText(JFaceMessages.DataRecordMetadataTreeViewer_field_format.toString());
			final TreeViewerColumn formatColumn = new TreeViewerColumn(treeViewer, pformatColumn);
			formatColumn.setLabelProvider(new FormatLabelProvider(getVisualsProvider()));

			final TreeColumn plocaleColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(plocaleColumn, new ColumnWeightData(16, 150));
			plocaleColumn.setText(JFaceMessages.DataRecordMetadataTreeViewer_field_locale.toString());
			final TreeViewerColumn localeColumn = new TreeViewerColumn(treeViewer, plocaleColumn);
			localeColumn.setLabelProvider(new LocaleLabelProvider(getVisualsProvider()));

			final TreeColumn pdescriptionColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(pdescriptionColumn, new ColumnWeightData(16, 150));
			pdescriptionColumn.setText(JFaceMessages.DataRecordMetadataTreeViewer_field_description.toString());
			final TreeViewerColumn descriptionColumn = new TreeViewerColumn(treeViewer, pdescriptionColumn);
			descriptionColumn.setLabelProvider(new DescriptionLabelProvider(getVisualsProvider()));

			// The array order matches creation order: name, type, label, nullable, format, locale,
			// description.
			return new TreeViewerColumn[] { nameColumn, typeColumn, labelColumn, nullableColumn, formatColumn, localeColumn, descriptionColumn };
		}
		
	}	

	@Override
	protected MetadataHierarchy<DataRecordMetadata, DataFieldMetadata> createHierarchy() {
		// Each call copies the record's field array into a fresh LinkedList in array order, so
		// callers can change the collection without touching the record.
		return new MetadataHierarchy<DataRecordMetadata, DataFieldMetadata>() {

			public Collection<DataFieldMetadata> getFields(DataRecordMetadata metadata) {
				Collection<DataFieldMetadata> fields = new LinkedList<DataFieldMetadata>();
				Collections.addAll(fields, metadata.getFields());
				return fields;
			}
			
			// This maps a field to its owning record, the inverse of getFields.
			@Override
			public DataRecordMetadata getOwner(DataFieldMetadata dataFieldMetadata) {
				return dataFieldMetadata.getDataRecordMetadata();
			}
			
			// Names come straight from the metadata objects, the same values NameLabelProvider
			// shows.
			@Override
			public String getMetadataName(DataRecordMetadata metadata) {
				return metadata.getName();
			}
			
			@Override
			public String getFieldName(DataFieldMetadata dataFieldMetadata) {
				return dataFieldMetadata.getName();
			}
			
		};
	}
	
	/**
	 * A new factory is built on each call, chosen by simpleView as it stands at that moment.
	 */
	@Override
	protected ColumnProvider createColumnProvider() {
		if (simpleView) {
			return new SimpleColumnFactory();
		}
		return new FullColumnFactory();
	}
	

	
}
