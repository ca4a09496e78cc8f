package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ElementBase;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * Implements getLabelProvider method for toolkits that don't require custom
 * label provider 
 * 
 *
 */
public abstract class AbstractLabelProviderToolkit extends AbstractUIPropertyToolkit {
	
	/**
	 * Null until getLabelProvider first runs, then cached and reused.
	 */
	protected ILabelProvider labelProvider;
	
	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new DelimitedTextLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor());
		}
		return labelProvider;
	}

}
