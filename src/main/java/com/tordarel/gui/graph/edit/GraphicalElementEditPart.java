/*
 * Graphical edit part for a component group drawn as a TitledFigure. The group's name,
 * description, background color and bounds are copied into the figure whenever one of those
 * properties changes. The graphical node role is cleared, other property events go to
 * BaseElementEditPart, and deactivation disposes the figure's font.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.graph.figures.TitledFigure;
import com.tordarel.gui.model.ComponentGroup;
import com.tordarel.gui.model.primitive.ExString;

import java.beans.PropertyChangeEvent;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Color;

/**
 * <p>GUI edit part for component groups.
 *
 */
public class GraphicalElementEditPart extends BaseElementEditPart {
    /**
     * Removes the graphical node edit policy.
     * @see BaseElementEditPart#createEditPolicies()
     */
    @Override
    protected void createEditPolicies() {
        super.createEditPolicies();
        installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, null);
    }

    /**
     * Accessibility support reporting the model's text as the name.
     */
    @Override
    protected AccessibleEditPart createAccessibleEditPart(){
        return new AbstractGraphicalEditPart.AccessibleGraphicalEditPart(){
             public void getName(AccessibleEvent e){
                 e.result=getModel().toString();
             }
        };
    }
    
    protected IFigure createFigure() {
        ComponentGroup componentGroup = getComponentGroup();
        // A null figure is returned when the part has no model.
        if (componentGroup == null) {
        	return null;
        }
        
        return new TitledFigure();
    }
    
    private ComponentGroup getComponentGroup() {
        return (ComponentGroup) getModel();
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A null event is treated as a request for a full visual refresh.
        if (evt == null) {
        	refreshVisuals();
        	return;
        }

        String prop = evt.getPropertyName();
        // Only these five properties affect the figure; anything else is handed to the base class.
        if (prop.equals(ComponentGroup.PROP_LOCATION)
        		|| prop.equals(ComponentGroup.PROP_SIZE)
        		|| prop.equals(ComponentGroup.PROP_BACKGROUND)
        		|| prop.equals(ComponentGroup.PROP_NAME)
        		|| prop.equals(ComponentGroup.PROP_DESCRIPTION)) {
        	refreshVisuals();
        } else {
        	super.propertyChange(evt);
        }
    }
    
    protected void refreshVisuals() {
        ComponentGroup componentGroup = getComponentGroup();
  
        TitledFigure figure = (TitledFigure) getFigure();
        
        // Property values are read as ExString wrappers and unwrapped with getValue before
        // reaching the figure.
        ExString nameProp = (ExString) componentGroup.getPropertyValue(ComponentGroup.PROP_NAME);
        figure.setTitle(nameProp.getValue());
        
        ExString descriptionProp = (ExString) componentGroup.getPropertyValue(ComponentGroup.PROP_DESCRIPTION);
        figure.setDescription(descriptionProp.getValue());
        
        Color backgroundColor = componentGroup.getBackgroundColor();
        figure.setBackgroundColor(backgroundColor);
        
        Point loc = componentGroup.getLocation();
        Dimension size = componentGroup.getSize();
        // Example: location (10, 20) and size 200x100 give bounds spanning x 10 to 210 and y 20 to
        // 120, applied as the layout constraint in the parent's figure.
        Rectangle r = new Rectangle(loc, size);
        ((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), r);

        // Repainting after setting the constraint shows title, description and color changes even
        // when the bounds did not change.
        getFigure().repaint();
    }
    
    @Override
    public void deactivate() {
    	super.deactivate();
    	TitledFigure figure = (TitledFigure) getFigure();
    	figure.disposeFont();
    }
}
