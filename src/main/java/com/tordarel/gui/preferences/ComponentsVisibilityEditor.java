/*
 * Edits and persists per-nature component visibility as one preference string of the form
 * "natureId:typeA,typeB;" repeated for each nature, listing the types hidden in that nature. The
 * editor builds a tree with categories as roots and components as children, plus one image-only
 * checkbox column per registered nature. Loading parses the string into each descriptor's
 * visibility flags and refreshes the tree; cell edits and the select/deselect buttons change those
 * flags directly, and storing serializes them back, so the descriptors hold the working state
 * between load and store. The static helpers also work without any controls.
 */
package com.tordarel.gui.preferences;

import com.tordarel.gui.GraphNatureRegistry;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.Nature;
import com.tordarel.gui.model.descriptors.CategoryInfo;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.utils.IconRegistry;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.aldetec.util.primitive.MultiValueMap;
import org.aldetec.util.string.StringUtils;

/**
 * Tree-viewer field editor for the visibility of components per graph nature.
 *
 * @see ComponentsListPreferencePage
 */
public class ComponentsVisibilityEditor extends FieldEditor {

	/**
	 * Separates the component types inside one nature's entry.
	 */
	public static final String COMMA_SEPARATOR = ",";
	/**
	 * Ends each nature's entry, including the last one.
	 */
	public static final String NATURE_SEPARATOR = ";";
	
	/**
	 * Descriptors shared with the caller; this editor mutates their visibility flags rather than
	 * keeping its own state.
	 */
	private List<ETLComponentDescriptor> components;
	
	private Tree tree;
	/**
	 * Kept as a field so adjustForNumColumns can widen it along with the tree.
	 */
	private Label restartLabel;
	
	private TreeViewer treeViewer;


	/**
	 * Creates the editor without controls, only holding the given components.
	 * @param components components whose visibility is edited
	 */
	ComponentsVisibilityEditor(List<ETLComponentDescriptor> components) {
		this.components = components;
	}
	
	ComponentsVisibilityEditor(String name, String labelText, Composite parent, List<ETLComponentDescriptor> components) {
		init(name, labelText);
		// components has to be set before createControl, which calls doFillIntoGrid and builds the
		// content provider from this list.
		this.components = components;
		createControl(parent);
	}
	
	/**
	 * Needs doFillIntoGrid to have run, since it casts the GridData set there on the tree and the
	 * restart label.
	 */
	@Override
	protected void adjustForNumColumns(int numColumns) {
	    ((GridData) tree.getLayoutData()).horizontalSpan = numColumns;
	    ((GridData) restartLabel.getLayoutData()).horizontalSpan = numColumns;
	}
	
	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		tree = new Tree(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd= new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = numColumns;
		tree.setLayoutData(gd);
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		
		treeViewer = new TreeViewer(tree);
		
		TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.NONE);
		column.getColumn().setText(GuiPreferencesMessages.ComponentsVisibilityEditor_component);
		// Fixed width for the name column; nature columns are packed to their headers below.
		column.getColumn().setWidth(350);
		column.setLabelProvider(new ComponentLabelProvider());

		// One content provider is shared by the viewer and every nature column, so category cells
		// aggregate over the same grouping the tree shows.
		ComponentsContentProvider componentsContentProvider = new ComponentsContentProvider(components);
		
		Collection<Nature> natures = GraphNatureRegistry.getInstance().getNatures();
		for (Nature nature: natures) {
			column = new TreeViewerColumn(treeViewer, SWT.NONE);
			column.getColumn().setText(nature.getName());
			column.getColumn().pack();
			VisibilityLabelProvider visibilityLabelProvider = new VisibilityLabelProvider(nature, componentsContentProvider);
			column.setLabelProvider(visibilityLabelProvider);
			// Each nature gets its own label provider, and the editing support reuses it to learn
			// which nature it edits and how a category's value is aggregated.
			column.setEditingSupport(new VisibilityEditingSupport(treeViewer, visibilityLabelProvider));
		}
		

		treeViewer.setContentProvider(componentsContentProvider);
		// Setting the input triggers inputChanged, which regroups the components by category and
		// refreshes the viewer.
		treeViewer.setInput(components);
		
