/*
 * Provides the graphical editing page for one graph file inside a multi-page editor. It reads the
 * file into an ETLGraph model, shows that model in a GEF scrolling viewer with rulers, zoom and a
 * flyout palette, and writes the model back when saved. The multi-page editor owns the real editor
 * input, so setMultiPageGraphEditor must be called before any input is set, bound or read. Loading
 * runs setInput, bindEditorInput, GraphModelProvider.loadModel, setModel and then refresh; saving
 * runs doSave or performSaveAs and marks the command stack's save location, which isDirty reads. A
 * workspace resource listener turns deltas into FileListener callbacks that reload, rebind or
 * close the editor, and the shared busy flag keeps the editor's own writes and reloads from
 * starting that path again.
 */
package com.tordarel.gui.editors;

import com.tordarel.commons.Assert;
import com.tordarel.commons.Compare;
import com.tordarel.commons.Resources;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.actions.AddMetadataAction;
import com.tordarel.gui.actions.AddLookupTableAction;
import com.tordarel.gui.actions.AddMetadataDialogAction;
import com.tordarel.gui.actions.BrowseDBConnectionAction;
import com.tordarel.gui.actions.ChooseMetadataAction;
import com.tordarel.gui.actions.ViewDataAction2;
import com.tordarel.gui.actions.CopyElementsAction;
import com.tordarel.gui.actions.CreateMetadataGroupAction;
import com.tordarel.gui.actions.CreateTableAction;
import com.tordarel.gui.actions.CutElementsAction;
import com.tordarel.gui.actions.DBConnectionChooser;
import com.tordarel.gui.actions.DeleteElementsAction;
import com.tordarel.gui.actions.DeleteFromEdgeAction;
import com.tordarel.gui.actions.DisableAction;
import com.tordarel.gui.actions.DrawEdgeWithMetadataAction;
import com.tordarel.gui.actions.DuplicateMetadataAction;
import com.tordarel.gui.actions.EditDebugPropertiesAction;
import com.tordarel.gui.actions.EditComponentAction;
import com.tordarel.gui.actions.EditDBConnectionAction;
import com.tordarel.gui.actions.EditDictionaryAction;
import com.tordarel.gui.actions.EditGraphParameterAction;
import com.tordarel.gui.actions.EditLookupTableAction;
import com.tordarel.gui.actions.EditMetadataAction;
import com.tordarel.gui.actions.EditSequenceAction;
import com.tordarel.gui.actions.EnableAction;
import com.tordarel.gui.actions.ExportConnectionAction;
import com.tordarel.gui.actions.ExportGraphParametersAction;
import com.tordarel.gui.actions.ExportLookupTableAction;
import com.tordarel.gui.actions.ExportMetadataAction;
import com.tordarel.gui.actions.ExportSequenceAction;
import com.tordarel.gui.actions.ExtractMetadataAction;
import com.tordarel.gui.actions.ExternalizeConnectionAction;
import com.tordarel.gui.actions.ExternalizeGraphParametersAction;
import com.tordarel.gui.actions.ExternalizeLookupTableAction;
import com.tordarel.gui.actions.ExternalizeMetadataAction;
import com.tordarel.gui.actions.ExternalizeSequenceAction;
import com.tordarel.gui.actions.GraphLayoutAction;
import com.tordarel.gui.actions.HelpAction;
import com.tordarel.gui.actions.InternalizeConnectionAction;
import com.tordarel.gui.actions.InternalizeGraphParametersAction;
import com.tordarel.gui.actions.InternalizeLookupTableAction;
import com.tordarel.gui.actions.InternalizeMetadataAction;
import com.tordarel.gui.actions.InternalizeSequenceAction;
import com.tordarel.gui.actions.LockAction;
import com.tordarel.gui.actions.ModeAction;
import com.tordarel.gui.actions.MetadataPropagateAction;
import com.tordarel.gui.actions.MetadataWizardAction;
import com.tordarel.gui.actions.MergeMetadataAction;
import com.tordarel.gui.actions.PassThroughAction;
import com.tordarel.gui.actions.PasteAction;
import com.tordarel.gui.actions.RenameMetaAction;
import com.tordarel.gui.actions.SelectComponentAction;
import com.tordarel.gui.actions.SelectComponentTypeAction;
import com.tordarel.gui.actions.SelectMetadataEdgeAction;
import com.tordarel.gui.actions.SequenceFactoryAction;
import com.tordarel.gui.actions.SetDebugAction;
import com.tordarel.gui.actions.SetEdgeTypeAction;
import com.tordarel.gui.actions.SetPhaseAction;
import com.tordarel.gui.actions.ShowLicenseDialogAction;
import com.tordarel.gui.actions.OpenAction;
import com.tordarel.gui.actions.EdgeRouterAction;
import com.tordarel.gui.actions.FoldAction;
import com.tordarel.gui.actions.EditUnknownConnectionAction;
import com.tordarel.gui.actions.ViewDataAction3;
import com.tordarel.gui.actions.Zoom100Action;
import com.tordarel.gui.actions.ViewDataAction;
import com.tordarel.gui.FactoryTemplateDropListener;
import com.tordarel.gui.ComponentDropTargetListener;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.CreateRequestDropListener;
import com.tordarel.gui.commands.CompoundCommandStack;
import com.tordarel.gui.dialog.LicenseDialog2;
import com.tordarel.gui.graph.GraphContextMenuProvider;
import com.tordarel.gui.graph.GraphPaletteCustomizer;
import com.tordarel.gui.graph.GraphPaletteUtils;
import com.tordarel.gui.graph.OutlinePage;
import com.tordarel.gui.graph.ViewportAutoscroller;
import com.tordarel.gui.graph.GuideRulerProvider;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.graph.edit.ETLComponentEditPart;
import com.tordarel.gui.graph.edit.GraphicalPartFactory;
import com.tordarel.gui.license.LicenseCheck;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.GraphModelProvider;
import com.tordarel.gui.model.Ruler;
import com.tordarel.gui.model.builder.ETLGraphFormatException;
import com.tordarel.gui.model.descriptors.ComponentCategories;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.plugin.GraphStartupFacility;
import com.tordarel.gui.plugin.connection.ConnectionPluginFacility;
import com.tordarel.gui.plugin.metadata.ExtractWizardRegistry;
import com.tordarel.gui.plugin.metadata.MetadataWizardRegistry;
import com.tordarel.gui.plugin.runtime.CloverRuntime;
import com.tordarel.gui.plugin.runtime.CloverRuntimeRepository;
import com.tordarel.gui.tools.ConnectionCreationTool;
import com.tordarel.gui.utils.CompatibilityMarkers;
import com.tordarel.gui.utils.EditorPreferences;
import com.tordarel.gui.utils.FindContextFocus;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.license.LicenseManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.AutoexposeHelper;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.MouseWheelHandler;
import org.eclipse.gef.MouseWheelZoomHandler;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.dnd.TemplateTransferDragSourceListener;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.ConnectionCreationToolEntry;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.requests.SimpleFactory;
import org.eclipse.gef.rulers.RulerProvider;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.AlignmentAction;
import org.eclipse.gef.ui.actions.DeleteAction;
import org.eclipse.gef.ui.actions.DirectEditAction;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.MatchHeightAction;
import org.eclipse.gef.ui.actions.MatchWidthAction;
import org.eclipse.gef.ui.actions.PrintAction;
import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.gef.ui.actions.SaveAction;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.gef.ui.actions.ToggleGridAction;
import org.eclipse.gef.ui.actions.ToggleRulerVisibilityAction;
import org.eclipse.gef.ui.actions.ToggleSnapToGeometryAction;
import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.palette.FlyoutPaletteComposite;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.palette.PaletteViewerProvider;
import org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.parts.SelectionSynchronizer;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.gef.ui.properties.UndoablePropertySheetEntry;
import org.eclipse.gef.ui.rulers.RulerComposite;
import org.eclipse.gef.ui.stackview.CommandStackInspectorPage;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetSorter;

/**
 * An editor for the ETL graph. It contains graphical editor for an
 * {@link ETLGraph} model.
 */
public class GraphEditor extends GraphicalEditorWithFlyoutPalette implements IGotoMarker {
	/**
	 * Preference-store keys for the flyout palette's dock side, width and collapsed or pinned
	 * state. They are read and written by the FlyoutPreferences object from getPalettePreferences,
	 * so the settings are shared by every graph editor that uses the same plugin preference store.
	 */
	private static final java.lang.String DOCK_LOCATION_KEY = "Dock location";
	private static final java.lang.String PALETTE_SIZE_KEY = "Palette Size";
	private static final java.lang.String PALETTE_STATE_KEY = "Palette state";
	/**
	 * Palette width registered as the preference default in the static block, so getPaletteWidth
	 * returns it until a user resize stores a different width.
	 */
	private static final int DEFAULT_PALETTE_SIZE = 130;
	/**
	 * Assigned in the static initializer rather than here because it runs after the palette-size
	 * default is registered; it is exposed through getResources.
	 */
	private static final Resources RESOURCES;
	/**
	 * Link widget markup shown under the community-edition restriction dialogs; when the anchor is
	 * clicked, its text is handed to Program.launch.
	 */
	private static final java.lang.String COMPARISON_LINK = "<a href=\"http://www.datastudio.example/products/comparison\">http://www.datastudio.example/products/comparison</a>";
	
	/**
	 * Set while the editor saves or reloads its input, so that resource changes are ignored.
	 */
	private boolean busy;

	/**
	 * A ruler for the editor represented as {@link RulerComposite}
	 */
	private RulerComposite rulerComposite;

	/**
	 * The graph model shown in this editor
	 */
	private ETLGraph model;
	/**
	 * Built lazily by getPaletteRoot from the current model; applyGraphAppearance later changes
	 * its entry visibility and category order for the graph being shown.
	 */
	private PaletteRoot paletteRoot;
	/**
	 * Created at most once by getAdapter on the first IContentOutlinePage request; while it is
	 * null, setModel, setInput and gotoMarker skip their outline work.
	 */
	private OutlinePage outlinePage;
	/**
	 * Cached by getCommonKeyHandler, so its bindings are fixed at the first call and actions
	 * registered afterwards are not picked up.
	 */
	private KeyHandler commonKeyHandler;
	/**
	 * Owning multi-page editor; getEditorInput, close, the undo, redo and save actions, and
	 * part-activation filtering all go through it, so it must be set early.
	 */
	private MultiPageGraphEditor multiPageEditor;
	/**
	 * Separate registry of SelectMetadataEdgeAction entries, listed in the palette context menu
	 * whenever a connection tool entry is right-clicked.
	 */
	private ActionRegistry edgeToolActionRegistry = new ActionRegistry();
	/**
	 * Created together with paletteRoot in getPaletteRoot and placed first in the connection-tool
	 * palette context menu.
	 */
	private SelectMetadataEdgeAction edgeToolsAction;

