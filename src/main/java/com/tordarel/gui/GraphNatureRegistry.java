/*
 * Singleton registry of graph natures, keyed by id and kept in insertion order, seeded with
 * ETL_GRAPH. loadNature reads the id and label from an extension configuration element, registers
 * the nature, and applies the attributes of its first graphEditor child to the nature's config.
 * Adding a nature whose id is already registered replaces the value but keeps its original
 * position. Each addition also saves the component registry's preferences.
 */
package com.tordarel.gui;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;

import com.tordarel.gui.model.descriptors.ComponentRegistry;

public class GraphNatureRegistry {
	
	public final static Nature ETL_GRAPH = new Nature("etlGraph", "ETL Graph");
	
	/**
	 * Must stay below ETL_GRAPH: static fields initialise in textual order, and the constructor
	 * reads ETL_GRAPH.getId(), which would fail on a null field.
	 */
	private final static GraphNatureRegistry INSTANCE = new GraphNatureRegistry();
	
	private Map<String, Nature> natures = new LinkedHashMap<String, Nature>();

    private GraphNatureRegistry() {
        natures.put(ETL_GRAPH.getId(), ETL_GRAPH);	
    }

    public static GraphNatureRegistry getInstance() {
    	return INSTANCE;
    }
    
    public void addNature(Nature nature) {
    	natures.put(nature.getId(), nature);
    	ComponentRegistry.getInstance().savePreferences();
    }
    
    /**
     * Read-only view backed by the map, so natures added later appear in it.
     */
    public Collection<Nature> getNatures() {
    	return Collections.unmodifiableCollection(natures.values());
    }
    
    public Nature getNature(String natureId) {
    	return natures.get(natureId);
    }
    
    /**
     * Registers a nature described by the given configuration element and applies
     * its optional graph editor settings.
     */
	public static void loadNature(IConfigurationElement graphNatureElement) {
		String id = getNatureId(graphNatureElement);
		String label = getNatureLabel(graphNatureElement);
		
		Nature nature = new Nature(id, label);
		GraphNatureRegistry.getInstance().addNature(nature);
		
		// Only the first graphEditor child is used; any further ones are ignored.
		IConfigurationElement[] graphEditorElements = graphNatureElement.getChildren("graphEditor");
		
		if (graphEditorElements.length > 0) {
			IConfigurationElement graphEditorElement = graphEditorElements[0];
			// The label variable is reused for the page label; the nature itself keeps the label
			// read above.
			label = graphEditorElement.getAttribute("graphPageLabel");
			String icon = graphEditorElement.getAttribute("graphPageIcon");
			String background = graphEditorElement.getAttribute("backgroundColor");
			String perspective = graphEditorElement.getAttribute("preferredPerspective");
			String paletteCategoriesOnTop = graphEditorElement.getAttribute("paletteCategoriesOnTop"); 
			
			Nature.Config config = nature.getConfig(); 
			if (label != null)
				config.setLabel(label);
			if (background != null) {
				config.setBackground(background);
			}
			if (icon != null) {
				// The icon path is resolved inside the bundle that contributed the element; if no
				// file is found, no icon is set.
				Bundle bundle = Platform.getBundle(
						graphEditorElement.getNamespaceIdentifier());
				URL iconURL = FileLocator.find(bundle, new Path(icon), null);
				if (iconURL != null)
					config.setIcon(ImageDescriptor.createFromURL(iconURL));
			}
			if (perspective != null) {
				config.setPerspective(perspective);
			}

			// Passed on as read, including null when the attribute is absent.
			config.setPaletteCategoriesOnTop(paletteCategoriesOnTop);
			config.setTrackableFieldsEditable(isTrackableFieldsEditable(graphEditorElement));
		}

	}

	public static String getNatureId(IConfigurationElement graphNatureElement) {
		return graphNatureElement.getAttribute("id");
	}
	
	public static String getNatureLabel(IConfigurationElement graphNatureElement) {
		return graphNatureElement.getAttribute("label");
	}

	private static boolean isTrackableFieldsEditable(IConfigurationElement graphEditorConfigElement) {
		String trackableFieldsEditable = graphEditorConfigElement.getAttribute("trackableFieldsEditable");
		// Only the value "true", in any letter case, enables this; a missing attribute gives
		// false.
		return "true".equalsIgnoreCase(trackableFieldsEditable);
	}
}
