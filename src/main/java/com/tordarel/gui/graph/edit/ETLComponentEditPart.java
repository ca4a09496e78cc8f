/*
 * GEF controller for one ETL component node: it builds a ComponentFigure from the ETLComponent
 * model, gives connections their port anchors, and keeps the figure in step with model and graph
 * property events. activate() registers this part on the owning graph and attaches a hover
 * listener to the figure, and deactivate() removes both. While the selection tool is active, that
 * listener swaps in the connection tool when the pointer nears a free output edge. The property
 * source regenerates the component id on rename. The layout policy turns a file path or a
 * preset-file component dropped on the node into commands that set the node's file property.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.ConfigurationStatus2;
import com.tordarel.gui.ElementFactory;
import com.tordarel.gui.ProblemItem;
import com.tordarel.gui.actions.EditComponentAction;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.ComponentIdGenerator;
import com.tordarel.gui.commands.PropertyChangeCommand;
import com.tordarel.gui.graph.ComponentDragTracker;
import com.tordarel.gui.graph.GraphPaletteUtils;
import com.tordarel.gui.graph.figures.ComponentFigure;
import com.tordarel.gui.jface.tooltip.TooltipHtmlBuilder;
import com.tordarel.gui.jface.tooltip.TooltipManager;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.GraphElementDecoratorFacility;
import com.tordarel.gui.preferences.PluginPreferencesConstants;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;
import com.tordarel.gui.tools.ConnectionCreationTool;

import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.AccessibleAnchorProvider;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.Tool;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.DropRequest;
import org.eclipse.gef.tools.SelectionTool;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * This implements the part (controller) for the ComponentFigure. Its model is ETLComponent.
 * 
 */
public class ETLComponentEditPart extends BaseElementEditPart implements NodeEditPart {
	
