/*
 * Holds one connection plugin's description as read from its extension: identity, display text,
 * icon descriptor, XML type, wizard factory, reader/writer and whether internal and external
 * connections get separate add actions. Every field is fixed at construction except the icon
 * image, which is built on demand.
 */
package com.tordarel.gui.plugin.connection;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/*
 * Describes a connection plugin: its identification, presentation,
 * wizard factory and reader/writer.
 */
public class ConnectionPlugin {
	private String id;
	private String name;
	private String tooltip;
	private ImageDescriptor iconDescriptor;
	private String type; // connection type

	private ConnectionWizardFactory wizardFactory;
	private ConnectionReaderWriter connectionReaderWriter;
	/**
	 * When true, the facility offers separate internal and external add actions instead of a
	 * single indiscriminate one.
	 */
	private boolean distinctInternalExternal;
	private Image iconImage;

	public ConnectionPlugin(String id, String name, String tooltip, ImageDescriptor iconDescriptor, String type,
			ConnectionWizardFactory wizardFactory, ConnectionReaderWriter connectionReaderWriter, 
			boolean distinctInternalExternal) {
		this.id = id;
		this.name = name;
		this.tooltip = tooltip;
		this.iconDescriptor = iconDescriptor;
		this.type = type;
		
		this.wizardFactory = wizardFactory;
		this.connectionReaderWriter = connectionReaderWriter;
		this.distinctInternalExternal = distinctInternalExternal;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getTooltip() {
		return tooltip;
	}
	
	public ImageDescriptor getIconDescriptor() {
		return iconDescriptor;
	}
	
	public Image getIcon() {
		// The image is created from the descriptor on the first call and the same instance is
		// returned afterwards, so repeated calls allocate no further SWT images.
		if (iconImage == null) {
			iconImage = iconDescriptor.createImage();
		}
		return iconImage;
	}
	
	public String getType() {
		return type;
	}

	public ConnectionWizardFactory getWizardFactory() {
		return wizardFactory;
	}
	
	public ConnectionReaderWriter getConnectionReaderWriter() {
		return connectionReaderWriter;
	}
	
	public boolean distinctInternalExternal() {
		return distinctInternalExternal;
	}
	
}
