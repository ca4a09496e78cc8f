/*
 * Shows a CTL parse tree as an outline of imports, global variables and function declarations, and
 * moves the editor to the source line of a picked entry. createControl must run first: it builds
 * the tree viewer, wires both providers and the listeners, and shows a placeholder until setModel
 * supplies a root node. The editor and the outline each hold a flag (the editor's
 * selection-in-change flag and updatingSelection) so that a selection made on one side is not
 * echoed back from the other.
 */
package com.tordarel.gui.editors.ctl;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.aldetec.ctl.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.ctl.ASTnode.CLVFImportSource;
import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.ctl.ASTnode.CLVFVariableDeclaration;
import org.aldetec.ctl.ASTnode.Node;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.util.string.StringUtils;

public class CtlOutlinePage extends ContentOutlinePage {
	
	private static final Image FUNCTION_ICON = IconRegistry.getImage("icons/ctl/function.gif");
	private static final Image VARIABLE_ICON = IconRegistry.getImage("icons/ctl/variable.gif");
	private static final Image SOURCE_ICON = IconRegistry.getImage("icons/ctl/ctl_source.gif");
	/**
	 * Label of the placeholder element, shown while no parsed root node is available.
	 */
	private static final TextResource ERROR_TEXT = GraphEditor.getResources().createText("CTLOutlinePage.ErrorText", "Invalid transformation");
	
	/**
	 * Placeholder used both as the viewer's first input and as the single element getElements
	 * returns when rootNode is null; the label provider matches it by identity.
	 */
	private static final Object EMPTY_INPUT = new Object();

	private CTLEditor editor;
	private TreeViewer treeViewer;
	/**
	 * Read by getElements on every refresh; null means no model has been set, so the outline shows
	 * only the error placeholder.
	 */
	private SimpleNode rootNode;
	/**
	 * True only while selectNode pushes a selection into the tree, so highlightSelectedNode
	 * ignores the selection events that push fires.
	 */
	private boolean updatingSelection = false;
	
	public CtlOutlinePage(CTLEditor editor) {
		super();
		this.editor = editor;
	}

	/**
	 * Called from the editor side to mirror its position in the tree; treeViewer must already
	 * exist, so createControl has to run first.
	 */
	public void selectNode(SimpleNode node) {
		// The flag is set by highlightSelectedNode just before it moves the editor, so the
		// editor's resulting call lands here and is dropped once, and the flag is cleared.
		if (editor.isSelectionInChange()) {
			editor.setSelectionInChange(false);
			return;
		}
		updatingSelection = true;	
		treeViewer.setSelection(new StructuredSelection(node));
		treeViewer.refresh();
		updatingSelection = false;
	}

