/*
 * A modal dialog that shows a tree of schema type nodes, rooted at the given node, from which the
 * user picks one type to cast to. createDialogArea builds a filter text field above a one-column
 * tree viewer. The viewer gets its rows from TypeContentProvider, its labels from
 * TypeLabelProvider, and its visibility from TypeFilter, and each key release in the filter field
 * refreshes it. OK stays disabled until a row is selected. Pressing OK, or double-clicking a
 * selected row, stores the first selected node, which getSelectedType returns once the dialog has
 * closed.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.SchemaTreeNode;

import java.util.Collections;
import java.util.List;

import org.apache.xmlbeans.SchemaType;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SubtypeSelectionDialog extends TitleAreaDialog {
	/**
	 * Serves as the dialog's initial size and also sets the tree column width, 600 - 50 = 550
	 * pixels.
	 */
	private static final Point DEFAULT_SIZE = new Point(600, 700);

	private final SchemaTreeNode typeTree;
	private final SchemaType overridingSchemaType;
	
	private Text filterText;
	private TreeViewer treeViewer;
	
	/**
	 * Only okPressed assigns this, so it stays null when the dialog is cancelled or closed without
	 * a selection.
	 */
	private SchemaTreeNode selectedType;

	public SubtypeSelectionDialog(Shell parentShell, SchemaTreeNode typeTree, SchemaType oldOverridingSchemaType) {
		super(parentShell);
		this.typeTree = typeTree;
		this.overridingSchemaType = oldOverridingSchemaType;
	}
	
	/**
	 * Returns the selected value directly after the dialog is closed.
	 */
	public SchemaTreeNode getSelectedType() {
		return selectedType;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = new Composite(parent, SWT.TOP);
		content.setLayout(new GridLayout(1, false));
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite filterComposite = new Composite(content, SWT.TOP);
		filterComposite.setLayout(new GridLayout(2, false));
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label filterLabel = new Label(filterComposite, SWT.TOP);
		filterLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		filterLabel.setText("Filter types:");

		filterText = new Text(filterComposite, SWT.BORDER);
		// The tree viewer becomes the second child of content, so it sits in the row below the
		// filter composite.
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));		treeViewer = new TreeViewer(content);
		
		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		treeViewer.getTree().setLinesVisible(false);
		treeViewer.getTree().setHeaderVisible(false);
		
		TreeViewerColumn columnViewer = new TreeViewerColumn(treeViewer, SWT.TOP);
		columnViewer.getColumn().setResizable(true);
		// 50 pixels narrower than the initial dialog width, giving 550.
		columnViewer.getColumn().setWidth(DEFAULT_SIZE.x - 50);
		
		columnViewer.setLabelProvider(new TypeLabelProvider());

		treeViewer.setContentProvider(new TypeContentProvider());

		// FILTER
		treeViewer.addFilter(new TypeFilter());

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// OK is enabled only while the selection is non-empty; clearing the selection
				// disables it again.
				getButton(IDialogConstants.OK_ID).setEnabled(!event.getSelection().isEmpty());
			}
		});
		
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// A double-click acts as OK only when a row is actually selected, so an empty
				// selection cannot close the dialog.
				if (!treeViewer.getSelection().isEmpty())
					okPressed();
			}
		});

		// Wrapping the root in a one-element list makes getElements return the root node as the
		// single top-level row.
		treeViewer.setInput(Collections.singletonList(typeTree));
		// Expands the whole tree up front so that filtered leaves at any depth are visible without
		// manual expansion.
		treeViewer.expandAll();

		filterText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Refresh runs TypeFilter again against the current text; on key release the typed
				// character is already in the field.
				treeViewer.refresh();
			}
		});

		return content;
	}

	@Override
	protected Point getInitialSize() {
		return DEFAULT_SIZE;
	}

	@Override
	public void create() {
		super.create();

		setTitle("Select subtype");
		String message = "Select the type to cast to.";
		if (overridingSchemaType != null) {
			// Adds a second line that names the type currently overriding the node.
			message += "\n Current overriding type is " + overridingSchemaType.getName().toString();
		}
		setMessage(message, IMessageProvider.INFORMATION);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);

		// No row is selected when the dialog opens, so OK starts disabled until the selection
		// listener enables it.
		getButton(OK).setEnabled(false);
	}

	@Override
	protected void okPressed() {
		// Without a selection, selectedType keeps its current value; with a multi-row selection,
		// only the first element is kept.
		if(!treeViewer.getSelection().isEmpty())
			selectedType = (SchemaTreeNode) ((StructuredSelection)treeViewer.getSelection()).getFirstElement();
		super.okPressed();
	}

	/**
	 * Renders each node as its qualified name followed by its child count in counter style, so a
	 * node with 3 children shows "name (3) ".
	 */
	private class TypeLabelProvider extends StyledCellLabelProvider {
		@Override
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			if (element instanceof SchemaTreeNode) {
				StyledString text = new StyledString();
				text.append(((SchemaTreeNode)element).getQualifiedName());
				// Counts the keys of the child map; leaf nodes have 0 and get no suffix.
				int count = ((SchemaTreeNode)element).getChildren().keySet().size();
				if (count > 0)
					text.append(" ("+count+") ", StyledString.COUNTER_STYLER); 
				cell.setText(text.toString());
				cell.setStyleRanges(text.getStyleRanges());
			}
			super.update(cell);
		}
	}

	private class TypeContentProvider implements ITreeContentProvider {

		@Override
		public void dispose() {

		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}
		
		@Override
		public Object[] getElements(Object inputElement) {
			// Any input other than a List yields null.
			if(inputElement instanceof List<?>) {
				return ((List<?>) inputElement).toArray();
			} else return null;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			// Children come from the child map's values, in that map's iteration order.
			if(parentElement instanceof SchemaTreeNode 
					&& ((SchemaTreeNode)parentElement).getChildren().values() != null)
				return ((SchemaTreeNode)parentElement).getChildren().values().toArray();
			else return null;
		}

		@Override
		public Object getParent(Object element) {
			if(element instanceof SchemaTreeNode)
				return ((SchemaTreeNode)element).getParent();
				else return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if(element instanceof SchemaTreeNode 
					&& ((SchemaTreeNode)element).getChildren().values() != null)
			return !((SchemaTreeNode)element).getChildren().values().isEmpty();
			else return false;
			
		}

	}

	/**
	 * Only hides leaf nodes, meaning nodes with no children and a non-empty name, when the
	 * lowercase name does not contain the lowercase filter text. Nodes with children always stay
	 * visible. For example, the filter "addr" keeps a leaf "AddressType" and hides "PersonType".
	 * An empty filter shows every row.
	 */
	private class TypeFilter extends ViewerFilter {

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof SchemaTreeNode
					&& !StringUtils.isEmpty(filterText.getText())
					&& !StringUtils.isEmpty(((SchemaTreeNode) element).getQualifiedName())
					&& ((SchemaTreeNode) element).getChildren().isEmpty()) {

				String text = ((SchemaTreeNode) element).getQualifiedName().toLowerCase();
				String pattern = filterText.getText().toLowerCase();

				return text.contains(pattern);
			}

			return true;
		}

	}
}
