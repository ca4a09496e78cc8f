/*
 * Outline view page for the graph editor that switches between a tree of the graph model and a
 * scrollable thumbnail of the editor canvas, both held in one page book. The tree viewer shares
 * the editor's edit domain, action registry, key handler and context menu, so edits made here go
 * through the editor's command stack. setContents reloads the tree and carries over selection,
 * expanded top-level groups and scroll position when the same graph is shown again. showPage uses
 * the toolbar actions created in makeContributions, which in turn uses the bars passed to
 * setActionBars, so those calls must come first.
 */
package com.tordarel.gui.graph;

import com.tordarel.gui.FactoryTemplateDropListener;
import com.tordarel.gui.actions.LinkWithEditorAction;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ContainerEditPart;
import com.tordarel.gui.graph.edit.TreeEditPartFactory;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.utils.FindContextFocus;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.parts.ScrollableThumbnail;
import org.eclipse.draw2d.parts.Thumbnail;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.ContentOutlinePage;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.PageBook;

/**
 * Outline page showing the graph tree and a thumbnail overview.
 *
 */
public class OutlinePage extends ContentOutlinePage implements IAdaptable {

	private static final int SHOW_OUTLINE_PAGE = 0;
	private static final int SHOW_OVERVIEW_PAGE = 1;;
	
	private final GraphEditor editor;
	
	/**
	 * Graph last passed to setContents; its id decides whether selection and scroll state are
	 * carried over.
	 */
	private ETLGraph graph;

	private PageBook pageBook;
	private Control pageControl;
	private Canvas overviewCanvas;
	
	private IAction outlineAction;
	private IAction overviewAction;
	
	/**
	 * Created the first time the overview page is shown; deactivated and cleared by dispose or
	 * when the editor control is disposed.
	 */
	private Thumbnail thumbnail;
	private DisposeListener disposeListener;
	private IActionBars actionBars;
	
	/**
	 * Creates new outline page.
	 * 
	 * @param editor
	 * @param viewer
	 */
	public OutlinePage(GraphEditor editor, EditPartViewer viewer) {
		super(viewer);
		this.editor = editor;
	}
	
    @Override
    public void setActionBars(IActionBars actionBars) {
    	// Kept because makeContributions installs global handlers on these bars.
    	this.actionBars = actionBars;
        super.setActionBars(actionBars);
    }

	/* 
	 * (non-Javadoc)
	 * @see org.eclipse.gef.ui.parts.ContentOutlinePage#makeContributions(org.eclipse.jface.action.IMenuManager, org.eclipse.jface.action.IToolBarManager, org.eclipse.jface.action.IStatusLineManager)
	 */
	@Override
	public void makeContributions(IMenuManager menuManager, final IToolBarManager toolBarManager, IStatusLineManager statusLineManager) {
		ActionRegistry registry = editor.getActionRegistry();
		
		// Undo, redo, delete and clipboard commands are routed to the editor's own actions so they
		// act on the graph while the outline has focus; updateActionBars makes the new handlers
		// take effect.
		String[] actionsWithCustomHandlers = new String[] {
				ActionFactory.UNDO.getId(), ActionFactory.REDO.getId(),
				ActionFactory.DELETE.getId(),
				ActionFactory.COPY.getId(), ActionFactory.CUT.getId(), ActionFactory.PASTE.getId()
				};

		
		for (String id : actionsWithCustomHandlers) {
			actionBars.setGlobalActionHandler(id, registry.getAction(id));		
		}	
		
		actionBars.updateActionBars();
		
		// switch to outline page action
		outlineAction = new Action() {

			@Override
			public void run() {
				showPage(SHOW_OUTLINE_PAGE);
			}
		};
		outlineAction.setImageDescriptor(IconRegistry.getDescriptor("icons/outline.gif"));
		toolBarManager.add(outlineAction);

		// switch to overview page action
		overviewAction = new Action() {

			@Override
			public void run() {
				showPage(SHOW_OVERVIEW_PAGE);
			}
		};
		overviewAction.setImageDescriptor(IconRegistry.getDescriptor("icons/overview.gif"));
		toolBarManager.add(overviewAction);
		
		Action linkAction = new LinkWithEditorAction(editor, getViewer());
		toolBarManager.add(linkAction);
	}

