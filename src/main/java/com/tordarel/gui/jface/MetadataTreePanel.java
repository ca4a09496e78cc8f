/*
 * Shows metadata items of type M with their fields of type F in a JFace tree, or only the fields
 * when the FLAT option is set. A subclass supplies the hierarchy that links items to fields and
 * the column provider, and createControl builds the widgets. createControl must run before
 * setMetadata and every other method that uses the viewer. The content provider turns the
 * hierarchy into tree nodes, and the helper methods walk the created TreeItems to check, select
 * and expand them. In CHECKABLE mode, a listener copies check state down from a metadata item and
 * up from its fields.
 */
package com.tordarel.gui.jface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public abstract class MetadataTreePanel<M, F> {

	/** Main widget for this element */
	private TreeViewer viewer;

	/** Outer container; root widget managed by this element */
	private Composite container;

	/**
	 * Default used only until the constructor assigns the caller's flags.
	 */
	private int style = TreeOptions.SHOW_METADATA;

	private ColumnProvider columnProvider;
	private MetadataVisuals<M, F> visualsProvider;
	private MetadataHierarchy<M, F> hierarchy;

	/**
	 * Owned by the panel and passed as the viewer input; setMetadata refills this same list rather
	 * than replacing it.
	 */
	private List<M> rootMetadata = new LinkedList<M>();
	
	/**
	 * Generic types are erased at runtime, so these class objects do every instanceof test that
	 * tells metadata from fields.
	 */
	private Class<M> metadataClass;
	private Class<F> fieldClass;

	/**
	 * Bit flags combined with |, for example CHECKABLE | FLAT = 0x0006 gives a flat list of
	 * checkable fields.
	 */
	public interface TreeOptions {
		static final int SHOW_METADATA = 0x0001;
		static final int CHECKABLE = 0x0002;
		static final int FLAT = 0x0004;
		static final int SINGLE_SELECTION = 0x0008;
		static final int COMPARE_BY_IDENTITY = 0x0010;
	}

	public MetadataTreePanel(int style, Class<M> metadataClass, Class<F> fieldClass) {
		super();
		this.style = style;
		this.metadataClass = metadataClass;
		this.fieldClass = fieldClass;
	}

	/**
	 * Names returned here are what checkByName and selectByName match against.
	 */
	public interface MetadataHierarchy<M, F> {
		public Collection<F> getFields(M metadata);
		public M getOwner(F field);
		public String getMetadataName(M m);
		public String getFieldName(F f);
	}

	public void createControl(Composite parent) {

		container = new Composite(parent, SWT.NONE);
		container.setBackground(ColorConstants.blue);

		GridLayout mainLayout = new GridLayout(1, false);
		mainLayout.marginWidth = 0;
		mainLayout.marginHeight = 0;
		container.setLayout(mainLayout);
		GridData mainGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		container.setLayoutData(mainGridData);

		Composite treeViewerComposite = new Composite(container, SWT.NONE);
		treeViewerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// SINGLE or MULTI is added below depending on SINGLE_SELECTION.
		int treeStyle = SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION;
		if ((style & TreeOptions.CHECKABLE) != 0) {
			treeStyle |= SWT.CHECK;
		}

		if ((style & TreeOptions.SINGLE_SELECTION) != 0) {
			treeStyle |= SWT.SINGLE;
		} else {
			treeStyle |= SWT.MULTI;
		}
		
		final Tree tree = new Tree(treeViewerComposite, treeStyle);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		
		if ((style & TreeOptions.CHECKABLE) != 0) {
			// Check-box clicks arrive as Selection events with detail CHECK; other selections are
			// ignored here.
			tree.addListener(SWT.Selection, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					if (event.detail == SWT.CHECK) {
						// handle check/uncheck events
						TreeItem treeItem = (TreeItem)event.item;
						if (metadataClass.isInstance(event.item.getData())) {
							// if a metadata item is checked, all its fields are checked too
							setCheckedRecursive(treeItem, treeItem.getChecked());
						} else if (fieldClass.isInstance(event.item.getData())){
							// if any field is changed, parent should be updated to reflect all checked-ness
							TreeItem parentTreeItem = treeItem.getParentItem();
							// In flat mode fields are root items and have no parent item, so
							// nothing is propagated.
							if (parentTreeItem != null) {
								boolean shouldBeChecked = true;
								// The parent becomes checked only if every sibling is checked, for
								// example 2 of 3 checked fields leave it unchecked.
								for (TreeItem childItem: parentTreeItem.getItems()) {
									if (!childItem.getChecked())
										shouldBeChecked = false;
								}
								parentTreeItem.setChecked(shouldBeChecked);
							}
						}
					}
				}
			});
		}

		// The tree's composite is sized by this layout, and the column provider gets it so it can
		// assign column widths or weights.
		TreeColumnLayout layout = new TreeColumnLayout();

		treeViewerComposite.setLayout(layout);

		viewer = new TreeViewer(tree);
		
		// With identity comparison, two distinct but equal elements get separate tree items and
		// are found separately by selection.
		if ((style & TreeOptions.COMPARE_BY_IDENTITY) != 0) {
			// compare elements by identity
			viewer.setComparer(new IElementComparer() {
				
				@Override
				public int hashCode(Object element) {
					return element.hashCode();
				}
	
				// nodes are equal only if they are the same instance
				@Override
				public boolean equals(Object a, Object b) {
					return (a == b);
				}
			});
		}
		
		tree.pack();
		// A provider set through setColumnProvider before this call is kept; otherwise the
		// subclass creates one.
		if (columnProvider == null) {
			columnProvider = createColumnProvider();
		}
		columnProvider.createColumns(viewer, layout);

		// The hierarchy must exist before the content provider is installed, because every content
		// query goes through it.
		hierarchy = createHierarchy();
		viewer.setContentProvider(createContentProvider());
		
		viewer.expandAll();
	}

	/**
	 * In tree mode the roots are rootMetadata and each item's children are its fields; in flat
	 * mode the roots are all fields and nothing has children.
	 */
	protected ITreeContentProvider createContentProvider() {
		return new ITreeContentProvider() {

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public boolean hasChildren(Object element) {
				if (metadataClass.isInstance(element)) {
					Collection<F> children = hierarchy.getFields((M) element);
					// A null or empty field collection means no expand arrow for the item.
					return (children != null && children.size() > 0);
				} else
					return false;
			}

			@Override
			public Object getParent(Object element) {
				if (fieldClass.isInstance(element)) {
					return hierarchy.getOwner((F) element);
				} else
					return null;
			}

			@Override
			public Object[] getElements(Object inputElement) {
				if (isFlat()) {
					return collectFields(rootMetadata).toArray();
				} else
					return rootMetadata.toArray();
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				if (metadataClass.isInstance(parentElement)) {
					Collection<F> children = hierarchy.getFields((M) parentElement);
					return children.toArray();
				} else
					return null;
			}
		};
	}

	/**
	 * The viewer input stays the same list instance, and expandAll creates the child items that
	 * the TreeItem helpers below walk.
	 */
	public void setMetadata(Collection<M> metadata) {
		rootMetadata.clear();
		rootMetadata.addAll(metadata);
		viewer.setInput(rootMetadata);
		viewer.expandAll();
	}

	/**
	 * Fields are concatenated in metadata order, for example A{a1,a2} and B{b1} give [a1, a2, b1].
	 */
	protected Collection<F> collectFields(Collection<M> metadata) {
		Collection<F> fields = new LinkedList<F>();
		for (M m : metadata) {
			fields.addAll(hierarchy.getFields(m));
		}
		return fields;
	}

	protected abstract MetadataHierarchy<M, F> createHierarchy();
	
	protected abstract ColumnProvider createColumnProvider();

	public Control getControl() {
		return container;
	}

	public Tree getTree() {
		return viewer.getTree();
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	/**
	 * Sets the check mark on root items only, without touching their fields; in flat mode the
	 * roots are fields, so metadata rarely matches.
	 */
	public void selectMetadata(Collection<M> metadataToSelect) {
		TreeItem[] rootItems = viewer.getTree().getItems();
		for (TreeItem rootItem : rootItems) {
			if (metadataToSelect.contains(rootItem.getData())) {
				rootItem.setChecked(true);
			}
		}
	}

	/**
	 * Returns true as soon as any child or deeper descendant is checked.
	 */
	protected boolean hasCheckedDescendant(TreeItem item) {
		if (item.getItemCount() == 0)
			return false;
		for (TreeItem childItem : item.getItems()) {
			if (childItem.getChecked() || hasCheckedDescendant(childItem))
				return true;
		}
		return false;
	}

	public void expandAll() {
		viewer.expandAll();
	}

	public void updateExpansion() {
		TreeItem[] rootItems = viewer.getTree().getItems();
		for (TreeItem rootItem : rootItems) {
			updateItemExpansion(rootItem);
		}
	}

	/**
	 * An unchecked item with a checked descendant is expanded and its children are processed the
	 * same way; every other item is collapsed. For example, an unchecked item with one checked
	 * field opens, and a fully checked item closes.
	 */
	public void updateItemExpansion(TreeItem item) {
		if (!item.getChecked() && hasCheckedDescendant(item)) {
			item.setExpanded(true);
			for (TreeItem childItem : item.getItems()) {
				updateItemExpansion(childItem);
			}
		} else
			item.setExpanded(false);
	}

	/**
	 * Depth-first search over the item and its created descendants, stopping at the first item
	 * whose data is in fields.
	 */
	private boolean containsField(TreeItem item, Collection<F> fields) {
		if (fields.contains(item.getData()))
			return true;

		TreeItem[] children = item.getItems();
		if (children == null)
			return false;
		for (TreeItem child : children) {
			if (containsField(child, fields))
				return true;
		}
		return false;
	}

	/**
	 * Only root items are expanded or collapsed; deeper levels keep their state.
	 */
	public void expandToFields(Collection<F> fields) {
		for (TreeItem root : viewer.getTree().getItems()) {
			if (containsField(root, fields))
				root.setExpanded(true);
			else
				root.setExpanded(false);
		}
	}

	/**
	 * Applies the state to the item first, then recursively to every descendant.
	 */
	public void setCheckedRecursive(TreeItem item, boolean checked) {
		item.setChecked(checked);
		if (item.getItemCount() == 0)
			return;
		for (TreeItem childItem : item.getItems()) {
			setCheckedRecursive(childItem, checked);
		}
	}

	/**
	 * A metadata root matches by its own name and checks its whole subtree; in flat mode a field
	 * root matches by its owner's name.
	 */
	public void checkByName(Collection<String> metadataToSelect) {
		TreeItem[] rootItems = viewer.getTree().getItems();
		for (TreeItem rootItem : rootItems) {
			if (metadataClass.isInstance(rootItem.getData())) {
				if (metadataToSelect.contains(hierarchy.getMetadataName((M) rootItem.getData())))
					setCheckedRecursive(rootItem, true);
			}
			else if (fieldClass.isInstance(rootItem.getData())) {
				if (metadataToSelect.contains(hierarchy.getMetadataName(hierarchy.getOwner((F) rootItem.getData()))))
					setCheckedRecursive(rootItem, true);				
			}
		}
	}

	/**
	 * In flat mode there are no metadata nodes, so all fields of the given items are selected
	 * instead; true reveals the selection.
	 */
	public void setSelectedMetadata(Collection<M> metadataToSelect) {
		if (isFlat()) {
			viewer.setSelection(new StructuredSelection(collectFields(metadataToSelect)), true);
		} else {
			List<M> selection = new LinkedList<M>(metadataToSelect);
			viewer.setSelection(new StructuredSelection(selection), true);
		}
	}

	/**
	 * Only names of items currently in rootMetadata can match; unknown names are ignored.
	 */
	public void selectByName(Collection<String> metadataToSelect) {
		List<M> selection = new LinkedList<M>();
		for (M m: rootMetadata) {
			if (metadataToSelect.contains(hierarchy.getMetadataName(m)))
				selection.add(m);
		}
		setSelectedMetadata(selection);
	}

	/**
	 * With fieldSelectsMetadata, each selected field adds its owner, so two selected fields of one
	 * item add that item twice.
	 */
	public Collection<M> getSelectedMetadata(boolean fieldSelectsMetadata) {
		Collection<M> selection = new LinkedList<M>();
		IStructuredSelection viewerSelection = (IStructuredSelection) viewer.getSelection();
		for (Object element : viewerSelection.toList()) {
			if (fieldSelectsMetadata && fieldClass.isInstance(element)) {
				@SuppressWarnings("unchecked")
				F fieldMetadata = (F) element;
				selection.add(hierarchy.getOwner(fieldMetadata));
			} else if (metadataClass.isInstance(element)) {
				@SuppressWarnings("unchecked")
				M metadata = (M) element;
				selection.add(metadata);
			}
		}
		return selection;
	}

	private boolean isFlat() {
		return (style & TreeOptions.FLAT) != 0;
	}

	/**
	 * In tree mode only direct children of root items are read; checked metadata items are not
	 * returned themselves.
	 */
	public Collection<F> getCheckedFields() {
		Collection<F> selection = new LinkedList<F>();
		TreeItem[] rootItems = viewer.getTree().getItems();
		for (TreeItem rootItem : rootItems) {
			if (isFlat()) {
				if (rootItem.getChecked() && fieldClass.isInstance(rootItem.getData())) {
					selection.add((F) rootItem.getData());
				}
			} else {
				for (TreeItem childItem : rootItem.getItems()) {
					if (childItem.getChecked() && fieldClass.isInstance(childItem.getData())) {
						selection.add((F) childItem.getData());
					}
				}
			}
		}
		return selection;
	}

	/**
	 * With metadataSelectsFields, a selected item adds all its fields, so an item selected
	 * together with one of its own fields yields that field twice.
	 */
	public Collection<F> getSelectedFields(boolean metadataSelectsFields) {
		List<F> selection = new LinkedList<F>();
		IStructuredSelection viewerSelection = (IStructuredSelection) viewer.getSelection();
		for (Object element : viewerSelection.toList()) {
			if (fieldClass.isInstance(element)) {
				selection.add((F) element);
			} else if (metadataSelectsFields && metadataClass.isInstance(element)) {
				@SuppressWarnings("unchecked")
				M metadata = (M) element;
				selection.addAll(hierarchy.getFields(metadata));
			}
		}
		return selection;
	}

	/**
	 * Root metadata first, then all their fields, so that updateView reaches every node.
	 */
	protected Object[] getTreeElements() {
		List<Object> elements = new ArrayList<Object>();
		elements.addAll(rootMetadata);
		elements.addAll(collectFields(rootMetadata));
		return elements.toArray();
	}

	/**
	 * Updates the labels of all metadata and field elements of the tree.
	 * Lightweight alternative to refreshView()
	 */
	public void updateView() {
		// A null property array makes the viewer update each element's whole label.
		viewer.update(getTreeElements(), null);
	}

	/**
	 * Refreshes this tree by reacquiring its contents from the content provider.
	 * Expensive alternative to updateView()
	 */
	public void refreshView() {
		viewer.refresh();
	}

	public ColumnProvider getColumnProvider() {
		return columnProvider;
	}

	public void setColumnProvider(ColumnProvider metadataColumnProvider) {
		this.columnProvider = metadataColumnProvider;
	}

	public MetadataVisuals<M, F> getVisualsProvider() {
		return visualsProvider;
	}

	public void setVisualsProvider(MetadataVisuals<M, F> metadataVisualsProvider) {
		this.visualsProvider = metadataVisualsProvider;
	}

	/**
	 * Each styling query is passed on to visuals according to whether the element is metadata or a
	 * field; with no visuals, or any other element, it returns null and the tree's default is
	 * used.
	 */
	public static class MetadataLabelProvider<M, F> extends ColumnLabelProvider {

		private MetadataVisuals<M, F> visuals;
		private Class<M> metadataClass;
		private Class<F> fieldClass;

		public MetadataLabelProvider(MetadataVisuals<M, F> visualsProvider, Class<M> metadataClass, Class<F> fieldClass) {
			super();
			this.visuals = visualsProvider;
			this.metadataClass = metadataClass;
			this.fieldClass = fieldClass;
		}

		/**
		 * Returns false here, so getImage gives null until a subclass overrides this for the
		 * elements that should show an image.
		 */
		protected boolean hasImage(Object element) {
			return false;
		}

		@Override
		public Font getFont(Object element) {
			if (visuals == null)
				return null;
			if (metadataClass.isInstance(element)) {
				return visuals.getMetadataFont((M) element);
			} else if (fieldClass.isInstance(element)){
				return visuals.getFieldFont((F) element);
			} else {
				return null;
			}
		}

		@Override
		public Color getBackground(Object element) {
			if (visuals == null)
				return null;
			if (metadataClass.isInstance(element)) {
				return visuals.getMetadataBackground((M) element);
			} else if (fieldClass.isInstance(element)){
				return visuals.getFieldBackground((F) element);
			} else {
				return null;
			}
		}

		@Override
		public Color getForeground(Object element) {
			if (visuals == null)
				return null;
			if (metadataClass.isInstance(element)) {
				return visuals.getMetadataForeground((M) element);
			} else if (fieldClass.isInstance(element)){
				return visuals.getFieldForeground((F) element);
			} else {
				return null;
			}
		}

		@Override
		public Image getImage(Object element) {
			if (visuals == null || !hasImage(element))
				return null;
			if (metadataClass.isInstance(element)) {
				return visuals.getMetadataImage((M) element);
			} else if (fieldClass.isInstance(element)){
				return visuals.getFieldImage((F) element);
			} else {
				return null;
			}
		}
	}

	public interface MetadataVisuals<M, F> {
		Color getMetadataForeground(M metadata);
		Color getMetadataBackground(M metadata);
		Font getMetadataFont(M metadata);
		Image getMetadataImage(M metadata);

		Color getFieldForeground(F field);
		Color getFieldBackground(F field);
		Font getFieldFont(F field);
		Image getFieldImage(F field);
	}
	
	/**
	 * Returns null for every query, which leaves the tree's default colours, fonts and no images.
	 */
	public static class NullMetadataVisuals<M,F> implements MetadataVisuals<M, F> {
	
		@Override
		public Color getMetadataForeground(M graphMetadata) {
			return null;
		}
	
		@Override
		public Color getMetadataBackground(M graphMetadata) {
			return null;
		}
	
		@Override
		public Font getMetadataFont(M graphMetadata) {
			return null;
		}
	
		@Override
		public Image getMetadataImage(M graphMetadata) {
			return null;
		}
	
		@Override
		public Color getFieldForeground(F fieldMetadata) {
			return null;
		}

		@Override
		public Color getFieldBackground(F fieldMetadata) {
			return null;
		}

		@Override
		public Font getFieldFont(F fieldMetadata) {
			return null;
		}
	
		@Override
		public Image getFieldImage(F fieldMetadata) {
			return null;
		}
	}

	/**
	 * Implementations create the viewer's columns and register them with the given layout;
	 * createControl calls this once.
	 */
	public interface ColumnProvider {
		TreeViewerColumn[] createColumns(TreeViewer viewer, TreeColumnLayout layout);
	}
}
