/*
 * Provides a tree panel that lists graph metadata records and their fields, built on
 * MetadataTreePanel. createHierarchy tells the base panel three things: a record's rows are the
 * child fields of its first field, a field's owner is its parent metadata, and ids name both.
 * createColumnProvider picks FullColumnFactory, which builds seven columns, each with its own
 * label provider. These are a name column with icons, a type column that decorates list and map
 * containers, and five attribute columns. Each attribute column shows a stored value, or falls
 * back to a grey italic default. The static helpers turn attribute values into strings and return
 * null when nothing is available.
 */
package com.tordarel.gui.jface;

import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.editors.metadata.type.attribute.NullableAttribute;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.util.Collection;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeColumn;
import org.aldetec.metadata.DataFieldContainerType;

public class GraphMetadataTreePanel extends MetadataTreePanel<GraphMetadata, FieldMetadata> {

	private final static String metadataIconPath = "icons/metadata-16.png";
	private final static String externalMetadataIconPath = "icons/metadata-external-16.png";
	/**
	 * Both icons are static, so they are fetched once when the class initializes and are shared by
	 * every panel and label provider.
	 */
	private static final Image metadataImage = IconRegistry.getImage(metadataIconPath.toString());	
	private static final Image externalMetadataImage = IconRegistry.getImage(externalMetadataIconPath.toString());	
	
	public GraphMetadataTreePanel(int style) {
		super(style, GraphMetadata.class, FieldMetadata.class);
	}
	
	/**
	 * Looks the attribute up by the descriptor's name in the field's properties and returns its
	 * string form. A null result means "no stored value", which AttributeLabelProvider uses to
	 * choose between the stored text and the default styling.
	 */
	protected static String getAttributeValue(FieldMetadata metadata, MetadataAttribute descriptor) {
		Object value = metadata.getPropertyValue(descriptor.getName());
		if (value != null) {
			return value.toString();
		}
		return null;
	}

	/**
	 * Asks the descriptor's default-value provider what this particular field would default to. It
	 * returns null when the descriptor has no provider or the provider yields null.
	 */
	protected static String getDefaultAttributeValue(MetadataAttribute descriptor, FieldMetadata fieldMetadata) {
		if (descriptor.getDefaultValueProvider() != null) {
			Object defaultValue = descriptor.getDefaultValueProvider().transform(fieldMetadata);
			if (defaultValue != null) {
				return defaultValue.toString();
			}
		}
		return null;
	}
	
    /**
     * Label provider for the name column, which handles both record rows and field rows.
     */
    public static class NameLabelProvider extends MetadataLabelProvider<GraphMetadata, FieldMetadata> {
    	
    	public NameLabelProvider(MetadataVisuals<GraphMetadata, FieldMetadata> visuals) {
    		super(visuals, GraphMetadata.class, FieldMetadata.class);
    	}

		@Override
		protected boolean hasImage(Object element) {
			return true;
		}
    	
		@Override
		public String getText(Object element) {
			// Records get their display name from MetadataUtils, while fields use their own name
			// property; any other element gets no text.
			if (element instanceof GraphMetadata) {
				GraphMetadata metadata = (GraphMetadata)element;
				return MetadataUtils.getName(metadata);
			}
			else if (element instanceof FieldMetadata) {
				FieldMetadata metadata = (FieldMetadata)element;
				return metadata.getName().getValue();
			}
			else {
				return null;
			}
		}

		@Override
		public Image getImage(Object element) {
			// An image from the base class's visuals takes priority. Only when it returns null
			// does a record fall back to the external or local icon, and fields are then left
			// without one.
			Image result = super.getImage(element);
			if (result != null) {
				return result;
			}
			else if (element instanceof GraphMetadata) {
				GraphMetadata metadata = (GraphMetadata)element;
				return (metadata.isExternal()) ? externalMetadataImage : metadataImage;
			}
			else {
				// FieldMetadata
				return null;
			}
		}
    	
    }
    
    public static class TypeLabelProvider extends MetadataLabelProvider<GraphMetadata, FieldMetadata> {
    	
    	public TypeLabelProvider(MetadataVisuals<GraphMetadata, FieldMetadata> visuals) {
    		super(visuals, GraphMetadata.class, FieldMetadata.class);
    	}
    	
