/*
 * Base for drop targets that write a dropped selection into one mapping property of a property
 * source. validateDrop accepts every drop and records its operation, and performDrop reads that
 * operation, so validateDrop must run first.
 */
package com.tordarel.gui;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;
import org.aldetec.component.tree.writer.model.design.MappingProperty;

public abstract class MappingDropHandler {

	protected final MappingProperty property;
	protected final MappingPropertySource<?> propertyProvider;
	/**
	 * Zero until validateDrop sets it, so a performDrop without a prior validateDrop replaces the
	 * value.
	 */
	protected int dropOperation;

	public MappingDropHandler(MappingProperty property,
			MappingPropertySource<?> propertyProvider) {
		this.propertyProvider = propertyProvider;
		this.property = property;
	}

	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		this.dropOperation = operation;
		return true;
	}

	public abstract String getDropValue(IStructuredSelection sel);

	public boolean performDrop(IStructuredSelection selection) {
		// a copy drop appends the dropped value to the current one
		if (dropOperation == DND.DROP_COPY) {
			String value = (String)(propertyProvider.getPropertyValue(property));
			propertyProvider.setPropertyValue(property,
					(value + ";" + getDropValue(selection)));
		} else {
			propertyProvider.setPropertyValue(property,
					getDropValue(selection));
		}
		return true;
	}

}
