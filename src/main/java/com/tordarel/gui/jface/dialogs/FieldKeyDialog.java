/*
 * Abstract base for title-area dialogs that show a record's fields as sortable keys in a tree or
 * table. createFieldKeys wraps each field of a DataRecordMetadata in a FieldKey, and FieldGroup
 * bundles FieldKeys under a parent name. FieldTreeContentProvider expands groups into their keys,
 * and the label providers render names and data types in two columns.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.editors.mapping.modular.DefaultColumnMappingLabelProvider;
import com.tordarel.gui.editors.mapping.modular.SourceContentProvider;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.enums.OrderEnum;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.joinKey.JoinKeyUtils;

public abstract class FieldKeyDialog extends TitleAreaDialog {
    public FieldKeyDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Produces one FieldKey per field, in the order getFields returns them; a record with no
     * fields yields an empty list.
     */
    protected List<FieldKey> createFieldKeys(DataRecordMetadata metadata) {
		List<FieldKey> fieldKeys = new LinkedList<FieldKey>();
		for (DataFieldMetadata fieldMetadata : metadata.getFields()) {
			fieldKeys.add(new FieldKey(fieldMetadata));
		}
		return fieldKeys;
	}

	protected class FieldKey {
        private DataFieldMetadata fieldMetadata;
        private String name;
        private int order;
        /**
         * Direction starts as the ascending shortcut and only changes when setOrder receives a
         * non-null enum.
         */
        private String shortCut = OrderEnum.ASC.getShortCut();

        public FieldKey(DataFieldMetadata fieldMetadata) {
            // Only element 1 of the split result is kept as the key name, and equals and hashCode
            // depend on that part alone.
            name = JoinKeyUtils.splitFieldName(fieldMetadata.getName())[1];
            this.fieldMetadata = fieldMetadata;
		}
        public DataFieldMetadata getFieldMetadata() {
			return fieldMetadata;
		}
        /**
         * Passing null for orderListComb updates the position while keeping the current direction
         * shortcut.
         */
        public void setOrder(int order, OrderEnum orderListComb) {
            this.order = order;
            this.shortCut = orderListComb == null ? shortCut : orderListComb.getShortCut();
        }
        public int getOrder() {
            return order;
        }
		public String getName() {
			return name;
		}
		public String getShortCut() {
			return shortCut;
		}
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }
        /**
         * Two keys built from different fields are equal if their split names match, which matters
         * in sets and in list lookups.
         */
        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof FieldKey)) {
                return false;
            }
            return name.equals( ((FieldKey) obj).getName() );
        }
	}

	protected class FieldTreeContentProvider implements SourceContentProvider {
		@Override
		public Object[] getElements(Object model) {
			// The model must already be an Object[]; any other type fails the cast.
			return (Object[]) model;
		}
		// --- for TreeContentProvider
		@Override
		public Object[] getChildren(Object parentElement) {
			// A one-element array holding a FieldGroup is expanded as that group, so a wrapped
			// group can serve as the tree root.
			if (parentElement instanceof Object[] && ((Object[]) parentElement).length == 1 && ((Object[]) parentElement)[0] instanceof FieldGroup) {
				return ((FieldGroup) ((Object[]) parentElement)[0]).getChildren().toArray();
			} else if (parentElement instanceof FieldGroup) {
				return ((FieldGroup) parentElement).getChildren().toArray();
			}
			// Everything else, including each FieldKey, is a leaf.
			return new Object[0];
		}
		@Override
		public Object getParent(Object element) {
			// no parents
			return null;
		}
		@Override
		public boolean hasChildren(Object element) {
			// Mirrors the cases in getChildren so the expand arrow matches them; a group reports
			// children even when its list is empty.
			if ((element instanceof Object[] && ((Object[]) element).length == 1 && ((Object[]) element)[0] instanceof FieldGroup) || (element instanceof FieldGroup)) {
				return true;
			} else {
				return false;
			}
		}
		// --- for drag and drop
		@Override
		public boolean canDrag(Object element) {
			// Only individual keys can be dragged; groups and root arrays cannot.
			return element instanceof FieldKey;
		}
	}
	protected class FieldGroup {
		private final String parentName;
		private final List<FieldKey> children;
		FieldGroup(String superFieldName, List<FieldKey> child) {
			this.parentName = superFieldName;
			// The caller's list is kept by reference, so later edits to it show up in the group.
			this.children = child;
		}
		public String getParentName() {
			return parentName;
		}
		public List<FieldKey> getChildren() {
			return children;
		}
	    @Override
	    public int hashCode() {
	        final int prime = 31;
	        int result = 1;
	        // Mixing in the enclosing dialog's hash keeps hashCode consistent with equals, which
	        // also compares dialogs.
	        result = prime * result + FieldKeyDialog.this.hashCode();
	        result = prime * result + ((parentName == null) ? 0 : parentName.hashCode());
	        return result;
	    }
	    @Override
	    public boolean equals(Object obj) {
	        if (this == obj)
	            return true;
	        if (obj == null)
	            return false;
	        // Classes are compared exactly, so an instance of a subclass never equals a plain
	        // FieldGroup.
	        if (getClass() != obj.getClass())
	            return false;
	        FieldGroup other = (FieldGroup) obj;
	        if (!getDialog().equals(other.getDialog()))
	            return false;
	        if (parentName == null) {
	            if (other.parentName != null)
	                return false;
	        } else if (!parentName.equals(other.parentName))
	            return false;
	        return true;
	    }
	    private FieldKeyDialog getDialog() {
	        return FieldKeyDialog.this;
	    }
	}

	protected abstract class MappingLabelProvider2 extends DefaultColumnMappingLabelProvider implements IFontProvider, ITableLabelProvider {
		@Override
		public void addListener(ILabelProviderListener listener) {
		}
		@Override
		public void dispose() {
		}
		@Override
		public boolean isLabelProperty(Object element, String property) {
			// Returning false means viewers never relabel an element because one of its properties
			// changed.
			return false;
		}
		@Override
		public void removeListener(ILabelProviderListener listener) {
		}
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof FieldKey) {
				DataFieldMetadata fieldMetadata = ((FieldKey) element).getFieldMetadata();
				if (columnIndex == 0) {
					// Column 0 shows the full metadata name, not the split name held in
					// FieldKey.name; every other column shows the data type text, rendered with
					// the container type.
					return fieldMetadata.getName();
				} else {
					return fieldMetadata.getDataType().toString(fieldMetadata.getContainerType());
				}
			} else if (element instanceof FieldGroup) {
				if (columnIndex == 0) {
					return ((FieldGroup) element).getParentName();
				} else {
					// A group has text only in its first column.
					return null;
				}
			} else {
				return null;
			}
		}
	}

	protected class FieldLabelProvider extends MappingLabelProvider2 {
		public FieldLabelProvider() {
			super();
		}
	}
}