		@Override
		public String getText(Object element) {
			if (element instanceof GraphMetadata) {
				// Record rows leave the type column blank instead of returning null.
				return "";
			}
			else if (element instanceof FieldMetadata) {
				// The result is the field's type decorated by its container. For example, type
				// "string" gives "string" for SINGLE, "string[]" for LIST and "map[string,
				// string]" for MAP. A missing container property counts as SINGLE.
				FieldMetadata metadata = (FieldMetadata)element;
				String result = metadata.getType().getValue();
				DataFieldContainerType fieldContainer = DataFieldContainerType.SINGLE;
				ExString containerProperty = metadata.getContainerType();
				if (containerProperty != null) {
					fieldContainer = DataFieldContainerType.fromString(containerProperty.getValue());
				}
				if (fieldContainer == DataFieldContainerType.LIST) {
					result += "[]";
				}
				else if (fieldContainer == DataFieldContainerType.MAP) {
					result = "map[string, " + result + "]";
				}
				return result;
			}
			else {
				return null;
			}
		}
    	
    }
    
	
    /**
     * Shows one attribute per column. The two flags decide whether field rows, record rows, or
     * both display it.
     */
    public static class AttributeLabelProvider extends MetadataLabelProvider<GraphMetadata, FieldMetadata> {
    	
    	// attribute descriptor
    	private MetadataAttribute descriptor;
		private boolean showForFields = true;
		private boolean showForGraphs = true;
		
    	public AttributeLabelProvider(MetadataVisuals<GraphMetadata, FieldMetadata> visuals, MetadataAttribute descriptor, boolean showForFields, boolean showForGraphs) {
    		super(visuals, GraphMetadata.class, FieldMetadata.class);
    		this.descriptor = descriptor;
    		this.showForFields = showForFields;
    		this.showForGraphs = showForGraphs;
    	}

		/**
		 * A record row shows the attribute of its first field, the same field whose children
		 * createHierarchy lists as the record's rows, so every record is expected to have at least
		 * one field. Row kinds switched off by the flags get null.
		 */
		protected String getValueFor(Object element) {
			if (showForFields && element instanceof FieldMetadata) {
				FieldMetadata metadata = (FieldMetadata)element;
				return GraphMetadataTreePanel.getAttributeValue(metadata, descriptor);
			}
			else if (showForGraphs && element instanceof GraphMetadata) {
				GraphMetadata metadata = (GraphMetadata)element;
				return GraphMetadataTreePanel.getAttributeValue(metadata.getFields().get(0), descriptor);
			}
			else {
				return null;
			}
		}
		
		@Override
		public String getText(Object element) {
			// A stored value wins. A field without one shows the descriptor's default, and a
			// record without one shows nothing.
			String result = getValueFor(element);
			if (result != null) {
				return result;
			}
			
			else if (element instanceof FieldMetadata) {
				return GraphMetadataTreePanel.getDefaultAttributeValue(this.descriptor, (FieldMetadata)element);    
			}
			else {
				return null;
			}
		}

		@Override
		public Color getForeground(Object element) {
			// Grey marks a field row whose text is a computed default, or empty, rather than a
			// stored value; every other row keeps the base colour.
			String result = getValueFor(element);
			if (result == null && element instanceof FieldMetadata) {
				return ColorConstants.lightGray;
			}
			else {
				return super.getForeground(element);
			}

		}

		
		@Override
		public Font getFont(Object element) {
			// Uses the same null test as getForeground, so default text is both grey and italic;
			// the italic font comes from the JFace font registry.
			String result = getValueFor(element);
			if (result == null && element instanceof FieldMetadata) {
				return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
			}
			else {
				return super.getFont(element);
			}
		}
    	
    }
	
	/**
	 * Builds the full column set in display order. ColumnWeightData takes a weight and a minimum
	 * width: name gets weight 17 with a 100 px minimum, and each other column gets 16 with 150 px.
	 * Out of a total weight of 113, that gives name about 15% of the spare width.
	 */
	public class FullColumnFactory implements MetadataTreePanel.ColumnProvider {

