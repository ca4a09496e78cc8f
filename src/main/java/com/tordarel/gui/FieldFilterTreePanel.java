/*
 * Adds a filter to a transformation editor tree that matches the FilterPanel's text against field
 * names and field type names. A port stays visible only if at least one of its fields passes,
 * found by running select on each field in turn. An empty or blank filter shows everything.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.transform.model.FieldTE;
import com.tordarel.gui.editors.transform.model.PortTE;
import com.tordarel.gui.editors.transform.model.TransformVariable;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.util.string.StringUtils;

/**
 * Provides creation of tree filter panel for transformation editor. 
 */
public class FieldFilterTreePanel extends FilterPanel {

    public FieldFilterTreePanel(Composite mainComposite, TreeViewer treeViewer) {
        super(mainComposite, treeViewer);
        treeViewer.addFilter(new FieldSearchFilter());
    }

    /**
     * Searches in field name and type, shows only ports with matching fields.
     */
    private class FieldSearchFilter extends ViewerFilter {

        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            
            // Re-read on every call, so each refresh uses the current text. A blank filter keeps
            // every element.
            if (StringUtils.isBlank(filterText.getText())) {
                return true;
            }
            
            if (element instanceof PortTE) {
                PortTE port = (PortTE) element;
                List<FieldTE> fields = port.getFieldsAsList(); 
                if (!fields.isEmpty()) {
                    for (FieldTE field : fields) {
                        // Reuses the field branch below, so a port shows as soon as any one of its
                        // fields matches.
                        if (select(viewer, port, field)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            if (element instanceof FieldTE) {
                FieldTE field = (FieldTE) element;
                // Trimmed and lowercased, so a filter of " Cust " matches a field named
                // "customerId".
                String filterString = filterText.getText().trim().toLowerCase();
                String name = field.getName().toLowerCase();
                if (name.contains(filterString)) {
                    return true;
                }
                // The field's type index selects its name from the type-name array. That name is
                // compared as it is, without lowercasing.
                String[] types = TransformVariable.getTypeNames(false);
                String description = types[field.getType()];
                return description.contains(filterString);
            }

            // While a filter is active, any element that is neither a port nor a field is hidden.
            return false;
        }
        

        @Override
        public boolean isFilterProperty(Object element, String property) {
            // Property changes never cause re-filtering; only a refresh applies new filter text.
            return false;
        }
    }

}
