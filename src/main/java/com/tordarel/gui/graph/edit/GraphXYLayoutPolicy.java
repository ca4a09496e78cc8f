package com.tordarel.gui.graph.edit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddComponentCommand;
import com.tordarel.gui.commands.AddNoteCommand;
import com.tordarel.gui.commands.CreateComponentCommand;
import com.tordarel.gui.commands.PropertyDescriptorItem;
import com.tordarel.gui.commands.GraphCloneCommand;
import com.tordarel.gui.commands.GuideAlignmentCommand;
import com.tordarel.gui.commands.SetComponentGroupConstraintCommand;
import com.tordarel.gui.commands.SetLocationCommand;
import com.tordarel.gui.commands.SetNoteConstraintCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.GraphColors;
import com.tordarel.gui.graph.figures.ComponentFigure;
import com.tordarel.gui.model.ComponentGroup;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.Guide;
import com.tordarel.gui.model.LocatedElement;
import com.tordarel.gui.model.Note;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.SnapToGuides;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.rulers.RulerProvider;

/**
 * An XYLayoutPolicy for the ETL graph.
 */
public class GraphXYLayoutPolicy extends XYLayoutEditPolicy {

    /**
     * The layout passed in is the one the inherited constraint and feedback handling works
     * against.
     */
    public GraphXYLayoutPolicy(XYLayout layout) {
        setXyLayout(layout);
    }

    /**
     * Chains a guide alignment command when the request carries a guide position. Works on all request types
     * (including CreateRequest).
     * 
     * @param request Request
     * @param part Component being created or moved
     * @param cmd the original command (most likely a SetConstraint command)
     * @param horizontal true if horizontal guide; false if vertical guide
     * @return The passed in command or a chained command
     */
    private Command alignToGuide(Request request, ETLComponent part, Command cmd,
                                 boolean horizontal) {
        // Returns cmd unchanged when the request has no guide on this axis, so callers can chain
        // unconditionally.
        Command result = cmd;
        Integer guidePos = (Integer) request.getExtendedData().get(
                horizontal ? SnapToGuides.KEY_HORIZONTAL_GUIDE
                        : SnapToGuides.KEY_VERTICAL_GUIDE);
        if (guidePos != null) {
            // Read only once a guide position is present, because the request is expected to carry
            // the anchor together with the guide.
            int alignment = ((Integer) request.getExtendedData().get(
                    horizontal ? SnapToGuides.KEY_HORIZONTAL_ANCHOR
                            : SnapToGuides.KEY_VERTICAL_ANCHOR)).intValue();
            GuideAlignmentCommand cgm = new GuideAlignmentCommand(part, horizontal);
            cgm.setGuide(findGuide(guidePos.intValue(), horizontal), alignment);
            // chain returns a new command, so the result must be reassigned.
            result = result.chain(cgm);
        }
        return result;
    }

    /**
     * Chains a guide alignment command without a guide when the request carries no guide position.
     * 
     * @param request Request
     * @param part Component being moved or created
     * @param cmd the original command
     * @param horizontal True if horizontal alignment; False if vertical alignment
     * @return The passed in command or a chained command
     */
    private Command chainIfNoGuide(Request request, ETLComponent part, Command cmd,
                                   boolean horizontal) {
        Command result = cmd;
        Integer guidePos = (Integer) request.getExtendedData().get(
                horizontal ? SnapToGuides.KEY_HORIZONTAL_GUIDE
                        : SnapToGuides.KEY_VERTICAL_GUIDE);
        // Chains a GuideAlignmentCommand with no guide set. This is the exact opposite of the test
        // in alignToGuide, so each axis gets exactly one guide command from the pair.
        if (guidePos == null)
            result = result.chain(new GuideAlignmentCommand(part, horizontal));
        return result;
    }

    protected Command createAddCommand(EditPart child, Object constraint) {
        return null;
    }

    /**
     * Shared by the add and set-location steps, so undo shows one name for the reparent.
     */
    private static final TextResource addLabel = GraphEditor.getResources().createText(
            "GraphXYLayoutPolicy.AddCommand", "Reparent component");

