/*
 * Shows the recorded debug data of exactly one selected connector. run asks the connector's
 * runtime for the places where debug data was stored, then opens an options dialog. In grid mode,
 * it opens a grid dialog whose rows are fetched in chunks by an EdgeDebugDataLoader built from the
 * chosen start record, record count and filter. When more than one data location exists, the grid
 * dialog gains a combo box. Choosing another location in it rewrites the shared EdgeDebugOptions,
 * resets the dialog and starts a fresh loader. Each loader derives the options for its next chunk
 * from the record number where the previous chunk ended.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.ConnectorItem;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.SettingsStore.SettingsException;
import com.tordarel.gui.dialog.GridViewDataDialog;
import com.tordarel.gui.dialog.ViewDataDialog;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.plugin.runtime.CloverRuntime;
import com.tordarel.gui.plugin.runtime.CloverRuntimeException;
import com.tordarel.gui.plugin.runtime.CloverRuntimeRepository;
import com.tordarel.gui.plugin.runtime.EdgeDebugOptions;
import com.tordarel.gui.plugin.runtime.NewSimulation;
import com.tordarel.gui.utils.DisplayUtils;
import com.tordarel.gui.utils.ErrorDialogs;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for viewing debug data of a connector in a grid dialog.
 */
public class ViewDataAction3 extends SelectionAction {

	private final static TextResource viewDataTitle = GraphEditor.getResources().createText("ViewDataAction.Title", "View data");
	private final static TextResource viewDataTooltip = GraphEditor.getResources().createText("ViewDataAction.Tooltip", "View data");
	public final static String viewDataActionId = "ViewDataConnector";

	/**
	 * Constructor
	 * @param part  workbench part from where action is called
	 */
	public ViewDataAction3(final IWorkbenchPart part) {
		super(part);
	}

	/**
	 * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#init()
	 */
	@Override
	protected void init(){
		super.init();
		setId(viewDataActionId);
		setText(viewDataTitle.toString());
		setToolTipText(viewDataTooltip.toString());
	}

	/**
	 * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
	 */
	@Override
	protected boolean calculateEnabled() {
		// Enabled only for a single selected edit part whose model is a connector that has
		// debugging switched on and is itself enabled.
		List<?> selected = getSelectedObjects();
	
		// only set visible if there is a single selection
		if (selected.size() != 1) {
			return false;
		}
		// ...and this is an edit part
		Object o = selected.get(0);
		if (!(o instanceof EditPart)) {
			return false;
		}
		
		EditPart epart = (EditPart)o;
		// ... and edit part represents a connector
		if (epart.getModel() instanceof Connector) {
			Connector connector = (Connector) epart.getModel();
			return connector.getDebug().getValue() && connector.isEnabled();
		}
		return false;
	}

