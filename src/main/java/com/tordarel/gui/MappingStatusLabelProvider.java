/*
 * Serves a status column that shows no text. getImage returns no image itself: on each call it
 * records an error or warning image and a cache-state image for the node in the caller's
 * statusImages map. Error status comes from the validator's errors map, and cache state comes from
 * the mapping tagger's port index. Background colour and tooltip come from the superclass.
 */
package com.tordarel.gui;

import com.tordarel.gui.utils.IconRegistry;

import java.util.Map;
import java.util.SortedSet;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.util.AbstractMappingValidator;
import org.aldetec.component.tree.writer.util.MappingError;
import org.aldetec.component.tree.writer.util.MappingTagger;
import org.aldetec.exception.ConfigurationStatus;

public class MappingStatusLabelProvider extends MappingLabelProvider2 {
	private Image errorImage = IconRegistry.getImage("icons/error.gif");
	private Image warningImage = IconRegistry.getImage("icons/warning.gif");
	private Image commentImage = IconRegistry.getImage("icons/xml_comment.gif");
	private Image syncedImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ELCL_SYNCED);
	/**
	 * Owned by the caller; entries are keyed by node and reused across calls.
	 */
	private Map<Object, MappingEntry> statusImages;
	
	public MappingStatusLabelProvider(AbstractMappingValidator validator, MappingTagger tagger, Map<Object, MappingEntry> statusImages) {
		super(validator, tagger);
		this.statusImages = statusImages;
	}
	
	public String getText(Object element) {
		return null;
	}

	public Color getBackground(Object element) {
        return getErrorColor(element);
	}
	
	public Image getImage(Object element) {
		if (element instanceof AbstractNode) {
			AbstractNode typedElement = (AbstractNode) element;
			// An existing entry has both images cleared first, so a node that has lost its error
			// or cache tag does not keep a stale image.
			MappingEntry images = statusImages.get(typedElement);
			if (images == null) {
				images = new MappingEntry();
				statusImages.put(typedElement, images);
			} else {
				images.setErrorImage(null);
				images.setProcessingImage(null);
			}
		
			boolean error = false;
			boolean warning = false;
		
			Map<MappingProperty, SortedSet<MappingError>> errors = validator.getErrorsMap().get(element);
			if (errors != null) {
		        // The severity of the error picked by firstError decides the status; any severity
		        // other than ERROR or WARNING leaves both flags false.
		        MappingError firstError = firstError(errors);
           		if (firstError != null) {
           			error = firstError.getSeverity() == ConfigurationStatus.Severity.ERROR;
           			warning = firstError.getSeverity() == ConfigurationStatus.Severity.WARNING;
           		}
			}
			
			MappingTagger.Tag tag;
		
			switch (typedElement.getType()) {
				case AbstractNode.ELEMENT: // object node
					ObjectNode modelElement = (ObjectNode) element;
					// A simple element with children and no error of its own takes its first
					// child's status, so a problem on that child shows on the element. A warning
					// on the element itself is replaced if the child has an error entry.
					if (!error && modelElement.isSimple() && !modelElement.getChildren().isEmpty()) {
						errors = validator.getErrorsMap().get(modelElement.getChildren().get(0));
						if (errors != null) {
					        MappingError firstError = firstError(errors);
                   			if (firstError != null) {
                   				error = firstError.getSeverity() == ConfigurationStatus.Severity.ERROR;
                   				warning = firstError.getSeverity() == ConfigurationStatus.Severity.WARNING;
                   			}
						}
					}
					// An element gets a cache image only if it has its own relation: commentImage
					// when the tagger reports the port as cached, syncedImage otherwise. No tag or
					// no port index leaves none.
					if (modelElement.getRelation() != null) {
						tag = tagger.getTag(modelElement);
		                if (tag != null && tag.getPortIndex() != null) {
		                	if (tagger.isCached(tag.getPortIndex())) {
		                		images.setProcessingImage(commentImage);
		                	} else {
								images.setProcessingImage(syncedImage);
		                	}
		                }
					}
	                break;
				// Type RELATION nodes take the cache state from their parent's tag.
				case AbstractNode.RELATION:
					tag = tagger.getTag(typedElement.getParent()); //to detect changes in parent cached state
	                if (tag != null && tag.getPortIndex() != null) {
	                	if (tagger.isCached(tag.getPortIndex())) {
	                		images.setProcessingImage(commentImage);
	                	} else {
							images.setProcessingImage(syncedImage);
	                	}
	                }
					break;
			}
			// Error outranks warning, so a node gets at most one of the two images.
			if (error) {
				images.setErrorImage(errorImage);
			} else if (warning) {
				images.setErrorImage(warningImage);
			}
		}
		
		// Always null; the images reach the view only through statusImages.
		return null;
	}

	public String getToolTipText(Object element) {
		return getTooltipText(element);
	}

}