	/**
	 * Finds the active graph editors and refreshes them.
	 */
	public static void findGraphEditorAndRedraw() {
		// The work is posted to the display thread because workbench pages and figures may only be
		// touched there; the caller can be on any thread and returns at once.
		asyncExec(new Runnable() {
			@Override
			public void run() 
				{
		        IWorkbenchPage[] workbenchPages =
		                GuiPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getPages();
		        // Only the active editor of each page of the active window is looked at, and only
		        // when it is a MultiPageGraphEditor whose active page holds a GraphEditor.
		        for (IWorkbenchPage workbenchPage : workbenchPages) {
		        	IEditorPart editorPart = workbenchPage.getActiveEditor();
					if (editorPart instanceof MultiPageGraphEditor) {
						GraphEditorPage graphEditorPage = ((MultiPageGraphEditor) editorPart).getActiveGraphEditorPage();
						if (graphEditorPage.getEditor() instanceof GraphEditor) {
							GraphEditor graphEditor = (GraphEditor) graphEditorPage.getEditor();
							graphEditor.redraw();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Refresh the graph editor graphical view.
	 */
	public void redraw() {
		// Refreshes every edit part in the viewer's registry, so visual state taken from the
		// model, such as labels or colours, is re-read without rebuilding the edit part tree the
		// way refresh does.
		Map<java.lang.String, EditPart> map = ((ScrollingGraphicalViewer)getGraphicalViewer()).getEditPartRegistry();
		for (Map.Entry<java.lang.String, EditPart> e : map.entrySet()) {
			e.getValue().refresh();
		}
	}

	/**
	 * Creates a new Editor for ETL graphs using Graphical Editing
	 * Framework.
	 */
	public GraphEditor() {
		// The compound command stack is installed before setEditDomain so that every command
		// executed in this editor, and the dirty state derived from it, goes through that stack.
		DefaultEditDomain ed = new DefaultEditDomain(this);
		ed.setCommandStack(new CompoundCommandStack());
		setEditDomain(ed);
	}
	
	public MultiPageGraphEditor getMultiPageGraphEditor() {
		return multiPageEditor;
	}

	public void setMultiPageGraphEditor(MultiPageGraphEditor mpe) {
		multiPageEditor = mpe;
	}

	@Override
	public ActionRegistry getActionRegistry() {
		return super.getActionRegistry();
	}
	
	public ActionRegistry getEdgeToolActionRegistry() {
		return edgeToolActionRegistry;
	}
	
	/**
	 * Lazily creates an empty default model, so callers never see null; setModel with null also
	 * falls back to this path on its next access.
	 */
	public ETLGraph getModel() {
		if (model == null) {
			model = GraphModelProvider.createModel();
		}
		return model;

	}

	@Override
	public List<java.lang.String> getSelectionActions() {
		return super.getSelectionActions();
	}

	/**
	 * Sets the contents of this editor.
	 *
	 * @param graph
	 *            the graph model
	 */
	public void setModel(ETLGraph graph) {
		// The new graph gets a back-reference to this editor and becomes the outline's contents
		// before any listeners are attached.
		model = graph;
		if (graph != null) {
			graph.setGraphEditor(this);
			if (outlinePage != null) {
				outlinePage.setContents(graph);
			}
		}
		// Reads through getModel so a null argument still results in a default graph to attach the
		// listener to.
		ETLGraph g = getModel();
		//remove the old listener if it is present and add a new one
		if (metadataListener != null) {
			// The old listener is removed from the graph now returned by getModel, not from the
			// previous graph. A fresh MetadataActionManager is then registered for "metadata"
			// property changes and also supplies the ids used by getMetadataActionList.
			g.removePropertyChangeListener("metadata", metadataListener);
		}
		metadataListener = new MetadataActionManager(this);
		g.addPropertyChangeListener("metadata", metadataListener);
		// The file listener is the same instance on every call, and addResourceChangedListener
		// ignores duplicates, so repeated setModel calls register it only once.
		addResourceChangedListener(fileListener);
		applyGraphAppearance();
		
		// Before the viewer exists, nothing is redrawn here; createGraphicalViewer later shows the
		// model through initializeGraphicalViewer.
		if (getGraphicalViewer() != null) {
			refresh();
		}
	}
	
	private void applyGraphAppearance() {
		// Does nothing until the viewer control exists. Once it does, the background colour comes
		// from the graph's nature, and the palette entries are hidden or shown and their
		// categories reordered to suit that graph.
		Control graphicalControl = getGraphicalViewer() != null ? getGraphicalViewer().getControl() : null;
		ETLGraph graph = getModel();
		if (graphicalControl != null && graph != null) {
			Color backgroundColor = graph.getNature().getAppearance().getBackgroundColor();
			graphicalControl.setBackground(backgroundColor);
			GraphPaletteUtils.updateVisibility(paletteRoot, graph);
			GraphPaletteUtils.sortCategories(paletteRoot, graph);
		}
	}


	/**
	 * Returns the control of the graphical viewer as a figure canvas.
	 */
	public FigureCanvas getEditor() {
		return (FigureCanvas) getGraphicalViewer().getControl();
	}

	/**
	 * Gets the input file for this editor.
	 *
	 * @return this editor's input file
	 */
	public IEditorInput getEditorInput() {
		// The input is held by the multi-page editor, not by this part, so this returns null or
		// fails if the multi-page editor has not been assigned yet.
		return multiPageEditor.getEditorInput();
	}

	@Override
	public CommandStack getCommandStack() {
		return super.getCommandStack();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public java.lang.Object getAdapter(Class adapterType) {
		// Each property-sheet request builds a new page whose root entry runs property edits as
		// undoable commands on this editor's stack; the field keeps only the latest page.
		if (adapterType == IPropertySheetPage.class) {
			propertySheetPage = new GraphPropertySheetPage();
			propertySheetPage.setRootEntry(new UndoablePropertySheetEntry(getCommandStack()));
			return propertySheetPage;
		} else if (adapterType == CommandStackInspectorPage.class) {
			return new CommandStackInspectorPage(getCommandStack());
		} else if (adapterType == IContentOutlinePage.class) {
			// The outline page is created once and reused, and it shares this editor's model
			// through setModel and setInput.
			if (outlinePage == null) {
				outlinePage = new OutlinePage(this, new TreeViewer());
			}
			return outlinePage;
		} else if (adapterType == ZoomManager.class) {
			// The zoom manager is looked up by the class's toString key in the viewer properties.
			return getGraphicalViewer().getProperty(ZoomManager.class.toString());
		}
		return super.getAdapter(adapterType);
	}

	protected Control getGraphicalControl() {
		return rulerComposite;
	}

	/**
	 * Returns the KeyHandler with common bindings for both the Outline and
	 * Graphical Views. For example, delete is a common action.
	 */
	public KeyHandler getCommonKeyHandler() {
		// Built once and shared: the graphical viewer's key handler uses it as its parent. Delete
		// is bound to the delete-from-edge action rather than the plain delete action, F2 starts
		// direct edit, and the letter 'e' with no modifier starts edge drawing. Action lookups run
		// at build time, so createActions must have registered these ids first.
		if (commonKeyHandler == null) {
			commonKeyHandler = new KeyHandler();
			commonKeyHandler.put(KeyStroke.getPressed(SWT.DEL, 127, 0),
					getActionRegistry().getAction(DeleteFromEdgeAction.ID));
			commonKeyHandler.put(KeyStroke.getPressed(SWT.F2, 0),
					getActionRegistry().getAction(GEFActionConstants.DIRECT_EDIT));
			
			// Both the main Enter key and the keypad Enter map to the same open action, registered
			// under the literal id string by OpenAction.
			commonKeyHandler.put(KeyStroke.getPressed(SWT.CR, 13, 0),
					getActionRegistry().getAction("com.tordarel.gui.action.open"));
			commonKeyHandler.put(KeyStroke.getPressed(SWT.CR, SWT.KEYPAD_CR, 0),
					getActionRegistry().getAction("com.tordarel.gui.action.open"));
			
			// zoom
			commonKeyHandler.put(KeyStroke.getPressed('0', 48, SWT.CTRL),
					getActionRegistry().getAction(Zoom100Action.zoom100ActionId));
			// Ctrl with the digit 0 on either the main row or the keypad resets zoom to 100%, and
			// Ctrl with keypad plus or minus zooms in or out through the GEF zoom actions.
			commonKeyHandler.put(KeyStroke.getPressed('0', SWT.KEYPAD_0, SWT.CTRL),
					getActionRegistry().getAction(Zoom100Action.zoom100ActionId));
			commonKeyHandler.put(KeyStroke.getPressed('+', SWT.KEYPAD_ADD, SWT.CTRL),
					getActionRegistry().getAction(GEFActionConstants.ZOOM_IN));
			commonKeyHandler.put(KeyStroke.getPressed('-', SWT.KEYPAD_SUBTRACT, SWT.CTRL),
					getActionRegistry().getAction(GEFActionConstants.ZOOM_OUT));
			
			// toggle, manual, manhattan edge router
			commonKeyHandler.put(KeyStroke.getPressed((char) (18 + EditorPreferences.getPlatformKeyOffset()), 'r', EditorPreferences.getShortcutModifierMask()),
					getActionRegistry().getAction(EdgeRouterAction.toggleId));
			// The three edge-router shortcuts use the character computed from a constant plus the
			// platform key offset, the letters r, t and u as key codes, and the platform's
			// shortcut modifier mask, for the toggle, manhattan and manual router actions.
			commonKeyHandler.put(KeyStroke.getPressed((char) (20 + EditorPreferences.getPlatformKeyOffset()), 't', EditorPreferences.getShortcutModifierMask()),
					getActionRegistry().getAction(EdgeRouterAction.manhattanId));
			commonKeyHandler.put(KeyStroke.getPressed((char) (21 + EditorPreferences.getPlatformKeyOffset()), 'u', EditorPreferences.getShortcutModifierMask()),
					getActionRegistry().getAction(EdgeRouterAction.manualId));
			
			// draw edge
			commonKeyHandler.put(KeyStroke.getPressed('e', 101, 0), getActionRegistry().getAction(DrawEdgeAction.drawEdgeId));
		}
		return commonKeyHandler;
	}
	
	/**
	 * Posts the task to the workbench display's queue without waiting; most of the deferred
	 * closes, reloads and redraws in this editor go through it.
	 */
	public static void asyncExec(Runnable task) {
		GuiPlugin.getDefault().getWorkbench().getDisplay().asyncExec(task);
	}

	/**
	 * PROP_DIRTY is fired only on the first change that leaves the stack dirty, so a run of edits
	 * produces one notification. Each change that leaves it clean fires again and re-arms the
	 * flag; for example edit, edit, undo, undo fires at the first edit and the final undo.
	 */
	@Override
	public void commandStackChanged(EventObject eventI) {
		if (isDirty()) {
			if (!dirtyNotified) { // propertyId is the same: avoid redundant notifications
				dirtyNotified = true;
				firePropertyChange(PROP_DIRTY);
			}
		} else {
			dirtyNotified = false;
			firePropertyChange(PROP_DIRTY);
		}

		super.commandStackChanged(eventI);
	}
	
	/**
	 * True after a dirty notification has been fired and until the stack becomes clean again.
	 */
	private boolean dirtyNotified;
	
	@Override
	protected void setSite(IWorkbenchPartSite site) {
		super.setSite(site);
		
		// The part listener is attached as soon as the site is known, so activation and close
		// events for the multi-page editor are seen from the start; dispose removes it.
		getSite().getWorkbenchWindow().getPartService().addPartListener(
				partListener);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.ui.parts.GraphicalEditor#createGraphicalViewer(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createGraphicalViewer(Composite parent) {
		// The ruler composite wraps the viewer control and is returned by getGraphicalControl.
		// Configure, hook and initialize must run in this order, after the control exists, and the
		// ruler composite is only pointed at the viewer once it has contents.
		rulerComposite = new RulerComposite(parent, SWT.NONE);
		PostSelectionViewer viewer = new PostSelectionViewer();
		viewer.createControl(rulerComposite);
		setGraphicalViewer(viewer);
		configureGraphicalViewer();
		hookGraphicalViewer();
		initializeGraphicalViewer();
		rulerComposite.setGraphicalViewer((ScrollingGraphicalViewer) getGraphicalViewer());
		
		//shortcuts for setting phases
		final GraphEditor graphEditor = this;
		getEditor().addKeyListener(new KeyAdapter() {

			public void keyPressed(final KeyEvent e) {
				// A single digit typed without Ctrl sets that digit as the phase of the selected
				// components; Ctrl plus digit is left alone so Ctrl+0 can keep resetting zoom.
				if (java.lang.String.valueOf(e.character).matches("\\d") && (e.stateMask & SWT.CTRL) != SWT.CTRL) {
					// The selection is taken at the moment of the key press, before the phase
					// change is deferred to the display queue.
					final IStructuredSelection selection = (IStructuredSelection)getSite().getSelectionProvider().getSelection();
					Display.getDefault().asyncExec(new Runnable() {
						
						public void run() {
							SetPhaseAction setPhase = new SetPhaseAction(graphEditor);
							// The typed character becomes the phase number; for example pressing 3
							// with two component parts and one edge selected assigns phase 3 to
							// the two components only.
							setPhase.assignPhase(false, new ExInteger(java.lang.Integer.valueOf(java.lang.String.valueOf(e.character))), getSelectedComponents(selection));
						}
					});
				}
			}
			
			// Keeps only component edit parts, in selection order, and unwraps each to its
			// ETLComponent model; all other selected parts are dropped.
			private List<ETLComponent> getSelectedComponents(final IStructuredSelection selection) {
				List<ETLComponent> selectedComponents = new ArrayList<ETLComponent>();
				for (java.lang.Object editPart : selection.toList()) {
					if (editPart instanceof ETLComponentEditPart) {
						selectedComponents.add((ETLComponent)((ETLComponentEditPart) editPart).getModel());
					}
				}
				return selectedComponents;
			}
		});
	}
	
	/**
	 * Scrolling graphical viewer  which implements {@link IPostSelectionProvider}
	 */
	private static class PostSelectionViewer extends ScrollingGraphicalViewer implements
		IPostSelectionProvider {

		/**
		 * Post-selection listeners are treated as plain selection listeners, so they are told at
		 * the same moment as ordinary ones rather than after a delay.
		 */
		public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
			addSelectionChangedListener(listener);
		}

		public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
			removeSelectionChangedListener(listener);
		}

		/**
		 * Revealing is skipped for connector parts, so selecting one does not scroll the view;
		 * every other part is revealed as usual.
		 */
		@Override
		public void reveal(EditPart part) {
			if (part instanceof ConnectorEditPart) {
				return;
			}

			super.reveal(part);
		}

		/**
		 * Any ConnectionLayer in the exclusion set is dropped before the normal hit test, so
		 * figures on the connection layer can still be found at the point; the caller's collection
		 * itself is not changed.
		 */
		public EditPart findObjectAtExcluding(Point pt,
				@SuppressWarnings("rawtypes") Collection exclude, EditPartViewer.Conditional condition) {
			@SuppressWarnings("rawtypes")
			Collection newExclude = new HashSet();
			for (java.lang.Object object : exclude) {
				if (!(object instanceof ConnectionLayer)) {
					newExclude.add(object);
				}
			}
			return super.findObjectAtExcluding(pt, newExclude, condition);
		}
	}
	
	/**
	 * Root part that offers a ViewportAutoscroller as its AutoexposeHelper, which GEF drag tools
	 * use to scroll the view when the pointer nears an edge; other adapters go to the superclass.
	 */
	private class AutoexposeRootEditPart extends ScalableFreeformRootEditPart {

		@SuppressWarnings("rawtypes")
		public java.lang.Object getAdapter(Class adapter) {
			if (adapter == AutoexposeHelper.class)
				return new ViewportAutoscroller(this);
			return super.getAdapter(adapter);
		}
	};


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.ui.parts.GraphicalEditor#initializeGraphicalViewer()
	 */
	@Override
	protected void initializeGraphicalViewer() {
		// The superclass runs first; then the model becomes the viewer's contents so the edit
		// parts and figures exist before the saved view location is applied.
		super.initializeGraphicalViewer();

		GraphicalViewer viewer = getGraphicalViewer();
		viewer.setContents(getModel());
		// lay out the viewport before restoring the view location
		ScalableFreeformRootEditPart rootEditPart =
			(ScalableFreeformRootEditPart) viewer.getRootEditPart();
		Viewport viewport = (Viewport) rootEditPart.getFigure();
		// An update is flushed before setting the view location so the viewport's scroll range
		// already covers the laid-out contents; the saved position is then validated and flushed
		// again so it shows at once.
		viewport.getUpdateManager().performUpdate();

		viewport.setViewLocation(getModel().getZoomPosition());
		viewport.validate();
		viewport.getUpdateManager().performUpdate();
		
		// listen for dropped parts
		viewer.addDropTargetListener(new FactoryTemplateDropListener(viewer));
		viewer.addDropTargetListener(new CreateRequestDropListener(viewer, TextTransfer.getInstance()));
		viewer.addDropTargetListener(new ComponentDropTargetListener(viewer, multiPageEditor.getClass()));
		
		// Replaces the palette's context menu whenever the first selected palette part is a
		// connection creation tool entry: the menu is cleared and filled with the edge tools
		// action followed by every action in the edge tool registry. For any other entry the menu
		// is left as built.
		getEditDomain().getPaletteViewer().getContextMenu().addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager arg0) {
				List selection = getEditDomain().getPaletteViewer().getSelectedEditParts();
				if ((selection.size() > 0) && (selection.get(0) instanceof AbstractEditPart)) {
					java.lang.Object model = ((AbstractEditPart) selection.get(0)).getModel();

					if (model instanceof ConnectionCreationToolEntry) {
						arg0.removeAll();
						arg0.add(edgeToolsAction);
						for (Iterator i = getEdgeToolActionRegistry().getActions(); i.hasNext(); ) {
							arg0.add((SelectMetadataEdgeAction)i.next());
						}
					}
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.ui.parts.GraphicalEditor#configureGraphicalViewer()
	 */
	@Override
	protected void configureGraphicalViewer() {
		// The superclass setup runs first; a custom root part is then built, filled with the
		// model's zoom and the fit levels, and attached only at the end of this method.
		super.configureGraphicalViewer();

		ScrollingGraphicalViewer viewer = (ScrollingGraphicalViewer) getGraphicalViewer();

		ScalableFreeformRootEditPart root = new AutoexposeRootEditPart();

		// Zoom starts at the value stored in the model, and the three fit modes are added as named
		// zoom levels beside the default numeric levels.
		root.getZoomManager().setZoom(getModel().getZoom());
		java.util.List zoomLevels = new ArrayList(3);
		zoomLevels.add(ZoomManager.FIT_ALL);
		zoomLevels.add(ZoomManager.FIT_WIDTH);
		zoomLevels.add(ZoomManager.FIT_HEIGHT);
		root.getZoomManager().setZoomLevelContributions(zoomLevels);

		// Every zoom change is written straight back to the model, so a save or dispose keeps the
		// latest zoom even if storeViewerProperties is not called.
		root.getZoomManager().addZoomListener(new ZoomListener() {

			@Override
			public void zoomChanged(double zoom) {
				getModel().setZoom(zoom);
			}
		});
		
		// The zoom actions are registered both in the action registry, where the key handler and
		// menus find them, and with the site's key binding service so workbench key bindings reach
		// them.
		IAction zoomIn = new ZoomInAction(root.getZoomManager());
		IAction zoomOut = new ZoomOutAction(root.getZoomManager());
		IAction zoom100 = new Zoom100Action(root.getZoomManager());

		getActionRegistry().registerAction(zoomIn);
		getActionRegistry().registerAction(zoomOut);
		getActionRegistry().registerAction(zoom100);

		getSite().getKeyBindingService().registerAction(zoomIn);
		getSite().getKeyBindingService().registerAction(zoomOut);
		getSite().getKeyBindingService().registerAction(zoom100);

		// Edit parts come from GraphicalPartFactory, and the context menu provider is registered
		// with the site under a fixed id so other plugins can contribute to it.
		viewer.setEditPartFactory(new GraphicalPartFactory());
		ContextMenuProvider provider = new GraphContextMenuProvider(viewer, getActionRegistry(), false);
		viewer.setContextMenu(provider);
		getSite().registerContextMenu("com.tordarel.gui.editors.contextmenu", provider, viewer); //$NON-NLS-1$
		// Viewer keys are tried first and then passed to the shared handler from
		// getCommonKeyHandler, so that handler must be buildable here, after createActions.
		viewer.setKeyHandler(new GraphicalViewerKeyHandler(viewer).setParent(getCommonKeyHandler()));

		// Holding Ctrl while turning the mouse wheel zooms instead of scrolling.
		viewer.setProperty(MouseWheelHandler.KeyGenerator.getKey(SWT.CTRL),
				MouseWheelZoomHandler.SINGLETON);
		
		// Rulers, grid, snap and zoom are taken from the model now; the toggle actions registered
		// next read and change those same viewer properties.
		applyViewerProperties();
		

		IAction showRulers = new ToggleRulerVisibilityAction(getGraphicalViewer());
		getActionRegistry().registerAction(showRulers);

		IAction snapAction = new ToggleSnapToGeometryAction(getGraphicalViewer());
		getActionRegistry().registerAction(snapAction);
		
		IAction showGrid = new ToggleGridAction(getGraphicalViewer());
		getActionRegistry().registerAction(showGrid);
		
		// Every viewer property change, for example toggling the grid, is copied back into the
		// model. The check is on the field, not getModel, so nothing is stored before a model has
		// been assigned.
		viewer.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (model != null) {
					storeViewerProperties();
				}
			}
		});
		
		// The root part is attached last, after the zoom settings above are applied to it.
		viewer.setRootEditPart(root);
		viewer.getControl().addFocusListener(FindContextFocus.FindContextFocusListener.getInstance());
		viewer.getControl().addFocusListener(new ContextFocusListener());
	}
	
	/**
	 * Copies the viewer's ruler, grid and snap flags and the current zoom into the model so they
	 * are written with the graph; the zoom is skipped when no zoom manager property exists.
	 */
	protected void storeViewerProperties() {
		getModel().setRulerVisible((Boolean) getGraphicalViewer().getProperty(RulerProvider.PROPERTY_RULER_VISIBILITY));
		getModel().setGridEnabled((Boolean) getGraphicalViewer().getProperty(SnapToGrid.PROPERTY_GRID_ENABLED));
		getModel().setSnapToGeometry((Boolean) getGraphicalViewer().getProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED));
		
		ZoomManager property = (ZoomManager) getGraphicalViewer().getProperty(ZoomManager.class.toString());
		if (property != null) {
			getModel().setZoom(property.getZoom());
		}
	}
	
	protected void applyViewerProperties() {
		// A ruler provider is built for each side only when the model has a ruler there; otherwise
		// null is set, so the viewer shows no ruler on that side.
		Ruler ruler = getModel().getRuler(PositionConstants.WEST);
		GuideRulerProvider verticalRuler = null;
		if (ruler != null) {
			verticalRuler = new GuideRulerProvider(ruler);
		}
		getGraphicalViewer().setProperty(RulerProvider.PROPERTY_VERTICAL_RULER, verticalRuler);

		ruler = getModel().getRuler(PositionConstants.NORTH);
		GuideRulerProvider horizontalRuler = null;
		if (ruler != null) {
			horizontalRuler = new GuideRulerProvider(ruler);
		}
		getGraphicalViewer().setProperty(RulerProvider.PROPERTY_HORIZONTAL_RULER, horizontalRuler);

		// Grid visibility and grid snapping are both driven by the one model flag, so turning the
		// grid on in the model also turns snapping to it on.
		getGraphicalViewer().setProperty(RulerProvider.PROPERTY_RULER_VISIBILITY, new Boolean(getModel().isRulerVisible()));

		getGraphicalViewer().setProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED, new Boolean(getModel().isSnapToGeometry()));
		getGraphicalViewer().setProperty(SnapToGrid.PROPERTY_GRID_ENABLED, new Boolean(getModel().isGridEnabled()));
		getGraphicalViewer().setProperty(SnapToGrid.PROPERTY_GRID_VISIBLE, new Boolean(getModel().isGridEnabled()));
		// The zoom is only applied when the viewer has a zoom manager property under this key;
		// otherwise the model's zoom is left unapplied here.
		ZoomManager property = (ZoomManager) getGraphicalViewer().getProperty(ZoomManager.class.getName());
		if (property != null) {
			property.setZoom(getModel().getZoom());
		}
	}
	
	/**
	 * Closes the whole multi-page editor, not just this page; save decides whether the workbench
	 * asks to save first.
	 */
	public void close(boolean save) {
		getSite().getPage().closeEditor(multiPageEditor, save);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#dispose()
	 */
	@Override
	public void dispose() {
		// Save zoom
		ScalableFreeformRootEditPart rootEditPart =
			(ScalableFreeformRootEditPart) getGraphicalViewer().getRootEditPart();
		// An update is flushed before the view location is read so the position written to the
		// model matches what is on screen.
		Viewport viewport = (Viewport) rootEditPart.getFigure();
		viewport.getUpdateManager().performUpdate();
		getModel().setZoomPosition(viewport.getViewLocation());

		// Remove part listener
		getSite().getWorkbenchWindow().getPartService().removePartListener(
				partListener);

		// Remove the resource change handler
		IEditorInput input = getEditorInput();
		// The resource listener is removed and the zoom state written to the file's persistent
		// properties only for file inputs, which are the only inputs setInput accepts.
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput) getEditorInput()).getFile();
			file.getWorkspace().removeResourceChangeListener(resourceChangeHandler);
			storeZoomState(file, getModel());
		}

		// The outline is disposed with the editor because it was created and owned by getAdapter.
		if (outlinePage != null) {
			outlinePage.dispose();
		} 

		super.dispose();
	}

	/**
	 * @see org.eclipse.ui.part.EditorPart#isDirty()
	 */
	@Override
	public boolean isDirty() {
		// Dirty state is exactly the command stack's state: any command executed or undone past
		// the save location makes the editor dirty.
		return isSaveOnCloseNeeded();
	}

	/**
	 * @see org.eclipse.ui.part.WorkbenchPart#isSaveAsAllowed()
	 */
	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * @see org.eclipse.ui.ISaveablePart2#isSaveOnCloseNeeded()
	 */
	@Override
	public boolean isSaveOnCloseNeeded() {
		return getCommandStack().isDirty();
	}

	/**
	 * Read by setInput, the file listener's change handler and the tail of setInput to skip
	 * reloads while a save or deferred reload is running.
	 */
	private boolean isBusy() {
		return busy;
	}
	
	/**
	 * Holds the page most recently returned by getAdapter; each request replaces it.
	 */
	private GraphPropertySheetPage propertySheetPage;
	
	/**
	 * Property sheet page which orders the categories by the component category order.
	 */
	private static class GraphPropertySheetPage extends PropertySheetPage {
		
		public GraphPropertySheetPage() {
			setSorter(new PropertySheetSorter() {
				// Categories are ordered by their index in ComponentCategories; for example,
				// indices 0 and 2 put the first category above the second.
				public int compareCategories(java.lang.String categoryA, java.lang.String categoryB) {
					int index1 = ComponentCategories.indexOf(categoryA);
					int index2 = ComponentCategories.indexOf(categoryB);

					return java.lang.Integer.valueOf(index1).compareTo(index2);
				}
			});
		}
	}
	
	/**
	 * Saves the graph model into the editor's input file.
	 * 
	 * @see org.eclipse.ui.part.EditorPart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		// Saving needs a valid license: without one the activation wizard opens and the license is
		// checked again, and the save is canceled if it still fails.
		if (!LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
			LicenseDialog2.openActivationWizard(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			// check the license once again after the dialog
			if (!LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
				monitor.setCanceled(true);
				return;
			}
		}
		// In the community edition the graph is checked first; a non-null result is the reason it
		// cannot be saved, which is shown in a dialog before the save is canceled.
		if (ExtensionLoader.ProductEdition.isCommunity(GuiPlugin.getCloverProduct())) {
			java.lang.String lfg = GraphSupportChecker.checkGraph(getModel());
			if (lfg != null) {
				showCommunityRestrictionDialog(lfg);
				monitor.setCanceled(true);
				return;
			}
		}
		
		IFile file = ((IFileEditorInput)getEditorInput()).getFile();
		// If the file changed on disk outside the workspace, the user must agree to overwrite it,
		// otherwise the save is canceled.
		if (!file.isSynchronized(IResource.DEPTH_ZERO)) {
			if (!MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Synchronization problem",
					"The file '" + file.getFullPath() + "'has been changed on the file system. " +
					"Do you want to overwrite the changes made on the file system?")) {
				// cancel this action
				if (monitor != null) {
					monitor.setCanceled(true);
				}
				return;
			}
		}
		
		boolean hadProblems = false;
		try {
			// Set before writing so the resource change caused by setContents below is ignored by
			// the file listener instead of reloading the editor.
			busy = true;
			
			// The graph's save-time properties and the viewer settings are brought into the model
			// before it is serialized into memory, so a failure in either leaves the file
			// untouched.
			getModel().updateGraphPropertiesOnSave();
			storeViewerProperties();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			GraphModelProvider.storeModel(stream, getModel());
			
			file = ((IFileEditorInput)getEditorInput()).getFile();
			
			try {
				// Whether the file already had compatibility problem markers is recorded before
				// the write; updateProblemsAfterSave re-marks those problems only if it did.
				hadProblems = CompatibilityMarkers.hasProblemMarkers(file);
			} catch (CoreException e1) {
				Status status = new Status(IStatus.ERROR, GuiPlugin.getID(), Status.OK, e1.getMessage(), e1);
				GuiPlugin.getDefault().getLog().log(status);
			}			
			
			// A read-only file is made writable only after the user agrees; refusing cancels the
			// save and clears busy.
			if (file.isReadOnly()) {
				if (!MessageDialog.openQuestion(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"Read-only File Encountered",
					"File '" + file.getFullPath() + "' is read-only. Do you wish to make it writable?"))
				{ 
					monitor.setCanceled(true);
					busy = false;
					return;
				}
				ResourceAttributes resourceAttributes = file.getResourceAttributes();
				if (resourceAttributes != null) {
					resourceAttributes.setReadOnly(false);
				}
				try {
					file.setResourceAttributes(resourceAttributes);
				} catch (CoreException e) {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Read-only File Encountered", "Can't file set writable.");
				}
			}
			
			// The whole serialized graph is written in one call; the true flag forces the write
			// even if the file is out of sync with the file system.
			byte[] bytes = stream.toByteArray();
			file.setContents(new ByteArrayInputStream(bytes), true, false, monitor);
			
			// The save location is marked only after a successful write, so isDirty stays true if
			// any earlier step throws.
			getCommandStack().markSaveLocation();

			// The project's runtime gets the saved model so it matches what is now on disk.
			updateRuntimeModel();
		} catch (Exception ex) {
			GuiPlugin.logErrorMessage("Graph save failed.", ex);
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Graph save error",
					"Graph cannot be saved: " + ex.getMessage());
			monitor.setCanceled(true);
		} finally {
			// Runs even after a failed save so the problem markers reflect the current model, then
			// clears busy before the figures are redrawn.
			updateProblemsAfterSave(file, hadProblems);
			busy = false;
		}
		redraw();
	}

	private void updateProblemsAfterSave(IFile file, boolean hadProblems) {
		// Notifies the startup facility, then re-runs the configuration check on the file and,
		// when requested, re-marks the compatibility problems found in the model. Any exception
		// from these checks is logged and not passed on.
		GraphStartupFacility.graphSaved();
		// update graph problems
		try {
			GraphConfigChecker updater = new GraphConfigChecker(file, getModel());
			updater.checkConfiguration();
			if (hadProblems) {
				CompatibilityMarkers.markProblems(file, CompatibilityMarkers.findProblemComponents(getModel()));
			}
		} catch (Exception ex) {
			Status status = new Status(IStatus.ERROR, GuiPlugin.getID(),
					"Failed to update graph problems: " + ex.getMessage(), ex);
			GuiPlugin.getDefault().getLog().log(status);
		}
	}
	
	/**
	 * Does nothing for non-file input or when the project has no runtime in the repository.
	 */
	private void updateRuntimeModel() {
		IFile file = getFileInput();
		if (file != null) {
			CloverRuntime runtime = CloverRuntimeRepository.INSTANCE.getRuntime(file.getProject());
			if (runtime != null) {
				runtime.updateModel(getModel());
			}	
		}
	}
	
	/**
	 * Returns the input's file, or null when the multi-page editor holds some other kind of input.
	 */
	public IFile getFileInput() {
		if (getEditorInput() instanceof IFileEditorInput) {
			return ((IFileEditorInput)getEditorInput()).getFile();
		} else {
			return null;
		}
	}

	@Override
	public void doSaveAs() {
		performSaveAs();
	}
	
	/**
	 * Saves the graph into a file chosen in a {@link SaveAsDialog}.
	 * @return false if the save was refused or the dialog was canceled
	 */
	private boolean performSaveAs() {
		// Applies the same license and community-edition gates as doSave, but reports refusal by
		// returning false so handlePartActivated can show its dialog again.
		if (!LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
			LicenseDialog2.openActivationWizard(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			// check the license once again after the dialog
			if (!LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
				return false;
			}
		}
		if (ExtensionLoader.ProductEdition.isCommunity(GuiPlugin.getCloverProduct())) {
			java.lang.String lfg = GraphSupportChecker.checkGraph(getModel());
			if (lfg != null) {
				showCommunityRestrictionDialog(lfg);
				return false;
			}
		}
		
		// The dialog starts at the current file; a null result means the user canceled, and
		// nothing is written.
		SaveAsDialog dialog = new SaveAsDialog(getSite().getWorkbenchWindow().getShell());
		dialog.setOriginalFile(((IFileEditorInput)getEditorInput()).getFile());
		dialog.open();

		IPath path = dialog.getResult();
		if (path == null) {
			return false;
		}

		// The chosen path is resolved to a workspace file handle, which may not exist yet.
		final IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(
			path);
		// Runs inside a workspace modify operation so the write is batched as one workspace
		// change.
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			@Override
			public void execute(final IProgressMonitor monitor) throws InvocationTargetException {

				// The graph is serialized fully into memory first, then the new file is created
				// or, if it exists, overwritten.
				storeViewerProperties();
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					GraphModelProvider.storeModel(out, getModel());
					// A failure while writing the new file is passed on, so the input below is only
					// rebound and marked saved after a successful write.
					out.close();
					if (!newFile.exists()) {
						newFile.create(
							new ByteArrayInputStream(out.toByteArray()),
							true, monitor);
					} else {
						newFile.setContents(
							new ByteArrayInputStream(out.toByteArray()),
							true, true, monitor);
					}
					// Problem markers on the new file are recomputed without the earlier
					// compatibility state, since that file had no markers recorded.
					updateProblemsAfterSave(newFile, false);
				} catch (Exception ex) {
					GuiPlugin.logErrorMessage("Graph file update failed.", ex);
					// Wrapping in InvocationTargetException lets the dialog's run method pass the
					// failure to the catch below, which shows its message.
					throw new InvocationTargetException(ex);
				}
			}
		};

		// Runs on the UI thread without forking and lets the user cancel; any failure returns
		// false before the input is rebound.
		try {
			new ProgressMonitorDialog(getSite().getWorkbenchWindow().getShell()).run(
				false, true, op);
		} catch (Exception ee) {
			GuiPlugin.logErrorMessage("Operation failed.", ee);
			if (ee instanceof InvocationTargetException && ee.getCause() != null) {
				MessageDialog.openError(getSite().getWorkbenchWindow().getShell(), "Graph save error",
						"Graph cannot be saved: " + ee.getCause().getMessage());
			}
			return false;
		}

		try {
			// After a successful write the editor is bound to the new file and the stack is marked
			// saved; an error here is only logged and true is still returned.
			FileEditorInput input = new FileEditorInput(newFile);
			bindEditorInput(input);
			getCommandStack().markSaveLocation();
		} catch (Exception e) {
			GuiPlugin.logErrorMessage("Setting input failed.", e);
		}

		return true;
	}
	
