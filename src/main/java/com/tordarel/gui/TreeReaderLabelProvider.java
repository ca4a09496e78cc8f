/*
 * Supplies text, icons, colours, fonts and tooltips for a tree viewer showing record metadata,
 * fields, XML nodes, sequences and field mappings, choosing each by the element's runtime type.
 * The MappingValidator drives the problem display: an invalid element gets a warning icon and a
 * red background, and its first failing validation message replaces the normal tooltip. Nillable
 * XML elements, whether direct or wrapped in an AncestorField, are drawn gray and italic. Icons
 * are looked up once into static fields when the class loads.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.tree.reader.TooltipLabelProvider;
import com.tordarel.gui.editors.tree.reader.validation.MappingValidator;
import com.tordarel.gui.editors.tree.reader.validation.ValidationResult;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public class TreeReaderLabelProvider extends TooltipLabelProvider {

	/**
	 * Fixed labels for the three text-content node kinds, which labelFor uses instead of a node
	 * name.
	 */
	private static final String TEXT_LABEL = "[element text contents]";

	private static final String CHILDREN_ONLY_LABEL = "[children only - text, and subelements]";

	private static final String ELEMENT_WITH_CHILDREN_LABEL = "[element with children - element, text, and subelements]";

	/**
	 * Resolved when the class loads, so the workbench must already be running when this class is
	 * first used.
	 */
	private static final ImageDescriptor WARNING_ICON_DESCRIPTOR = PlatformUI.getWorkbench().getSharedImages().
			getImageDescriptor(ISharedImages.IMG_OBJS_WARN_TSK);
	
	private static final String METADATA_ICON_PATH = "icons/metadata-16.png";
	private static final String SEQUENCE_ICON_PATH = "icons/sequence-16.png";
	
	private static final String XML_ELEMENT_ICON_PATH = "icons/xml_element.gif";
	private static final String XML_ATTRIBUTE_ICON_PATH = "icons/xml_attribute.gif";
	private static final String IN_FIELD_ICON_PATH = "icons/ctl/in_field.gif";
	private static final String OUTLINE_ICON_PATH = "icons/outline.gif";
	
	/**
	 * Images are fetched once per class from IconRegistry and shared by all instances.
	 */
	private static final Image METADATA_ICON = IconRegistry.getImage(METADATA_ICON_PATH.toString());
	private static final Image SEQUENCE_ICON = IconRegistry.getImage(SEQUENCE_ICON_PATH.toString()); 
	
	private static final Image ELEMENT_ICON = IconRegistry.getImage(XML_ELEMENT_ICON_PATH.toString());
	private static final Image ATTRIBUTE_ICON = IconRegistry.getImage(XML_ATTRIBUTE_ICON_PATH.toString());
	private static final Image IN_FIELD_ICON = IconRegistry.getImage(IN_FIELD_ICON_PATH.toString());
	private static final Image OUTLINE_ICON = IconRegistry.getImage(OUTLINE_ICON_PATH.toString());
	
	private final MappingValidator validator;

	public TreeReaderLabelProvider(MappingValidator validator) {
		this.validator = validator;
	}

	/**
	 * Branches are tried in order and the first matching type wins; unknown elements get null
	 * text.
	 */
	@Override
	public String getText(Object element) {
		if (element instanceof DataRecordMetadata) {
			return ((DataRecordMetadata) element).getName();
		} else if (element instanceof GraphMetadata) {
			// A metadata load failure is printed, and the element is shown with null text instead
			// of failing the tree.
			DataRecordMetadata metadata = null;
			try {
				metadata = ((GraphMetadata) element).getMetadata();
			} catch (MetadataException e) {
				e.printStackTrace();
			}
			if (metadata != null) {
				return metadata.getName();
			} else {
				return null;
			}
		} else if (element instanceof FieldModel) {
			return ((FieldModel) element).getFieldName();
		} else if (element instanceof XmlTreeNode) {
			return labelFor((XmlTreeNode) element);
		} else if (element instanceof XMLNodeModel) {
			XMLNodeModel node = ((XMLNodeModel) element);
			return "<" + node.getName() + ">";
		} else if( element instanceof XMLNodeModel.AncestorField) {
			return labelFor( ((XMLNodeModel.AncestorField)element).ancestorField );
		} else if (element instanceof SequencesNode) {
			return ((SequencesNode) element).getName();
		} else if (element instanceof FieldMapping) {
			return ((FieldMapping) element).getName();
		} else {
			return null;
		}
	}
	
	@Override
	public Color getForeground(Object element) {
		if (isGrayed(element)) {
			return ColorConstants.gray;
		} else {
			return super.getForeground(element);
		}
	}

	/**
	 * Nillable elements, and AncestorFields wrapping one, are de-emphasised by both getForeground
	 * and getFont.
	 */
	private boolean isGrayed(Object element) {
		if (element instanceof XmlNamedElement) {
			XmlNamedElement elementModel = (XmlNamedElement) element;
			return elementModel.isNillable();
		} else if( element instanceof XMLNodeModel.AncestorField ) {
			XmlNamedElement elementModel = ((XMLNodeModel.AncestorField) element).ancestorField;
			return elementModel.isNillable();
		}
		return false;
	}

	@Override
	public Font getFont(Object element) {
		if (isGrayed(element)){
			return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
		} else {
			return super.getFont(element);
		}
	}

	/**
	 * The three text-content kinds get fixed bracket labels; any other node shows its name plus
	 * any non-empty annotations in parentheses, e.g. name price with annotations required gives
	 * "price (required)".
	 */
	private String labelFor(XmlTreeNode leaf) {
		if (leaf instanceof TextNodeStep) {
			return TEXT_LABEL;
		} else if (leaf instanceof TextNodeMapping) {
			return CHILDREN_ONLY_LABEL;
		} else if (leaf instanceof TextStep) {
			return ELEMENT_WITH_CHILDREN_LABEL;
		}
		String label = leaf.getName();
		if (!StringUtils.isEmpty(leaf.getAnnotations())) {
			label = label + " (" + leaf.getAnnotations() + ")";
		}
		return label;
	}

	@Override
	public Image getImage(Object element) {
		// Validation is checked first, so an invalid element shows the warning icon whatever its
		// type.
		if (!validator.isValid(element)) {
			return IconRegistry.getImage(WARNING_ICON_DESCRIPTOR);
		}
		boolean isXmlNode = element instanceof XmlTreeNode || element instanceof XMLNodeModel || element instanceof XMLNodeModel.AncestorField;
		if (isXmlNode) {
			// Attribute status is checked before node kind, so an attribute gets the attribute
			// icon even when it is wrapped in an AncestorField.
			if((element instanceof XmlTreeNode && ((XmlTreeNode)element).isAttribute()) ||
					(element instanceof XMLNodeModel.AncestorField && ((XMLNodeModel.AncestorField)element).ancestorField.isAttribute())) {
				return ATTRIBUTE_ICON;
			}
			XmlTreeNode ancestorField = null;
			if( element instanceof XMLNodeModel.AncestorField ){
				ancestorField = ((XMLNodeModel.AncestorField)element).ancestorField;
			}
			// TextStep and TextNodeMapping nodes, direct or wrapped, share the outline icon; every
			// other XML node gets the element icon.
			if( (element instanceof TextStep) || (ancestorField instanceof TextStep)) {
				return OUTLINE_ICON;
			} else if( (element instanceof TextNodeMapping) || (ancestorField instanceof TextNodeMapping) ) {
				return OUTLINE_ICON;
			} else {
				return ELEMENT_ICON;
			}
		} else if(element instanceof DataRecordMetadata) {
			return METADATA_ICON;
		} else if( element instanceof FieldModel ) {
			return IN_FIELD_ICON;
		} else if (element instanceof SequencesNode) {
			return SequencesNode.getIcon();
		} else if (element instanceof FieldMapping) {
			return SEQUENCE_ICON;
		} else {
			return super.getImage(element);
		}
	}
	
	@Override
	public void update(ViewerCell cell) {
		super.update(cell);
		// Applied after super.update so that the cell shows this class's getText result.
		cell.setText(getText(cell.getElement()));
	}

	@Override
	public String getToolTipText(Object element) {
		// All three validations run every time; their messages take priority in this order, and
		// the first result that is not VALID is returned.
		ValidationResult sourceFieldResult = validator.validateMappedField(element);
		ValidationResult sourceSequenceResult = validator.validateKeyField(element);
		ValidationResult sourceXMLResult = validator.validateTargetField(element);
		
		if (sourceFieldResult.getValidity() != ValidationResult.ValidityType.VALID) {
			return sourceFieldResult.getMessage();
		} else if (sourceSequenceResult.getValidity() != ValidationResult.ValidityType.VALID) {
			return sourceSequenceResult.getMessage();
		} else if (sourceXMLResult.getValidity() != ValidationResult.ValidityType.VALID) {
			return sourceXMLResult.getMessage();
		}
		
		// Only elements that pass all three checks reach the descriptive tooltips; non-XML
		// elements get none.
		if (element instanceof XmlTreeNode) {
			return tooltipFor((XmlTreeNode) element);
		} else if( element instanceof XMLNodeModel ) {
			return "Parent element";			
		} else if( element instanceof XMLNodeModel.AncestorField ) {
			return tooltipFor( ((XMLNodeModel.AncestorField)element).ancestorField );
		} else {
			return null;
		}
	}
	
	@Override
	public int getToolTipTimeDisplayed(Object object) {
		return 100000;
	}

	/**
	 * For other nodes the text names the element or attribute: a TextNodeStep whose node model is
	 * book gives "Content of element <book>", and any other node named id gives "Content of
	 * element/attribute "id"".
	 */
	private String tooltipFor(XmlTreeNode leaf) {
		if (leaf instanceof TextNodeMapping) {
			return "XML subtree.";
		} else if (leaf instanceof TextStep) {
			return "XML subtree with enclosing XML element";
		} else {
			String result = "Content of element";
			if (leaf instanceof TextNodeStep) {
				result += " <" + leaf.getNodeModel().getName() + ">";
			} else {
				result += "/attribute \"" + leaf.getName() + "\"";
			}
			return result;
		}
	}
	
	@Override
	public Color getBackground(Object element) {
		// Uses the same validity check as getImage, so an invalid row gets both the warning icon
		// and a red background.
		if (!validator.isValid(element)) {
			return ColorConstants.red;
		}
		return super.getBackground(element);
	}

}
