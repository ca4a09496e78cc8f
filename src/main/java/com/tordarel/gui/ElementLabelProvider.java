/*
 * Column label provider for XmlNamedElement tree entries. Nillable elements are drawn gray and
 * italic, and XMLNodeModel nodes with an overriding schema type are drawn bold with a tooltip
 * naming the cast. Other elements get no text, and every element gets no image.
 */
package com.tordarel.gui;

import java.util.ArrayList;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class ElementLabelProvider extends ColumnLabelProvider {

	/**
	 * Listeners are kept only in this local list and are never notified by this class.
	 */
	ArrayList<ILabelProviderListener> listeners = new ArrayList<ILabelProviderListener>();

	@Override
	public Image getImage(Object element) {
		return null;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof XmlNamedElement){
			return ((XmlNamedElement) element).getLabel();
		}
		return null;
	}


	@Override
	public Color getForeground(Object element) {
		if (element instanceof XmlNamedElement) {
			XmlNamedElement elementModel = (XmlNamedElement) element;
			if (elementModel.isNillable())
				return ColorConstants.gray;
		}
		return super.getForeground(element);
	}

	@Override
	public Font getFont(Object element) {
		if (element instanceof XmlNamedElement) {
			XmlNamedElement elementModel = (XmlNamedElement) element;
			// The nillable test comes first, so a nillable node with an overriding type is shown
			// italic, not bold.
			if (elementModel.isNillable())
				return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
			if (element instanceof XMLNodeModel && ((XMLNodeModel)element).getOverridingSchemaType() != null)
				return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
		}
		return super.getFont(element);
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		listeners.add(listener);
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String getToolTipText(Object element) {
		// A cast node's tooltip reads "<xml type> is cast to <schema type name>".
		if(element instanceof XMLNodeModel && ((XMLNodeModel)element).getOverridingSchemaType() != null) {
			String text = 
				((XMLNodeModel) element).getXmlType().toString() + " is cast to " + ((XMLNodeModel)element).getOverridingSchemaType().getName().toString();
			return text;
		}
		// Any element other than a cast node must be an XmlNamedElement, or the cast throws. Its
		// label becomes a tooltip only if it spans more than one line.
		String text = ((XmlNamedElement) element).getLabel();
		return text.indexOf('\n') > -1 ? text : null;
	}

	@Override
	public int getToolTipTimeDisplayed(Object object) {
		// Tooltips stay visible for 100000 milliseconds.
		return 100000;
	}
}
