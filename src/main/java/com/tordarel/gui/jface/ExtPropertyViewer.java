/*
 * Shows the child entries of a root IPropertySheetEntry in an editable two-column tree, Property
 * and Value, grouped under category rows. setInput and setRootEntry give the current input array
 * to the root entry. refresh then rebuilds the category map from the root's children, leaving out
 * expert entries while the filter is on, reloads the tree and expands it. The content provider
 * reads that map. The label providers style the rows and show default hints for empty values. The
 * editing support gets cell editors from the entries and commits them through the root entry.
 * Every refresh, including the one each toggle method runs, needs a root entry to be set first.
 */
package com.tordarel.gui.jface;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.ComponentPropertyEditor;
import com.tordarel.gui.editors.metadata.StringPropertyDescriptor;
import com.tordarel.gui.jface.tooltip.ViewerTooltipSupport;
import com.tordarel.gui.jface.viewers.CyclicComboCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.descriptors.ComponentCategories;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;
import com.tordarel.gui.propertytoolkit.ElementPropertyDescriptor;
import com.tordarel.gui.propertytoolkit.PropertyLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.draw2d.GridData;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.views.properties.IPropertySheetEntry;

/**
 * Wraps a TreeViewer instead of extending it: the selection methods go to the inner tree viewer,
 * and the composite around it is the control given to clients.
 */
public class ExtPropertyViewer extends Viewer {

	private TreeViewer treeViewer;
	/**
	 * Parent of the tree and the control returned by getControl, so callers place this composite
	 * in their layouts, not the tree.
	 */
	private Composite container;

	/**
	 * Never null: setInput stores an empty array for null, and this array is what the root entry
	 * receives as its values.
	 */
	private Object[] input = new Object[0];
	private IPropertySheetEntry rootEntry;
	/**
	 * Maps each category name to its category. It is rebuilt from scratch on every refresh and
	 * read by the content provider, and stays null until the first refresh.
	 */
	private Map<String, PropertyCategory> categories;
	private ListenerList listeners = new ListenerList();
	/**
	 * When false, the tree shows the entries of all categories as one flat top-level list, still
	 * in category order.
	 */
	private boolean categoriesShown = true;
	/**
	 * When true, rebuildCategories leaves out entries whose filter ids include the expert filter
	 * id.
	 */
	private boolean expertFiltered = false;

	/**
	 * Static, so every instance shares these fonts. They are created once, with the height of the
	 * first viewer's tree font, and are used for category names (bold) and hint values (italic).
	 */
	private static Font boldFont;
	private static Font italicFont;

	public ExtPropertyViewer(Composite parent) {
		createControls(parent, SWT.NONE);
	}

	public ExtPropertyViewer(Composite parent, int style) {
		createControls(parent, style);
	}

