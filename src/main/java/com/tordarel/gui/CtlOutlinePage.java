/*
 * Shows the top-level structure of a parsed CTL transformation as an outline tree. setInput stores
 * the parser's root node and resets the viewer input. The content provider then lists imports,
 * variable declarations and function declarations from that root, and an import expands into the
 * nodes of its own parsed source. Choosing a tree item moves the editor's highlight to that node's
 * line. revealNode does the reverse, selecting a node from the editor side. Two guards keep the
 * two directions from triggering each other: the local selectionSyncing flag and the editor's
 * selection-in-change flag.
 */
package com.tordarel.gui;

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
import org.aldetec.interpreter.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.interpreter.ASTnode.CLVFImportSource;
import org.aldetec.interpreter.ASTnode.CLVFStart;
import org.aldetec.interpreter.ASTnode.CLVFVarDeclaration;
import org.aldetec.interpreter.ASTnode.Node;
import org.aldetec.interpreter.ASTnode.SimpleNode;
import org.aldetec.interpreter.TransformLangParser;
import org.aldetec.util.string.StringUtils;

/**
 * CtlOutlineView tree structure for CTL editor
 */
public class CtlOutlinePage extends ContentOutlinePage {

    private static final Image functionIcon = IconRegistry.getImage("icons/ctl/function.gif");
    private static final Image variableIcon = IconRegistry.getImage("icons/ctl/variable.gif");
    private static final Image sourceIcon = IconRegistry.getImage("icons/ctl/ctl_source.gif");

    /**
     * Label shown for the placeholder element while no root node is set.
     */
    private static final TextResource errorText = GraphEditor.getResources().createText(
            "CTLOutlinePage.ErrorText", "Invalid transformation");

    /**
     * Used as the initial viewer input, and as the only element while no root node is set.
     */
    private static final Object placeholderElement = new Object();

    private CTLTextEditor editor;

    private TreeViewer treeViewer;

    /**
     * Root of the parsed transformation; getElements reads it rather than the viewer input.
     */
    private SimpleNode rootNode;

    /**
     * Kept with the root; setInput passes it to the viewer as the new input.
     */
    private TransformLangParser parser;
    
    /**
     * True while revealNode changes the tree selection, so the selection listener does not jump
     * the editor back.
     */
    private boolean selectionSyncing = false;

    public CtlOutlinePage(final CTLTextEditor editor) {
        this.editor = editor;
    }

    /**
     * Reveal given CTL node in the tree
     */
    public void revealNode(SimpleNode node) {
    	// When the editor flag is set, this editor move came from gotoSelectedLine. The flag is
    	// cleared and the tree is left as it is, so the two sides do not keep reselecting each
    	// other.
    	if (editor.isSelectionInChange()) {
    		editor.setSelectionInChange(false);
    		return;
    	}
    	selectionSyncing = true;
    	treeViewer.setSelection(new StructuredSelection(node));
    	treeViewer.refresh();
    	selectionSyncing = false;
    }