	@Override
	public void createControl(Composite parent) {
		// Builds the viewer only once; any later call leaves the existing viewer and its listeners
		// as they are.
		if (treeViewer == null) {
			super.createControl(parent);
			treeViewer = getTreeViewer();
			treeViewer.setLabelProvider(new OutlineLabelProvider());
			treeViewer.setContentProvider(new OutlineContentProvider());
			treeViewer.addDoubleClickListener(new IDoubleClickListener() {

				@Override
				public void doubleClick(DoubleClickEvent event) {
					highlightSelectedNode();
				}
			});
			treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					highlightSelectedNode();
				}
			});
			// Starts with the placeholder so the tree shows the error text until setModel supplies
			// a root node.
			treeViewer.setInput(EMPTY_INPUT);
		}
	}

	/**
	 * Runs on both double-click and selection change, and converts the picked node's line into a
	 * document offset for the editor.
	 */
	private void highlightSelectedNode() {
		if (updatingSelection) {
			return;
		}
		StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();
		if (selection.isEmpty()) {
			return;
		}
		// Stays 0 for a non-node element such as the placeholder, which makes the lookup below ask
		// for line -1, fail with BadLocationException and return without moving the editor.
		int lineNumber = 0;
		Object firstElement = selection.getFirstElement();
		if (firstElement instanceof SimpleNode) {
			SimpleNode simpleNode = (SimpleNode) firstElement;
			// lines in nodes start with 1, we need it to start with 0
			lineNumber = simpleNode.getLine();
		} 
		IDocument document = editor.getCTLSourceViewer().getDocument();
		int offset = 0;
		try {
			offset = document.getLineOffset(lineNumber - 1);
		} catch (BadLocationException e) {
			// on bad location, return without action
			return;
		}
		// Raised before the highlight so that the editor's echo back into selectNode is swallowed
		// and does not reset the tree.
		editor.setSelectionInChange(true);
		editor.setHighlightRange(offset, 0, true);
	}
	
	/**
	 * Needs createControl to have run; passing null makes getElements return only the placeholder.
	 */
	public void setModel(SimpleNode rootNode) {
		this.rootNode = rootNode;
		treeViewer.setInput(rootNode);
	}
	
	/**
	 * Top-level entries come from rootNode; only import nodes can be expanded, and they show the
	 * imports, variables and functions of the CLVFStart found among their children.
	 */
	private class OutlineContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof CLVFImportSource) {
				CLVFImportSource imp = (CLVFImportSource) parentElement;
				// Uses the first CLVFStart child; the children of that node are gathered the same
				// way as the top level.
				int childCount = imp.jjtGetNumChildren();
				for (int i = 0; i < childCount; i++) {
					Node child = imp.jjtGetChild(i);
					if (child instanceof CLVFStart) {
						List<Object> result = collectImports((CLVFStart) child);
						return result.toArray(new Object[result.size()]);
					}
				}
				// An import with no children at all gets an empty array, while one whose children
				// include no CLVFStart falls through to null.
				if (childCount == 0) {
					return new Object[0];
				}
			}
			return null;
		}

		@Override
		public Object getParent(Object element) {
			// No parent links are kept, so the viewer cannot walk upward from an element.
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof CLVFImportSource) {
				// getChildren may return null for an import whose children include no CLVFStart;
				// such an import has no children to show.
				Object[] children = getChildren(element);
				return children != null && children.length > 0;
			}
			return false;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (rootNode == null) {
				return new Object[] { EMPTY_INPUT };
			}
			List<Object> result = collectImports(rootNode);
			return result.toArray(new Object[result.size()]);
		}

		/**
		 * Despite its name, returns the direct import children first, then the variable
		 * declarations, then the function declarations, each group in source order; deeper nodes
		 * are not searched.
		 */
		private List<Object> collectImports(SimpleNode root) {
			List<Object> result = new ArrayList<Object>();
			int childrenCount = root.jjtGetNumChildren();
			for (int i = 0; i < childrenCount; i++) {
				Node child = root.jjtGetChild(i);
				if (child instanceof CLVFImportSource) {
					result.add(child);
				}
			}
			result.addAll(collectVariables(root));
			result.addAll(collectFunctions(root));
			return result;
		}

		private List<CLVFFunctionDeclaration> collectFunctions(SimpleNode parentNode) {
			List<CLVFFunctionDeclaration> result = new ArrayList<CLVFFunctionDeclaration>();
			int childrenCount = parentNode.jjtGetNumChildren();
			for (int i = 0; i < childrenCount; i++) {
				Node child = parentNode.jjtGetChild(i);
				if (child instanceof CLVFFunctionDeclaration) {
					result.add((CLVFFunctionDeclaration) child);
				}
			}
			return result;
		}

		private List<CLVFVariableDeclaration> collectVariables(SimpleNode parentNode) {
			List<CLVFVariableDeclaration> globalVariables = new ArrayList<CLVFVariableDeclaration>();
			int childrenCount = parentNode.jjtGetNumChildren();
			for (int i = 0; i < childrenCount; i++) {
				Node child = parentNode.jjtGetChild(i);
				if (child instanceof CLVFVariableDeclaration) {
					globalVariables.add((CLVFVariableDeclaration) child);
				}
			}
			return globalVariables;
		}

		@Override
		public void dispose() {
			// nop
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// nop
		}
		
	}
	
	private static class OutlineLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if (element == EMPTY_INPUT) {
				return ERROR_TEXT.toString();
			}
			if (element instanceof CLVFFunctionDeclaration) {
				CLVFFunctionDeclaration function = (CLVFFunctionDeclaration) element;
				// Builds a label such as name(params) from each formal parameter's name.
				String[] params = new String[function.getParamCount()];
				for (int i = 0; i < function.getParamCount(); i++) {
					params[i] = function.getFormalParameters()[i].name();
				}
				String paramString = StringUtils.stringArraytoString(params, ",");
				// A null join result still gives a label that ends in empty parentheses.
				return function.name + "(" + (paramString == null ? "" : paramString) + ")";
			} else if (element instanceof CLVFVariableDeclaration) {
				CLVFVariableDeclaration variable = (CLVFVariableDeclaration) element;
				return variable.getType().name() + " " + variable.getName();
			} else if (element instanceof CLVFImportSource) {
				CLVFImportSource imp = (CLVFImportSource) element;
				// Only the last path segment is kept, so an import of lib/util.ctl is shown as
				// "util.ctl" in quotes.
				Path path = new Path(imp.getSourceToImport());
				// show only filename
				String stringPath = path.lastSegment();
				return "\"" + stringPath + "\"";
			}
			return super.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof CLVFFunctionDeclaration) {
				return FUNCTION_ICON;
			} else if (element instanceof CLVFVariableDeclaration) {
				return VARIABLE_ICON;
			} else if (element instanceof CLVFImportSource) {
				return SOURCE_ICON;
			}
			return super.getImage(element);
		}
		
	}
}