    protected Command createReparentCommand(Request request, EditPart childEditPart,
            Object constraint) {
        ETLComponent part = (ETLComponent) childEditPart.getModel();
        Rectangle rect = (Rectangle) constraint;

        // Adds the component to this graph.
        AddComponentCommand add = new AddComponentCommand();
        add.setGraph((ETLGraph) getHost().getModel());
        add.setComponent(part);
        add.setLabel(addLabel.toString());
        add.setDebugLabel("GraphXYEditPolicy add component");

        // Places the component at the requested bounds.
        SetLocationCommand setConstraint = new SetLocationCommand();
        setConstraint.setBounds(rect);
        setConstraint.setComponent(part);
        setConstraint.setLabel(addLabel.toString());
        setConstraint.setDebugLabel("GraphXYEditPolicy setConstraint");

        // Order matters: the component is added to this graph first, then placed, then guides are
        // applied to the placed bounds.
        Command cmd = add.chain(setConstraint);
        // Apply guides if they're within range, other wise, do nothing.
        cmd = alignToGuide(request, part, cmd, true);
        cmd = alignToGuide(request, part, cmd, false);

        // Without a guide position in the request, chain guide commands without a guide.
        cmd = chainIfNoGuide(request, part, cmd, true);
        cmd = chainIfNoGuide(request, part, cmd, false);
        return cmd;
    }

    protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
        return null;
    }

    /**
     * Creates constraint commands for ETLComponentEditPart, NoteEditPart and GraphicalElementEditPart
     * 
     */
    protected Command createChangeConstraintCommand(ChangeBoundsRequest request, EditPart child,
            Object constraint) {
        Command result = null;

        // edit part is ETL component
        if (child instanceof ETLComponentEditPart) {
            SetLocationCommand cmd = new SetLocationCommand();
            ETLComponent part = (ETLComponent) child.getModel();
            cmd.setComponent(part);
            cmd.setBounds((Rectangle) constraint);
            result = cmd;

            // Sticky guide implementations are split into four sections: horizontal and vertical guides
            // with resize or move capabilities.
            // Horizontal Resize Guide
            if ((request.getResizeDirection() & PositionConstants.NORTH_SOUTH) != 0) {
                Integer guidePos = (Integer) request.getExtendedData().get(
                        SnapToGuides.KEY_HORIZONTAL_GUIDE);
                if (guidePos != null)
                    result = alignToGuide(request, part, result, true);
                else if (part.getHorizontalGuide() != null) {
                    int alignment = part.getHorizontalGuide().getAlignment(part);
                    // -1 when the top edge is being dragged and 1 for the bottom edge. This
                    // matches the alignment values a guide reports for a part.
                    int edgeBeingResized = ((request.getResizeDirection() & PositionConstants.NORTH) != 0 ? -1
                            : 1);
                    // The part gets a guide command without a guide only when the edge it was
                    // attached by is the one being resized. An attachment by any other alignment
                    // value is left as is.
                    if (alignment == edgeBeingResized)
                        result = result.chain(new GuideAlignmentCommand(part, true));
                }
            }
            // Vertical Resize Guide
            if ((request.getResizeDirection() & PositionConstants.EAST_WEST) != 0) {
                Integer guidePos = (Integer) request.getExtendedData().get(
                        SnapToGuides.KEY_VERTICAL_GUIDE);
                if (guidePos != null)
                    result = alignToGuide(request, part, result, false);
                else if (part.getVerticalGuide() != null) {
                    int alignment = part.getVerticalGuide().getAlignment(part);
                    int edgeBeingResized = ((request.getResizeDirection() & PositionConstants.WEST) != 0 ? -1
                            : 1);
                    if (alignment == edgeBeingResized)
                        result = result.chain(new GuideAlignmentCommand(part, false));
                }
            }
            // Horizontal/Vertical Move Guide
            if (request.getType().equals(RequestConstants.REQ_MOVE_CHILDREN)
                    || request.getType().equals(RequestConstants.REQ_ALIGN_CHILDREN)) {
                result = alignToGuide(request, part, result, true);
                result = alignToGuide(request, part, result, false);
                result = chainIfNoGuide(request, part, result, true);
                result = chainIfNoGuide(request, part, result, false);
            }
        }

        // edit part is graph Note
        if (child instanceof NoteEditPart) {
            // Passes true only for a resize, meaning any non-zero resize direction; a plain move
            // passes false.
            SetNoteConstraintCommand cmd = new SetNoteConstraintCommand(request.getResizeDirection() != 0);
            Note note = (Note) child.getModel();
            cmd.setNote(note);
            cmd.setBounds((Rectangle) constraint);
            result = cmd;
        }
        
        // edit part is graphical element group
        if (child instanceof GraphicalElementEditPart) {
            SetComponentGroupConstraintCommand cmd = new SetComponentGroupConstraintCommand(request.getResizeDirection() != 0);
            ComponentGroup group = (ComponentGroup) child.getModel();
            cmd.setGroup(group);
            cmd.setBounds((Rectangle) constraint);
            result = cmd;
        }
        return result;
    }

    /**
     * Return an EditPolicy which provides the functionality for the EditPart when used as a child in this
     * layout container.
     * 
     * @param part the EditPart which needs an EditPolicy
     * @return the EditPolicy which provides the functionality the child needs
     */
    protected EditPolicy createChildEditPolicy(EditPart part) {
        // Exact class comparison: subclasses of these edit parts get no child policy.
        if (part.getClass() == ETLComponentEditPart.class) return new ComponentEditPolicy();
        else if (part.getClass() == NoteEditPart.class) return new ResizableEditPolicy();
        else if (part.getClass() == GraphicalElementEditPart.class) return new ResizableEditPolicy();
        else
            return null;
    }

    protected IFigure createSizeOnDropFeedback(CreateRequest createRequest) {
        IFigure figure;
        figure = new RectangleFigure();
        ((RectangleFigure) figure).setXOR(true);
        ((RectangleFigure) figure).setFill(true);
        figure.setBackgroundColor(GraphColors.COLOR_NEAR_BLACK);
        figure.setForegroundColor(ColorConstants.white);
        // The figure is registered on the feedback layer before it is returned.
        addFeedback(figure);
        return figure;

    }

    /**
     * Finds the Guide at the zoom invariant position
     * 
     * @param pos position
     * @param horizontal true if horizontal
     * @return the found Guide
     */
    private Guide findGuide(int pos, boolean horizontal) {
        RulerProvider provider;
        // Horizontal guides are held by the vertical ruler and vertical guides by the horizontal
        // ruler, hence the crossed properties.
        String rulerProp = horizontal ? RulerProvider.PROPERTY_VERTICAL_RULER
                : RulerProvider.PROPERTY_HORIZONTAL_RULER;
        provider = (RulerProvider) getHost().getViewer().getProperty(rulerProp);
        return (Guide) provider.getGuideAt(pos);
    }

    protected Command getAddCommand(Request generic) {
        // Change bounds request used for reparenting (i.e., add command)
        ChangeBoundsRequest request = (ChangeBoundsRequest) generic;
        List editParts = request.getEditParts();
        CompoundCommand command = new CompoundCommand();
        command.setDebugLabel("Add in ConstrainedLayoutEditPolicy");//$NON-NLS-1$

        GraphicalEditPart childPart;
        for (int i = 0; i < editParts.size(); i++) {
            childPart = (GraphicalEditPart) editParts.get(i);
            // The bounds are copied so the translations below don't move the child's live figure.
            Rectangle r = childPart.getFigure().getBounds().getCopy();
            childPart.getFigure().translateToAbsolute(r);
            // Applies the request's move and resize in absolute coordinates. The result is then
            // brought into this container's coordinates, relative to its layout origin.
            r = request.getTransformedRectangle(r);
            getLayoutContainer().translateToRelative(r);
            getLayoutContainer().translateFromParent(r);
            r.translate(getLayoutOrigin().getNegated());
            Object constraint = getConstraintFor(r);
            // The original request is passed on so its guide data reaches createReparentCommand.
            command.add(createReparentCommand(generic, childPart, translateToModelConstraint(constraint)));
        }
        // Collapses to the single command when exactly one part is added.
        return command.unwrap();
    }

    protected Command getCloneCommand(ChangeBoundsRequest request) {
        GraphCloneCommand clone = new GraphCloneCommand((ETLGraph) getHost().getModel());
        Iterator iter = request.getEditParts().iterator();
        while (iter.hasNext()) {
            GraphicalEditPart editPart = (GraphicalEditPart) iter.next();
            ElementBase model = (ElementBase) editPart.getModel();
            // Each element is cloned with the bounds it would get from this request.
            clone.addElement(model, (Rectangle) getConstraintFor(request, editPart));
        }
        return clone;
    }

    private static final TextResource createLabel = GraphEditor.getResources().createText(
            "GraphXYLayoutPolicy.CreateTitle", "Creating component");

    /**
     * Returns a command which creates the requested object, or the chained commands for an array of objects
     * placed one below another.
     */
    protected Command getCreateCommand(CreateRequest request) {
        Object newObject = request.getNewObject();
        Rectangle constraint = null;
        // Stays null unless the computed constraint is a Rectangle.
        if (getConstraintFor(request) instanceof Rectangle) constraint = (Rectangle) getConstraintFor(request);

        if (newObject instanceof Object[]) {
            Object[] newObjects = (Object[]) newObject;
            Command tempCommand, command = null;
            for (Object component : newObjects) {
                tempCommand = createNewObjectCommand(component, constraint, request);
                // Objects that yield no command take no space, so the next one takes their
                // position.
                if (tempCommand != null) {
                    command = (command == null ? tempCommand : command.chain(tempCommand));
                    // A copy is made so the bounds already given to earlier commands don't shift
                    // when y is advanced.
                    constraint = new Rectangle(constraint);
                    if (component instanceof LocatedElement) {
                        int height = ((LocatedElement) component).getSize().height;
                        // Each object gets its own height plus a 10 pixel gap, e.g. a height of 50
                        // moves the next one down by 60. A height below 1 counts as a default
                        // component height plus two description lines.
                        height = (height < 1 ? ComponentFigure.PREFERRED_HEIGHT + 2
                                * ComponentFigure.PREFERRED_DESCRIPTION_LINE_HEIGHT + 10 : height + 10);
                        constraint.y += height;
                    } else constraint.y += ComponentFigure.PREFERRED_HEIGHT + 10;
                }
            }
          
            // Null when none of the objects produced a command.
            return command;
        }

        return createNewObjectCommand(newObject, constraint, request);
    }

    private Command createNewObjectCommand(Object newObject, Rectangle constraint, CreateRequest request) {
        // new component is created
        if (newObject instanceof ETLComponent) {
            CreateComponentCommand createCmd = new CreateComponentCommand();
            createCmd.setGraph((ETLGraph) getHost().getModel());
            ETLComponent newComp = (ETLComponent) newObject;
            createCmd.setComponent(newComp);
            createCmd.setBounds(constraint);
            createCmd.setLabel(createLabel.toString());

            // Only new components get guide alignment. Notes and groups are created without it.
            Command cmd = alignToGuide(request, newComp, createCmd, true);
            cmd = alignToGuide(request, newComp, cmd, false);
            return cmd;
        }

        // new Note is created
        if (newObject instanceof Note) {
            AddNoteCommand createCmd = new AddNoteCommand();
            createCmd.setGraph((ETLGraph) getHost().getModel());
            Note newNote = (Note) newObject;
            createCmd.setNote(newNote);
            createCmd.setBounds(constraint);
            return createCmd;
        }
        
        // group of components is created
        if (newObject instanceof ComponentGroup) {
            ETLGraph graph = (ETLGraph) getHost().getModel();
            ComponentGroup group = (ComponentGroup) newObject;
            PropertyDescriptorItem command = new PropertyDescriptorItem(group, graph);
            command.setBounds(constraint);
            return command;
        }
        
        // Any other object type can't be created here.
        return null;
    }

    protected Insets getCreationFeedbackOffset(CreateRequest request) {
        if (request.getNewObject() instanceof ETLComponent) {
            // Widens the creation feedback by 2 pixels above and below a component.
            return new Insets(2, 0, 2, 0);
        }
        return new Insets();
    }

    protected Command getDeleteDependantCommand(Request request) {
        return null;
    }

    /**
     * Returns the scaled feedback layer.
     */
    protected IFigure getFeedbackLayer() {
        // The scaled layer makes drag feedback zoom together with the diagram.
        return getLayer("Scaled Feedback Layer"); //$NON-NLS-1$
    }

    protected Command getOrphanChildrenCommand(Request request) {
        return null;
    }


}