    @Override
    public void createControl(final Composite parent) {
        // The tree is built only on the first call; later calls leave the existing viewer as it
        // is.
        if (treeViewer == null) {
            super.createControl(parent);
            treeViewer = getTreeViewer();
            treeViewer.setLabelProvider(new OutlineLabelProvider());
            treeViewer.setContentProvider(new OutlineContentProvider());
            treeViewer.addDoubleClickListener(new IDoubleClickListener() {
                
                @Override
                public void doubleClick(DoubleClickEvent event) {
                	gotoSelectedLine();
                }
            });
            // A single click moves the editor just as a double-click does.
            treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					gotoSelectedLine();
				}
			});
            treeViewer.setInput(placeholderElement);
            setFocus();
        }
    }
    
    private void gotoSelectedLine() {
    	// Skips selection changes caused by revealNode.
    	if (selectionSyncing)
    		return;
        StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();
        if (selection.isEmpty())
            return;
        Object firstElement = selection.getFirstElement();
        // Stays 0 for anything that is not a SimpleNode, such as the placeholder. The lookup of
        // line -1 then fails and the method returns without moving the editor.
        int lineNumber = 0;
        if (firstElement instanceof SimpleNode) {
            SimpleNode simpleNode = (SimpleNode) firstElement;
            lineNumber = simpleNode.getLineNumber();
        }
        IDocument document = editor.getCTLViewer().getDocument();
        int offset = 0;
        try {
            offset = document.getLineOffset(lineNumber - 1);
        } catch (BadLocationException e) {
        	return;
        }
        // The flag is set before the highlight moves, so the resulting revealNode call sees it and
        // returns early.
        editor.setSelectionInChange(true);        
        editor.setHighlightRange(offset, 0, true);
    }

    /**
     * Set new root node and initialize tree structure from it.
     * @param parser
     * @param rootNode
     */
    public void setInput(TransformLangParser parser, SimpleNode rootNode) {
        this.rootNode = rootNode;
        this.parser = parser;
        // Handing the viewer a different input object makes it query getElements again, which then
        // reads the new rootNode.
        treeViewer.setInput(parser);
    }

    private class OutlineContentProvider implements ITreeContentProvider {

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        }

        @Override
        public Object[] getElements(final Object inputElement) {
            if (rootNode == null) {
                return new Object[] { placeholderElement };
            }
            // Items appear in groups, imports first, then variables, then functions. Within each
            // group they keep source order.
            List<Object> result =  collectNodes(rootNode);
            return result.toArray(new Object[result.size()]);
        }

		/**
		 * Looks only at the direct children of the given node, so nested declarations are not
		 * listed.
		 */
		private List<Object> collectNodes(final SimpleNode root) {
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

        private List<CLVFFunctionDeclaration> collectFunctions(final SimpleNode parentNode) {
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

        private List<CLVFVarDeclaration> collectVariables(SimpleNode parentNode) {
        	List<CLVFVarDeclaration> result = new ArrayList<CLVFVarDeclaration>();
    		int childrenCount = parentNode.jjtGetNumChildren();
            for (int i = 0; i < childrenCount; i++) {
                Node child = parentNode.jjtGetChild(i);
                if (child instanceof CLVFVarDeclaration) {
                	result.add((CLVFVarDeclaration) child);
                }
            }
            return result;
        }


        @Override
        public Object[] getChildren(final Object parentElement) {
            // An import expands into the top-level items of the first CLVFStart child found under
            // it.
            if (parentElement instanceof CLVFImportSource) {
                CLVFImportSource imp =  (CLVFImportSource) parentElement;
            	int childCount = imp.jjtGetNumChildren();
                for (int i = 0; i < childCount; i++) {
                	Node child = imp.jjtGetChild(i);
                	if (child instanceof CLVFStart) {
                		List<Object> result = collectNodes(((CLVFStart) child));
                		return result.toArray(new Object[result.size()]);
                	}
                }
            }
            // hasChildren only calls getChildren for imports, so this null is never dereferenced
            // there. An import without a CLVFStart child also reaches it, and hasChildren treats
            // that null as no children.
            return null;
        }

        @Override
        public Object getParent(final Object element) {
            // No element reports a parent.
            return null;
        }

        @Override
        public boolean hasChildren(final Object element) {
        	if (element instanceof CLVFImportSource) {
        		Object[] children = getChildren(element);
        		return children != null && children.length > 0;
        	}
            return false;
        }

    }

    /**
     * Labels show function signatures, typed variable names and import file names.
     */
    private static class OutlineLabelProvider extends LabelProvider {
        @Override
        public String getText(final Object element) {
            if (element == placeholderElement) {
                return errorText.toString();
            }

            if (element instanceof CLVFFunctionDeclaration) {
                CLVFFunctionDeclaration function = (CLVFFunctionDeclaration) element;
                // Only the first numParams names in varNames are used as parameters.
                String[] params = new String[function.numParams];
                for (int i=0; i<function.numParams; i++) {
                	params[i] = function.varNames[i];
                }
                String paramString = StringUtils.stringArraytoString(params, ",");
                // A function f with parameters a and b is shown as "f(a,b)"; a null joined string
                // gives "f()".
                return function.name + "(" + (paramString == null ? "" : paramString) + ")";
            }
            
            if (element instanceof CLVFVarDeclaration) {
            	CLVFVarDeclaration variable = (CLVFVarDeclaration) element;
            	// Shown as the type name followed by the variable name.
            	return TypeNames.typeName(variable.type) + " " + variable.name;
            }
            
            if (element instanceof CLVFImportSource) {
            	CLVFImportSource imp = (CLVFImportSource) element;
            	// Only the last path segment is shown, in quotes, so "lib/util.ctl" appears as
            	// "util.ctl" with its quotes.
            	Path path = new Path(imp.getSourceToImport());
            	String stringPath = path.lastSegment(); 
            	return "\"" + stringPath + "\"";
            }

            return super.getText(element);
        }

        @Override
        public Image getImage(final Object element) {
            if (element instanceof CLVFFunctionDeclaration) {
                return functionIcon;
            }
            if (element instanceof CLVFVarDeclaration) {
                return variableIcon;
            }
            if (element instanceof CLVFImportSource) {
                return sourceIcon;
            }
            return super.getImage(element);
        }

    }

}