	/**
	 * Shows the checker's reason as the status detail and adds a clickable link below the dialog
	 * area that opens the comparison page through Program.launch.
	 */
	private void showCommunityRestrictionDialog(java.lang.String lfg) {
		Status communityStatus = new Status(IStatus.ERROR, GuiPlugin.getID(), lfg);
		new ErrorDialog(getSite().getShell(), "Error", 
				"Unfortunately, " + ProductCustomization.getShortProductName() + " Community is unable to save this graph as it contains features avaliable only in DataStudio Desktop or higher.",
				communityStatus, IStatus.ERROR | IStatus.WARNING | IStatus.INFO) {
			
			@Override
			protected Control createDialogArea(Composite parent) {
				Composite composite = (Composite) super.createDialogArea(parent);
				Link visitLink = new Link(composite.getShell(), SWT.NONE);
				visitLink.setText(COMPARISON_LINK);
				visitLink.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						Program.launch(e.text);
					}
				});

				return composite;
			}
		}.open();
	}
	
	/**
	 * Shows the checker's reason in an error dialog without the comparison link.
	 */
	private void showEditionSaveError(java.lang.String lfg) {
		Status errorStatus = new Status(IStatus.ERROR, GuiPlugin.getID(), lfg);
		new ErrorDialog(getSite().getShell(), "Error", 
				"Unfortunately, this edition of " + ProductCustomization.getShortProductName() + " is unable to save this graph. ",
				errorStatus, IStatus.ERROR | IStatus.WARNING | IStatus.INFO).open();
	}

	/**
	 * Called when the editor's input is set. We read the XML file and
	 * create the graph model, which is then displayed on the screen. Also
	 * register a ResourceListener to change the title of the tab when the
	 * resource is changed.
	 *
	 * @see org.eclipse.ui.part.EditorPart#setInput(org.eclipse.ui.IEditorInput)
	 */
	@Override
	public void setInput(final IEditorInput input) {
	    
		// Only file inputs can be loaded; any other input schedules the editor to close without
		// saving and returns.
		if (!(input instanceof IFileEditorInput)) {
			// a graph can only be created from IFileEditorInput
			asyncExec(new Runnable() {
				public void run() {
					close(false);
				}
			});
			return;
		}

		// Ignored while busy, so a reload started by a change the editor made itself, or after the
		// part was closed, does nothing.
		if (isBusy()) {
			return;
		}
		
		LicenseCheck.isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui");
		
		// Binding first moves the resource listener to the new file and sets the part name, even
		// if loading then fails and the editor closes.
		bindEditorInput(input);
		
		final IFile file = ((IFileEditorInput) input).getFile();
		try {
			// The false flag asks for contents without forcing a sync, so a file that is out of
			// sync with the file system fails here and ends in the generic error path below.
			InputStream inputStream = file.getContents(false);
			try {
				ETLGraph g;
				try {
					g = GraphModelProvider.loadModel(inputStream, file.getProject());
					inputStream.close();
				} catch (ETLGraphFormatException e) {
					// A format error shows and logs the problem, then closes this editor later
					// and, if the file still exists, reopens it in the default text editor so it
					// can be fixed by hand.
					Status status = new Status(IStatus.ERROR, GuiPlugin.getID(), e.getMessage(), e);
					ErrorDialog.openError(getSite().getShell(), "Error", "Cannot load graph", status);
					GuiPlugin.getDefault().getLog().log(status);

					Display.getCurrent().asyncExec(new Runnable() {
						@Override
						public void run() {
							close(false);
							if (file.exists()) {
								IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
								try {
									page.openEditor(new FileEditorInput(file), "org.eclipse.ui.DefaultTextEditor");
								} catch (PartInitException e) {
									Status status = new Status(IStatus.ERROR, GuiPlugin.getID(), e.getMessage(), e);
									ErrorDialog.openError(getSite().getShell(), "Error", "Cannot open text editor", status);
									GuiPlugin.getDefault().getLog().log(status);
								}
							}
						}
					});
					return;
				}
				// The community edition refuses graphs that the checker flags: the reason is shown
				// with the comparison link, logged, and the editor is closed later.
				if (ExtensionLoader.ProductEdition.isCommunity(GuiPlugin.getCloverProduct())) {
					java.lang.String lfg = GraphSupportChecker.checkGraph(g);
					if (lfg != null) {
						Status errorStatus = new Status(IStatus.ERROR, GuiPlugin.getID(), lfg);
						ErrorDialog dialog = new ErrorDialog(getSite().getShell(), "Error", 
								"Unfortunately, " + ProductCustomization.getShortProductName() + " Community is unable to load this graph as it contains features avaliable only in DataStudio Desktop or higher. ",
								errorStatus, IStatus.ERROR | IStatus.WARNING | IStatus.INFO) {
							
							@Override
							protected Control createDialogArea(Composite parent) {
								Composite composite = (Composite) super.createDialogArea(parent);
								Link visitLink = new Link(composite.getShell(), SWT.NONE);
								visitLink.setText(COMPARISON_LINK);
								visitLink.addSelectionListener(new SelectionAdapter() {
									@Override
									public void widgetSelected(SelectionEvent e) {
										Program.launch(e.text);
									}
								});

								return composite;
							}
						};
						dialog.open();
						GuiPlugin.getDefault().getLog().log(errorStatus);
						Display.getCurrent().asyncExec(new Runnable() {
							public void run() {
								close(false);
							}
						});
						return;
					}
				}

				// Zoom and position stored on the file are applied to the graph before setModel,
				// so the viewer picks them up when it is configured or refreshed.
				loadZoomState(file, g);
				
				setModel(g);
				
				// Problem checks and the runtime update are deferred to the display queue, with
				// busy set so marker changes they cause do not trigger a reload of the graph.
				asyncExec(new Runnable() {
					
					@Override
					public void run() {					
						busy = true;
						
						boolean reportCTLCompatibilityProblems = false;
						try {
							reportCTLCompatibilityProblems = CompatibilityMarkers.hasProblemMarkers(file);
						} catch (Exception e1) {
							Status status = new Status(IStatus.ERROR, GuiPlugin.getID(), e1.getMessage(), e1);
							GuiPlugin.getDefault().getLog().log(status);
						}
						
						// The existing compatibility markers decide whether compatibility problems
						// are marked again on the freshly loaded model.
						updateProblemsAfterSave(file, reportCTLCompatibilityProblems);
						updateRuntimeModel();

						refresh();
						
						busy = false;
					}
				});
			} finally {
				// The stream is closed in every case; the close just after loading covers the
				// normal path.
				inputStream.close();
			}
		} catch (Exception ex) {
			// Any other failure while reading is shown, logged and followed by a deferred close.
			Status status = new Status(IStatus.ERROR, GuiPlugin.getID(), ex.getMessage(), ex);
			ErrorDialog.openError(getSite().getShell(), "Error", "Cannot open graph editor", status);
			GuiPlugin.getDefault().getLog().log(status);
			Display.getCurrent().asyncExec(new Runnable() {
				@Override
				public void run() {
					close(false);
				}
			});
		}
		// When not busy, the viewer and outline are pointed at the current model at once instead
		// of waiting for the deferred task.
		if (!isBusy()) {
			if (getGraphicalViewer() != null) {
				refresh();
			}
			if (outlinePage != null) {
				outlinePage.setContents(getModel());
			}
		}
	}

	/**
	 * Reads zoom and view position from the file's persistent properties; with no stored zoom it
	 * returns and the graph keeps its own values. For example "1.5", "120" and "40" give zoom 1.5
	 * and position (120, 40). A missing or malformed coordinate throws NumberFormatException,
	 * which is logged after the zoom has already been set.
	 */
	private void loadZoomState(IFile file, ETLGraph graph) {
		java.lang.String s;
		try {
			s = file.getPersistentProperty(new QualifiedName("com.tordarel.gui.model", "zoom")); //$NON-NLS-1$
			if (s == null) {
				return;
			}
			graph.setZoom(java.lang.Double.valueOf(s));
			
			s = file.getPersistentProperty(new QualifiedName("com.tordarel.gui.model", "zoomPositionX")); //$NON-NLS-1$
			java.lang.Integer x = java.lang.Integer.valueOf(s);
			s = file.getPersistentProperty(new QualifiedName("com.tordarel.gui.model", "zoomPositionY")); //$NON-NLS-1$
			java.lang.Integer y = java.lang.Integer.valueOf(s);
			graph.setZoomPosition(new Point(x, y));
		} catch (CoreException e) {
			Status status = new Status(IStatus.ERROR, GuiPlugin.getID(), e.getMessage(), e);
			GuiPlugin.getDefault().getLog().log(status);
		} catch (NumberFormatException e) {
			Status status = new Status(IStatus.ERROR, GuiPlugin.getID(), e.getMessage(), e);
			GuiPlugin.getDefault().getLog().log(status);
		} catch (NullPointerException e) {
			Status status = new Status(IStatus.ERROR, GuiPlugin.getID(), e.getMessage(), e);
			GuiPlugin.getDefault().getLog().log(status);
		}
	}

	/**
	 * Writes the model's zoom and view position as decimal strings into the file's persistent
	 * properties, the reverse of loadZoomState; nothing is written if the file no longer exists,
	 * and failures are logged.
	 */
	private void storeZoomState(IFile file, ETLGraph graph) {
		java.lang.String s;
		if (file.exists()) {
			try {
				s = java.lang.String.valueOf(graph.getZoom());
				file.setPersistentProperty(new QualifiedName("com.tordarel.gui.model", "zoom"), s);  
				
				Point point = graph.getZoomPosition();
				s = java.lang.String.valueOf(point.x);
				file.setPersistentProperty(new QualifiedName("com.tordarel.gui.model", "zoomPositionX"), s); 
				s = java.lang.String.valueOf(point.y);
				file.setPersistentProperty(new QualifiedName("com.tordarel.gui.model", "zoomPositionY"), s); 
			} catch (CoreException e) {
				Status status = new Status(IStatus.ERROR, GuiPlugin.getID(), e.getMessage(), e);
				GuiPlugin.getDefault().getLog().log(status);
			} catch (NullPointerException e) {
				Status status = new Status(IStatus.ERROR, GuiPlugin.getID(), e.getMessage(), e);
				GuiPlugin.getDefault().getLog().log(status);
			}
		}
	}
	
	/**
	 * Refresh this graph editor
	 */
	public void refresh() {
		// Setting the contents rebuilds the edit part tree from the model; the viewer settings are
		// then reapplied because the model may have changed them.
		getGraphicalViewer().setContents(getModel());
		applyViewerProperties();
	}

	/**
	 * Moves the workspace resource listener from the old input's file to the new one, hands the
	 * input to the multi-page editor, and names the tab after the file and its project, for
	 * example "orders.grf [Sales]". Both inputs are cast to FileEditorInput.
	 */
	private void bindEditorInput(IEditorInput input) {
		// Remove old listener
		if (getEditorInput() != null) {
			((FileEditorInput) getEditorInput()).getFile().getWorkspace().removeResourceChangeListener(
					resourceChangeHandler);
		}

		multiPageEditor.setInput(input);
		
		if (getEditorInput() != null) {
			IFile file = ((FileEditorInput) getEditorInput()).getFile();
			
			// Add new listener
			file.getWorkspace().addResourceChangeListener(resourceChangeHandler);
			multiPageEditor.setPartName(file.getName() +
					" [" + file.getProject().getName() + "]");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette#createPalettePage()
	 */
	@Override
	protected CustomPalettePage createPalettePage() {
		// The palette page makes the editor's copy action the global copy handler, so copy works
		// while the palette page has focus.
		return new CustomPalettePage(getPaletteViewerProvider()) {

			@Override
			public void init(IPageSite pageSite) {
				super.init(pageSite);

				IAction copy =
					GraphEditor.this.getActionRegistry().getAction(ActionFactory.COPY.getId());
				pageSite.getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(), copy);
			}
		};
	}
	
	/**
	 * Customized palette viewer provider for setting up the editor's palette.
	 */
	@Override
	protected PaletteViewerProvider createPaletteViewerProvider() {
		
		return new PaletteViewerProvider(getEditDomain()) {

			// Besides the default setup, the palette gets its customizer, drag-and-drop of
			// template entries onto the canvas, and key shortcuts that open the component
			// selection dialogs.
			protected void configurePaletteViewer(PaletteViewer viewer) {
				super.configurePaletteViewer(viewer);
				viewer.setCustomizer(new GraphPaletteCustomizer());
				viewer.addDragSourceListener(new TemplateTransferDragSourceListener(viewer));
				// keyboard shortcuts for selecting components
				viewer.getControl().addKeyListener(new ToolShortcutKeyAdapter());
			}
		};
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette#getPalettePreferences()
	 */
	@Override
	protected FlyoutPaletteComposite.FlyoutPreferences getPalettePreferences() {
		return new FlyoutPaletteComposite.FlyoutPreferences() {
			
			private IPreferenceStore preferenceStore() {
				return GuiPlugin.getDefault().getPreferenceStore();
			}
			
			@Override
			public int getDockLocation() {
				// A stored value of 0 means no location was saved, so the product's default side
				// is used: left maps to WEST and any other setting to EAST.
				int result = preferenceStore().getInt(DOCK_LOCATION_KEY);
				if (result == 0) {
					switch (ProductCustomization.getDefaultPalettePosition()) {
					case LEFT:
						result = PositionConstants.WEST;
						break;
					default:
						result = PositionConstants.EAST;
						break;						
					}
				}
				return result;
			}
			@Override
			public int getPaletteState() {
				int result = preferenceStore().getInt(PALETTE_STATE_KEY);
				// Only states STATE_COLLAPSED and STATE_PINNED_OPEN are accepted. Anything else,
				// including 0 when no preference was stored, falls back to STATE_PINNED_OPEN.
				if (result != FlyoutPaletteComposite.STATE_COLLAPSED && result != FlyoutPaletteComposite.STATE_PINNED_OPEN) {
					// For example a stored 0 or any other unexpected number becomes pinned open.
					result = FlyoutPaletteComposite.STATE_PINNED_OPEN;
				}
				return result;
			}
			@Override
			public int getPaletteWidth() {
				// Falls back to the default registered in the static block when no width has been
				// stored.
				return preferenceStore().getInt(PALETTE_SIZE_KEY);
			}
			@Override
			public void setDockLocation(int location) {
				preferenceStore().setValue(DOCK_LOCATION_KEY, location);
			}
			@Override
			public void setPaletteState(int state) {
				preferenceStore().setValue(PALETTE_STATE_KEY, state);
			}
			@Override
			public void setPaletteWidth(int width) {
				preferenceStore().setValue(PALETTE_SIZE_KEY, width);
			}
		};
	}
	
	static {
		// Registers the default palette width before any preferences object reads it, then loads
		// the class's resources.
		GuiPlugin.getDefault().getPreferenceStore().setDefault(PALETTE_SIZE_KEY, DEFAULT_PALETTE_SIZE);
		RESOURCES = Resources.forClass(GraphEditor.class);
	}
	
	public PaletteRoot getPaletteRoot() {
		// Built on first request from the current model; the edge tools action is created
		// alongside it because it needs the palette root.
		if (paletteRoot == null) {
			paletteRoot = GraphPaletteUtils.createPalette(getModel());
			edgeToolsAction = new SelectMetadataEdgeAction(null, paletteRoot, this);
		}
		return paletteRoot;
	}

	/**
	 * Creates actions for this editor. Subclasses should override this method to
	 * register actions with the editor.
	 */
	@Override
	protected void createActions() {
		// Registers every action the editor offers. Stack actions are refreshed by command stack
		// changes, selection actions by selection changes and property actions by part property
		// changes, so the list an id goes into decides when that action updates.
		ActionRegistry registry = getActionRegistry();
		IAction action;

		// Undo, redo and save act on the multi-page editor, so they apply to the whole editor
		// rather than this page alone.
		action = new UndoAction(multiPageEditor);
		registry.registerAction(action);
		getStackActions().add(action.getId());

		action = new RedoAction(multiPageEditor);
		registry.registerAction(action);
		getStackActions().add(action.getId());

		action = new SelectAllAction(this);
		registry.registerAction(action);

		action = new DeleteAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new SaveAction(multiPageEditor);
		registry.registerAction(action);
		getPropertyActions().add(action.getId());
		
		action = new PrintAction(this);
		registry.registerAction(action);
		
		// The license dialog action is registered only outside the community edition.
		if (!LicenseManager.getInstance().isCommunity(GuiPlugin.getCloverProduct()))
		{
		action = new ShowLicenseDialogAction();
		registry.registerAction(action);
		}
		
		// Registered under the id that the 'e' key binding in getCommonKeyHandler looks up.
		action = new DrawEdgeAction(this);
		registry.registerAction(action);
		
		action = new GraphLayoutAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new CopyElementsAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
	
		action = new PasteAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new CutElementsAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new RenameMetaAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		// Registered under the id that the Enter bindings in getCommonKeyHandler look up, with its
		// own icon.
		action = new OpenAction(this);
		action.setImageDescriptor(IconRegistry.getDescriptor("icons/driver-properties-16.png"));
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new MatchWidthAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new MatchHeightAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new EditComponentAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new SetPhaseAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ExtractMetadataAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new EnableAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new DisableAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new FoldAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new PassThroughAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new SetDebugAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ViewDataAction2(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ViewDataAction(this);
		action.setImageDescriptor(IconRegistry.getDescriptor("icons/metadataKeyField.png"));
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new EditDebugPropertiesAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ViewDataAction3(this);
		action.setImageDescriptor(IconRegistry.getDescriptor("icons/metadataKeyField.png"));
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new MetadataPropagateAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new HelpAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ChooseMetadataAction(this, null);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		// One add-metadata action per metadata source type; the boolean separates the
		// file-metadata variant with the flag set from the rest.
		action = new AddMetadataAction(this, true, AddMetadataAction.ActionType.FILE_METADATA);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new AddMetadataAction(this, false, AddMetadataAction.ActionType.FILE_METADATA);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new AddMetadataAction(this, false, AddMetadataAction.ActionType.DB_METADATA);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new AddMetadataAction(this, false, AddMetadataAction.ActionType.HAND_METADATA);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());		

		action = new AddMetadataAction(this, false, AddMetadataAction.ActionType.XLS_METADATA);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());		
		
		action = new AddMetadataAction(this, false, AddMetadataAction.ActionType.DBF_METADATA);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new AddMetadataDialogAction(this, true, AddMetadataAction.ActionType.FILE_METADATA);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new AddMetadataDialogAction(this, false, AddMetadataAction.ActionType.FILE_METADATA);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new AddMetadataDialogAction(this, false, AddMetadataAction.ActionType.DB_METADATA);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new AddMetadataDialogAction(this, false, AddMetadataAction.ActionType.HAND_METADATA);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new AddMetadataDialogAction(this, false, AddMetadataAction.ActionType.XLS_METADATA);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new AddMetadataDialogAction(this, false, AddMetadataAction.ActionType.DBF_METADATA);
		registry.registerAction(action);
		
		// Extract and metadata wizard actions come from their registries, so the set of actions
		// depends on the installed extensions.
		for (Action a: ExtractWizardRegistry.createActions(this)) {
			registry.registerAction(a);
			getSelectionActions().add(a.getId());
		}
		
		Iterator wizardActions = MetadataWizardRegistry.createActions(this).iterator();
		while (wizardActions.hasNext()) {
			MetadataWizardAction a = (MetadataWizardAction) wizardActions.next();
			registry.registerAction(a);
			getSelectionActions().add(a.getId());
		}
		
		action = new MergeMetadataAction(this, true);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new CreateMetadataGroupAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ExternalizeMetadataAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ExportMetadataAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new InternalizeMetadataAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new DrawEdgeWithMetadataAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new DuplicateMetadataAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new EditMetadataAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new MergeMetadataAction(this, false);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new DBConnectionChooser(this, true);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new DBConnectionChooser(this, false);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new EditDBConnectionAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new EditUnknownConnectionAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
	
		action = new BrowseDBConnectionAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ExternalizeConnectionAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ExportConnectionAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new InternalizeConnectionAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ModeAction(this, ModeAction.Mode.EXTERNAL);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ModeAction(this, ModeAction.Mode.INTERNAL);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ModeAction(this, ModeAction.Mode.NEW_FILE);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new EditGraphParameterAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new InternalizeGraphParametersAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ExternalizeGraphParametersAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ExportGraphParametersAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ExternalizeSequenceAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new InternalizeSequenceAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ExportSequenceAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new SequenceFactoryAction(this, true);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new SequenceFactoryAction(this, false);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new EditSequenceAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new EditDictionaryAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new AddLookupTableAction(this, true);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new AddLookupTableAction(this, false);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new InternalizeLookupTableAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ExternalizeLookupTableAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new ExportLookupTableAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new EditLookupTableAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new CreateTableAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		// The element delete action is kept in a local because the delete-from-edge action, bound
		// to the Delete key, wraps it.
		DeleteElementsAction deleteAction = new DeleteElementsAction(this);
		registry.registerAction(deleteAction);
		getSelectionActions().add(deleteAction.getId());
		
		action = new DeleteFromEdgeAction(this, deleteAction);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new DirectEditAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new AlignmentAction(this, PositionConstants.LEFT);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new AlignmentAction(this, PositionConstants.RIGHT);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new AlignmentAction(this, PositionConstants.TOP);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new AlignmentAction(this, PositionConstants.BOTTOM);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new AlignmentAction(this, PositionConstants.CENTER);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new AlignmentAction(this, PositionConstants.MIDDLE);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		// Edge type and edge router actions come from factory methods, one action per type or
		// router mode, each with its own id.
		action = SetEdgeTypeAction.createDefault(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = SetEdgeTypeAction.createDirect(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = SetEdgeTypeAction.createBuffered(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = SetEdgeTypeAction.createDirectFastPropagate(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = EdgeRouterAction.createManhattanAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = EdgeRouterAction.createManualAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = EdgeRouterAction.createToggleAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new LockAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		//DB connection actions
		for (Action a: ConnectionPluginFacility.getAllConnectionActions(this)) {
			// Connection plugins add their own actions; each one is updated on selection changes
			// like the built-in ones.
			registry.registerAction(a);
			getSelectionActions().add(a.getId());
		}
		
	}

	/**
	 * @return metadata actions list registred in registry
	 */
	public List<java.lang.String> getMetadataActionList() {
		// Taken from the MetadataActionManager made in setModel, so this needs a model to have
		// been assigned first.
		return metadataListener.getActionIds();
	}

	/**
	 * @param group
	 * @return registred group action list 
	 */
	public List<java.lang.String> getGroupElementsActionList(ElementGroup group) {
		return metadataListener.getActionIdsFor(group);
	}
	
	/**
	 * Reacts only to the multi-page editor owning this page: activation checks whether the file
	 * still exists, and closing sets busy so no reload runs afterwards.
	 */
	private IPartListener partListener = new IPartListener() {

		public void partActivated(IWorkbenchPart part) {
			handlePartActivated(part);
		}

		public void partBroughtToTop(IWorkbenchPart part) {
		}

		public void partClosed(IWorkbenchPart part) {
			if (part == multiPageEditor) {
				// suppress reloading of the input once the editor is closed
				busy = true;
			}
		}

		public void partDeactivated(IWorkbenchPart part) {
		}

		public void partOpened(IWorkbenchPart p) {
		}
	};

	/**
	 * When the file behind the input no longer exists, the user chooses between Save, which runs
	 * Save As, and Close. A canceled or refused Save As calls this method again, so the dialog
	 * keeps coming back until a save succeeds or the editor is closed.
	 */
	private void handlePartActivated(IWorkbenchPart part) {
		if (part != multiPageEditor) {
			return;
		}
		if (getEditorInput() instanceof IFileEditorInput
				&& !((IFileEditorInput) getEditorInput()).getFile().exists()) {
			Shell shell = getSite().getShell();
			java.lang.String title = "File Deleted";
			java.lang.String message = "The file has been deleted from the file system.  " +
					"Do you want to save your changes or close the editor without saving?";
			java.lang.String[] buttons = new java.lang.String[] { "Save", "Close" };
			MessageDialog dialog = new MessageDialog(shell, title, null, message,
					MessageDialog.QUESTION, buttons, 0);

			int dialogResult = dialog.open();
			if (dialogResult == 0) {
				// Save
				if (!performSaveAs()) {
					// Save As was canceled, so return to the dialog
					handlePartActivated(part);
				}
			} else {
				// Close
				asyncExec(new Runnable() {
					public void run() {
						close(false);
					}
				});
			}
		}
	}

	/**
	 * Listeners notified by visitResourceDelta; addResourceChangedListener skips one already
	 * present, so each is notified once per delta.
	 */
	private Collection<FileListener> resourceChangedListeners = new ArrayList<FileListener>();

	/**
	 * Returns true only when the listener was not yet registered and has now been added.
	 */
	public boolean addResourceChangedListener(FileListener lh) {
		if (!resourceChangedListeners.contains(lh)) {
			return resourceChangedListeners.add(lh);
		} else {
			return false;
		}
	}
	
	public void removeAllResourceChangedListener() {
		resourceChangedListeners.clear();
	}

	/**
	 * Callbacks for the editor's file as seen in workspace deltas; each receives every affected
	 * file, so implementations must filter by their own file.
	 */
	public static interface FileListener {
		void fileDeleted(IFile file);

		void fileMoved(IFile file, IPath newPath);

		/**
		 * This method is called whenever a file in the workspace is changed
		 * @param file the modified file
		 */
		void fileChanged(IFile file);
	}
	
	/**
	 * Created anew by each setModel call and used as the metadata action id source.
	 */
	private MetadataActionManager metadataListener;
	private GraphFileListenerImpl fileListener = new GraphFileListenerImpl();
	
	/**
	 * Default file listener, registered by setModel, that reloads, rebinds or closes the editor
	 * when its own file changes, moves or is deleted.
	 */
	private class GraphFileListenerImpl implements FileListener {

		/**
		 * Compares with the current input's file, so events for any other workspace file are
		 * ignored.
		 */
		private boolean matchesCurrentFile(IFile file) {
			return Compare.equals(file, ((FileEditorInput) getEditorInput()).getFile());
		}
		
		@Override
		public void fileChanged(final IFile file) {
			if (!matchesCurrentFile(file)) {
				return;
			}
			
			// Ignored while the editor itself is saving or reloading, since the change is its own
			// write.
			if (isBusy()) {
				return;
			}
			
			// A fresh handle is taken from the workspace root for the same path and used for the
			// reload.
			final IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(file.getFullPath());
			
			asyncExec(new Runnable() {
				public void run() {
					// With unsaved edits the user is asked whether to take the file's contents;
					// without edits it reloads silently.
					if (isDirty()) {
						boolean replace = MessageDialog.openQuestion(getSite().getShell(), "Graph changed",
								"The graph file '"+file.getFullPath()+"' has been changed on" +
								" the file system. Do you want to replace" +
							" the graph editor contents with these changes?");
						if (replace) {
							setInput(new FileEditorInput(newFile));
							// The stack is flushed after reloading so undo cannot apply old
							// commands to the new model and the editor reads as clean.
							getCommandStack().flush();
						}
					} else {
						setInput(new FileEditorInput(newFile));
						getCommandStack().flush();
					}
				}
			});
		}
		@Override
		public void fileMoved(IFile file, IPath newPath) {
			if (!matchesCurrentFile(file)) {
				return;
			}
			
			final IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(newPath);
			asyncExec(new Runnable() {
				public void run() {
					// Rebinding moves the listener and the tab name to the new path; the model
					// stays as it is.
					bindEditorInput(new FileEditorInput(newFile));
				}
			});
		}
		@Override
		public void fileDeleted(IFile file) {
			if (!matchesCurrentFile(file)) {
				return;
			}
			
			// Only a clean editor closes itself; a dirty one stays open and handlePartActivated
			// asks the user what to do the next time it is activated.
			if (!isDirty()) {
				asyncExec(new Runnable() {
					public void run() {
						close(false);
					}
				});
			}
		}
	}	

	/**
	 * Single handler instance, so bindEditorInput can remove exactly what it added; it serves both
	 * as the workspace listener and as the delta visitor.
	 */
	private final ResourceChangeHandler resourceChangeHandler =	new ResourceChangeHandler();
	
	/**
	 * Handles changed, move and delete events.
	 */
	private class ResourceChangeHandler implements IResourceChangeListener,
	IResourceDeltaVisitor {

		/*
		 * (non-Javadoc)
		 *
		 * @see IResourceChangeListener#resourceChanged(IResourceChangeEvent)
		 */
		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			handleResourceChange(event);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see IResourceDeltaVisitor#visit(IResourceDelta)
		 */
		@Override
		public boolean visit(IResourceDelta delta) {
			return visitResourceDelta(delta);
		}
	}
	
	/**
	 * First checks for a rename of the graph's project, then walks the delta so the file listeners
	 * hear about changes to files.
	 */
	private void handleResourceChange(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		
		// follow a rename of the project the graph belongs to
		if (delta != null && event.getType() == IResourceChangeEvent.POST_CHANGE && delta.getKind() == IResourceDelta.CHANGED && delta.getAffectedChildren().length == 2) {
			// A project rename appears as a changed root with exactly two children; the loop tries
			// each order to find the graph's project container paired with another project.
			IResourceDelta currentProjectDelta = null;
			IResourceDelta otherProjectDelta = null;
			for (int i = 0; i < 2; i++) {
				IResourceDelta oneResourceDelta = delta.getAffectedChildren()[i];
				IResourceDelta theOtherResourceDelta = delta.getAffectedChildren()[(i + 1) % 2];
				if ((oneResourceDelta.getResource() == model.getResourceLoader().getProjectContainer()) && (theOtherResourceDelta.getResource() != null) && (theOtherResourceDelta.getResource() instanceof IProject)) {
					currentProjectDelta = oneResourceDelta;
					otherProjectDelta = theOtherResourceDelta;
					break;
				}
			}
			
			// Only a delta where the old project was removed with exactly the MOVED_TO flag, the
			// other was added as moved from somewhere, and the move target equals the other's path
			// moves the resource loader's root project to the renamed project.
			if (currentProjectDelta != null && currentProjectDelta.getKind() == IResourceDelta.REMOVED && currentProjectDelta.getFlags() == IResourceDelta.MOVED_TO && otherProjectDelta.getKind() == IResourceDelta.ADDED && (otherProjectDelta.getFlags() & IResourceDelta.MOVED_FROM) != 0 && currentProjectDelta.getMovedToPath().equals(otherProjectDelta.getFullPath())) {
				model.getResourceLoader().setRootProject((IProject) otherProjectDelta.getResource());
			}
		}
		
		if (delta != null) {
			try {
				// The handler is also the visitor, so each delta node goes to visitResourceDelta;
				// a CoreException here fails through Assert.
				delta.accept(resourceChangeHandler);
			} catch (CoreException e) {
				Assert.fail(e);
			}
		}
	}

	/**
	 * Notifies the file listeners about a removed, moved or changed file.
	 *
	 * @param delta
	 *            The resource delta.
	 * @return True to continue visiting children.
	 */
	private boolean visitResourceDelta(IResourceDelta delta) {
		// Folders and projects return true so the walk continues down to files.
		if (!(delta.getResource() instanceof IFile)) {
			return true;
		}
		IFile resource = (IFile) delta.getResource();
		
		switch (delta.getKind()) {

			// A removal with the MOVED_TO flag is reported as a move to the new path; without it,
			// as a deletion.
			case IResourceDelta.REMOVED: {

				/*
				 * The resource has been deleted, or moved when the MOVED_TO
				 * flag is set.
				 */
				if ((delta.getFlags() & IResourceDelta.MOVED_TO) == 0) {
					for (FileListener lh : resourceChangedListeners) {
						lh.fileDeleted(resource);
					}
				} else {
					for (FileListener lh : resourceChangedListeners) {
						lh.fileMoved(resource, delta.getMovedToPath());
					}
				}
				break;
			}

			// A change that only touched markers is skipped, so the marker updates done after save
			// and load do not look like content changes.
			case IResourceDelta.CHANGED: {
				// only the markers changed
				if (delta.getFlags() == IResourceDelta.MARKERS) {
					return true;
				}
				
				// Every listener hears of a real change, and false is returned because a file has
				// no children to visit.
				for (FileListener lh : resourceChangedListeners) {
					lh.fileChanged(resource);
				}
				
				return false;
			}
		}

		// Added files and any other kinds are not reported to the listeners.
		return false;
	}

	public DefaultEditDomain getEditDomain() {
		return super.getEditDomain();
	}
	
	@Override
	public SelectionSynchronizer getSelectionSynchronizer() {
		return super.getSelectionSynchronizer();
	}
	
	@Override
	public GraphicalViewer getGraphicalViewer() {
		return super.getGraphicalViewer();
	}
	
	public static Resources getResources() {
		return RESOURCES;
	}
	
	/**
	 * Replaces the viewer's selection as given; the workbench then sees it through the site's
	 * selection provider.
	 */
	public void setSelection(ISelection sel) {
		getGraphicalViewer().setSelection(sel);
	}

	/**
	 * Selects the edit parts whose model has the id of one of the given elements. Ids are put in a
	 * map, so elements sharing an id count once, and every part in the tree with that id is
	 * selected. For example, elements with ids A and B select both parts; only the first selected
	 * part is revealed.
	 */
	public void setSelection(ElementBase[] elements, boolean revealSelection) {
		ArrayList<AbstractEditPart> ret = new ArrayList<AbstractEditPart>();
		HashMap<java.lang.String, ElementBase> elMap = new HashMap<java.lang.String, ElementBase>();
		for (int i = 0; i < elements.length; ++i) {
			elMap.put(elements[i].getId(), elements[i]);
		}

		collectMatchingEditParts(ret,
			getGraphicalViewer().getRootEditPart(), elMap);
		
		setSelection(new StructuredSelection(ret));
		if (revealSelection && !ret.isEmpty()) {
			getGraphicalViewer().reveal(ret.get(0));
		}
	}
	
	public void setSelection(ElementBase[] elements) {
		setSelection(elements, true);
	}

	/**
	 * Depth-first walk: each child part is checked against the id map and then searched in turn,
	 * so nested parts are found even under a parent that does not match.
	 */
	private void collectMatchingEditParts(ArrayList<AbstractEditPart> selected, EditPart parent, HashMap<java.lang.String, ElementBase> elMap) {
		for (java.lang.Object o: parent.getChildren()) {
			if (o instanceof AbstractEditPart) {
				AbstractEditPart aep = (AbstractEditPart)o;
				java.lang.Object mo = aep.getModel();
				if (mo instanceof ElementBase) {
					ElementBase eb = (ElementBase)mo;
					if (elMap.get(eb.getId()) != null) {
						selected.add(aep);
					}
				}
				collectMatchingEditParts(selected, aep, elMap);
			}
		}
	}
	
	/**
	 * Actions are updated only when this page is the active page of the active editor, so
	 * background graph editors skip the work.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (getSite().getPage().getActiveEditor() == getMultiPageGraphEditor() 
				&& getMultiPageGraphEditor().getActiveGraphEditorPage().getEditor() == this) {
			updateActions();
		}
	}
	
	/**
	 * Refreshes both the built-in selection actions and the metadata action ids from the metadata
	 * listener; it needs a model to have been set.
	 */
	public void updateActions() {
		@SuppressWarnings("unchecked")
		List<java.lang.String> actions = new ArrayList<java.lang.String>();
		actions.addAll(getSelectionActions());
		actions.addAll(getMetadataActionList());
		updateActions(actions);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.ide.IGotoMarker#gotoMarker(org.eclipse.core.resources.IMarker)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void gotoMarker(IMarker marker) {
		// A deleted marker is ignored.
		if (!marker.exists()) {
			return;
		}
		try {
			// The marker's "location" attribute holds the id of the graph element to select.
			java.lang.String elementId = (java.lang.String)marker.getAttribute("location");
			Map<java.lang.Object, java.lang.Object> partRegistry = getGraphicalViewer().getEditPartRegistry();
			// Outline parts are added into the graphical viewer's registry under keys it does not
			// already have, so elements shown only in the outline can be found; keys already
			// present keep their graphical part.
			if (outlinePage != null) {
				for (Map.Entry<java.lang.Object, java.lang.Object> e: ((Map<java.lang.Object, java.lang.Object>)outlinePage.getEditPartRegistry()).entrySet()) {
					if (!partRegistry.containsKey(e.getKey())) {
						partRegistry.put(e.getKey(), e.getValue());
					}
				}
			}
			boolean found = false;
			List<EditPart> editParts = new ArrayList<EditPart>();
			// The search stops at the first element with the matching id, so at most one part is
			// selected.
			for (Iterator<java.lang.Object> i = partRegistry.keySet().iterator(); i.hasNext() && !found; ) {
				ElementBase eb = null;
				java.lang.Object key = i.next();
				if (key instanceof ElementBase) {
					eb = (ElementBase)key;
					if (eb.getId().equals(elementId)) {
						found = true;
						editParts.add((AbstractEditPart)partRegistry.get(eb));
					}
				}
			}
			if (!editParts.isEmpty()) {
				IStructuredSelection selection = new StructuredSelection(editParts);
				getGraphicalViewer().setSelection(selection);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets graph editor outline page, creating it if needed.
	 * @return GraphEditor outline page
	 */
	public OutlinePage getOutlinePage() {
		// Goes through getAdapter, which creates the outline on first use and returns the same
		// page after that.
		return (OutlinePage)getAdapter(IContentOutlinePage.class);
	}
	
	/**
	 * Switches the edit domain to a connection creation tool that creates Connection objects, so
	 * the next click and drag draws an edge.
	 */
	private class DrawEdgeAction extends Action {
		private GraphEditor editor;
		public static final java.lang.String drawEdgeId = "DrawEdge";
		
		public DrawEdgeAction(GraphEditor editor) {
			setId("DrawEdge");
			this.editor = editor;
		}
		
		@Override
		public void run() {
			ConnectionCreationTool tool = new ConnectionCreationTool();
			tool.setFactory(new SimpleFactory(Connection.class));
			editor.getEditDomain().setActiveTool(tool);
		}
	}
	
	/**
	 * Key adapter opening the component selection on palette shortcuts.
	 */
	private final class ToolShortcutKeyAdapter extends KeyAdapter {

		/**
		 * Shortcut modifier plus 'o' opens component selection and MOD2 (Shift) plus space opens
		 * component type selection; both checks run, so a key event matching both opens both.
		 */
		@Override
		public void keyPressed(KeyEvent e) {
			if (isSelectComponentKey(e)) {
				SelectComponentAction action = new SelectComponentAction();
				action.setActiveEditor(null, getMultiPageGraphEditor());
				action.run(null);
			}
			if (isSelectComponentTypeKey(e)) {
				SelectComponentTypeAction action = new SelectComponentTypeAction();
				action.setActiveEditor(null, getMultiPageGraphEditor());
				action.run(null);
			}
		}

		private boolean isSelectComponentTypeKey(KeyEvent e) {
			return (e.stateMask & SWT.MOD2) > 0 && e.keyCode == ' ';
		}

		private boolean isSelectComponentKey(KeyEvent e) {
			return (e.stateMask & EditorPreferences.getShortcutModifierMask()) > 0 && e.keyCode == 'o';
		}
	}
}