	@Override
	protected AccessibleEditPart createAccessibleEditPart() {
		// The accessible name read by assistive tools is the model's toString(), so changing that
		// method changes what screen readers announce.
		return new AbstractGraphicalEditPart.AccessibleGraphicalEditPart() {
			@Override
			public void getName(AccessibleEvent e) {
				e.result = getModel().toString();
			}
		};
	}
	
	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		
		// override XYLayoutEditPolicy editpolicy and do not allow component drop onto the canvas (which would create a component).
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new ComponentNameEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new ComponentLayoutEditPolicy());
	}

	/**
	 * Returns null when there is no model. The port lists, icons, category, nature, detail and
	 * description flags are pushed into the figure before it is returned. The model's size is then
	 * set from the figure, so layout starts from the drawn size.
	 */
	protected IFigure createFigure() {
		final ETLComponent comp = getComponent();

		if(comp == null) return null;
		final ComponentFigure fig = new ComponentFigure() {
			@Override
			public void handleMouseHover(MouseEvent event) {
				super.handleMouseHover(event);
				
				boolean richTooltip = isAdvancedTooltipEnabled();
				Rectangle statusIconBounds = getStatusIconBounds();
				
				String tooltipText = getTooltipText(comp, !richTooltip);
				// The header and image are built only for rich tooltips, and the header is
				// formatted from name, type and phase.
				String headerText = richTooltip ? MessageFormat.format(GraphEditMessages.ETLComponentEditPart_componentHeader, comp.getName(), comp.getType(), comp.getPhase()) : null;
				Image tooltipImage = richTooltip ? comp.getComponentDescriptor().getIcon() : null;
				
				if (!richTooltip || (event.x > statusIconBounds.x && event.y < statusIconBounds.y + statusIconBounds.height)) {
					TooltipManager manager = TooltipManager.showForFigure(getRoot().getViewer().getControl(), this, richTooltip, !richTooltip);
					manager.setContent(tooltipText, headerText, comp.getDescription().toString(), tooltipImage);
				}
			}

			@Override
			public void handleMouseExited(MouseEvent event) {
				super.handleMouseExited(event);
				
				// Hover feedback is cleared or updated only in advanced-tooltip mode, so simple
				// mode leaves the figure's hover look alone.
				if (isAdvancedTooltipEnabled()) clearHoverFeedback();
			}

			@Override
			public void handleMouseEntered(MouseEvent event) {
				super.handleMouseEntered(event);
				
				if (isAdvancedTooltipEnabled()) updateHoverFeedback();
			}

			@Override
			public void handleMouseMoved(MouseEvent event) {
				super.handleMouseMoved(event);
				
				if (isAdvancedTooltipEnabled()) updateHoverFeedback();
			}
			
			private boolean isAdvancedTooltipEnabled() {
				// The preference is read on every mouse event, so toggling it takes effect without
				// recreating the figure.
				return PluginPreferencesConstants.getStore().getBoolean("rootAppearanceShowAdvancedEditorTooltips");
			}
		};
		
		final Image icon = comp.getComponentDescriptor().getIcon();
		fig.setIcon(icon);
		final Image disabledIcon = comp.getComponentDescriptor().getDisabledIcon();
		fig.setDisabledIcon(disabledIcon);
		
		fig.setShowDetailsOfComponents(isDetailsVisible(comp.getGraph()));
		fig.setDisplayDescription(isDescriptionVisible(comp.getGraph()));
		fig.setDescription(getComponentDescription(comp));

		fig.setCategory(comp.getComponentDescriptor().getCategory());
		fig.setNature(comp.getGraph().getNature());

		// The model exposes ports only as iterators, so they are copied into lists for the figure.
		List<Port> inputPorts = new ArrayList<Port>();
		Iterator<Port> i = comp.inputPorts();
		while (i.hasNext()) {
			Port port = i.next();
			inputPorts.add(port);
		}
		fig.setInputPorts(inputPorts);
		List<Port> outputPorts = new ArrayList<Port>();
		Iterator<Port> i1 = comp.outputPorts();
		while (i1.hasNext()) {
			Port port = i1.next();
			outputPorts.add(port);
		}
		fig.setOutputPorts(outputPorts);
		fig.setEnabled(comp.getEnabled());
		
		// Match model's "size" to draw2d figure's "size"
		comp.setSize(fig.getSize());

		return fig;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.EditPart#getAdapter(java.lang.Class)
	 */
	@Override
	public Object getAdapter(Class c) {
		// The anchor lists are read from the figure at call time: output anchors serve as
		// connection sources and input anchors as targets.
		if (c==AccessibleAnchorProvider.class) {
			return new AbstractGraphicalEditPart.DefaultAccessibleAnchorProvider() {
				@Override
				public List getSourceAnchorLocations() {
					ComponentFigure cfig = getComponentFigure();
					return cfig.getOutputAnchors();
				}
				@Override
				public List getTargetAnchorLocations() {
					ComponentFigure cfig = getComponentFigure();
					return cfig.getInputAnchors();
				}
			};
		}
		else if (c==IPropertySource.class) {
			// This property source changes only the name path; every other property goes straight
			// to the base class.
			final ETLComponent component = (ETLComponent) getModel();
			
			return new ElementPropertySource(component) {

				@Override
				public void setPropertyValue(Object id, Object value) {
					// The current id and name must be read before super.setPropertyValue writes
					// the new name, because the generator derives the new id from the old values.
					// The id is written only when the generator returns non-null, so a rename can
					// leave the id unchanged.
					if (ETLComponent.NAME_PROPERTY.equals(id) && (value instanceof ExString)) {
						String newName = ((ExString)value).getValue();
						
						ETLGraph graph = component.getGraph();
						String type = component.getType().getValue();
						
						String currentId = (String) super.getPropertyValue("id");
						String currentName = ((ExString)super.getPropertyValue(ETLComponent.NAME_PROPERTY)).getValue();
						
						String newId = ComponentIdGenerator.generateNewId(graph, currentId, currentName, type, newName);

						super.setPropertyValue(id, value);
						
						if (newId != null) {
							super.setPropertyValue("id", newId);
						}
					} else {
						super.setPropertyValue(id, value);
					}
				}
			
			};
		}
		return super.getAdapter(c);
	}

	/**
	 * A MouseMotionListener that determines when it is appropriate to switch
	 * from the Selection Tool to the connector creation tool
	 */
	private class ConnectorHoverListener implements MouseMotionListener {

		/**
		 * True when at least one output port exists and there are fewer output connectors than
		 * ports. With 2 ports and 1 connector it is true; with 0 ports it is false.
		 */
		private boolean hasFreeOutputPorts() {
			ETLComponent comp = getComponent();
			return comp.getOutputPortsSize() > 0 && comp.getOutputConnectors().size() < comp.getOutputPortsSize();
		}

		/**
		 * For bounds x=0 and width=100 the edge zone is x strictly between 92.5 and 100.
		 */
		private static final double RIGHT_EDGE_RATIO = 0.925;
		
		private static final double MIDDLE_RATIO = 0.5;

		/**
		 * Applies only to components with exactly one output port, and both bounds are strict.
		 * With r.y=0 and height=40, y must lie strictly between 20 and 40.
		 */
		private boolean isInBottomHalf(MouseEvent me) {
			if (getComponent().getOutputPortsSize() != 1) {
				return false;
			}
			Rectangle r = getComponentFigure().getBounds();
			return (r.y+r.height*MIDDLE_RATIO)<me.y && me.y<(r.y+r.height);
		}

		/**
		 * The mouse cursor is in the right edge of the component if the component
		 * has a free output port and the cursor's x position is in the last 7.5%
		 * of its width. For a component with a single output port the bottom half
		 * is excluded.
		 */	    
		private boolean isInRightEdgeZone(MouseEvent me) {
			if (!hasFreeOutputPorts()) {
				return false;
			}
			if (isInBottomHalf(me)) {
				return false;
			}
			Rectangle r = getComponentFigure().getBounds();
			return (r.x+r.width*RIGHT_EDGE_RATIO)<me.x && me.x<(r.x+r.width);
		}

		private PaletteRoot getPaletteRoot() {
			return getViewer().getEditDomain().getPaletteViewer().getPaletteRoot();
		}

		private boolean isSelectionToolActive() {
			return getViewer().getEditDomain().getActiveTool() instanceof SelectionTool;
		}

		/**
		 * Inside the zone with the selection tool active, the connection tool is activated and
		 * remembers the previous tool so mouseExited can restore it. Outside the zone the previous
		 * tool is restored and the move is passed to the listeners of selected connectors, so
		 * their own hover handling still runs.
		 */
		public void mouseMoved(MouseEvent me) {
			if (isInRightEdgeZone(me) && isSelectionToolActive()) {
				Tool prevTool = getViewer().getEditDomain().getActiveTool();
				ConnectionCreationTool newTool = (ConnectionCreationTool)GraphPaletteUtils.createConnectionTool(getPaletteRoot());
				newTool.setPreviousTool(prevTool);
				getViewer().getEditDomain().setActiveTool(newTool);
			}
			if (!isInRightEdgeZone(me)) {
				mouseExited(me);
				// Let all the selected connection editparts forward mouse move event to the corresponding listener
				for (Object editPart: getViewer().getSelectedEditParts()) {
					if (editPart instanceof ConnectorEditPart) {
						MouseMotionListener connectorListener = ((ConnectorEditPart)editPart).getMouseListener();
						if (connectorListener != null) {
							connectorListener.mouseMoved(me);
						}
					}
				}
			}
		}

		public void mouseHover(MouseEvent me) {
		}

		public void mouseEntered(MouseEvent me) {
		}

		public void mouseDragged(MouseEvent me) {
		}

		public void mouseExited(MouseEvent me) {
			// The earlier tool comes back only while the connection tool has a recorded previous
			// tool and is still in its initial state, so a connection already being drawn is not
			// cut off.
			Tool tool = getViewer().getEditDomain().getActiveTool();
			if (tool instanceof ConnectionCreationTool) {
				ConnectionCreationTool cmct = (ConnectionCreationTool)tool;
				Tool prev = cmct.getPreviousTool();
				if (prev!=null && cmct.isInInitialState()) {
					getViewer().getEditDomain().setActiveTool(prev);
				}
			}
		}
	}

	/**
	 * Keeps the exact graph registered in activate, so deactivate removes the listener from that
	 * same graph.
	 */
	private ETLGraph listenedGraph;

	private ConnectorHoverListener hoverListener;

	/**
	 * super.activate() runs first; the graph listener and the figure hover listener are then
	 * added, and both are undone in deactivate.
	 */
	public void activate() {
		super.activate();
		listenedGraph = getComponent().getGraph();
		listenedGraph.addPropertyChangeListener(this);
		hoverListener = new ConnectorHoverListener();
		getComponentFigure().addMouseMotionListener(hoverListener);
	}

	/**
	 * The null checks and resets let deactivate run before activate or twice without removing
	 * listeners that are not there.
	 */
	public void deactivate() {
		if (hoverListener != null) {
			getComponentFigure().removeMouseMotionListener(hoverListener);
			hoverListener = null;
		}
		if (listenedGraph != null) {
			listenedGraph.removePropertyChangeListener(this);
			listenedGraph = null;
		}
		super.deactivate();
	}

	/**
	 * Every drag gets a new ComponentDragTracker bound to this part.
	 */
	public DragTracker getDragTracker(Request request) {
		return new ComponentDragTracker(this);
	}

	private ETLComponent getComponent() {
		return (ETLComponent)getModel();
	}
	
	private ComponentFigure getComponentFigure() {
		return (ComponentFigure)getFigure();
	}
	
	public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connEditPart) {
		Connector conn = (Connector)connEditPart.getModel();
		return getComponentFigure().getOutputAnchor(conn);
	}

	/**
	 * The request must be a DropRequest. Its point is shifted by the scroll offset, then divided
	 * by the graph zoom. Location (100,50), view scrolled to (20,0) and zoom 2 give (120,50), then
	 * (60,25).
	 */
	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		Point pt = toViewportLocation(((DropRequest)request).getLocation());
		Point unscaledPoint = pt.scale((1.0 / getComponent().getGraph().getZoom()));
		return getComponentFigure().getOutputAnchorAt(unscaledPoint);
	}
	
	/**
	 * Delegates to the figure for an output anchor that is still free.
	 */
	public ConnectionAnchor getFreeSourceConnectionAnchor() {
		return getComponentFigure().getFreeOutputAnchor();
	}

	public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connEditPart) {
		Connector conn = (Connector)connEditPart.getModel();
		return getComponentFigure().getInputAnchor(conn);
	}

	/**
	 * Same scroll and zoom conversion as the source variant, but it resolves an input anchor.
	 */
	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		Point pt = toViewportLocation(((DropRequest)request).getLocation());
		Point unscaledPoint = pt.scale((1.0 / getComponent().getGraph().getZoom()));
		return getComponentFigure().getInputAnchorAt(unscaledPoint);
	}
	
	public ConnectionAnchor getFreeTargetConnectionAnchor() {
		return getComponentFigure().getFreeInputAnchor();
	}
	
	/**
	 * Works on a copy, so the request's own point is not moved; the viewer is reached through the
	 * graph's editor rather than this part's viewer.
	 */
	private Point toViewportLocation(Point p) {
		ScrollingGraphicalViewer viewer = (ScrollingGraphicalViewer) getComponent().getGraph().getGraphEditor().getGraphicalViewer();
		FigureCanvas canvas = (FigureCanvas) viewer.getControl();
		Point viewport = canvas.getViewport().getViewLocation();
		Point result = p.getCopy();
		result.translate(viewport);
		return result;
	}

	/**
	 * Output connectors start at this node, so GEF treats them as source connections and input
	 * connectors as target connections.
	 */
	protected List getModelSourceConnections() {
		return getComponent().getOutputConnectors();
	}

	protected List getModelTargetConnections() {
		return getComponent().getInputConnectors();
	}

	public void performRequest(Request req) {
		// A double-click runs the registered EditComponentAction only when it is enabled. A
		// direct-edit request opens the name editor positioned over the figure's label.
		if (req.getType()==RequestConstants.REQ_OPEN) {
			EditComponentAction editAction = (EditComponentAction) EditPartUtil.getAction(this, "EditComponentAction");
			if (editAction.isEnabled())
				editAction.run();
		}
		else if (req.getType() == RequestConstants.REQ_DIRECT_EDIT) {
			ComponentFigure figure = (ComponentFigure) getFigure();
			Label editfigure = figure.getComponentLabel();
			ComponentNameEditManager manager = new ComponentNameEditManager(this, null, new LabelCellEditorLocator(editfigure));
			manager.show();
		}
		else
			super.performRequest(req);
	}
	
	public boolean understandsRequest(Request req) {
		Object type = req.getType();
		// Both request types are claimed here so GEF routes them to performRequest.
		if (type == REQ_OPEN || type == REQ_DIRECT_EDIT) return true;
		return super.understandsRequest(req);
	}

	/**
	 * Updates the figure and its connections when a property of the model changes.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// A null event forces a full visual refresh.
		if (evt==null) {
			refreshVisuals();
			return;
		}
		String prop = evt.getPropertyName();
		// The port list and target connections are rebuilt unless the old value is a port whose
		// change is only a simple connector change; the visuals are refreshed either way.
		if ("inputs".equals(prop)) {
			// the purpose of this is to discard connector change from simple to parallel
			if (evt.getOldValue() == null || !((Port) evt.getOldValue()).isSimpleConnectorChange()) {
				// this prevents unnecessary repaint and performs
				// only when port status changed - inserted / deleted
				List<Port> inputPorts = new ArrayList<Port>();
				Iterator<Port> i = getComponent().inputPorts();
				while (i.hasNext()) {
					Port port = i.next();
					inputPorts.add(port);
				}
				getComponentFigure().setInputPorts(inputPorts);
				refreshTargetConnections();
			}
			refreshVisuals();
		}
		else if ("outputs".equals(prop)) {
			// Mirrors the input case for output ports and source connections.
			if (evt.getOldValue() == null || !((Port) evt.getOldValue()).isSimpleConnectorChange()) {
				// this prevents unnecessary repaint 
				List<Port> outputPorts = new ArrayList<Port>();
				Iterator<Port> i = getComponent().outputPorts();
				while (i.hasNext()) {
					Port port = i.next();
					outputPorts.add(port);
				}
				getComponentFigure().setOutputPorts(outputPorts);
				refreshSourceConnections();
			}
			refreshVisuals();
		}
		else if (prop.equals(ETLComponent.SIZE_PROPERTY) ||
				prop.equals(ETLComponent.LOCATION_PROPERTY) ||
				prop.equals(ETLComponent.NAME_PROPERTY) ||
				prop.equals(ETLComponent.PHASE_PROPERTY) ||
				prop.equals(ETLComponent.ENABLED_PROPERTY) ||
				prop.equals(ETLComponent.DESCRIPTION_PROPERTY) ||
				prop.equals("confStatus") ||
				prop.equalsIgnoreCase("fileURL") ||
				prop.equals("graphName"))
		{
			refreshVisuals();
		}
		else
			super.propertyChange(evt);
	}

	/**
	 * Must also set the size and location of the figure.
	 */
	protected void refreshVisuals() {
		// Model state is copied into the figure and the layout constraint is set from the model
		// location and the figure size. The figure size is then written back to the model, and
		// decorators run last on the updated figure.
		ETLComponent comp = getComponent();
		ComponentFigure fig = (ComponentFigure)getFigure();
		Point loc = getComponent().getLocation();
		fig.setName(comp.getName());
		fig.setShowDetailsOfComponents(isDetailsVisible(comp.getGraph()));
		fig.setDisplayDescription(isDescriptionVisible(comp.getGraph()));
		fig.setDescription(getComponentDescription(comp));
		fig.setPhase(comp.getPhase());
		fig.setEnabled(comp.getEnabled());
		fig.setComponentState(comp.getComponentState());
		fig.repaint();
			
		Rectangle r = new Rectangle(loc, fig.getSize());
		GraphicalEditPart parent = (GraphicalEditPart)getParent();
		// The parent can be null while the part is not attached, so the constraint is set only
		// when there is one.
		if (parent!=null) parent.setLayoutConstraint(this, fig, r);

		comp.setSize(fig.getSize());
		
		GraphElementDecoratorFacility.decorateComponent(comp, fig);
	}

	/**
	 * A default description is built only when descriptions are shown, the preference asks for it,
	 * and the stored description is null or empty. Non-null values of six properties are joined in
	 * fixed order by newlines and trimmed. fileURL "a.txt" and sortKey "id" give "a.txt\nid".
	 * Otherwise the stored description is returned unchanged.
	 */
	public static ExString getComponentDescription(ETLComponent comp) {
		boolean generateDefaultDescription = PluginPreferencesConstants.getStore().getBoolean("rootAppearanceCreateDefaultDescription");
		boolean isDescriptionVisible = isDescriptionVisible(comp.getGraph());
		ExString description = comp.getDescription();
		if (isDescriptionVisible && generateDefaultDescription && (description.isNull() || description.toString().isEmpty())) {
			// show values of input/output attributes as default description
			Object[] properties = new Object[] {
					comp.getPropertyValue("fileURL"),
					comp.getPropertyValue("fileUrl"),
					comp.getPropertyValue("sourceUri"),
					comp.getPropertyValue("graphName"),
					comp.getPropertyValue("joinKey"),
					comp.getPropertyValue("sortKey")
			};
			
			String defaultDescription = "";
			for (Object property: properties) {
				if (property != null){
					if (!defaultDescription.isEmpty()) {
						defaultDescription += "\n";
					}
					if (property instanceof ExString) {
						defaultDescription += property.toString();
					} else {
						defaultDescription += property.toString();
					}
				}
			}
			return new ExString(defaultDescription.trim(), comp.getGraph());
		} else {
			return description;
		}
	}
	
	/**
	 * False for a null graph, a missing property, or a property whose value is null.
	 */
	private static boolean isDetailsVisible(ETLGraph graph) {
		if (graph == null) return false;
		
		ExBoolean showDetails = (ExBoolean)graph.getPropertyValue("showComponentDetails");
		return showDetails != null && !showDetails.isNull() ? showDetails.getValue() : false;
	}
	
	private static boolean isDescriptionVisible(ETLGraph graph) {
		boolean showDetails = isDetailsVisible(graph);
		// Descriptions are visible only when graph details are shown and the preference is on.
		Boolean showDescription = PluginPreferencesConstants.getStore().getBoolean("rootAppearanceShowComponentDescription");
		return showDescription && showDetails;
	}
	
	/**
	 * Simple text puts the description first, or the name when the description is empty. The
	 * component's own loaded status comes next. Only when that is empty is the graph status,
	 * filtered by this component's id, used instead. A blank line separates status from text only
	 * when text came first. Rich mode builds HTML from this part's model.
	 */
	private String getTooltipText(ETLComponent component, boolean simpleText) {
		if (simpleText) {
			StringBuilder sb = new StringBuilder();
			boolean hasDescription = false;
			
			ExString description = component.getDescription();
			if(!StringUtils.isEmpty(description.toString())) {
				sb.append(description.toString());
				hasDescription = true;
			} else {
				String name = component.getName().toString();
				if(!StringUtils.isEmpty(name)) {
					sb.append(name);
					hasDescription = true;
				}
			}
	
			ConfigurationStatus2 gui_status = component.loadConfigurationStatus();
			if (gui_status.size() > 0) {
				if(hasDescription) {
					sb.append("\n\n");
				}
				sb.append(getStatusText(gui_status, component));
			} else {
				ETLGraph graph = component.getGraph();
				ConfigurationStatus2 graph_status = graph.getConfigurationStatus();
				ConfigurationStatus2 engine_status = graph_status.filterById(component.getId());
				if (engine_status.size() > 0){
					if(hasDescription) {
						sb.append("\n\n");
					}
					sb.append(getStatusText(engine_status, component));
				}
			}
			return sb.toString();
		} else {
			return TooltipHtmlBuilder.componentTooltip(getComponent());
		}
	}
	
	private static String getStatusText(ConfigurationStatus2 status, ETLComponent component) {
		StringBuilder sb = new StringBuilder();
		// Each problem goes on its own line, with no trailing newline.
		for (int i = 0; i < status.size(); i++) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(getProblemText(status.get(i), component));
		}
		return sb.toString();
	}
	
	/**
	 * The format is severity, an optional bracketed display name, then ": " and the full message.
	 * Severity ERROR, display name "File URL" and message "missing" give "ERROR [File URL] :
	 * missing". Without a property name the result is "ERROR: missing".
	 */
	private static String getProblemText(ProblemItem problem, ETLComponent component) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(problem.getSeverity());
		
		String propertyName = problem.getPropertyName();
		if(!StringUtils.isEmpty(propertyName)) {
			DescriptorBase componentDescriptor = component.getDescriptor();
			PropertyDescriptor propertyDescriptor = componentDescriptor.getProperty(propertyName);
					
			sb.append(" [");
			sb.append(propertyDescriptor.getDisplayName());
			sb.append("] ");
		}
		
		sb.append(": ");	
		sb.append(problem.getFullMessage());
		return sb.toString();
	}

	// used to allow dragging a new file (or a component with a preset file URL) on a component
	// so it can be assigned to its property
	class ComponentLayoutEditPolicy extends XYLayoutEditPolicy {

		/**
		 * Returning null means this policy produces no move or resize command for children.
		 */
		protected Command createChangeConstraintCommand(EditPart arg0, Object arg1) {
			return null;
		}
		
		@Override
		// if dragged onto component directly, don't show feedback plane
		public EditPart getTargetEditPart(Request request) {
			// Bounds-change requests get no target here, so dragging existing parts over the node
			// finds no target in this policy.
			if (request instanceof ChangeBoundsRequest) {
				return null;
			}
			return super.getTargetEditPart(request);
		}

		@Override
		protected Command getCreateCommand(CreateRequest request) {
			// A dropped component is used only for its preset file URL. A dropped String is
			// treated as a file path. Anything else yields no command.
			Object newObject = request.getNewObject();
			
			ETLComponent existingComponent = (ETLComponent) getHost().getModel();
			
			if(newObject instanceof ETLComponent) {
				ETLComponent newComponent = (ETLComponent) newObject;
				String propertyKey = ETLComponent.getPropertyKeyForFileURL(newComponent);
				Object presetProp = newComponent.getPropertyValue(propertyKey);
	
				// the dropped component has a file URL preset, assign it to the existing component
				if (presetProp != null && presetProp instanceof ExString) {
					ExString property = (ExString)presetProp;
					// An empty preset value cancels the drop.
					if (StringUtils.isEmpty(presetProp.toString())) {
						return null;
					}

					// The key is looked up again for the existing component, whose file property
					// key can differ from the dropped one's; the drop is refused if its descriptor
					// lacks it.
					propertyKey = ETLComponent.getPropertyKeyForFileURL(existingComponent);
					if (!existingComponent.getDescriptor().hasProperty(propertyKey)) {
						return null;
					}
					
					boolean result = true;
					// The user is asked before an already set value is replaced, and declining
					// returns null.
					if (existingComponent.isPropertySet(propertyKey)) {
						String message = MessageFormat.format(GraphEditMessages.ETLComponentEditPart_replaceFileURLWith, existingComponent.getPropertyValue(propertyKey), property);
						
						result = MessageDialog.openQuestion(null, GraphEditMessages.ETLComponentEditPart_replaceFileURL, message);
					}
					return !result ? null : new PropertyChangeCommand(new ElementBase[] { existingComponent }, propertyKey, presetProp);
				}			
			} else if (newObject instanceof String) {
				ExString filePath = new ExString((String) newObject);
				return createCommandForFile(existingComponent, filePath);
			}
			return null;
		}
		
		/**
		 * The factory builds elements for the path. Each one already in the graph, matched by
		 * class and name property value, is reused; otherwise an add command is queued. Null is
		 * returned when the factory yields null or no key fits.
		 */
		private Command createCommandForFile(ETLComponent existingComponent, ExString filePath) {
			ElementFactory factory = ElementFactory.getInstance();
			ETLGraph graph = existingComponent.getGraph();
			
			ElementBase[] elements = factory.createElements(graph, filePath, false);
			if (elements == null) {
				return null;
			}
			
			CompoundCommand mainCmd = new CompoundCommand();
			ElementBase element = null;
			for (int i = 0; i < elements.length; i++) {
				element = elements[i];
				
				String elementProperty = factory.getElementName(element);
				ElementBase elementInGraph = graph.getElement(element.getClass(), elementProperty, 
						element.getPropertyValue(elementProperty));
				
				if (elementInGraph != null) {
					element = elementInGraph;
				} else {
					AddElementCommand cmd = new AddElementCommand();
					cmd.setElement(element);
					cmd.setGraph(graph);
					mainCmd.add(cmd);
				}
			}
			
			// free 'element' variable has last related element - other elements should be connected to this one 
			String[] propertyKeys = factory.getElementTypes(element); 
			// The first element type of the last element that the existing component's descriptor
			// knows becomes the property that is set.
			String propertyKey = null;
			for (String key : propertyKeys) {
				if (existingComponent.getDescriptor().hasProperty(key)) {
					propertyKey = key;
					break;
				}
			}

			if (propertyKey == null) {
				return null;
			}
			
			// The property change goes after every add command, so the compound command adds the
			// elements before assigning the converted value.
			mainCmd.add(new PropertyChangeCommand(new ElementBase[] { existingComponent }, propertyKey, factory.convertValue(element)));
			
			return mainCmd;
		}
		
	}

}