		Button select = new Button(parent, SWT.NONE);
		select.setText(GuiPreferencesMessages.ComponentsVisibilityEditor_selectAll);
		// Both buttons set every component's flag in every nature at once, not just in one column.
		select.addSelectionListener(new SelectAllListener(true));
		
		Button deselect = new Button(parent, SWT.NONE);
		deselect.setText(GuiPreferencesMessages.ComponentsVisibilityEditor_deselectAll);
		deselect.addSelectionListener(new SelectAllListener(false));
		
		// Add info to inform user to restart TordaRel Designer to apply changes
		restartLabel = new Label(parent, SWT.NONE);
		restartLabel.setText(GuiPreferencesMessages.ComponentsVisibilityEditor_restartEditorToApply);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numColumns;
		restartLabel.setLayoutData(gd);
	}

	@Override
	protected void doLoad() {
		// false reads the current stored value; doLoadDefault passes true to read the registered
		// default instead.
		loadVisibility(false);
	}
	
	@Override
	protected void doLoadDefault() {
		loadVisibility(true);
	}
	
	public void loadVisibility(boolean defaultValue) {
		// Rewrites the descriptors' flags first, then refreshes so every checkbox image is
		// recomputed; it needs the tree built, so an editor made with the controlless constructor
		// cannot use it.
		applyStoredVisibility(this.getPreferenceStore(), components, defaultValue);
		treeViewer.refresh();
	}
	

	/**
	 * Static so the stored string can be applied to descriptors without building the editor. For
	 * each nature with an entry, every component is marked visible exactly when its type is absent
	 * from the listed types; a nature without an entry keeps its flags unchanged.
	 */
	public static void applyStoredVisibility(IPreferenceStore store, List<ETLComponentDescriptor> components, boolean defaultValue) {
		for (Nature nature: GraphNatureRegistry.getInstance().getNatures()) {
			String natureInvisibleComponents = readNatureValue(store, nature.getId(), defaultValue);
			if (natureInvisibleComponents != null) {
				// With "n1:Reader,Writer;" the entry for n1 yields Reader and Writer, hiding those
				// two types in n1 and showing all others.
				String[] invisible = natureInvisibleComponents.split(COMMA_SEPARATOR);
				for (ETLComponentDescriptor component: components) {
					component.setVisible(nature, StringUtils.findString(component.getType(), invisible) == -1);
				}
			}
		}
	}

	private static String readNatureValue(IPreferenceStore store, String natureID, boolean defaultValue) {
		String preferenceValue;
		if (defaultValue) {
			// The whole key, holding all natures, is read again for each nature the caller asks
			// about.
			preferenceValue = store.getDefaultString("invisibleComponents");
		} else {
			preferenceValue = store.getString("invisibleComponents");
		}
		String[] natureValues = preferenceValue.split(NATURE_SEPARATOR);
		for (String value: natureValues) {
			// The prefix includes the colon, so nature "a" does not match an entry for "ab".
			if (value.startsWith(natureEntryPrefix(natureID))) {
				return value.substring(natureEntryPrefix(natureID).length());
			}
		}
		// No entry for this nature: a warning naming the key is logged, and null tells the caller
		// to skip the nature.
		GuiPlugin.getDefault().getLog().log(new Status(IStatus.WARNING, GuiPlugin.getID(), MessageFormat.format(GuiPreferencesMessages.ComponentsVisibilityEditor_parsingPreferencesFailed, "invisibleComponents")));
		return null;
	}

	private static String natureEntryPrefix(String natureID) {
		// The colon separates the nature id from its type list.
		return natureID + ":";
	}

	@Override
	protected void doStore() {
		// Serializes the current flags, not the defaults.
		getPreferenceStore().setValue("invisibleComponents", buildPreferenceValue(components, false));
	}
	
	/**
	 * With defaultVisibility true the string is built from each descriptor's default flags instead
	 * of its current ones. Every nature gets an entry even when nothing is hidden: natures n1 and
	 * n2 with only type X hidden in n1 give "n1:X;n2:;".
	 */
	public static String buildPreferenceValue(List<ETLComponentDescriptor> components, boolean defaultVisibility) {
		StringBuilder sb = new StringBuilder();
		for (Nature nature: GraphNatureRegistry.getInstance().getNatures()) {
			boolean empty = true;
			sb.append(ComponentsVisibilityEditor.natureEntryPrefix(nature.getId()));
			for (ETLComponentDescriptor d: components) {
				boolean visible = defaultVisibility ? d.isDefaultVisible(nature) : d.isVisible(nature);
				if (!visible) {
					empty = false;
					sb.append(d.getType());
					sb.append(ComponentsVisibilityEditor.COMMA_SEPARATOR);
				}
			}
			if (!empty) {
				// Drops the trailing comma after the last hidden type; skipped when nothing was
				// appended, so the colon stays.
				sb.setLength(sb.length() - ComponentsVisibilityEditor.COMMA_SEPARATOR.length());
			}
			sb.append(ComponentsVisibilityEditor.NATURE_SEPARATOR);
		}
		return sb.toString();
	}
	
	@Override
	public int getNumberOfControls() {
		// The page sizes its grid from this count; the tree and the restart label span the full
		// width, each button takes one cell.
		return 4;	// tree, select all,  deselect all, restart info
	}

	/**
	 * Draws one nature column as a checkbox image with no text; a category cell shows the
	 * undefined image when its components disagree.
	 */
	private static class VisibilityLabelProvider extends ColumnLabelProvider {
		
		private Nature nature;
		private ComponentsContentProvider contentProvider;
		
		private static final Image CHECKED_IMAGE = IconRegistry.getImage("icons/trib-2-checked.png");
		private static final Image UNCHECKED_IMAGE = IconRegistry.getImage("icons/trib-3-unchecked.png");
		private static final Image UNDEFINED_IMAGE = IconRegistry.getImage("icons/trib-1-undefined.png");
		
		public VisibilityLabelProvider(Nature nature, ComponentsContentProvider componentsContentProvider) {
			this.nature = nature;
			this.contentProvider = componentsContentProvider;
		}
		
		@Override
		public String getText(Object element) {
			return null;
		}
		
		@Override
		public Image getImage(Object element) {
			if (element instanceof CategoryInfo) {
				Boolean visible = categoryVisibility((CategoryInfo) element);
				if (visible == null) {
					return UNDEFINED_IMAGE;
				}
				return visible ? CHECKED_IMAGE : UNCHECKED_IMAGE;
			} else if (element instanceof ETLComponentDescriptor) {
				ETLComponentDescriptor component = (ETLComponentDescriptor) element;
				return component.isVisible(nature) ? CHECKED_IMAGE : UNCHECKED_IMAGE;
			}
			return null;
		}
		
		/**
		 * Returns the common visibility of the category's components, or null if they differ.
		 */
		public Boolean categoryVisibility(CategoryInfo category) {
			// Starts unset and takes the first component's flag; any later mismatch returns null
			// at once, so visible, visible, hidden gives null. A category with no components also
			// yields null.
			Boolean visible = null;
			for (ETLComponentDescriptor component: contentProvider.getComponents(category)) {
				if (visible == null) {
					visible = component.isVisible(nature);
				} else if (component.isVisible(nature) != visible) {
					return null;
				}
			}
			return visible;
		}
		
		public Nature getNature() {
			return nature;
		}
		
		public ComponentsContentProvider getContentProvider() {
			return contentProvider;
		}
	};
	
	/**
	 * Fills the tree's first column; the else branches cast without checking, so every element has
	 * to be either a category or a descriptor.
	 */
	private static class ComponentLabelProvider extends ColumnLabelProvider {
		
		@Override
		public Image getImage(Object element) {
			if (element instanceof ETLComponentDescriptor) {
				return ((ETLComponentDescriptor) element).getSmallIcon();
			} else {
				return IconRegistry.getImage(((CategoryInfo) element).getIcon());
			}
		}
		
		@Override
		public String getText(Object element) {
			if (element instanceof CategoryInfo) {
				return ((CategoryInfo) element).getDisplayName();
			} else {
				return ((ETLComponentDescriptor) element).getName();
			}
		}
		
	};
	
	/**
	 * Makes every nature cell a checkbox editor that writes back into the descriptors.
	 */
	private static class VisibilityEditingSupport extends EditingSupport {
		
		private VisibilityLabelProvider labelProvider;
		
		
		private VisibilityEditingSupport(ColumnViewer viewer, VisibilityLabelProvider visibilityLabelProvider) {
			super(viewer);
			this.labelProvider = visibilityLabelProvider;
		}
		
		@Override
		protected CellEditor getCellEditor(Object element) {
			return new CheckboxCellEditor((Composite) getViewer().getControl());
		}
		
		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
		
		@Override
		protected Object getValue(Object element) {
			if (element instanceof CategoryInfo) {
				Boolean visible = labelProvider.categoryVisibility((CategoryInfo) element);
				// A mixed category reports true, so the checkbox toggles it to false and the whole
				// category becomes hidden.
				return visible != null ? visible : true;
			} else if (element instanceof ETLComponentDescriptor) {
				return ((ETLComponentDescriptor) element).isVisible(labelProvider.getNature());
			}
			return null;
		}
		
		@Override
		protected void setValue(Object element, Object value) {
			if (element instanceof CategoryInfo) {
				// Setting a category writes the value to each of its components and repaints their
				// rows.
				for (ETLComponentDescriptor component: labelProvider.getContentProvider().getComponents((CategoryInfo) element)) {
					component.setVisible(labelProvider.getNature(), (Boolean) value);
					getViewer().update(component, null);
				}
			} else if (element instanceof ETLComponentDescriptor) {
				ETLComponentDescriptor component = (ETLComponentDescriptor) element;
				component.setVisible(labelProvider.getNature(), (Boolean) value);
				// A component change can alter its category's aggregate image, so the parent row
				// is repainted too.
				getViewer().update(component.getCategory(), null);
			}
			// Repaints the edited row itself in both cases.
			getViewer().update(element, null);
		}
		
	}
	
	/**
	 * Groups descriptors by category for the tree: categories are the roots, kept by the
	 * LinkedHashMap in order of first appearance in the list, and components are their children.
	 */
	private static class ComponentsContentProvider implements ITreeContentProvider {
		
		private static final Object[] EMPTY_CHILDREN = new Object[0];
		
		private MultiValueMap<CategoryInfo, ETLComponentDescriptor> componentsByCategory = new MultiValueMap<>(new LinkedHashMap<>());
		
		
		ComponentsContentProvider(List<ETLComponentDescriptor> components) {
			for (ETLComponentDescriptor d: components) {
				componentsByCategory.putValue(d.getCategory(), d);
			}
		}
		
		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof CategoryInfo) {
				return getComponents((CategoryInfo) parentElement);
			} else {
				return EMPTY_CHILDREN;
			}
		}
		
		public ETLComponentDescriptor[] getComponents(CategoryInfo category) {
			// Copies the category's components into a new array for the viewer and the aggregate
			// checks.
			return componentsByCategory.get(category).toArray(new ETLComponentDescriptor[0]);
		}
		
		@Override
		public Object getParent(Object element) {
			if (element instanceof ETLComponentDescriptor) {
				return ((ETLComponentDescriptor) element).getCategory();
			}
			return null;
		}
		
		@Override
		public boolean hasChildren(Object element) {
			return element instanceof CategoryInfo;
		}
		
		@Override
		public Object[] getElements(Object inputElement) {
			// Ignores the input and returns the categories as roots, which matches getParent
			// giving null for them.
			return componentsByCategory.keySet().toArray();
		}
		
		@Override
		public void dispose() {
			// nothing to dispose
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Regroups from scratch whenever the viewer's input changes; a null input leaves the
			// tree empty.
			componentsByCategory.clear();
			if (newInput != null) {
				for (ETLComponentDescriptor d: (List<ETLComponentDescriptor>) newInput) {
					componentsByCategory.putValue(d.getCategory(), d);
				}
			}
			viewer.refresh();
		}
		
	}
	
	/**
	 * Inner class so it can reach the editor's components and viewer; it sets the flag for every
	 * registered nature, then refreshes the whole tree. Changes reach the store only when doStore
	 * runs.
	 */
	private class SelectAllListener extends SelectionAdapter {
		
		private boolean selectAll;
		
		private SelectAllListener(boolean select) {
			this.selectAll = select;
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			for (Nature nature : GraphNatureRegistry.getInstance().getNatures()) {
				for (ETLComponentDescriptor component: components) {
					component.setVisible(nature, selectAll);
				}
			}
			treeViewer.refresh();
		}
		
	}

}
