/*
 * Labels the nodes of a mapping tree for a JFace viewer. AbstractNode elements show their display
 * name, and their icon is chosen by node type, falling back to the superclass icon. Tooltip text
 * and background come from inherited helpers built on the validator and tagger given to the
 * constructor. The foreground colour depends on node type and, for elements, on the HIDE property.
 * Elements that are not AbstractNode instances get a null text and a null foreground.
 */
package com.tordarel.gui;

import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.util.AbstractMappingValidator;
import org.aldetec.component.tree.writer.util.MappingTagger;

public class MappingTreeLabelProvider extends MappingLabelProvider2 {
	
	public MappingTreeLabelProvider(AbstractMappingValidator validator, MappingTagger tagger) {
		super(validator, tagger);
	}

	@Override
	public String getText(Object element) {
		
		if (element instanceof AbstractNode) {
			AbstractNode modelElement = (AbstractNode) element;
			return modelElement.getDisplayName();
		} else {
			return null;
		}
		
	}

	@Override
    public Image getImage(Object element) {
		if (element instanceof AbstractNode) {
			AbstractNode typedElement = (AbstractNode) element;
			// icon chosen by the node type code
			switch (typedElement.getType()) {
				case AbstractNode.WILDCARD_ELEMENT: return IconRegistry.getImage("icons/xml_element.gif");
				case AbstractNode.WILDCARD_ATTRIBUTE: return IconRegistry.getImage("icons/xml_attribute.gif");
				case AbstractNode.ATTRIBUTE: return IconRegistry.getImage("icons/xml_attribute.gif");
				case AbstractNode.ELEMENT: return IconRegistry.getImage("icons/xml_element.gif");
				case AbstractNode.COLLECTION: return IconRegistry.getImage("icons/xml_template.png");
				case AbstractNode.TEMPLATE_ENTRY: return IconRegistry.getImage("icons/xml_template_ref.png");
				case AbstractNode.NAMESPACE: return IconRegistry.getImage("icons/xml_attribute.gif");
				case AbstractNode.VALUE: return IconRegistry.getImage("icons/xml_text.gif");
				// Relation nodes use the workbench's shared synced image instead of an icon from
				// IconRegistry.
				case AbstractNode.RELATION: return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ELCL_SYNCED);
				case AbstractNode.COMMENT: return IconRegistry.getImage("icons/xml_comment.gif");
				case AbstractNode.CDATA: return IconRegistry.getImage("icons/xml_cdatasection16.gif");
			}
		}
		return super.getImage(element);
    }

	@Override
	public String getToolTipText(Object element) {
		// Delegates to the inherited getTooltipText helper, whose name differs only in case from
		// this override.
		return getTooltipText(element);
	}

	@Override
	public Color getBackground(Object element) {
		// The background comes only from getErrorColor, whatever the node type.
		return getErrorColor(element);
	}
	
	@Override
	public Color getForeground(Object element) {
		if (element instanceof AbstractNode) {
			AbstractNode typedElement = (AbstractNode) element;
			switch (typedElement.getType()) {
				// Text-like nodes, that is CDATA, comment and value nodes, always use the normal
				// colour.
				case AbstractNode.CDATA:
				case AbstractNode.COMMENT: 
				case AbstractNode.VALUE: {
					return NORMAL_COLOR;
				}
				case AbstractNode.ELEMENT: {
					// Boolean.parseBoolean is true only for "true" in any letter case, so a
					// missing HIDE property counts as false.
					if (Boolean.parseBoolean(typedElement.getProperty(MappingProperty.HIDE))) {
						return NORMAL_COLOR;
					}
					// An element that is not hidden breaks out of the switch and returns null, not
					// getNodeColor.
					break;
				}
				// All other node types are coloured by getNodeColor.
				default: return getNodeColor(element);
			}
		}
		// A null colour lets the viewer use its default foreground.
		return null;
	}
}
