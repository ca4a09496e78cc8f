package com.tordarel.gui;

import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.gef.dnd.TemplateTransferDragSourceListener;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 * A drag source listener that transfers descriptors of the models of the
 * selected edit parts.
 * 
 */
public class ComponentDragSourceListener extends TemplateTransferDragSourceListener {

	/** Set of model types allowed for dragging. */
	private Set<Class> classes;

	/** Mapping between allowed models and its propertyIds. */
	private Map<Class, String> propertyByClass;
	
	private static final Logger LOGGER = Logger.getLogger(ComponentDragSourceListener.class);
	
	/** Constructor .
	 * @param viewer
	 *            The viewer containing components
	 */
	public ComponentDragSourceListener(EditPartViewer viewer, Map<Class, String> classToProperty) {
		super(viewer);
		this.propertyByClass = classToProperty;
		// keySet is a view of the given map, so later changes to that map change which types may
		// be dragged.
		this.classes = propertyByClass.keySet();
	}

	/** Builds the template from the current selection. */
	@Override
	protected Object getTemplate() {
		
		List selection = getViewer().getSelectedEditParts();
		final List<MetadataDescriptor> descriptors = new ArrayList<MetadataDescriptor>(selection.size());
		for (Object selectedPart : selection) {
			Object model = ((EditPart) selectedPart).getModel();
			// The class must match exactly; subclasses of an allowed type are rejected.
			if ((model != null) && (!classes.contains(model.getClass()))) {
				LOGGER.debug("Given mode (" + model + ") is not one of defined types");
				// One disallowed part cancels the whole drag, because dragStart turns a null
				// template into doit = false.
				return null;
			}
			descriptors.add(new MetadataDescriptor(model, wrapModel(model), propertyByClass.get(model.getClass())));
		}
		return new CreationFactory() {

			@Override
			public Object getNewObject() {
				// A single selection yields the descriptor itself, several yield a holder. Drop
				// targets must accept both. An empty selection gives an empty holder.
				if (descriptors.size() == 1)
					return descriptors.get(0);
				else
					return new ItemDescriptorHolder(descriptors);
			}

			@Override
			public Object getObjectType() {
				return "componentItemListDescriptor";
			}

		};
	}

	/** Wraps given model to a set used in template. */
	protected Object wrapModel(Object model) {
		if (model instanceof ElementBase) {
			return new ExString(((ElementBase)model).getId());
		}
		return model;
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		// The drop is always reported as a copy, so the dragged models are never treated as moved.
		event.detail = DND.DROP_COPY;
		super.dragFinished(event);
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		event.detail = DND.DROP_COPY;
		// The template is rebuilt from the selection as it is when the data is requested.
		event.data = getTemplate();
	}

	public void dragStart(DragSourceEvent event) {
		// Reset flag
		event.detail = DND.DROP_COPY;

		Object template = getTemplate();
		if (template == null)
			event.doit = false;
		else
			TemplateTransfer.getInstance().setTemplate(template);
	}

}
