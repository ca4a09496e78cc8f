/*
 * Builds the label, tooltip and icon for a dictionary entry in a tree; setDictionary must be
 * called before getLabel or getTooltip, which read the entry's name and id.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.swt.graphics.Image;

public class DictionaryTreeLabelProvider implements LabelledImage{
	
    private static final TextResource iconResource = GraphEditor.getResources().createText(
    	    "DictionaryTreeEditPart.Icon", "icons/dictionary-16.png");
    /**
     * Resolved once when the class loads and shared by every instance.
     */
    private final static Image icon = IconRegistry.getImage(iconResource.toString());
	
	private GraphDictEntry dictionary;
	
	public void setDictionary(GraphDictEntry dic){
		dictionary=dic;
	}
	

	public String getLabel() {
		String ret = dictionary.getPropertyValue(GraphDictEntry.NAME_PROPERTY).toString();
		ret+=" (id:"+dictionary.getId()+")";
		return ret;
	}
	
	public String getTooltip(){
		// Appends the id like getLabel, e.g. name "orders" and id 3 give "orders (id:3)", but
		// reads the name through ExString.getValue instead of toString.
		String ret = ((ExString)dictionary.getPropertyValue(GraphDictEntry.NAME_PROPERTY)).getValue();
		ret+=" (id:"+dictionary.getId()+")";
		return ret;
	}

	public Image getImage() {
		return icon;
	}
	
	
}
