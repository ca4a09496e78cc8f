/*
 * Edit part that shows a Connector model as a connection figure and keeps the figure in step with
 * the model. activate adds it as a listener on the connector, on its graph when there is one, and
 * on the workbench selection service. deactivate removes the same listeners. propertyChange turns
 * connector, graph and figure events into refreshes of visuals, bendpoints, the router or the
 * bendpoint policy. The highlighted flag is written by updateHighlight and
 * MetadataSelectionListener and read by refreshVisuals. This marks connectors whose metadata is
 * the same object as that of the selected connector or metadata node. Double click, hover near an
 * endpoint and drops onto the line are handled by performRequest, DeselectMouseListener and
 * ConnectorLayoutPolicy.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ConnectorTooltip;
import com.tordarel.gui.MetadataDescriptor;
import com.tordarel.gui.actions.AddMetadataAction;
import com.tordarel.gui.actions.EditMetadataAction;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.ConnectorMetadataCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.graph.ConnectorMenuListener;
import com.tordarel.gui.graph.GraphContextMenuProvider;
import com.tordarel.gui.graph.figures.BendpointRouter;
import com.tordarel.gui.graph.figures.ConnectorFigure;
import com.tordarel.gui.graph.figures.NextConnectionRouter;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.RouterStyle;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.GraphElementDecoratorFacility;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.AutomaticRouter;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.FanRouter;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.LocationRequest;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertySource;

public class ConnectorEditPart extends AbstractConnectionEditPart implements PropertyChangeListener {

	/**
	 * Localised labels for the popup menu that performRequest shows when the connector has no
	 * metadata; the second argument is the fallback text.
	 */
	private final static TextResource selectMetadataText = GraphEditor.getResources().createText(
			"ConnectorEditPart.metadataTitle", "Select Metadata");

	private final static TextResource createMetadataText = GraphEditor.getResources().createText(
			"ConnectorEditPart.CreateInternalMetadata", "Create metadata");

	private final static TextResource linkMetadataText = GraphEditor.getResources().createText(
			"ConnectorEditPart.LinkSharedMetadata", "Link shared metadata");

	public static final Color highlightColor = new Color(Display.getDefault(), 0x00, 0x4a, 0xa8);

	public static final Color blackColor = new Color(Display.getDefault(), 0x00, 0x00, 0x00);

	/**
	 * Created on first call to getAccessibleEditPart and reused afterwards.
	 */
	private AccessibleEditPart accessibleEditPart = null;

	/**
	 * Kept in a field so that unregisterSelectionListener removes the same instance that
	 * registerSelectionListener added.
	 */
	private ISelectionListener selectionListener;

	@Override
	public Object getAdapter(Class c1) {
		// Each call returns a new ElementPropertySource around the model, so the properties view
		// always works on the current connector.
		if (c1 == IPropertySource.class)
			return new ElementPropertySource((ElementBase) getModel());
		else
			return super.getAdapter(c1);
	}

	@Override
	public void activate() {
		super.activate();
		getConnector().addPropertyChangeListener(this);
		// A connector may have no graph yet; graph events such as debug mode are then not
		// received.
		if (getConnector().getGraph() != null) {
			getConnector().getGraph().addPropertyChangeListener(this);
		}

		// register selection listener
		if (getConnector().getGraph() != null) {
			// Also skipped inside registerSelectionListener when the graph has no editor, because
			// there is then no selection service.
			registerSelectionListener();
		}

		// add mouse listener
		this.mouseListener = new DeselectMouseListener(this);
		this.getFigure().addMouseMotionListener(mouseListener);
	}

	@Override
	public void deactivate() {

		// Returns early so that a second deactivate does not remove listeners twice or call super
		// on an inactive part.
		if (!isActive())
			return;

		getConnector().removePropertyChangeListener(this);
		if (getConnector().getGraph() != null) {
			getConnector().getGraph().removePropertyChangeListener(this);
		}

		// unregister selection listener
		if (getConnector().getGraph() != null) {
			unregisterSelectionListener();
		}

		// remove mouse listener, activate adds a new one
		this.getFigure().removeMouseMotionListener(mouseListener);

		super.deactivate();
	}

	@Override
	public void activateFigure() {
		super.activateFigure();
		// The figure reports its own router property changes here too. The initial apply passes
		// true, so it only installs the router and does not copy figure points into the model's
		// bendpoints.
		getFigure().addPropertyChangeListener(Connector.ROUTER_PROPERTY, this);
		applyConnectionRouter(true);
	}

	@Override
	public void deactivateFigure() {
		getFigure().removePropertyChangeListener(Connector.ROUTER_PROPERTY, this);
		super.deactivateFigure();
	}

	@Override
	public void eraseTargetFeedback(Request request) {
		super.eraseTargetFeedback(request);
		if (getFigure() instanceof ConnectorFigure) {
			((ConnectorFigure) getFigure()).setDropFeedbackVisible(false);
		}
	}

	@Override
	public void showTargetFeedback(Request request) {
		super.showTargetFeedback(request);
		// Requests that are LocationRequest instances, subclasses included, get only the default
		// feedback and no drop marker; eraseTargetFeedback hides the marker in every case.
		if (request instanceof LocationRequest)
			return;

		if (getFigure() instanceof ConnectorFigure) {
			((ConnectorFigure) getFigure()).setDropFeedbackVisible(true);
		}
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy("Connection Endpoint Policy", new ConnectorSelectionEditPolicy());

		// Chooses the bendpoint policy from the router currently on the figure; propertyChange
		// calls it again whenever the router changes.
		refreshBendpointPolicy();

		installEditPolicy("ConnectionEditPolicy", new ConnectorEditPolicy());

		installEditPolicy("LayoutEditPolicy", new ConnectorLayoutPolicy());
	}

	protected IFigure createFigure() {
		// With no model there is no figure to create, and null is returned.
		if (getConnector() == null)
			return null;

		return new ConnectorFigure();
	}

	public AccessibleEditPart getAccessibleEditPart() {
		if (accessibleEditPart == null)
			accessibleEditPart =
					new AbstractGraphicalEditPart.AccessibleGraphicalEditPart() {

					public void getName(AccessibleEvent e) {
						// The accessible name is this fixed literal, not a localised text.
						e.result = "GraphMessages.WResources";
					}
				};
		return accessibleEditPart;
	}

	private Connector getConnector() {
		return (Connector) getModel();
	}

	private MouseMotionListener mouseListener;


	public MouseMotionListener getMouseListener() {
		return this.mouseListener;
	}

	/*
	 * (non-JavaDoc)
	 * 
	 * @see org.eclipse.gef.GraphicalEditPart#getFigure() but updated to return
	 * PolylineConnection instead of IFigure.
	 */
	protected PolylineConnection getPolyline() {
		// Throws ClassCastException if the figure is not a PolylineConnection.
		return (PolylineConnection) getFigure();
	}


	/**
	 * On double click, edits the metadata of this connector, or offers a menu
	 * for assigning metadata when the connector has none.
	 */
	public void performRequest(Request req) {
		// GEF sends REQ_OPEN on double click; understandsRequest accepts it so that it reaches
		// this method.
		if (req.getType() == RequestConstants.REQ_OPEN) {
			if (getConnector().getMetadata() != null) {
				// Metadata is edited only when the registered action reports itself enabled;
				// otherwise the double click does nothing.
				EditMetadataAction editAction = (EditMetadataAction) EditPartUtil.getAction(this, "EditMetadataAction");
				if (editAction.isEnabled()) {
					editAction.run();
				}
			} else {

				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

				MenuManager menuManager = new MenuManager();

				// Both add actions are shared with other menus. Their labels are replaced only
				// while this popup is open and are restored after it closes.
				AddMetadataAction addInternalAction = (AddMetadataAction) EditPartUtil.getAction(this, "AddMetadataAction.INTERNAL" + AddMetadataAction.ActionType.HAND_METADATA);
				String oldInternalText = addInternalAction.getText();
				addInternalAction.setText(createMetadataText.toString());
				menuManager.add(addInternalAction);

				// The template submenu is added only if it has entries, so no empty cascade is
				// shown.
				MenuManager submenu = GraphContextMenuProvider.createTemplateMetadataMenu(Collections.singletonList(this));
				if (!submenu.isEmpty()) {
					menuManager.add(submenu);
				}

				AddMetadataAction addExternalAction = (AddMetadataAction) EditPartUtil.getAction(this, "AddMetadataAction.EXTERNAL");
				String oldExternalText = addExternalAction.getText();
				addExternalAction.setText(linkMetadataText.toString());
				menuManager.add(addExternalAction);

				menuManager.add(new Separator());

				// The entries of this submenu are added by ConnectorMenuListener when it opens.
				// ChooseNoMetadataAction is appended below them.
				submenu = new MenuManager(selectMetadataText.toString());
				submenu.addMenuListener(new ConnectorMenuListener());
				menuManager.add(submenu);

				ActionRegistry actionRegistry = null;

				// A later page whose active editor is a MultiPageGraphEditor overrides an earlier
				// one. The lookup at the next step needs at least one such page to have set
				// actionRegistry.
				IWorkbenchPage[] workbenchPages = GuiPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getPages();
				for (IWorkbenchPage workbenchPage : workbenchPages) {

					IEditorPart editorPart = workbenchPage.getActiveEditor();
					if (editorPart instanceof MultiPageGraphEditor) {
						GraphEditor graphEditor = ((MultiPageGraphEditor) editorPart).getGraphEditor();
						actionRegistry = graphEditor.getActionRegistry();

					}

				}

				IAction action = actionRegistry.getAction("ChooseNoMetadataAction");
				submenu.add(action);

				Menu menu = menuManager.createContextMenu(shell);
				menu.setVisible(true);

				// A nested event loop keeps this call waiting until the user closes or picks from
				// the menu. A chosen action runs while events are dispatched here, before the
				// labels are restored.
				while (!menu.isDisposed() && menu.isVisible()) {
					if (!shell.getDisplay().readAndDispatch())
						shell.getDisplay().sleep();
				}

				menu.dispose();

				addInternalAction.setText(oldInternalText);
				addExternalAction.setText(oldExternalText);

			}

		} else {
			super.performRequest(req);
		}
	}

	/**
	 * Accepts open (double click) requests.
	 */
	public boolean understandsRequest(Request req) {
		if (req.getType() == RequestConstants.REQ_OPEN) {

			return true;
		}
		return super.understandsRequest(req);
	}

	/**
	 * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event) {
		String propName = event.getPropertyName();
		// A router change rebuilds the routing constraint first, then installs or removes the
		// bendpoint edit policy to match the router now on the figure.
		if ("connectionRouter".equals(propName)) {
			refreshBendpoints();
			refreshBendpointPolicy();
		} else if ("inputPort".equals(propName)
				|| "outputPort".equals(propName)) {

			// refresh re-reads source and target from the changed ports, and refreshVisuals then
			// redraws the figure for them.
			refresh();
			refreshVisuals();

		} else if (Connector.METADATA_PROPERTY.equals(propName)) {

			// A metadata change refreshes the edit parts of the input and output connectors of
			// every component in the graph, not only this one.
			Connector connector = (Connector) getModel();
			List<ETLComponent> components = connector.getGraph().getComponents();

			for (ETLComponent component : components) {

				List<Connector> inputConnectors = component.getInputConnectors();
				List<Connector> outputConnectors = component.getOutputConnectors();

				refreshConnectors(inputConnectors);
				refreshConnectors(outputConnectors);

			}

			// flash selection
			boolean isSelected = ((ConnectorFigure) getFigure()).isSelected();
			if (!isSelected && event.getSource() instanceof Connector) {
				((ConnectorFigure) getFigure()).setSelection(true);
				refreshVisuals();
				Display display = getRoot().getViewer().getControl().getDisplay();
				display.asyncExec(new Runnable() {
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						((ConnectorFigure) getFigure()).setSelection(false);
						refreshVisuals();
					}
				});
			}

		} else if (Connector.DEBUG_MODE_PROPERTY.equals(propName)) {
			refreshVisuals();
		} else if (Connector.ENABLED_PROPERTY.equals(propName)) {
			refreshVisuals();
		} else if ("bendpoints".equals(propName)) {
			refreshBendpoints();
		} else if (Connector.ROUTER_PROPERTY.equals(propName)) {
			resetConnectionRouter();
			refreshBendpointPolicy();
			refreshVisuals();
		}
	}

	private void refreshConnectors(List<Connector> connectors) {
		// Connectors with no edit part registered in the viewer are skipped.
		Map editPartRegistry = ((Connector) getModel()).getGraph().getGraphEditor().getGraphicalViewer().getEditPartRegistry();
		for (Connector connector : connectors) {

			ConnectorEditPart connectorEditPart = (ConnectorEditPart) editPartRegistry.get(connector);
			if (connectorEditPart == null) {
				continue;
			}

			connectorEditPart.refresh();
		}
	}

	protected void refreshBendpoints() {

		// A BendpointRouter computes its own path, so the model's bendpoints are not pushed to the
		// figure.
		if (getConnectionFigure().getConnectionRouter() instanceof BendpointRouter) {
			return;
		}

		List<Bendpoint> figureConstraint = new ArrayList<Bendpoint>();
		Iterator<Bendpoint> it = getConnector().bendpoints();
		while (it.hasNext()) {
			// The cast means the model's bendpoints must all be AbsoluteBendpoint instances.
			AbsoluteBendpoint bp = (AbsoluteBendpoint) it.next();
			figureConstraint.add(bp);
		}

		getConnectionFigure().setRoutingConstraint(figureConstraint);

	}

	private void refreshBendpointPolicy() {
		// Passing null removes any bendpoint policy, so the user cannot drag bendpoints while the
		// BendpointRouter is active.
		if (getConnectionFigure().getConnectionRouter() instanceof BendpointRouter) {
			installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, null);
		} else {
			installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, new ConnectorBendpointEditPolicy());
		}
	}

	/**
	 * True when this connector's metadata is the same object, compared by reference, as that of
	 * the current selection. refreshVisuals passes it to the figure.
	 */
	private boolean highlighted;

	protected void refreshVisuals() {

		// Runs first so that setHighlighted below sees the value for the current selection.
		updateHighlight();

		refreshBendpoints();

		Connector connector = getConnector();

		// Update connector figure

		ConnectorFigure figure = ((ConnectorFigure) getFigure());

		figure.setToolTip(new org.eclipse.draw2d.Label(new ConnectorTooltip(connector).getTooltip()));

		figure.setHasMetadata(connector.getMetadata() != null);

		if (connector.getGraph() != null) {

			figure.setDebugModeEnabled(connector.getGraph().getDebugMode());

		}

		figure.setDebugMode(connector.getDebug());

		figure.setEnabled(connector.isEnabled());
		// A disabled connector overrides the graph's debug mode, so the figure never shows debug
		// as enabled for it.
		if (!connector.isEnabled()) {
			figure.setDebugModeEnabled(connector.isEnabled());
		}
		figure.setHighlighted(highlighted);

		// Decorate the connector figure
		GraphElementDecoratorFacility.decorateConnector(connector, figure);
	}

	/**
	 * Updates <code>highlighted</code> field according to currently selected
	 * object. Selection is retrieved from {@link ISelectionService} associated
	 * with this edit part.
	 */
	private void updateHighlight() {
		ISelectionService iSelectionService = getSelectionService();
		if (iSelectionService == null) {
			return;
		}

		ISelection selection = iSelectionService.getSelection();
		// An empty or unstructured selection returns without touching highlighted, so the previous
		// value stays in place.
		if (selection == null || selection.isEmpty() || !(selection instanceof IStructuredSelection)) {
			return;
		}

		IStructuredSelection structSelection = (IStructuredSelection) selection;
		Object firstElement = structSelection.getFirstElement();
		if (firstElement instanceof ConnectorEditPart) {
			ConnectorEditPart connectorEditPart = (ConnectorEditPart) firstElement;
			Connector connector = (Connector) connectorEditPart.getModel();
			// Reference comparison: two connectors with no metadata compare null == null and are
			// highlighted.
			highlighted = connector.getMetadata() == getConnector().getMetadata();
		}

	}

	private void registerSelectionListener() {

		ISelectionService iSelectionService = getSelectionService();
		if (iSelectionService == null) {
			return;
		}

		selectionListener = new MetadataSelectionListener();
		iSelectionService.addSelectionListener(selectionListener);
	}

	private void unregisterSelectionListener() {

		ISelectionService iSelectionService = getSelectionService();
		if (iSelectionService == null) {
			return;
		}

		iSelectionService.removeSelectionListener(selectionListener);
	}

	/**
	 * Retrieves {@link ISelectionService} for this edit part. Returns
	 * <code>null</code> if the graph has no editor.
	 * 
	 * @return the selection service, or <code>null</code>
	 */
	private ISelectionService getSelectionService() {

		if (getConnector().getGraph() == null) {
			return null;
		}
		// Returns null when the graph has no editor, and callers then skip all selection handling.
		GraphEditor graphEditor = getConnector().getGraph().getGraphEditor();
		if (graphEditor != null) {
			return graphEditor.getSite().getWorkbenchWindow().getSelectionService();
		}

		return null;
	}

	private void resetConnectionRouter() {
		applyConnectionRouter(false);
	}

	private void applyConnectionRouter(boolean initial) {
		// The router style stored on the model picks the router. Only MANUAL gives a FanRouter;
		// any other value gives a BendpointRouter.
		String value = (getConnector().getPropertyValue(Connector.ROUTER_PROPERTY).toString());
		ConnectionRouter router = null;
		PointList temp = null;
		if (value.equals(RouterStyle.MANUAL.toString())) {

			router = new FanRouter();
			((AutomaticRouter) router).setNextRouter(new NextConnectionRouter(getConnector()));
			// The points are saved only when the router being replaced is a BendpointRouter, so
			// that its computed path can become manual bendpoints below.
			if (getConnectionFigure().getConnectionRouter() instanceof BendpointRouter) {
				temp = getConnectionFigure().getPoints();
			}
		} else {

			router = new BendpointRouter(getConnector(), getConnectionFigure());
			// A model with no router set gets MANHATTAN written into it, so later reads find a
			// value.
			if (!getConnector().routerSet()) {
				getConnector().setRouter(new ExString(RouterStyle.MANHATTAN.toString()));
			}

		}

		// Only a switch away from a BendpointRouter at runtime copies the figure's current points
		// into the model; the initial call from activateFigure passes true and just installs the
		// router. temp is non-null only when the MANUAL branch filled it because the old
		// router was a BendpointRouter.
		if (getConnectionFigure().getConnectionRouter() instanceof BendpointRouter && !initial && temp != null) {
			getConnectionFigure().setConnectionRouter(router);
			getConnectionFigure().setPoints(temp);

			temp.getFirstPoint();
			temp.getLastPoint();

			// The model's bendpoints are replaced by the interior points only; the first and last
			// points are the endpoints. For example, six points give four bendpoints, from indexes
			// 1 to 4.
			getConnector().setBendpoints(new ArrayList<>());

			for (int i = 1; i < temp.size() - 1; i++) {
				AbsoluteBendpoint abp = new AbsoluteBendpoint(temp.getPoint(i));
				getConnector().addBendpoint(abp);
			}

			// Each lock is set only if the model lacks it. With four points, the first Y lock
			// takes point 1's x. With six points, it takes point 1's x, the second Y lock takes
			// point 3's x and the X lock takes point 2's y.
			if (temp.size() == 4) {
				if (!getConnector().hasFirstYLock()) {
					getConnector().setFirstYLock(temp.getPoint(1).x);
				}
			} else if (temp.size() == 6) {
				if (!getConnector().hasFirstYLock()) {
					getConnector().setFirstYLock(temp.getPoint(1).x);
				}
				if (!getConnector().hasSecondYLock()) {
					getConnector().setSecondYLock(temp.getPoint(3).x);
				}
				if (!getConnector().hasXLock()) {
					getConnector().setXLock(temp.getPoint(2).y);
				}

			}

		} else {
			// Covers the initial call and any switch that does not come from a BendpointRouter:
			// the router is installed and the model's bendpoints are left as they are.
			getConnectionFigure().setConnectionRouter(router);
		}
	}

	/**
	 * Listens to metadata and connector selections and highlights this
	 * connector when the selected element shares its metadata.
	 */
	private class MetadataSelectionListener implements ISelectionListener {
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {

			// A connector without metadata is never highlighted; it falls through to the reset at
			// the end.
			if (getConnector().getMetadata() != null && selection instanceof IStructuredSelection) {
				IStructuredSelection sel = (IStructuredSelection) selection;
				if (!sel.isEmpty()) {
					Object firstElement = sel.getFirstElement();
					if (firstElement instanceof MetadataTreeEditPart) {
						MetadataTreeEditPart metadataEditPart = (MetadataTreeEditPart) firstElement;
						GraphMetadata metadata = (GraphMetadata) metadataEditPart.getModel();
						highlighted = metadata == getConnector().getMetadata();

						refreshVisuals();
						return;
					} else if (firstElement instanceof ConnectorEditPart) {
						ConnectorEditPart connectorEditPart = (ConnectorEditPart) firstElement;
						Connector connector = (Connector) connectorEditPart.getModel();
						highlighted = connector.getMetadata() == getConnector().getMetadata();

						refreshVisuals();
						return;
					}
				}
			}

			// Reached for an empty selection, for another element type, or when this connector has
			// no metadata; highlighting is cleared.
			highlighted = false;
			refreshVisuals();
		}
	}

	/**
	 * Selects the host connector while the mouse hovers near one of its endpoints, and deselects
	 * it again once the mouse leaves that area.
	 */
	private class DeselectMouseListener implements MouseMotionListener {
		ConnectorEditPart host;
		/**
		 * Marks a selection made by hovering, so that only such a selection is removed again when
		 * the mouse moves away.
		 */
		boolean hoverSelected = false;

		public DeselectMouseListener(ConnectorEditPart host) {
			this.host = host;
		}

		@Override
		public void mouseDragged(org.eclipse.draw2d.MouseEvent me) {

		}

		@Override
		public void mouseEntered(org.eclipse.draw2d.MouseEvent me) {

		}

		@Override
		public void mouseExited(org.eclipse.draw2d.MouseEvent me) {

		}

		@Override
		public void mouseHover(org.eclipse.draw2d.MouseEvent me) {

		}

		@Override
		public void mouseMoved(org.eclipse.draw2d.MouseEvent me) {
			org.eclipse.draw2d.geometry.Point location = me.getLocation();

			org.eclipse.draw2d.geometry.Point source = getSourceConnectionAnchor().getLocation(new org.eclipse.draw2d.geometry.Point(0, 0));
			org.eclipse.draw2d.geometry.Point target = getTargetConnectionAnchor().getLocation(new org.eclipse.draw2d.geometry.Point(0, 0));

			// Both anchor locations are turned into coordinates relative to the source anchor's
			// owner before the distance test.
			getSourceConnectionAnchor().getOwner().translateToRelative(source);
			getSourceConnectionAnchor().getOwner().translateToRelative(target);

			// Moves with Shift, Ctrl or Alt held are ignored, so the user's modifier selection
			// stays untouched.
			if ((me.getState() & SWT.SHIFT) == SWT.SHIFT || (me.getState() & SWT.CTRL) == SWT.CTRL || (me.getState() & SWT.ALT) == SWT.ALT) {
				return;
			}

			// "Near" means under 15 px horizontally and under 5 px vertically from either
			// endpoint. For example, mouse (110,52) and source (100,50) differ by 10 and 2, so the
			// test passes.
			if (Math.abs(location.x - source.x) < 15 && Math.abs(location.y - source.y) < 5 || Math.abs(location.x - target.x) < 15 && Math.abs(location.y - target.y) < 5) {

				final List<EditPart> parts = getViewer().getSelectedEditParts();
				final ArrayList<EditPart> toDeselect = new ArrayList<EditPart>();
				for (EditPart part : parts) {
					if (part instanceof ConnectorEditPart) {
						toDeselect.add(part);
					}

				}

				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// Acts only when exactly one connector was selected; a lone selected
						// connector other than the host is deselected.
						if (!toDeselect.isEmpty() && toDeselect.size() <= 1)

							for (EditPart part : toDeselect) {
								if (part != host) {
									getViewer().deselect(part);
								}

							}

					}
				});

				// Appends the host only when no connector is selected at all, then marks the
				// selection as hover-made.
				if (toDeselect.isEmpty() && !(getViewer().getSelectedEditParts().contains(host))) {
					getViewer().appendSelection(host);
					hoverSelected = true;
				}
			} else {

				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// The flag is read when the runnable runs, not when it was queued.
						if (hoverSelected == true) {
							getViewer().deselect(host);
							hoverSelected = false;
						}
					}
				});

			}

		}

	}

	/**
	 * Makes the connector a drop target. Only creation requests produce commands, and moving or
	 * resizing children is refused.
	 */
	private class ConnectorLayoutPolicy extends XYLayoutEditPolicy {

		@Override
		public Command getCommand(Request request) {
			if (request instanceof CreateRequest)
				return super.getCommand(request);
			return null;
		}

		@Override
		protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
			return null;
		}

		@Override
		public EditPart getTargetEditPart(Request request) {
			// The host becomes the target only when a command can be built, so drops the policy
			// cannot handle pass through the connector.
			if (getCommand(request) != null) {
				return getHost();
			}
			return null;
		}

		@Override
		protected Command getCreateCommand(CreateRequest request) {

			Object newObject = request.getNewObject();

			if (newObject instanceof MetadataDescriptor) {
				MetadataDescriptor descriptor = (MetadataDescriptor) newObject;

				// A dropped metadata descriptor is assigned only if its model is a GraphMetadata;
				// other descriptors fall to the final return null.
				if (descriptor.getModel() instanceof GraphMetadata) {
					Connector model = (Connector) getModel();
					GraphMetadata metadata = (GraphMetadata) descriptor.getModel();

					return new ConnectorMetadataCommand(
							new Connector[] { model }, metadata);

				}
			} else if (newObject instanceof ETLComponent) {
				return null;
			} else if (newObject instanceof String) {

				String s = (String) newObject;

				int length = s.length();

				// The check needs more than four characters and ignores case: "a.FMT" gives
				// ".fmt", while ".fmt" alone gives an empty string and is refused.
				String last4Chars = (length > 4 ? s.toLowerCase().substring(length - 4, length) : "");

				if (last4Chars.equals(".fmt")) {
					Connector model = (Connector) getModel();
					ETLGraph graph = model.getGraph();
					ExString file = new ExString(s, graph);
					// The file is loaded before the graph is searched for metadata with the same
					// file URL. A match replaces the loaded object, and no add command is queued.
					GraphMetadata metadata = GraphMetadata.loadExternalMetadata(graph, file);

					CompoundCommand command = new CompoundCommand();

					GraphMetadata element = graph.getElement(GraphMetadata.class, GraphMetadata.FILE_URL_PROPERTY, file);
					if (element == null) {
						command.add(new AddElementCommand(metadata, graph));
					} else {
						metadata = element;
					}

					// Assigning metadata always follows the optional add in the compound command,
					// so undo reverses both in order.
					command.add(new ConnectorMetadataCommand(new Connector[] { model }, metadata));

					return command;
				}

			}
			return null;
		}

	}
}
