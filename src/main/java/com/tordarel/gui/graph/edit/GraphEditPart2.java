/*
 * Builds the "Parameters" node of a graph's tree. Its children are the graph's internal
 * parameters, plus a TreeGroup for each external parameter file. getModelChildren sorts them so
 * file groups come first, ordered by value, followed by parameters ordered by name. After
 * activation the part listens to the graph's "parameters" property. propertyChange then inserts or
 * removes single child parts at positions that keep that order, instead of rebuilding the list.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.TreeEditPart;
import org.eclipse.swt.graphics.Image;

public class GraphEditPart2 extends ContainerEditPart implements PropertyChangeListener {
	
	/**
	 * Resolved once when the class loads and shared by every instance; the resource supplies a
	 * default icon path if no text is configured.
	 */
	private static final TextResource iconResource = GraphEditor.getResources().createText("GraphParameterGroup.Icon", "icons/parameter-group-16.png"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final Image icon = IconRegistry.getImage(iconResource.toString());
	
	public GraphEditPart2(Object model) {
		super(model);
	}
	
	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy(EditPolicy.CONTAINER_ROLE, new AddChildrenEditPolicy());
		com.tordarel.gui.ElementFactory graphFactory = com.tordarel.gui.ElementFactory.getInstance();
        // Parameters created through the primary drag role come from the element factory's
        // parameter factory.
        installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new ElementCreationPolicy(null, graphFactory.getParameterFactory()));
	}
	
	@Override
	public void activate() {
		super.activate();
		// Only the graph's "parameters" property is observed, and it is unsubscribed again in
		// deactivate.
		ETLGraph graph = ((TreeGroup)getModel()).getGraph();
        graph.addPropertyChangeListener("parameters", this);
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		ETLGraph graph = ((TreeGroup)getModel()).getGraph();
        graph.removePropertyChangeListener("parameters", this);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void propertyChange(PropertyChangeEvent change) {
		ETLGraph graph = ((TreeGroup)getModel()).getGraph();
        if ("parameters".equals(change.getPropertyName())) {
    		// A null old value marks an insertion and a null new value a deletion; events carrying
    		// both values fall through and change nothing.
    		if (change.getOldValue() == null) { // inserted
        		GraphParameter graphParameter = (GraphParameter) change.getNewValue();
        		// index counts the children that must stay before the new entry. Example: with
        		// children [group "a.prm", param "beta", param "delta"], inserting internal
        		// "gamma" steps over the group (index 1) and "beta" (index 2), then stops at
        		// "delta", so it goes in at 2.
        		int index = 0;
        		String insertingString = graphParameter.isExternal() ? ((ExString)(graphParameter.getPropertyValue(GraphParameter.PARAMETER_FILE_PROPERTY))).getValue() : ((ExString)(graphParameter.getPropertyValue(GraphParameter.NAME_PROPERTY))).getValue();
        		List<EditPart> children = getChildren();
        		for (Object object : children) {
					Object model = ((EditPart)object).getModel();
					if (model instanceof GraphParameter) {
						// An internal parameter is placed after all groups and after smaller
						// names. An external one stops at the first parameter and is placed only
						// among groups with a smaller value.
						if ( ! graphParameter.isExternal() ) {
							String name = ((ExString)((GraphParameter)model).getPropertyValue(GraphParameter.NAME_PROPERTY)).getValue();
			        		if (name.compareTo(insertingString) < 0) {
			        			index++;
			        		} else {
			        			break;
			        		}
						} else {
							break;
						}
					} else if (model instanceof TreeGroup) {
						if ( graphParameter.isExternal() ) {
							String name = ((TreeGroup)model).getValue();
			        		if (name.compareTo(insertingString) < 0) {
			        			index++;
			        		} else {
			        			break;
			        		}
						} else {
							index++;
						}
					}	
				}
        		// An external parameter gets no part of its own. Its file's group is added only if
        		// no GraphParameterExternTreeGroupEditPart already shows that file, so several
        		// parameters from one file share one group.
        		if ( ! graphParameter.isExternal() ) {
        			addChild(createChild(change.getNewValue()),index);
        		} else {
        			List<EditPart> children1 = getChildren();
        			for (EditPart child : children1) {
        				if ( child instanceof GraphParameterExternTreeGroupEditPart) {
        					GraphParameterExternTreeGroupEditPart parameterExternTreeGroupEditPart = (GraphParameterExternTreeGroupEditPart) child;
        					if (((TreeGroup)parameterExternTreeGroupEditPart.getModel()).getValue().equals(graphParameter.getFile().toString())) {
        						return;
        					}
        				}
        			}
        			addChild(createChild(new TreeGroup(getGraph(), "externParameter", graphParameter.getFile().toString())),index);
        		}
    			return;
			} else if (change.getNewValue() == null) { // deleted
        		GraphParameter graphParameter = (GraphParameter) change.getOldValue();
        		if ( ! graphParameter.isExternal() ) {
					// An internal parameter's part is found through the viewer's edit part
					// registry, keyed by the removed model object.
					removeChild((EditPart) getViewer().getEditPartRegistry().get(graphParameter));
				} else {
					// A file group is removed only when the graph reports no external parameters
					// left for that file; otherwise it stays for the remaining ones.
					if (graph.getExternGraphParameters(graphParameter.getFile()).isEmpty()) {
						List<TreeEditPart> children = getChildren();
	        			for (TreeEditPart tep : children) {
	        				if ( tep instanceof GraphParameterExternTreeGroupEditPart) {
	        					GraphParameterExternTreeGroupEditPart parameterExternTreeGroupEditPart = (GraphParameterExternTreeGroupEditPart) tep;
	        					if (((TreeGroup)parameterExternTreeGroupEditPart.getModel()).getValue().equals(graphParameter.getFile().toString())) {
	        						removeChild(tep);
	        						return;
	        					}
	        				}
	        			}
					}
				}
			}
    	} 
	}
	
	/**
	 * Takes the graph's parameters to write, keeps internal ones as they are and wraps each
	 * external one in a new TreeGroup named after its file, then sorts the result.
	 */
	@Override
	public List<?> getModelChildren() {
		ETLGraph graph = ((TreeGroup)getModel()).getGraph();
		List<?> children = graph.getGraphParametersToWrite();
		List<Object> ret = new ArrayList<Object>();
		@SuppressWarnings("unchecked")
		Iterator<GraphParameter> iter = (Iterator<GraphParameter>) children.iterator();
		while(iter.hasNext()) {
			GraphParameter gp = iter.next();
			if ( ! gp.isExternal() ) {
				ret.add(gp);
			} else {
				ret.add(new TreeGroup(graph, "externParameter", gp.getFile().toString()));
			}
		}
		// A TreeGroup always sorts before a GraphParameter (compare returns -1 or 1). Two of the
		// same kind compare by value or name string, and other pairs count as equal.
		Collections.sort(ret,new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				String firstName = null;
				String secondName = null;
				if (o1 instanceof GraphParameter) {
					firstName = ((GraphParameter)o1).getName().toString();
					if (o2 instanceof GraphParameter) {
						secondName = ((GraphParameter)o2).getName().toString();
						return firstName.compareTo(secondName);
					} else if (o2 instanceof TreeGroup) {
						return 1;
					}
				} else if (o1 instanceof TreeGroup) {
					firstName = ((TreeGroup)o1).getValue();
					if (o2 instanceof TreeGroup) {
						secondName = ((TreeGroup)o2).getValue();
						return firstName.compareTo(secondName);
					} else if (o2 instanceof GraphParameter) {
						return -1;
					}
				}
				return 0;
			}
		});
		return ret;
	}

	@Override
	public ETLGraph getGraph() {
		return ((TreeGroup)getModel()).getGraph();
	}

	@Override
	protected void refreshVisuals() {
		// Label and icon are fixed; this node does not show any graph data.
		setWidgetImage(icon);
		setWidgetText("Parameters");
	}
	
	/**
	 * Skips the refresh while this edit part has no grandparent.
	 */
	@Override
	public void refresh() {
		// getParent() is dereferenced, so this part must already have a parent when refresh is
		// called.
		if(getParent().getParent() == null){
			return;
		}
		super.refresh();
	}
	


}