	/**
	 * Shows the debug data of the selected connector.
	 */
	@Override
	public void run() {
		List<?> selected = getSelectedObjects();
		// Casting without checks relies on calculateEnabled having admitted only one connector
		// edit part.
		EditPart aep = (EditPart) selected.get(0);
		final Connector connector = (Connector) aep.getModel();

		CloverRuntime runtime = CloverRuntimeRepository.INSTANCE.getRuntime(connector);
		// Check for debug data location
		List<ConnectorItem> locations = null;
		try {
			// If the locations cannot be retrieved, an error dialog is shown and nothing further
			// opens.
			locations = runtime.getEdgeDebugDataLocation(connector);
		} catch (CloverRuntimeException e) {
			ErrorDialogs.showErrorDialog(DisplayUtils.getActiveShell(), "View Debug Data", "Could not retrieve debug data location.", e);
			return;
		}

		// An empty list means the run recorded nothing for this connector, so only an information
		// message is shown.
		if (locations.isEmpty()) {
			MessageDialog.openInformation(DisplayUtils.getActiveShell(), "View Debug Data",
					"No debug data found for this connector.");
			return;
		}

		// Open a dialog which asks for debug data options
		ViewDataDialog dialog = new ViewDataDialog(DisplayUtils.getActiveShell(), false, true);
		dialog.setElement(connector);
		// create must come before getShellText and getShell, which need the dialog's shell to
		// exist for the title and the centering.
		dialog.create();
		
		String title = dialog.getShellText();
		Shell sh = dialog.getShell();
		ShellUtils.centerBest(sh);

		// Starting from CANCEL makes a connector without metadata behave like a cancelled dialog:
		// the options dialog is never opened and run returns.
		int result = Window.CANCEL;
		// if metadata unknown, there is nothing to show
		if (connector.getMetadata() != null) {
			result = dialog.open();
		}
		
		if (result == Window.CANCEL) {
			return;
		}
		// grid display mode
		if (dialog.getDisplayMode() == ViewDataDialog.MODE_GRID) {
			final Shell shell = DisplayUtils.getActiveShell();
			// Show view data dialog
			final EdgeDebugOptions options = new EdgeDebugOptions(connector, dialog.getStartRecord(), dialog.getRecordCount(), dialog.getFilter());
			// The first location is shown initially. createLocationSelector preselects the same
			// entry, so the combo and the data agree.
			options.setDataLocation(locations.get(0));
			// locations is assigned twice and so is not effectively final; this final copy lets
			// the anonymous dialog class capture it.
			final List<ConnectorItem> finalLocations = locations;
			GridViewDataDialog gridViewDataDialog = new GridViewDataDialog(shell, false, title, dialog.isTruncateStrings()) {
				@Override
				protected void createBottomArea(Composite parent) {
					// With zero or one location there is nothing to choose, so the bottom area
					// stays empty.
					if (finalLocations.size() <= 1) {
						return;
					}
					
					// Two columns hold the caption label and the location combo side by side.
					GridLayout layout = new GridLayout(2, false);
					layout.horizontalSpacing = 8;
					parent.setLayout(layout);
					
					Label info = new Label(parent, SWT.NONE);
					info.setText("Displayed data from cluster node:");
					GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(info);
					
					ComboViewer selector = createLocationSelector(parent, finalLocations, this, options);
					// Width hint 64. A height of SWT.DEFAULT leaves the default height.
					GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).hint(64, SWT.DEFAULT).applyTo(selector.getControl());
				}
			};
			
			try {
				// Metadata must be set before create. If it cannot be read, an error dialog is
				// shown and the grid dialog is never opened.
				gridViewDataDialog.setMetadata(connector.getMetadata().getMetadata());
			} catch (MetadataException e) {
				ErrorDialog.openError(shell, "Error", "Error accessing metadata",
						new Status(IStatus.ERROR, GuiPlugin.getID(), e.getMessage(), e));
				return;
			}
			
			// The dialog is created first so that the loader attaches to a built dialog; it is
			// opened only after loading has started.
			gridViewDataDialog.create();
			startChunkLoader(gridViewDataDialog, connector, options);
			ShellUtils.center(gridViewDataDialog.getShell());
			gridViewDataDialog.open();
		}
	}

	/**
	 * The loader is attached as the dialog's chunk fetcher only after load succeeds. On a
	 * SettingsException the method returns quietly, leaving the dialog without a fetcher.
	 */
	private void startChunkLoader(GridViewDataDialog dialog, Connector edge, EdgeDebugOptions options) {
		SimulationFetchAction<EdgeDebugOptions> miniGraphDataLoader = new EdgeDebugDataLoader(edge, dialog, options);
		try {
			miniGraphDataLoader.load();
		} catch (SettingsException e) {
			return;
		}
		dialog.setChunkDataFetcher(miniGraphDataLoader);
	}

	/**
	 * Builds a read-only combo that labels each location with getLabel and preselects the first
	 * one.
	 */
	private ComboViewer createLocationSelector(Composite parent, List<ConnectorItem> locations, GridViewDataDialog dialog, EdgeDebugOptions options) {
		ComboViewer combo = new ComboViewer(parent, SWT.READ_ONLY);
		combo.setContentProvider(new ArrayContentProvider());
		combo.setLabelProvider(new LabelProvider() {
			
			@Override
			public String getText(Object element) {
				ConnectorItem dataLocation = (ConnectorItem) element;
				return dataLocation.getLabel();
			}
		});
		combo.setInput(locations);
		combo.setSelection(new StructuredSelection(locations.get(0)));
		
		combo.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				ConnectorItem location = (ConnectorItem) selection.getFirstElement();
				// The options object is shared with the current loader. The new location is
				// written into it, the dialog's contents are cleared, and a new loader is started
				// with the updated options.
				options.setDataLocation(location);
				dialog.reset();
				startChunkLoader(dialog, options.getEdge(), options);
			}
		});
		
		return combo;
	}
	
	/**
	 * Supplies the connector-specific parts of a chunked fetch: the graph, how the runtime
	 * produces edge debug data, a description, and the options for the next chunk.
	 */
	private static class EdgeDebugDataLoader extends SimulationFetchAction<EdgeDebugOptions> {

		private final Connector connector;
		
		EdgeDebugDataLoader(Connector connector, GridViewDataDialog gridViewDataDialog, EdgeDebugOptions options) {
			super(gridViewDataDialog, options);
			this.connector = connector;
		}

		@Override
		ETLGraph getGraph() {
			return connector.getGraph();
		}

		@Override
		NewSimulation createSimulation(CloverRuntime runtime, IFile file, EdgeDebugOptions fetchOptions) throws CloverRuntimeException, InterruptedException {
			// Records produced by the runtime are passed to the receiver obtained from the base
			// class.
			return runtime.getEdgeDebugData(file, fetchOptions, getRecordReceiver());
		}

		@Override
		String getDescription() {
			return "edge debugging";
		}

		@Override
		EdgeDebugOptions createFetchOptions(int lastFetchedRecordNumber) {
			EdgeDebugOptions lastFetchOptions = getLastOptions();
			EdgeDebugOptions newOptions = new EdgeDebugOptions(lastFetchOptions.getEdge(),
					lastFetchedRecordNumber + 1, lastFetchOptions.getRecordCount(),
					lastFetchOptions.getFilterExpression());
			newOptions.setDataLocation(lastFetchOptions.getDataLocation());
			return newOptions;
		}
	}
}
