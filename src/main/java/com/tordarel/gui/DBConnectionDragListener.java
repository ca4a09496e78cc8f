/*
 * Supplies a GEF template drag from an edit part viewer. A template exists only when exactly one
 * edit part is selected and its model is null or an instance of the configured class. The template
 * is a CreationFactory whose getNewObject builds a MetadataDescriptor from the raw model, a
 * wrapped form of it and the property key. All three overridden drag callbacks set the event
 * detail to DND.DROP_COPY before doing their work. dragStart cancels the drag when getTemplate
 * returns null; otherwise it stores the template in the shared TemplateTransfer instance.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;

import org.apache.log4j.Logger;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.gef.dnd.TemplateTransferDragSourceListener;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;

public class DBConnectionDragListener extends TemplateTransferDragSourceListener {
	
	/**
	 * Passed unchanged into every MetadataDescriptor this listener creates.
	 */
	private final String propertyKey;
	/**
	 * Models that are not instances of this class cancel the drag; a null model is let through.
	 */
	private final Class classType;
	
	private static final Logger logger = Logger.getLogger(DBConnectionDragListener.class);

	public DBConnectionDragListener(EditPartViewer viewer, String propertyKey, Class classType) {
		super(viewer);
		this.propertyKey = propertyKey;
		this.classType = classType;
	}

	/**
	 * @see org.eclipse.gef.dnd.TemplateTransferDragSourceListener#getTemplate()
	 */
	@Override
	protected Object getTemplate() {
	   List selection = getViewer().getSelectedEditParts();
	   
		// An empty or multiple selection yields no template, so dragStart sets doit to false.
		if (selection.size() != 1) {
			return null;
		}
		EditPart editpart = (EditPart) getViewer().getSelectedEditParts().get(0);
		final Object model = editpart.getModel();
		
		// A null model passes this check and reaches the factory as null.
		if (model != null && !classType.isInstance(model)) {
			logger.debug("Given model (" + model + ")is not defined type " + classType.getName());
	        return null;
		}
		
	    // The factory captures the single selected model, so every getNewObject call describes
	    // that same model.
	    final CreationFactory factory = new CreationFactory() {
	    	
			@Override
			public Object getObjectType() {
				return "componentItemDescriptor";
			}

			@Override
			public Object getNewObject() {
				// A new descriptor is built on each call, holding both the raw model and the
				// result of wrapModel.
				return new MetadataDescriptor(model, wrapModel(model), propertyKey);
				
			}  		  
	    };
            
	    return factory;
	}
	
	/**
	 * ElementBase models become an ExString holding their id; any other model, null included, is
	 * returned as is. Subclasses can override this to choose another wrapped form.
	 */
	protected Object wrapModel(Object model) {
		if (model instanceof ElementBase) {
			return new ExString(((ElementBase)model).getId());
		} else {
			return model;
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.dnd.TemplateTransferDragSourceListener#dragFinished(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	@Override
	public void dragFinished(DragSourceEvent event) {
		event.detail = DND.DROP_COPY;
		super.dragFinished(event);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.gef.dnd.TemplateTransferDragSourceListener#dragSetData(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	@Override
	public void dragSetData(DragSourceEvent event) {
		event.detail = DND.DROP_COPY;
		super.dragSetData(event);
	}

	/**
     * @see org.eclipse.gef.dnd.TemplateTransferDragSourceListener#dragStart(org.eclipse.swt.dnd.DragSourceEvent)
     */
    public void dragStart(DragSourceEvent event) {
    	// The detail is set before the template check, so it is DROP_COPY even for a drag that
    	// gets cancelled.
    	event.detail = DND.DROP_COPY;
	    Object template = getTemplate();
	    if (template == null) {
	     event.doit = false;
	    } else {
	        TemplateTransfer.getInstance().setTemplate(template);
	    }
    }
}
