/*
 * Supplies the label, tooltip and icon for the graph sequence given to setSequence. External
 * sequences are shown by their sequence configuration and others by their name property, each
 * followed by the sequence id. setSequence must be called before any getter, since every getter
 * dereferences the sequence.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.swt.graphics.Image;

public class SequenceLabelProvider implements LabelledImage {

	/**
	 * The icon paths are resource texts with these defaults; both images are loaded once at class
	 * initialisation and shared.
	 */
	private static final TextResource sequenceIconPath = GraphEditor.getResources().createText("SequenceTreeEditPart.Icon", "icons/sequence-16.png");
	private static final TextResource externalSequenceIconPath = GraphEditor.getResources().createText("SequenceTreeEditPart.ExternalIcon", "icons/sequence-external-16.png");
	private static final Image sequenceIcon = IconRegistry.getImage(sequenceIconPath.toString());
	private static final Image externalSequenceIcon = IconRegistry.getImage(externalSequenceIconPath.toString());

	
	private GraphSequence sequence;

	public void setSequence(GraphSequence seq) {
		this.sequence = seq;
	}

	@Override
	public String getLabel() {
		String ret;
		if (sequence.isExternal()) {
			ret = sequence.getSeqConfig().toString();
		} else {
			// The label uses the name's toString, while getTooltip uses getValue; both then append
			// " (id:" plus the id plus ")".
			ret = ((ExString) sequence.getPropertyValue(GraphSequence.NAME_PROPERTY)).toString();
		}
		ret += " (id:" + sequence.getId() + ")";
		return ret;
	}

	@Override
	public String getTooltip() {
		String ret;
		if (sequence.isExternal()) {
			ret = sequence.getSeqConfig().toString();
		} else {
			ret = ((ExString) sequence.getPropertyValue(GraphSequence.NAME_PROPERTY)).getValue();
		}
		ret += " (id:" + sequence.getId() + ")";
		return ret;
	}

	@Override
	public Image getImage() {
		return sequence.isExternal() ? externalSequenceIcon : sequenceIcon;
	}

	
}
