/*
 * Supplies the text and icon for each column of a two-column tree showing port nodes, metadata
 * fields, element groups, graph parameters, sequences and lookup tables. getColumnText tests the
 * element's type in turn, giving a name in column 0 and a value, type or name property in column
 * 1, and ends with a marker string for unknown types. Icons appear only in column 0; each is
 * loaded from IconRegistry on first use and kept in a static field shared by all instances.
 */
package com.tordarel.gui;

import com.tordarel.commons.Assert;
import com.tordarel.gui.MetadataTreeContentProvider.PortNode;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.Sequence;
import com.tordarel.gui.model.descriptors.LookupTableConfigDescriptor;
import com.tordarel.gui.model.descriptors.LookupTableDescriptor;
import com.tordarel.gui.model.descriptors.SequenceDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.util.List;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.aldetec.metadata.DataFieldMetadata;

public class GraphElementLabelProvider extends LabelProvider implements ITableLabelProvider {
	
	private static Image metadataImage;
	private static Image parameterGroupImage;
	private static Image lookupGroupImage;
	private static Image sequenceGroupImage;
	private static Image listImage;
	private static Image mapImage;
	
	/**
	 * Defaults to true; while set, port node labels carry a port suffix.
	 */
	private boolean showPortNumbers = true;
	
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex != 0) {
			return null;
		}
		if (element instanceof PortNode) {
			return getMetadataImage();
		}
		if (element instanceof DataFieldMetadata) {
			DataFieldMetadata field = (DataFieldMetadata) element;
			// Only list and map containers get an icon; for other container types the method goes
			// on to the later checks.
			switch (field.getContainerType()) {
			case LIST:
				return getListImage();
			case MAP:
				return getMapImage();
			}
		}
		if (element instanceof ElementGroup) {
			List<?> elements = ((ElementGroup) element).getGraphElements();
			// An empty group has nothing to take its icon from, so it gets none.
			if (elements.size() == 0) {
				return null;
			}
			// The icon follows the type of the first member only; a group led by a LookupTable
			// gets the lookup icon whatever the other members are.
			Object elem = elements.get(0);
			if (elem instanceof GraphParameter) {
				return getParameterGroupImage();
			} else if (elem instanceof LookupTable) {
				return getLookupGroupImage();
			} else if (elem instanceof Sequence) {
				return getSequenceGroupImage();
			}
		}
		return null;
	}
	
	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof PortNode) {
			// Port nodes show text in the first column only.
			if (columnIndex != 0) {
				return null;
			}
			PortNode pair = (PortNode) element;
			if (pair.getMetadata() == null) {
				return "<Metadata not available>";
			}
			String label = pair.getMetadata().getName();
			// A null port index skips the suffix; for example, metadata named orders on port 2
			// reads "orders (Port 2)" while port numbers are shown.
			if (showPortNumbers && pair.getPortIndex() != null) {
				label += " (Port " + pair.getPortIndex() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return label;
		}
		
		if (element instanceof DataFieldMetadata) {
			DataFieldMetadata field = (DataFieldMetadata) element;
			switch (columnIndex) {
			case 0:
				return field.getName();
			case 1:
				return field.getDataType().getName();
			}
			// Fields are expected in columns 0 and 1 only; any other index reaches Assert.fail,
			// and null is returned if that call does not throw.
			Assert.fail();
			return null;
		}
		
		if (element instanceof ElementGroup) {
			// Groups show their name in every column except column 1, which stays blank.
			if (columnIndex == 1) {
				return "";
			}
			return ((ElementGroup) element).getGroupName();
		}
		
		if (element instanceof GraphParameter) {
			switch(columnIndex) {
			case 0:
				return ((GraphParameter) element).getName().toString();
			case 1:
				return ((GraphParameter) element).getValue().toString();
			default:
				return null;
			}
		}
		
		if (element instanceof Sequence) {
			switch(columnIndex) {
			case 0:
				return ((Sequence) element).getId();
			case 1:
				// Falls back to the config property when the name is null. As in the lookup case,
				// an empty label is shown when both are null.
				ExString seqName = (ExString) ((Sequence) element).getPropertyValue(SequenceDescriptor.NAME_PROPERTY.getName());
				if (seqName == null) {
					seqName = (ExString) ((Sequence) element).getPropertyValue(SequenceDescriptor.SEQ_CONFIG_PROPERTY.getName());
				}
				if (seqName == null) {
					return "";
				}
				return seqName.toString();
			default:
				return null;
			}
		}
		
		if (element instanceof LookupTable) {
			switch(columnIndex) {
			case 0:
				return ((LookupTable) element).getId();
			case 1:
				ExString lookupName = (ExString) ((LookupTable) element).getPropertyValue(LookupTableDescriptor.NAME_PROPERTY.getName());
				if (lookupName == null) {
					// Same fallback as for sequences, but the second key comes from the lookup
					// config descriptor rather than LookupTableDescriptor.
					lookupName = (ExString) ((LookupTable) element).getPropertyValue(LookupTableConfigDescriptor.LOOKUP_CONFIG_PROPERTY.getName());
				}
				if (lookupName == null) {
					return "";
				}
				return lookupName.toString();
			default:
				return null;
			}
		}
		
		// Types not handled above still get visible text instead of null.
		return "!unknown!";
	}
	
	private Image getMetadataImage() {
		if (metadataImage == null) {
			metadataImage = IconRegistry.getImage("icons/metadata-16.png");
		}
		return metadataImage;
	}
	
	private Image getParameterGroupImage() {
		if (parameterGroupImage == null) {
			parameterGroupImage = IconRegistry.getImage("icons/parameter-group-16.png");
		}
		return parameterGroupImage;
	}
	
	private Image getLookupGroupImage() {
		if (lookupGroupImage == null) {
			lookupGroupImage = IconRegistry.getImage("icons/lookup-group-16.png");
		}
		return lookupGroupImage;
	}
	
	private Image getSequenceGroupImage() {
		if (sequenceGroupImage == null) {
			sequenceGroupImage = IconRegistry.getImage("icons/sequence-group-16.png");
		}
		return sequenceGroupImage;
	}
	
	private Image getListImage() {
		if (listImage == null) {
			listImage = IconRegistry.getImage("icons/type_list.gif");
		}
		return listImage;
	}
	
	private Image getMapImage() {
		if (mapImage == null) {
			mapImage = IconRegistry.getImage("icons/type_map.gif");
		}
		return mapImage;
	}

	/**
	 * Affects only labels computed after the change, so the viewer has to ask again, for example
	 * on refresh.
	 */
	public void setShowPortNumbers(boolean showPortNumbers) {
		this.showPortNumbers = showPortNumbers;
	}

	public boolean isShowPortNumbers() {
		return showPortNumbers;
	}

}
