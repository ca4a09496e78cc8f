/*
 * Lists the output fields of a GraphMetadata's first record in a two-column table of name and
 * type. A "<new field>" placeholder row always comes first, except for dynamic metadata, which
 * shows a single message row instead. The name column takes a warning icon, red background and
 * tooltip from the editor's validator. The type column is edited through a decimal cell editor
 * whose changes go through the editor's command stack. The PropertyFilterHandler callbacks are
 * routed to mapping actions on the XmlMappingViewer, and several of them do nothing.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.SetPropertyCommand;
import com.tordarel.gui.jface.PropertyFilterHandler;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.editors.tree.reader.validation.ValidationResult;
import com.tordarel.gui.jface.tooltip.ViewerTooltipSupport;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.aldetec.util.string.StringUtils;

class PropertyDescriptorItem extends TableViewer implements PropertyFilterHandler {

	private final XmlMappingViewer mappingEditor;

	private static final ImageDescriptor WARNING_IMAGE_DESCRIPTOR;

	static {
		// Resolved once when the class loads, from the running workbench's shared images.
		WARNING_IMAGE_DESCRIPTOR = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_WARN_TSK);
	}

	private class TypeEditingSupport extends EditingSupport {

		public TypeEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		/**
		 * Every row reports itself editable, but getCellEditor returns null for the placeholder
		 * and message rows, so JFace opens no editor for them.
		 */
		protected boolean canEdit(Object element) {
			return true;
		}

		protected CellEditor getCellEditor(Object element) {
			if (element instanceof FieldMetadata) {
				// A fresh decimal editor is made for each edit and created on this viewer's table.
				CellEditor cellEditor = TypeCellEditors.DECIMAL.getCellEditor(null);
				cellEditor.create(PropertyDescriptorItem.this.getTable());
				return cellEditor;
			}

			return null;
		}

		protected Object getValue(Object element) {
			if (element instanceof FieldMetadata) {
				FieldMetadata field = (FieldMetadata) element;
				// The type is read as the "type" property, an ExString, and its text is handed to
				// the editor; an unset property yields null.
				ExString propertyValue = (ExString) field.getPropertyValue("type");
				if (propertyValue == null) {
					return null;
				}
				return propertyValue.toString();
			}
			return null;
		}

		protected void setValue(Object element, Object value) {
			// The cast relies on only field rows getting a cell editor.
			FieldMetadata field = (FieldMetadata) element;

			String existingValue = null;
			ExString propertyValue = (ExString) field.getPropertyValue("type");
			if (propertyValue != null && !propertyValue.isNull()) {
				existingValue = propertyValue.toString();
			}

			// Nothing is recorded when both the old and the new type are empty, such as null
			// replaced by "".
			if (StringUtils.isEmpty(existingValue)
					&& (value == null || value instanceof String && StringUtils.isEmpty((String) value))) {
				return;
			}
			// An unchanged type is also ignored, so the command stack only receives real changes.
			if (existingValue != null && existingValue.equals(value)) {
				return;
			}

			// Goes through the editor's command stack instead of setting the property directly.
			mappingEditor.getCommandStack().execute(new SetPropertyCommand(field, "type", (String) value));

			// Refreshes just this row so the type column shows the new value.
			PropertyDescriptorItem.this.refresh(element);
		}

	}

	public PropertyDescriptorItem(Composite parent, XmlMappingViewer mappingEditor) {
		super(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE);

		this.mappingEditor = mappingEditor;

		getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		TableViewerColumn viewerColumn = new TableViewerColumn(this, SWT.NONE);
		viewerColumn.setLabelProvider(new NameLabelProvider());
		TableColumn column = viewerColumn.getColumn();
		column.setWidth(120);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText("Output field name");

		viewerColumn = new TableViewerColumn(this, SWT.NONE);
		viewerColumn.setLabelProvider(new TypeLabelProvider());
		viewerColumn.setEditingSupport(new TypeEditingSupport(this));
		column = viewerColumn.getColumn();
		column.setWidth(120);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText("Output field type");

		getTable().setHeaderVisible(true);

		ViewerTooltipSupport.enableFor(this);

		setContentProvider(new FieldContentProvider());

		// A null input makes the content provider return only the "<new field>" row.
		setInput(null);
	}

	private class NameLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof FieldMetadata) {
				FieldMetadata field = (FieldMetadata) element;
				ExString name = field.getName();
				if (name != null) {
					return name.toString();
				}
				return null;
			}
			// Non-field rows, the placeholder and the dynamic-metadata message, display their own
			// string.
			return element.toString();
		}

		@Override
		public Image getImage(Object element) {
			// Warns when the validator rejects the row's parent; the red background below comes
			// from a separate isValid check.
			if (!mappingEditor.getValidator().isParentValid(element)) {
				return IconRegistry.getImage(PropertyDescriptorItem.WARNING_IMAGE_DESCRIPTOR);
			}
			return super.getImage(element);
		}

		@Override
		public String getToolTipText(Object element) {
			// The tooltip shows the validation message when the target field is not VALID, and the
			// default tooltip otherwise.
			ValidationResult validationResult = mappingEditor.getValidator().validateTargetField(element);
			if (validationResult.getValidity() != ValidationResult.ValidityType.VALID) {
				return validationResult.getMessage();
			}
			return super.getToolTipText(element);
		}

		@Override
		public int getToolTipTimeDisplayed(Object object) {
			// Keeps the tooltip up for 100000 ms so long validation messages can be read.
			return 100000;
		}

		@Override
		public Color getBackground(Object element) {
			if (!mappingEditor.getValidator().isValid(element)) {
				return ColorConstants.red;
			}
			return super.getBackground(element);
		}

	}

	private class TypeLabelProvider extends ColumnLabelProvider {

		public String getText(Object element) {
			if (element instanceof FieldMetadata) {
				FieldMetadata field = (FieldMetadata) element;
				ExString type = field.getType();
				if (type != null) {
					return field.getType().toString();
				}
			}
			return null;
		}

	}

	private class FieldContentProvider implements IStructuredContentProvider {

		@SuppressWarnings("unused")
		public void dispose() {
		}

		@SuppressWarnings("unused")
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			Object[] elements;
			if (inputElement instanceof GraphMetadata) {
				GraphMetadata typedInput = (GraphMetadata) inputElement;
				// Dynamic metadata returns early with one message row and no placeholder.
				if (typedInput.isDynamic()) {
					return new Object[] { "<dynamic metadata - no fields available>" };
				} else {
					FieldMetadata fields = typedInput.getFields().get(0);
					// One extra slot for the placeholder: a record with 3 child fields gives an
					// array of 4, with the fields at positions 1 to 3.
					elements = new Object[fields.getChildFields().size() + 1];
					int i = 1;
					for (FieldMetadata field : fields.getChildFields()) {
						elements[i++] = field;
					}
				}
			} else {
				// Any other input, null included, yields just the placeholder row.
				elements = new Object[1];
			}
			// the first row is always the placeholder for a new field
			elements[0] = "<new field>";
			return elements;
		}
	};

	@Override
	public void enableFilter() {
		ISelection selection = getSelection();
		// Saved before the fields are added, so the same row position can be selected again
		// afterwards.
		int originalSelectionIndex = getTable().getSelectionIndex();
		if (selection instanceof StructuredSelection && !selection.isEmpty()) {
			List<FieldMetadata> fields = new ArrayList<FieldMetadata>();
			// Only FieldMetadata rows are passed on, so a selected placeholder row is dropped.
			for (Object sel : ((StructuredSelection) selection).toArray()) {
				if (sel instanceof FieldMetadata) {
					fields.add((FieldMetadata) sel);
				}
			}
			mappingEditor.addFields(fields.toArray(new FieldMetadata[fields.size()]));
			
			if (getTable() != null && getTable().getItemCount() > 1) {
				 // Keeps the old row index when it still exists and otherwise takes the last row:
				 // index 5 with 4 rows left selects 3.
				 int newSelectionIndex = getTable().getItemCount() > originalSelectionIndex ? originalSelectionIndex : getTable().getItemCount() - 1;
				 getTable().select(newSelectionIndex);
			}
		}
	}

	@Override
	public void showAll() {
		// The "show all" callback opens editing of the selected metadata.
		mappingEditor.editSelectedMetadata();
	}

	@Override
	public void disableFilter() {
	}

	@Override
	public void collapseAll() {
		// The "collapse all" callback removes the selected mapping.
		mappingEditor.unmapSelection();
	}

	@Override
	public void reset() {
		// The "reset" callback removes every mapping.
		mappingEditor.unmapAll();
	}

	@Override
	public void selectAll() {
	}

	@Override
	public void addItem() {
		// The "add item" callback asks the editor for a new field, passing "field".
		mappingEditor.resolveNewField("field");
	}

	@Override
	public void deselectAll() {
	}

	@Override
	public void expandAll() {
	}

	@Override
	public void clearFilters() {
		// The "clear filters" callback runs automatic field mapping.
		mappingEditor.autoMapFields();
	}

}