		@Override
		public TreeViewerColumn[] createColumns(TreeViewer treeViewer, TreeColumnLayout layout) {
			TreeColumn pnameColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(pnameColumn, new ColumnWeightData(17, 100));
			pnameColumn.setText(JFaceMessages.MetadataTreeViewer_field_name.toString());
			TreeViewerColumn nameColumn = new TreeViewerColumn(treeViewer, pnameColumn);
			nameColumn.setLabelProvider(new NameLabelProvider(getVisualsProvider()));

			TreeColumn pvalueColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(pvalueColumn, new ColumnWeightData(16, 150));
			pvalueColumn.setText(JFaceMessages.MetadataTreeViewer_field_type.toString());
			TreeViewerColumn typeColumn = new TreeViewerColumn(treeViewer, pvalueColumn);
			typeColumn.setLabelProvider(new TypeLabelProvider(getVisualsProvider()));

			TreeColumn plabelColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(plabelColumn, new ColumnWeightData(16, 150));
			plabelColumn.setText(JFaceMessages.MetadataTreeViewer_field_label.toString());
			TreeViewerColumn labelColumn = new TreeViewerColumn(treeViewer, plabelColumn);
			// Label, locale and description pass true for both flags, so record rows also show
			// their first field's value.
			labelColumn.setLabelProvider(new AttributeLabelProvider(getVisualsProvider(),AttributeConstants.LABEL,true,true));

			TreeColumn pnullableColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(pnullableColumn, new ColumnWeightData(16, 150));
			pnullableColumn.setText(JFaceMessages.MetadataTreeViewer_field_nullable.toString());
			TreeViewerColumn nullableColumn = new TreeViewerColumn(treeViewer, pnullableColumn);
			// Nullable and format are field-only, so their cells on record rows stay empty.
			nullableColumn.setLabelProvider(new AttributeLabelProvider(getVisualsProvider(),new NullableAttribute(),true,false));

			TreeColumn pformatColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(pformatColumn, new ColumnWeightData(16, 150));
			pformatColumn.setText(JFaceMessages.MetadataTreeViewer_field_format.toString());
			TreeViewerColumn formatColumn = new TreeViewerColumn(treeViewer, pformatColumn);
			formatColumn.setLabelProvider(new AttributeLabelProvider(getVisualsProvider(),AttributeConstants.FORMAT,true,false));

			TreeColumn plocaleColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(plocaleColumn, new ColumnWeightData(16, 150));
			plocaleColumn.setText(JFaceMessages.MetadataTreeViewer_field_locale.toString());
			TreeViewerColumn localeColumn = new TreeViewerColumn(treeViewer, plocaleColumn);
			localeColumn.setLabelProvider(new AttributeLabelProvider(getVisualsProvider(),AttributeConstants.LOCALE,true,true));

			TreeColumn pdescriptionColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
			layout.setColumnData(pdescriptionColumn, new ColumnWeightData(16, 150));
			pdescriptionColumn.setText(JFaceMessages.MetadataTreeViewer_field_description.toString());
			TreeViewerColumn descriptionColumn = new TreeViewerColumn(treeViewer, pdescriptionColumn);
			descriptionColumn.setLabelProvider(new AttributeLabelProvider(getVisualsProvider(),AttributeConstants.DESCRIPTION,true,true));

			// The array order matches the order in which the columns were added to the tree.
			return new TreeViewerColumn[]{nameColumn,typeColumn,labelColumn,nullableColumn,formatColumn,localeColumn,descriptionColumn};
		}

	}
	
	
	/**
	 * A reduced set with only name and type, split evenly by weight.
	 */
	public class BasicColumnFactory implements MetadataTreePanel.ColumnProvider {

			@Override
			public TreeViewerColumn[] createColumns(TreeViewer treeViewer, TreeColumnLayout layout) {
				TreeColumn pnameColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
				layout.setColumnData(pnameColumn, new ColumnWeightData(50, 100));
				pnameColumn.setText(JFaceMessages.MetadataTreeViewer_field_name.toString());
				TreeViewerColumn nameColumn = new TreeViewerColumn(treeViewer, pnameColumn);
				nameColumn.setLabelProvider(new NameLabelProvider(getVisualsProvider()));

				TreeColumn pvalueColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
				layout.setColumnData(pvalueColumn, new ColumnWeightData(50, 150));
				pvalueColumn.setText(JFaceMessages.MetadataTreeViewer_field_type.toString());
				TreeViewerColumn typeColumn = new TreeViewerColumn(treeViewer, pvalueColumn);
				typeColumn.setLabelProvider(new TypeLabelProvider(getVisualsProvider()));

				return new TreeViewerColumn[]{nameColumn,typeColumn};
			}

		}
	
	   
	
	@Override
	protected MetadataHierarchy<GraphMetadata, FieldMetadata> createHierarchy() {
		return new MetadataHierarchy<GraphMetadata, FieldMetadata>() {

			@Override
			public Collection<FieldMetadata> getFields(GraphMetadata metadata) {
				// The record's first field acts as a container, and its child fields become the
				// record's visible rows.
				return metadata.getFields().get(0).getChildFields();
			}

			@Override
			public GraphMetadata getOwner(FieldMetadata fieldMetadata) {
				return fieldMetadata.getParentMetadata();
			}

			@Override
			public String getMetadataName(GraphMetadata metadata) {
				return metadata.getId();
			}

			@Override
			public String getFieldName(FieldMetadata fieldMetadata) {
				return fieldMetadata.getId();
			}
			
		};
	}
	
	@Override
	protected ColumnProvider createColumnProvider() {
		// Panels of this class use the full seven-column layout.
		return new FullColumnFactory();
	}

}
