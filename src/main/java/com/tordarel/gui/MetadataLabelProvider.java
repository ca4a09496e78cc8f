/*
 * Supplies the label, tooltip and icon for one GraphMetadata, which must be set with setMetadata
 * before any getter is called. External metadata is shown by its file URL and internal metadata by
 * its name property, both followed by the id. The two icons are resolved once, when the class
 * loads, from resource keys that have default paths.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.swt.graphics.Image;

public class MetadataLabelProvider implements LabelledImage {
	
	private final static TextResource iconResource = GraphEditor.getResources().createText("MetadataTreeEditPart.Icon", "icons/metadata-16.png");
	private final static TextResource externalIconResource = GraphEditor.getResources().createText("MetadataTreeEditPart.IconExternal", "icons/metadata-external-16.png");

	/**
	 * Static, so every instance shares the images looked up from IconRegistry.
	 */
	private static final Image icon = IconRegistry.getImage(iconResource.toString());
	private static final Image externalIcon = IconRegistry.getImage(externalIconResource.toString());

	private GraphMetadata metadata;

	public void setMetadata(GraphMetadata meta) {
		metadata = meta;
	}

	@Override
	public String getLabel() {
		String ret;
		
		if (metadata.isExternal()) {
			// The label uses toString of the URL while the tooltip uses getValue; the output is
			// the same only if those two agree.
			ret = metadata.getFileURL().toString();
		} else {
				// The cast expects the name property to be an ExString; a name of orders with id
				// Metadata0 gives orders (id:Metadata0).
				ret = ((ExString) metadata.getPropertyValue(GraphMetadata.NAME_PROPERTY)).toString();
		}
		
		ret += " (id:" + metadata.getId() + ")";
		return ret;
	}

	@Override
	public String getTooltip() {
		String ret;
		
		if (metadata.isExternal()) {
			ret = metadata.getFileURL().getValue();
		} else {
				ret = ((ExString) metadata.getPropertyValue(GraphMetadata.NAME_PROPERTY)).getValue();
		}
		
		ret += " (id:" + metadata.getId() + ")";
		return ret;
	}

	@Override
	public Image getImage() {
		return metadata.isExternal() ? externalIcon : icon;
	}

}
