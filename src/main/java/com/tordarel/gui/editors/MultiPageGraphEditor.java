package com.tordarel.gui.editors;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.ctl.CTLEditorPage;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.utils.ResourceUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Multi-page editor over one graph file: a graphical page, a source page and any number of CTL
 * pages, all sharing the model held by graphEditor; on each page switch the page left is written
 * into the model and the page entered is reloaded from it.
 */
public class MultiPageGraphEditor extends MultiPageEditorPart implements IGotoMarker {

	private static final int NO_PAGE = -1;

	/** The index of the graphical page. */
	protected int graphEditorIndex;
	/** The index of the text page. */
	protected int textEditorIndex;
	/** The graphical editor. */
	protected GraphEditor graphEditor;
	/** The text editor. */
	protected GraphSourceTextEditor textEditor;
	/** The outline page. */
	private GraphOutlinePage contentOutlinePage;
	/** True if active editor has unsaved changes. */
	private boolean activeEditorDirty;
	/** True if any of the base editors has unsaved changes (at the time of page change). */
	private boolean dirtyAtPageChange;

	/**
	 * Kept parallel to the editor's own pages: the entry at index i belongs to tab i, so every add
	 * and remove must touch both lists at the same index.
	 */
	private List<GraphEditorPage> pages = new ArrayList<GraphEditorPage>();

	/** The index of the current GraphEditorPage. */
	private int currentPageIndex = NO_PAGE;

	/**
	 * CTL pages are kept here as well so a second open of the same component attribute can be
	 * detected and closed by key.
	 */
	private List<CTLEditorPage> ctlEditorPages = new ArrayList<CTLEditorPage>();

