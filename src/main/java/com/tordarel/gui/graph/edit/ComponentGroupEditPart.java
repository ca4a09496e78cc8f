/*
 * Tree edit part for the "Components" node of a graph. Its children are the graph's components,
 * and it keeps them in step by listening to the graph's "components" and "confStatus" properties
 * between activate and deactivate. Added components are inserted at their index in the graph's
 * list, and removed ones are found through the viewer's edit part registry. The node icon shows
 * the highest configuration severity among the components, using warning and error overlays built
 * on the base icon.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.ConfigurationStatus2;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.graphics.Image;

public class ComponentGroupEditPart extends ContainerEditPart implements PropertyChangeListener{

	private final static TextResource iconResource = GraphEditor.getResources().
			createText("ComponentTreeGroupEditPart.Icon", "icons/component-group-16.png");

	private final static Image icon = IconRegistry.getImage(iconResource.toString());
	
	/**
	 * Static fields initialise in declaration order, so these overlay images are built after icon,
	 * which createOverlayImage reads. Declared above icon, they would see it as null.
	 */
	private final static Image warningIcon = createOverlayImage("icons/warning_co.gif");
	
	private final static Image errorIcon = createOverlayImage("icons/error_co.gif");
	
	private static Image createOverlayImage(String overlay) {
		// Index 3 is the bottom-right position of DecorationOverlayIcon, so the marker is drawn in
		// that corner and the other three positions stay empty.
		ImageDescriptor[] overlays = new ImageDescriptor[] { null, null, null, IconRegistry.getDescriptor(overlay) };
		DecorationOverlayIcon descriptor = new DecorationOverlayIcon(icon, overlays);
		return descriptor.createImage();
	}
	
	public ComponentGroupEditPart(Object model) {
		super(model);
	}
	
	
	@Override
	public List getModelChildren() {
		ETLGraph graph = ((TreeGroup)getModel()).getGraph();
		return graph.getComponents();
	}
	
	@Override
	public void activate() {
		super.activate();
		ETLGraph graph = ((TreeGroup)getModel()).getGraph();
		graph.addPropertyChangeListener("components", this);
		graph.addPropertyChangeListener("confStatus", this);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// The part stops listening to the same two properties it registered in activate, so it
		// receives no graph events while inactive.
		ETLGraph graph = ((TreeGroup)getModel()).getGraph();
		graph.removePropertyChangeListener("components", this);
		graph.removePropertyChangeListener("confStatus", this);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent change) {
		if ("components".equals(change.getPropertyName())) {
			// A null old value marks an addition and a null new value a removal. A change with
			// both values set leaves the children as they are.
			if (change.getOldValue() == null) {
				Assert.notNull(change.getNewValue(), "null new child");
				ETLGraph graph = ((TreeGroup)getModel()).getGraph();
				// The index comes from the graph's current list, so a component third in
				// getComponents is added as child index 2.
				addChild(createChild(change.getNewValue()), graph.getComponents().indexOf(change.getNewValue()));
			}
			else if (change.getNewValue() == null) {
				Assert.notNull(change.getOldValue(), "null removed child");
				ETLComponent comp = (ETLComponent) change.getOldValue();
				// The component's edit part is looked up in the viewer registry, which is keyed by
				// model object.
				removeChild((EditPart)getViewer().getEditPartRegistry().get(comp));
			}

		}
		else if ("confStatus".equals(change.getPropertyName())) {
			refreshVisuals();
		}
	}
	
	@Override
	protected void refreshVisuals() {

		TreeGroup model = (TreeGroup) getModel();
		ETLGraph graph = model.getGraph();  
		ConfigurationStatus2.Severity maxSeverity = null;
		for (ETLComponent component : graph.getComponents()) {
			ConfigurationStatus2.Severity componentSeverity = component.getComponentState();
			// Keeps the severity that compares highest, meaning the latest in the enum's
			// declaration order. Null states are skipped, and if every state is null, maxSeverity
			// stays null.
			if ( componentSeverity != null && (maxSeverity == null || maxSeverity.compareTo(componentSeverity) < 0) ) {
				maxSeverity = componentSeverity;
			}
		}
		
		// Null and INFO both show the plain icon. A severity other than INFO, WARNING or ERROR
		// leaves the current image as it is.
		if ( maxSeverity == null || maxSeverity == ConfigurationStatus2.Severity.INFO) {
			setWidgetImage(icon);
		}
		else if (maxSeverity == ConfigurationStatus2.Severity.WARNING)
			setWidgetImage(warningIcon);
		else if (maxSeverity == ConfigurationStatus2.Severity.ERROR)
			setWidgetImage(errorIcon);
		
		setWidgetText("Components");
	}
	
	
}