	/*
	 * Configures the tree viewer and shows the outline page.
	 */
	protected void initViewer() {
		// Sharing the editor's edit domain makes commands from the tree run on the editor's
		// command stack; the factory must be set before setContents, which otherwise returns
		// early.
		EditPartViewer viewer = getViewer();
		viewer.setEditDomain(editor.getEditDomain());
		getViewer().setEditPartFactory(new TreeEditPartFactory());

		// context menu
		GraphContextMenuProvider provider = new GraphContextMenuProvider(getViewer(), editor.getActionRegistry(), true);
		viewer.setContextMenu(provider);
		viewer.setKeyHandler(editor.getCommonKeyHandler());
        viewer.addDropTargetListener(new FactoryTemplateDropListener(getViewer()));
        
        viewer.getControl().addFocusListener(FindContextFocus.FindContextFocusListener.getInstance());
		
		// Needs outlineAction and overviewAction to exist already.
		showPage(SHOW_OUTLINE_PAGE);
	}
	
	/* 
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.IPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		// The tree control and the overview canvas are both children of the page book, and
		// getControl returns the book so the host shows whichever page is current.
		pageBook = new PageBook(parent, SWT.NONE);
		pageControl = getViewer().createControl(pageBook);
		
		overviewCanvas = new Canvas(pageBook, SWT.NONE);
		
		// initially show content page
		pageBook.showPage(pageControl);
		
		// initViewer comes before refreshContents because setContents does nothing until the edit
		// part factory is set.
		initViewer();
		refreshContents();
	}
	
	/* 
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.IPage#dispose()
	 */
	@Override
    public void dispose() {
        // The thumbnail is deactivated here as well, since the dispose listener fires only when
        // the editor's control goes away.
        if (thumbnail != null) {
            thumbnail.deactivate();
            thumbnail = null;
        }
        super.dispose();
    }
	
	@SuppressWarnings("rawtypes")
    public Object getAdapter(Class type) {
		// Exposes the ZoomManager that the editor's graphical viewer holds as a property keyed by
		// the class name string; every other type gets null.
		if (type == ZoomManager.class)
			return editor.getGraphicalViewer().getProperty(ZoomManager.class.toString());
        return null;
    }
	
	/*
	 * @see IPage#getControl()
	 */
    public Control getControl() {
        return pageBook;
    }

	protected void refreshContents() {
		setContents(editor.getModel());
	}
	
