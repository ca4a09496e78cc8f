/*
 * Hands GEF new ETLComponent instances for one component descriptor. forId looks the descriptor up
 * in the ComponentRegistry singleton and wraps it. Each getNewObject call then builds a fresh
 * component from that same descriptor, and getObjectType reports the descriptor's type.
 */
package com.tordarel.gui.model;

import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;

import org.eclipse.gef.requests.CreationFactory;

public class ComponentCreationFactory implements CreationFactory {

	private final ETLComponentDescriptor descriptor;
	
	/**
	 * The constructor is private, so factories are made only through forId or create.
	 */
	private ComponentCreationFactory(ETLComponentDescriptor meta) {
		this.descriptor = meta;
	}
	
	@Override
	public Object getNewObject() {
		// Any construction failure is printed and rethrown unchecked, naming the descriptor type
		// in the message.
		try {
			return new ETLComponent(descriptor);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Component " + descriptor.getType() + " cannot be instantiated");
		}
	}
	

	@Override
	public Object getObjectType() {
		return this.descriptor.getType();
	}
	
	public static CreationFactory forId(String id) {
		return create(ComponentRegistry.getInstance().getDescriptor(id));
	}
	
	public static ComponentCreationFactory create(ETLComponentDescriptor meta) {
		return new ComponentCreationFactory(meta);
	}

}