	/**
	 * Builds the container, the tree and its two columns, then the shared fonts. Each constructor
	 * calls it exactly once.
	 */
	private void createControls(Composite parent, int style) {
		container = new Composite(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		container.setLayout(gridLayout);
		// Single selection with full-row highlight.
		treeViewer = new TreeViewer(container, SWT.FULL_SELECTION | SWT.SINGLE);
		treeViewer.setLabelProvider(new PropertyLabelProvider());
		treeViewer.setContentProvider(new TreeContentProvider());
		// Fires the tree's selection events again from this viewer, so listeners registered on
		// this Viewer see the tree's selection changes.
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				fireSelectionChanged(event);
			}
		});
		// Turns on the label providers' getToolTipText for tree cells; with RECREATE the tooltip
		// is rebuilt each time it is shown.
		ViewerTooltipSupport.enableFor(treeViewer, ToolTip.RECREATE);
		Tree tree = treeViewer.getTree();
		final GridData treeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tree.setLayoutData(treeLayoutData);
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		TreeViewerColumn propertyColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
		propertyColumn.setLabelProvider(new NameColumnLabelProvider());
		TreeColumn column = propertyColumn.getColumn();
		column.setText("Property");
		column.setResizable(true);

		TreeViewerColumn valueColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
		valueColumn.setLabelProvider(new ValueColumnLabelProvider());
		// Only the Value column gets editing support, so the Property column stays read-only.
		valueColumn.setEditingSupport(new ValueEditingSupport(treeViewer));
		column = valueColumn.getColumn();
		column.setText("Value");
		column.setResizable(true);

		TreeColumnLayout columnLayout = new TreeColumnLayout();
		// The weights 30 and 70 split the width 30:70, and each column keeps at least 150 pixels
		// and stays resizable. A 500-pixel tree gives columns of 150 and 350.
		columnLayout.setColumnData(propertyColumn.getColumn(), new ColumnWeightData(30, 150, true));
		columnLayout.setColumnData(valueColumn.getColumn(), new ColumnWeightData(70, 150, true));

		// Replaces the GridLayout set above. A TreeColumnLayout has to be the layout of the tree's
		// parent for the column weights to apply.
		container.setLayout(columnLayout);

		Font baseFont = treeViewer.getTree().getFont();

		// The fonts are created only while still null, so later viewers reuse them even when their
		// own tree font has a different height.
		if (boldFont == null) {
			boldFont = new Font(null, "My Bold", baseFont.getFontData()[0].getHeight(), SWT.BOLD);
		}
		if (italicFont == null) {
			italicFont = new Font(null, "My Italic", baseFont.getFontData()[0].getHeight(), SWT.ITALIC);
		}
	}

	@Override
	public Control getControl() {
		return container;
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	public void setInput(Object newInput) {
		if (newInput == null) {
			this.input = new Object[0];
		} else {
			// Non-null input has to be an Object[]; any other type throws ClassCastException here.
			this.input = (Object[]) newInput;
		}
		// Until a root entry is set, the input is only stored, and setRootEntry passes it on
		// later.
		if (rootEntry != null) {
			rootEntry.setValues(this.input);
			refresh();
		}
	}

	/**
	 * root must be non-null. It gets the current input right away, and a full refresh follows.
	 */
	public void setRootEntry(IPropertySheetEntry root) {
		rootEntry = root;
		rootEntry.setValues(input);
		refresh();
	}

	/**
	 * Groups the root's children by category name. Within a category, entries keep the order
	 * getChildEntries returns them in, and the HashMap accepts a null category name as a key.
	 */
	private void rebuildCategories() {
		IPropertySheetEntry[] childEntries = rootEntry.getChildEntries();
		categories = new HashMap<String, PropertyCategory>();
		for (IPropertySheetEntry entry : childEntries) {
			// With the filter on, an entry is dropped only when its filter array exists and
			// contains the expert id; entries with null filters always stay.
			if (expertFiltered && entry.getFilters() != null && Arrays.asList(entry.getFilters()).contains(IPropertySheetEntry.FILTER_ID_EXPERT)) {
				continue;
			}
			String categoryName = entry.getCategory();
			PropertyCategory entryCategory = categories.get(categoryName);
			if (entryCategory == null) {
				PropertyCategory category = new PropertyCategory(categoryName);
				category.getEntries().add(entry);
				categories.put(categoryName, category);
			} else {
				entryCategory.getEntries().add(entry);
			}
		}
	}

	/**
	 * Returns the default hint of the entry's property; if the property has no
	 * static hint, the hint provider is asked for the component being edited.
	 */
	private static String computeDefaultHint(IPropertySheetEntry entry) {
		// Precondition: the entry is an ElementPropertySheetEntry whose getDescriptor is an
		// ElementPropertyDescriptor, or a ClassCastException is thrown.
		ElementPropertySheetEntry myEntry = (ElementPropertySheetEntry) entry;
		ElementPropertyDescriptor descriptor = (ElementPropertyDescriptor) myEntry.getDescriptor();
		PropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor();
		String value = propertyDescriptor.getDefaultHint();
		if (value == null) {
			DefaultHintProvider hintProvider = propertyDescriptor.getDefaultHintProvider();
			if (hintProvider != null) {
				ElementPropertySheetEntry parent = myEntry.getParent();
				if (parent == null) {
					return null;
				}
				// Only the parent's first value counts. If it is not a ComponentPropertyEditor,
				// the result stays null even when a provider exists.
				Object[] values = parent.getValues();
				if (values == null || values.length == 0) {
					return null;
				}
				Object firstValue = values[0];

				if (firstValue instanceof ComponentPropertyEditor) {
					ComponentPropertyEditor data = (ComponentPropertyEditor) firstValue;
					ETLComponent component = data.getComponent();
					value = hintProvider.getDefaultHint(component);
				}
			}
		}
		return value;
	}

	public Object getInput() {
		return input;
	}

	public IPropertySheetEntry getRootEntry() {
		return rootEntry;
	}

	/**
	 * Top level is the sorted categories, or their entries when categories are hidden. A
	 * category's children are its entries, and an entry's children are its own child entries.
	 */
	private class TreeContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof PropertyCategory) {
				PropertyCategory category = (PropertyCategory) parentElement;
				List<IPropertySheetEntry> properties = category.getEntries();
				return properties.toArray(new IPropertySheetEntry[properties.size()]);
			} else if (parentElement instanceof IPropertySheetEntry) {
				IPropertySheetEntry entry = (IPropertySheetEntry) parentElement;
				return entry.getChildEntries();
			}
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof IPropertySheetEntry) {
				IPropertySheetEntry entry = (IPropertySheetEntry) element;
				// Looks up the parent by the entry's category name in the map from the last
				// refresh; returns null when that name is not in the map.
				return categories.get(entry.getCategory());
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof PropertyCategory) {
				PropertyCategory category = (PropertyCategory) element;
				// rebuildCategories creates a category only together with its first entry, so
				// every category it builds reports children.
				return !category.getEntries().isEmpty();
			} else if (element instanceof IPropertySheetEntry) {
				IPropertySheetEntry entry = (IPropertySheetEntry) element;
				return entry.hasChildEntries();
			}
			return false;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			List<PropertyCategory> values = new ArrayList<PropertyCategory>(categories.values());
			// Orders categories by their index in ComponentCategories, so indexes 0 and 2 put the
			// first category above the second. Collections.sort is stable, so categories with
			// equal indexes keep the HashMap's iteration order, which is unspecified.
			Collections.sort(values, new Comparator<PropertyCategory>() {
				@Override
				public int compare(PropertyCategory o1, PropertyCategory o2) {
					int index1 = ComponentCategories.indexOf(o1.getName());
					int index2 = ComponentCategories.indexOf(o2.getName());
					return Integer.valueOf(index1).compareTo(index2);
				}
			});
			// Flat mode joins each category's entries in the sorted category order.
			if (!categoriesShown) {
				List<IPropertySheetEntry> entries = new ArrayList<IPropertySheetEntry>();
				for (PropertyCategory category : values) {
					entries.addAll(category.getEntries());
				}
				return entries.toArray();
			}
			return values.toArray(new PropertyCategory[values.size()]);
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Category rows show their name in bold. Entry rows show their display name, and PropertyEntry
	 * rows also take icon, colors and tooltip from the entry.
	 */
	private class NameColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof PropertyCategory) {
				PropertyCategory category = (PropertyCategory) element;
				return category.getName();
			} else if (element instanceof IPropertySheetEntry) {
				IPropertySheetEntry entry = (IPropertySheetEntry) element;
				return entry.getDisplayName();
			}
			return null;
		}

		@Override
		public Font getFont(Object element) {
			if (element instanceof PropertyCategory) {
				return boldFont;
			}
			return null;
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof PropertyEntry) {
				PropertyEntry entry = (PropertyEntry) element;
				return entry.getIcon();
			}
			return null;
		}

		@Override
		public String getToolTipText(Object element) {
			// Joins the display name, the attribute name in brackets for string descriptors, then
			// a blank line and the display value. Name Delimiter, attribute sep and value ; give
			// "Delimiter [sep] " followed by two newlines and ";".
			if (element instanceof PropertyEntry) {
				PropertyEntry entry = (PropertyEntry) element;
				String result = "";
				result += entry.getDisplayName();
				if (entry.getDescriptor() instanceof StringPropertyDescriptor) {
					result += " [";
					result += ((StringPropertyDescriptor) entry.getDescriptor()).getAttribute().getName();
					result += "] ";
				}
				String tooltip = entry.getDisplayValue();
				if (!StringUtils.isEmpty(tooltip)) {
					result += "\n\n" + tooltip;
				}
				return result;
			} else if (element instanceof ElementPropertySheetEntry) {
				ElementPropertySheetEntry entry = (ElementPropertySheetEntry) element;
				String result = "";
				result += entry.getDisplayName();
				result += " [";
				result += ((ElementPropertyDescriptor) entry.getDescriptor()).getPropertyDescriptor().getName();
				result += "] ";
				return result;
			}

			return null;
		}

		@Override
		public Color getBackground(Object element) {
			if (element instanceof PropertyEntry) {
				return ((PropertyEntry) element).getDefaultColor();
			}
			return null;
		}

		@Override
		public Color getForeground(Object element) {
			if (element instanceof PropertyEntry) {
				return ((PropertyEntry) element).getCustomColor();
			}
			return null;
		}
	}

	/**
	 * Prints the value. For an element entry with an empty value it prints the default hint
	 * instead, in dark gray italics, and it cuts long texts.
	 */
	private static class ValueColumnLabelProvider extends ColumnLabelProvider {
		/**
		 * Cell text and value tooltips are cut to 500 characters plus the ellipsis, so a
		 * 620-character value shows as 503 characters.
		 */
		private static final int MAX_TEXT_LENGTH = 500;
		private static final String ELLIPSIS = "...";

		@Override
		public String getText(Object element) {
			if (element instanceof PropertyCategory) {
				return "";
			} else if (element instanceof IPropertySheetEntry) {
				IPropertySheetEntry entry = (IPropertySheetEntry) element;
				String value = entry.getValueAsString();
				StringBuilder sb = new StringBuilder();

				// An empty value falls back to the default hint only for
				// ElementPropertySheetEntry; other entries then show an empty string.
				if (!StringUtils.isEmpty(value)) {
					sb.append(value);

				} else if (entry instanceof ElementPropertySheetEntry) {
					String hint = computeDefaultHint(entry);
					if (!StringUtils.isEmpty(hint)) {
						sb.append(hint);
					}
				}

				if (sb.length() > MAX_TEXT_LENGTH) {
					sb.setLength(MAX_TEXT_LENGTH);
					sb.append(ELLIPSIS);
				}
				return sb.toString();
			}
			return null;
		}

		@Override
		public Color getForeground(Object element) {
			if (element instanceof ElementPropertySheetEntry) {
				ElementPropertySheetEntry entry = (ElementPropertySheetEntry) element;
				String value = entry.getValueAsString();
				// Uses the same test as getFont, so a hint is drawn dark gray exactly when getText
				// shows it. System colors belong to the display, and callers must not dispose
				// them.
				if (StringUtils.isEmpty(value) && !StringUtils.isEmpty(computeDefaultHint(entry))) {
					return Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
				}
			}
			if (element instanceof PropertyEntry) {
				Color color = ((PropertyEntry) element).getCategoryColor();
				if (color == null) {
					color = ((PropertyEntry) element).getCustomColor();
				}
				return color;
			}
			return null;
		}

		@Override
		public Color getBackground(Object element) {
			if (element instanceof PropertyEntry) {
				Color color = ((PropertyEntry) element).getCategoryTextColor();
				if (color == null) {
					color = ((PropertyEntry) element).getDefaultColor();
				}
				return color;
			}
			return null;
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof IPropertySheetEntry) {
				IPropertySheetEntry entry = (IPropertySheetEntry) element;
				return entry.getImage();
			}
			return null;
		}

		@Override
		public String getToolTipText(Object element) {
			if (element instanceof IPropertySheetEntry) {
				IPropertySheetEntry entry = (IPropertySheetEntry) element;
				String value;
				if (entry instanceof ElementPropertySheetEntry) {
					// Element entries take their tooltip from getDescription, falling back to the default
					// hint. Other entries use the value string.
					value = ((ElementPropertySheetEntry) entry).getDescription();
					if (StringUtils.isEmpty(value)) {
						value = computeDefaultHint(entry);
					}
				} else {
					value = entry.getValueAsString();
				}

				// Empty or null values give no tooltip. A 600-character description becomes its
				// first 500 characters plus the ellipsis.
				if (!StringUtils.isEmpty(value)) {
					if (value.length() <= MAX_TEXT_LENGTH) {
						return value;
					}
					return value.substring(0, MAX_TEXT_LENGTH) + ELLIPSIS;
				}
			}
			return null;
		}

		@Override
		public Font getFont(Object element) {
			if (element instanceof ElementPropertySheetEntry) {
				ElementPropertySheetEntry entry = (ElementPropertySheetEntry) element;
				String value = entry.getValueAsString();
				// computeDefaultHint runs again here, as in getText and getForeground, so one
				// empty cell may ask the hint provider several times per paint.
				if (StringUtils.isEmpty(value) && !StringUtils.isEmpty(computeDefaultHint(entry))) {
					return italicFont;
				}
			}

			if (element instanceof PropertyEntry) {
				return ((PropertyEntry) element).getCategoryFont();
			}
			return null;
		}
	}

	/**
	 * The entry supplies its own cell editor, and a commit goes through the root entry followed by
	 * a tree refresh.
	 */
	private final class ValueEditingSupport extends EditingSupport {
		private ValueEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected boolean canEdit(Object element) {
			// Every entry row is editable and category rows are not; an edit still starts only
			// when getCellEditor returns non-null.
			return element instanceof IPropertySheetEntry;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			if (element instanceof IPropertySheetEntry) {
				IPropertySheetEntry entry = (IPropertySheetEntry) element;
				// The entry creates the editor with the tree as its parent; a null editor means
				// the cell opens no editor.
				CellEditor editor = entry.getEditor(treeViewer.getTree());
				if (editor != null) {
					// After the editor applies its value, the whole tree is refreshed, not just
					// the edited row.
					editor.addListener(new ICellEditorListener() {
						@Override
						public void editorValueChanged(boolean oldValidState, boolean newValidState) {
						}

						@Override
						public void cancelEditor() {
						}

						@Override
						public void applyEditorValue() {
							treeViewer.refresh();
						}
					});

				}
				// When the cyclic combo reports that its items changed, the tree is refreshed and
				// null is returned, so this activation opens no editor.
				if (editor instanceof CyclicComboCellEditor) {
					if (((CyclicComboCellEditor) editor).refreshItems()) {
						treeViewer.refresh();
						editor = null;
					}
				}
				return editor;
			}
			return null;
		}

		@Override
		protected Object getValue(Object element) {
			// Reads the starting value from the editor that getCellEditor returns. That call runs
			// the same combo check again and adds another listener. Returns null when there is no
			// editor.
			CellEditor editor = getCellEditor(element);
			return editor == null ? null : editor.getValue();
		}

		@Override
		protected void setValue(Object element, Object value) {
			if (element instanceof IPropertySheetEntry) {
				IPropertySheetEntry entry = (IPropertySheetEntry) element;
				// The new value replaces the entry's values as a one-element array, then only that
				// row is refreshed.
				entry.setValues(new Object[] { value });
				treeViewer.refresh(element);
			}
		}

		/**
		 * JFace's default implementation calls setValue with the editor value. This override
		 * instead has the root entry apply the pending editor value, then refreshes the whole tree
		 * and gives focus back to it.
		 */
		@Override
		protected void saveCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
			rootEntry.applyEditorValue();
			treeViewer.refresh();
			treeViewer.getControl().setFocus();
		}
	}

	/**
	 * A named group of entries. getEntries returns the list itself, which rebuildCategories adds
	 * to.
	 */
	private static class PropertyCategory {
		private String name;
		private List<IPropertySheetEntry> entries = new ArrayList<IPropertySheetEntry>();

		public PropertyCategory(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public List<IPropertySheetEntry> getEntries() {
			return entries;
		}
	}

	public ISelection getSelection() {
		return treeViewer.getSelection();
	}

	void addViewerListener(CellEditorListener listener) {
		listeners.add(listener);
	}

	void removeViewerListener(CellEditorListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Both toggles only set the flag and refresh; getElements reads the flag when the tree
	 * reloads.
	 */
	public void showCategories() {
		categoriesShown = true;
		refresh();
	}

	public void hideCategories() {
		categoriesShown = false;
		refresh();
	}

	/**
	 * Hides the entries flagged as expert properties.
	 */
	public void enableFilter() {
		// Takes effect through refresh, which rebuilds the categories without expert entries.
		expertFiltered = true;
		refresh();
	}

	public void disableFilter() {
		expertFiltered = false;
		refresh();
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public void onFocus() {
	}

	public void onBlur() {
	}

	public void onClose() {
	}

	@Override
	public void refresh() {
		// Categories are rebuilt first, so the content provider sees the new grouping when the
		// tree reloads.
		rebuildCategories();
		// Redraw stays off while the tree reloads and expands, so it paints once at the end.
		treeViewer.getControl().setRedraw(false);

		// The root entry applies any pending editor value before the input is set again.
		rootEntry.applyEditorValue();

		// Setting the root as input again makes the tree fetch its elements anew; expandAll then
		// opens every category and nested entry.
		treeViewer.setInput(rootEntry);
		treeViewer.refresh();
		treeViewer.expandAll();
		treeViewer.getControl().setRedraw(true);
	}

	public void setSelection(ISelection selection, boolean reveal) {
		treeViewer.setSelection(selection, reveal);
	}

}