    private void createThumbnail() {
        // The thumbnail mirrors the printable layers of the editor's root and tracks its viewport;
        // it is built only for a ScalableFreeformRootEditPart root, and otherwise thumbnail stays
        // null.
        LightweightSystem lws = new LightweightSystem(overviewCanvas);
        RootEditPart rep = editor.getGraphicalViewer().getRootEditPart();
        if (rep instanceof ScalableFreeformRootEditPart) {
            ScalableFreeformRootEditPart root = (ScalableFreeformRootEditPart) rep;
            thumbnail = new ScrollableThumbnail((Viewport) root.getFigure());
            thumbnail.setBorder(new MarginBorder(3));
            thumbnail.setSource(root.getLayer(LayerConstants.PRINTABLE_LAYERS));
            lws.setContents(thumbnail);
            disposeListener = new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    if (thumbnail != null) {
                        thumbnail.deactivate();
                        thumbnail = null;
                    }
                }
            };
            // The listener deactivates the thumbnail when the editor's control is disposed, even
            // if this page is still open.
            editor.getEditor().addDisposeListener(disposeListener);
        }
    }
    
	public void setContents(Object contents) {
		Set<String> originalSelection = new HashSet<String>();
		List<AbstractTreeEditPart> newSelection = new ArrayList<AbstractTreeEditPart>();
		int verticalBarSelection = 0;
		
		if (contents instanceof ETLGraph) {
		
			// State is captured only when the new contents is a graph with the same non-null id as
			// the current one: ids of selected elements other than the graph itself, labels of
			// selected groups, and the tree's vertical scroll position. A different graph starts
			// with nothing selected.
			if (graph != null && graph.getId() != null && graph.getId().equals(((ETLGraph) contents).getId())) {
				Object[] currentSelection = ((StructuredSelection) getViewer().getSelection()).toArray();
				for (Object sel : currentSelection) {
					if (sel instanceof AbstractTreeEditPart) {
						Object model = ((AbstractTreeEditPart) sel).getModel();
						if (model instanceof ElementBase && !(model instanceof ETLGraph)) {
							originalSelection.add(((ElementBase) model).getId());
						} else if (model instanceof TreeGroup) {
							originalSelection.add(((TreeGroup) model).getLabel());
						}
					}
				}
				
				Control control = getViewer().getControl();
				
				if (control instanceof Tree) {
					if (((Tree) control).getVerticalBar() != null)
						verticalBarSelection = ((Tree) control).getVerticalBar().getSelection();
				}
			}
			// Recorded before the factory check below, so the graph is remembered even when the
			// tree is not built yet.
			graph = (ETLGraph) contents;
		}
		getViewer().deselectAll();
		if (getViewer().getEditPartFactory() == null)
			return;
		
		Set<TreeGroup> expanded = new HashSet<TreeGroup>();
		// Only top-level items are checked, so expansion is carried over for top-level groups
		// alone and nested items come back collapsed.
		TreeItem[] items = ((Tree) getViewer().getControl()).getItems();
		for (TreeItem item : items) {
			if (item.getExpanded()) {
				Object model = item.getData();
				if (model instanceof ContainerEditPart) {
					Object treeGroup = ((ContainerEditPart) model).getModel();
					if (treeGroup instanceof TreeGroup)
						expanded.add((TreeGroup) treeGroup);
				}
			}
		}
		
		// Replacing the contents recreates the edit parts and tree items, which is why the state
		// gathered above is reapplied afterwards.
		getViewer().setContents(contents);
		
		restoreTreeState(((Tree) getViewer().getControl()).getItems(), originalSelection, newSelection, expanded);
		
		// Selection, and with it the scroll position, is restored only when at least one old id or
		// label matched a new node; for example, a node selected with id X is selected again if
		// the reloaded graph still has an element with id X.
		if (!newSelection.isEmpty()) {
			getViewer().setSelection(new StructuredSelection(newSelection));
			
			if (((Tree) getViewer().getControl()).getVerticalBar() != null)
				((Tree) getViewer().getControl()).getVerticalBar().setSelection(verticalBarSelection);
		}
	}
	
	public Map getEditPartRegistry() {
		return getViewer().getEditPartRegistry();
	}
	
    /**
     * Besides swapping the visible page, this keeps the two toolbar actions checked as a pair and
     * hides the thumbnail while the tree is shown.
     */
    protected void showPage(int id) {
        if (id == SHOW_OUTLINE_PAGE) {
        	outlineAction.setChecked(true);
        	overviewAction.setChecked(false);
            pageBook.showPage(pageControl);
            if (thumbnail != null)
                thumbnail.setVisible(false);
        } else if (id == SHOW_OVERVIEW_PAGE) {
            if (thumbnail == null)
                createThumbnail();
            outlineAction.setChecked(false);
        	overviewAction.setChecked(true);
            pageBook.showPage(overviewCanvas);
            thumbnail.setVisible(true);
        }
    }
	
	public RootEditPart getRootEditPart() {
		return getViewer().getRootEditPart();
	}
	
	/**
	 * Walks items depth first: each item is expanded only if its model is in expandedGroups,
	 * matches by element id or group label are added to newSelection, and recursion goes only into
	 * ContainerEditPart items, whose children are the nested tree items.
	 */
	private void restoreTreeState(TreeItem[] items, Set<String> originalSelection, List<AbstractTreeEditPart> newSelection, Set<TreeGroup> expandedGroups) {
		
		for (TreeItem item : items) {
			Object node = item.getData();
			
			if (node instanceof AbstractTreeEditPart) {
				Object model = ((AbstractTreeEditPart) node).getModel();

				item.setExpanded(expandedGroups.contains(model));
				
				if (!originalSelection.isEmpty()) {
					if (model instanceof ElementBase && originalSelection.contains(((ElementBase) model).getId())) {
						newSelection.add((AbstractTreeEditPart) node);
					} else if (model instanceof TreeGroup && originalSelection.contains(((TreeGroup) model).getLabel())) {
						newSelection.add((AbstractTreeEditPart) node);
					}
				}
				
				if (node instanceof ContainerEditPart) {
					restoreTreeState(item.getItems(), originalSelection, newSelection, expandedGroups);
				}
			}
		}
	}
	
}