	private PartActivationListener partListener;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);

		if (input instanceof IFileEditorInput) {
			IFileEditorInput ifileEditorInput = (IFileEditorInput) input;
			IFile fileToUse = ifileEditorInput.getFile();

			// Checked before the listener is registered, so an out-of-sync file fails the editor
			// open with PartInitException.
			checkSynchronized(fileToUse);
		}

		// Listens for this editor's activation to offer reloading a file changed outside the
		// workbench; unregistered in dispose.
		partListener = new PartActivationListener(site.getWorkbenchWindow().getPartService());
	}

	/**
	 * Checks the synchronization state of fileToRefresh and the file system.
	 * <p>
	 * If the resource was out of sync with the file system, it is refreshed to
	 * synchronize it before the check is done
	 * </p>
	 * 
	 * @param fileToRefresh
	 *            file to check the synchronization state for
	 * @throws PartInitException if file is out of sync with the file system
	 */
	private static void checkSynchronized(IFile fileToRefresh) throws PartInitException {
		ResourceUtil.ensureSync(fileToRefresh);

		if (!fileToRefresh.isSynchronized(IResource.DEPTH_ZERO)) {
			throw new PartInitException(MessageFormat.format(Messages.MultiPageGraphEditor_resource_out_of_sync,
					fileToRefresh.getFullPath()));
		}
	}

	@Override
	public void dispose() {
		super.dispose();

		if (partListener != null) {
			partListener.unregister();
			partListener = null;
		}
	}

	@Override
	protected void createPages() {
		createGraphEditorPage();
		createSourceEditorPage();
	}

	@Override
	public Object getAdapter(Class c) {
		Object o = null;
		if (c == IContentOutlinePage.class) {
			// A fresh outline wrapper is created on every request; refreshOutline then fills it
			// from the active page.
			contentOutlinePage = new GraphOutlinePage(this);
			refreshOutline();
			o = contentOutlinePage;
		}

		if (o == null && graphEditor != null) {
			o = graphEditor.getAdapter(c);
		}

		if (o == null) {
			o = super.getAdapter(c);
		}

		return o;
	}

	/**
	 * Adds the given GraphEditorPage at the end of the pages collection and creates the visual component for the
	 * GraphEditorPage.
	 * 
	 * @param page
	 * @return index of added page
	 */
	protected int addGraphEditorPage(GraphEditorPage page) throws PartInitException {
		// a CTL page edits the component's attribute, not the graph file
		int index = addPage(page.getEditor(), page instanceof CTLEditorPage ? ((CTLEditorPage) page).createEditorInput() : getEditorInput());

		// Inserts at the index the editor returned, keeping pages aligned with the tabs.
		pages.add(index, page);

		setPageText(index, page.getTitle());
		setPageImage(index, page.getIcon());

		return index;
	}

	protected void removeGraphEditorPage(GraphEditorPage page) {
		for (int i = 0; i < pages.size(); i++) {
			GraphEditorPage gp = pages.get(i);
			if (gp != page)
				continue;
			
			// finish the editing before the page is "destroyed"
			if (i == getActivePage() && activeEditorDirty)
				storePageModel(page);

			// Removed before removePage, which may fire a page change that reads this list.
			pages.remove(i);
			// erase stored "current" info, so this page won't receive e.g. pageChange event
			if (i == currentPageIndex)
				currentPageIndex = NO_PAGE;
			else if (i < currentPageIndex)
				currentPageIndex--;
			removePage(i);
			break;
		}
		
	}
	
	public GraphEditorPage getGraphEditorPage(int index) {
		return pages.get(index);
	}

	public GraphEditorPage getActiveGraphEditorPage() {
		// Throws IndexOutOfBoundsException if no tab is active (index -1).
		return getGraphEditorPage(getActivePage());
	}
	
	@Override
	public void setActivePage(int pageIndex) {
		super.setActivePage(pageIndex);
	}

	/** Creates the graphical editor page. */
	private void createGraphEditorPage() {
		graphEditor = new GraphEditor();
		graphEditor.setMultiPageGraphEditor(this);
		try {
			GraphEditorPage page = new GraphicalEditorPage(graphEditor, this);
			graphEditorIndex = addGraphEditorPage(page);

		} catch (PartInitException e) {
			showError(Messages.CouldNotOpenGraphEditor, e);
		}
	}

	/** Creates the text editor page. */
	private void createSourceEditorPage() {
		textEditor = new GraphSourceTextEditor(this);
		try {
			GraphEditorPage page = new SourceEditorPage(textEditor, this);
			textEditorIndex = addGraphEditorPage(page);
		} catch (PartInitException e) {
			showError(Messages.CouldNotOpenSourceEditor, e);
		}
	}

	public int getGraphEditorIndex() {
		return graphEditorIndex;
	}

	public int getTextEditorIndex() {
		return textEditorIndex;
	}

	public GraphEditor getGraphEditor() {
		return graphEditor;
	}

	public TextEditor getTextEditor() {
		return textEditor;
	}

	/**
	 * Opens a CTL editor page for the given component attribute, unless such a page is already open.
	 * 
	 * @param componentId
	 * @param transformAttribute
	 * @param isNewCTL
	 * @param outputPortNames
	 */
	public void openCTLEditor(String componentId, String transformAttribute, boolean isNewCTL, String[] outputPortNames) {
		// try to find the page - if it is already opened, don't open it twice
		for (CTLEditorPage ctlEditorPage : ctlEditorPages) {
			// Identified by componentId plus transformAttribute; a matching page already open
			// makes this a no-op, without switching to it.
			if (ctlEditorPage.getComponentId().equals(componentId)
					&& ctlEditorPage.getTransformAttribute().equals(transformAttribute)) {
				return;
			}
		}

		ETLComponent component = getModel().getComponent(componentId);
		Image smallIcon = null;
		// A component that is not in the model still gets a page, just without an icon.
		if (component != null) {
			smallIcon = component.getComponentDescriptor().getSmallIcon();
		}
		CTLEditorPage editorPage = new CTLEditorPage(componentId, transformAttribute, this, smallIcon, isNewCTL,
				outputPortNames);
		// Recorded before the tab is created, so if adding fails the entry stays and later opens
		// of the same attribute return early.
		ctlEditorPages.add(editorPage);

		try {
			addGraphEditorPage(editorPage);
		} catch (PartInitException e) {
			showError(Messages.MultiPageGraphEditor_CannotOpenCTLEditor, e);
		}
	}

	/**
	 * Closes the open CTL editor page of the given component attribute, if there is one.
	 * 
	 * @param componentId
	 * @param transformAttribute
	 */
	public void closeCTLEditor(String componentId, String transformAttribute) {
		// find the opened page and remove it
		for (CTLEditorPage ctlEditorPage : ctlEditorPages) {
			if (ctlEditorPage.getComponentId().equals(componentId)
					&& ctlEditorPage.getTransformAttribute().equals(transformAttribute)) {
				removeGraphEditorPage(ctlEditorPage);
				// Safe to remove from the list while iterating because the method returns right
				// after.
				ctlEditorPages.remove(ctlEditorPage);
				return;
			}
		}
	}

	public void setPartName(String partName) {
		super.setPartName(partName);
	}

	protected void setInput(IEditorInput input) {
		if (input instanceof IFileEditorInput) {
			IFileEditorInput ifileEditorInput = (IFileEditorInput) input;
			IFile fileToUse = ifileEditorInput.getFile();

			setPartName(fileToUse.getName());
		}

		super.setInput(input);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// The active page's edits are merged into the model first, so the graph editor saves the
		// current text.
		storeActivePageModel();
		graphEditor.doSave(monitor);
		if (!monitor.isCanceled()) {
			// A cancelled save leaves the dirty flags set.
			finishSave();
		}
		
		// refresh the active page from the saved model
		pageChange(getActivePage());
	}

	@Override
	public void doSaveAs() {
		storeActivePageModel();
		IEditorInput input = getEditorInput();
		graphEditor.doSaveAs();
		// Only a successful Save As binds a new input; a refused, cancelled or failed one leaves
		// the dirty flags set.
		if (getEditorInput() != input)
			finishSave();
	}

	private void storeActivePageModel() {
		storePageModel(getActiveGraphEditorPage());
	}

	private void finishSave() {
		getActiveGraphEditorPage().postSave();
		
		activeEditorDirty = false;
		dirtyAtPageChange = false;
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * Switches to the graph editor page and shows the given marker there.
	 */
	@Override
	public void gotoMarker(IMarker marker) {
		setActivePage(graphEditorIndex);
		graphEditor.gotoMarker(marker);
	}

	protected void showError(String message, Exception e) {
		IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), 0, message, e);

		GuiPlugin.getDefault().getLog().log(status);
		ErrorDialog.openError(getContainer().getShell(), Messages.Error, null, status);

	}

	public ETLGraph getModel() {
		return graphEditor.getModel();
	}

	public boolean isDirty() {
		// Dirty if the current page has changes or any page had changes at the last switch, which
		// were stored into the model but not saved.
		return activeEditorDirty || dirtyAtPageChange;
	}

	@Override
	protected void handlePropertyChange(int propertyId) {
		if (propertyId == PROP_DIRTY) {
			// Only the active page's editor counts; the other pages' state is already covered by
			// dirtyAtPageChange.
			activeEditorDirty = getActiveEditor().isDirty();
		}
		super.handlePropertyChange(propertyId);
	}

	@Override
	protected void pageChange(int newPageIndex) {
		/**
		 * LOGIC: if the page changed from "currently edited page" (remember
		 * last page index), then local isDirty flag is resetted
		 */
		GraphEditorPage previousPage = null;
		if (currentPageIndex != NO_PAGE) {
			previousPage = getGraphEditorPage(currentPageIndex);
			previousPage.pageChange();
		}

		// The edits of the page being left go into the shared model before the new page loads from
		// it; otherwise they would not show in the new page.
		if (activeEditorDirty && currentPageIndex != NO_PAGE)
			storePageModel(previousPage);
		// Read before activeEditorDirty is cleared so pending changes carry over into
		// dirtyAtPageChange.
		dirtyAtPageChange = isDirty();
		activeEditorDirty = false;

		refreshOutline();

		// getActivePage already returns the new index here, so the page being entered is the one
		// reloaded.
		loadPageModel(getActiveGraphEditorPage());

		super.pageChange(newPageIndex);
		getEditorSite().getActionBarContributor().setActiveEditor(this);
		// Skipped on the first switch and after a page removal, when no previous page exists.
		if (currentPageIndex != NO_PAGE)
			firePropertyChange(PROP_DIRTY);

		currentPageIndex = newPageIndex;

		setFocus();
	}

	/** Shows the outline of the active page, or the graph editor's outline if the page has none. */
	private void refreshOutline() {
		if (contentOutlinePage == null) {
			return;
		}

		GraphEditorPage gep = getActiveGraphEditorPage();
		// A page without its own outline falls back to the graph editor's outline.
		IContentOutlinePage pageOutline = gep.getOutline();

		if (pageOutline != null) {
			contentOutlinePage.showOutlinePage(pageOutline);
		} else {
			contentOutlinePage.showOutlinePage(graphEditor.getOutlinePage());
		}
	}

	private void storePageModel(GraphEditorPage page) {
		try {
			// The page rebuilds the graph from the current model; errors are logged and shown, and
			// the previous model is kept.
			graphEditor.setModel(page.createModel(getModel()));
		} catch (Exception e) {
			e.printStackTrace();
			showError(Messages.MultiPageGraphEditor_CannotSavePage, e);
		}
	}

	private void loadPageModel(GraphEditorPage page) {
		try {
			page.loadFromModel(getModel());
		} catch (Exception e) {
			e.printStackTrace();
			showError(Messages.MultiPageGraphEditor_CannotLoadPage, e);
		}
	}

	public boolean isGraphEditorActive() {
		if (getActivePage() == getGraphEditorIndex()) {
			return true;
		}
		return false;
	}
	
	private class PartActivationListener implements IPartListener {
		private final IPartService partService;
		private boolean activating = false;

		public PartActivationListener(IPartService partService) {
			this.partService = partService;
			partService.addPartListener(this);
		}

		public void unregister() {
			partService.removePartListener(this);
		}
		
		@Override
		public void partActivated(IWorkbenchPart part) {
			// Guard against re-entry: the question dialog and setInput can reactivate this part
			// while the check is still running.
			if (activating) {
				return;
			}
			
			if (part != MultiPageGraphEditor.this) {
				return;
			}
			
			activating = true;
			
			IEditorInput editorInput = getEditorInput();
			if (editorInput instanceof IFileEditorInput) {
				IFileEditorInput fileEditorInput = (IFileEditorInput) editorInput;

				IFile input = fileEditorInput.getFile();
				if (!input.isSynchronized(IResource.DEPTH_ZERO)) {
					boolean confirm = MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getShell(), "Synchronization problem",
							"The file '" + input.getFullPath() + "'has been changed on the file system. "
							+ "Do you want to replace the editor contents with these changes?");
					if (confirm) {
						try {
							// A refresh failure is shown but the input is still reset below.
							input.refreshLocal(IResource.DEPTH_ZERO, null);
						} catch (CoreException e) {
							showError("Failed to refresh file", e);
						}
						setInput(new FileEditorInput(input));
					}
				}
			}
			
			activating = false;
		}

		@Override
		public void partBroughtToTop(IWorkbenchPart part) {
			
		}

		@Override
		public void partClosed(IWorkbenchPart part) {
			
		}

		@Override
		public void partDeactivated(IWorkbenchPart part) {
			
		}

		@Override
		public void partOpened(IWorkbenchPart part) {
			
		}
		
	}
	
}
