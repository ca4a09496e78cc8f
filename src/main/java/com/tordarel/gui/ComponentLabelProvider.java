/*
 * Supplies the text and small icon for one ETL component: the label joins the component's name and
 * id, and the icon is picked by the component's configuration severity. The no-argument
 * constructor leaves the component unset, so setComponent must be called before getLabel or
 * getImage, which both dereference it.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.ETLComponent;

import org.eclipse.swt.graphics.Image;

public class ComponentLabelProvider implements LabelledImage {

	private ETLComponent component;
	
	public ComponentLabelProvider() {
	}
	
	public ComponentLabelProvider(ETLComponent component) {
		this.component = component;
	}
	
	public void setComponent(ETLComponent value) {
		component = value;
	}
	
	public java.lang.String getLabel() {
		return component.getName().toString() + " (id:" + component.getId() + ")";
	}
	
	public java.lang.String getTooltip() {
		return null;
	}

	@Override
	public Image getImage() {
		ConfigurationStatus2.Severity severity = component.getComponentState();
		// A missing severity is treated like INFO and gets the plain icon; a severity other than
		// INFO, WARNING or ERROR yields no image.
		if (severity == null || severity == ConfigurationStatus2.Severity.INFO) {
			return component.getComponentDescriptor().getSmallIcon();
		} else if (severity == ConfigurationStatus2.Severity.WARNING) {
			return component.getComponentDescriptor().getSmallIconWithWarning();
		} else if (severity == ConfigurationStatus2.Severity.ERROR) {
			return component.getComponentDescriptor().getSmallIconWithError();
		} else {
			return null;
		}
	}
}
