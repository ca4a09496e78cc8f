/*
 * Holds the component descriptors known to the editor, keyed by type, and merges them with those
 * of CustomComponentRegistry when a full list or a lookup is asked for. The single instance is
 * created on the first getInstance call, which reads the DefaultComponents XML resource and an
 * optional resource bundle through readComponents; each descriptor read is added through register,
 * where a higher registration priority replaces an existing one of the same type. After each batch
 * the stored visibility preferences are reapplied to the merged list. The class also exposes
 * shared descriptor instances for graph elements and builds placeholder descriptors, cached per
 * graph, for types no registry knows.
 */
package com.tordarel.gui.model.descriptors;

import com.tordarel.gui.ComponentDescriptorSerializer;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.editors.EditorSupport;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.preferences.ComponentsVisibilityEditor;
import com.tordarel.gui.preferences.PluginPreferencesConstants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.osgi.framework.Bundle;

public class ComponentRegistry {

    private static final String COMPONENT_LOAD_ERROR_TITLE = "Unable to load component definition.";

    private static ComponentRegistry instance;

	/**
	 * Type to the descriptor currently winning for that type; register and unregister keep it in
	 * step with componentList.
	 */
	private final HashMap<String, ETLComponentDescriptor> componentsByType = new HashMap<String, ETLComponentDescriptor>();
	
	private final ArrayList<ETLComponentDescriptor> componentList = new ArrayList<ETLComponentDescriptor>();

    
	private ComponentRegistry() {
	}
	
	/**
	 * Descriptors registered here take precedence over CustomComponentRegistry for the same type.
	 */
	public ETLComponentDescriptor getDescriptor(String type) {
		if (componentsByType.containsKey(type))
			return componentsByType.get(type);
		else
		    return CustomComponentRegistry.getInstance().getComponent(type);
	}
	
    public void register(ETLComponentDescriptor metadata) {
        ETLComponentDescriptor currentComponent = componentsByType.get(metadata.getType());
        // A tie keeps the earlier descriptor: with an existing priority of 5, a new one of 5 is
        // ignored and one of 6 replaces it.
        if (currentComponent != null && currentComponent.getRegistrationPriority() >= metadata.getRegistrationPriority()) {
        	return;
        }
        // Clears the old descriptor of this type from both collections, and this very object from
        // the list, so registering again never leaves a duplicate in componentList.
        unregister(metadata);
        componentsByType.put(metadata.getType(), metadata);
        componentList.add(metadata);
    }

	public void registerAll(ETLComponentDescriptor[] metadatas) {
		// A null array returns at once, without reapplying the visibility preferences.
		if (metadatas == null)
			return;
		for(int i = 0; i < metadatas.length; i++) {
			register(metadatas[i]);
		}
		// Preferences are applied once after the whole batch, not once per descriptor.
		savePreferences();
	}

	public void unregister(ETLComponentDescriptor metadata) {
        ETLComponentDescriptor removedMetadata;
        if ((removedMetadata = componentsByType.remove(metadata.getType())) != null) {
        	componentList.remove(removedMetadata);
        }
        // Also drops this object from the list, so when the map held a different descriptor for
        // the type, both leave the list.
        componentList.remove(metadata);
    }

    public static ComponentRegistry getInstance() {
    	// instance is assigned before loadDefinitions runs, so a getInstance call made while
    	// loading returns this same, partly filled registry.
    	if (instance == null) {
    		instance = new ComponentRegistry();
    		instance.loadDefinitions();
    	}
    	return instance;
    }

    private void loadDefinitions() {
    	InputStream resourceAsStream;
    	// Resolved relative to this class's package; a missing resource gives null, which is
    	// passed on to readComponents.
    	resourceAsStream = ComponentRegistry.class.getResourceAsStream(DEFAULT_COMPONENTS_NAME +".xml");
    	
		String s1 = ComponentRegistry.class
				.getPackage().getName()
				+ "." + DEFAULT_COMPONENTS_NAME;
		ResourceBundle i18n;
		try {
			i18n = ResourceBundle.getBundle(s1);
		} catch (MissingResourceException e1) {
			// Without a bundle the definitions are read with a null i18n argument.
			i18n = null;
		}
		readComponents(resourceAsStream, i18n, GuiPlugin.getGuiPlugin().getBundle());
    }

    public void readComponents(InputStream inputStream, ResourceBundle i18n, Bundle bundle) {
        ComponentDescriptorSerializer builder = new ComponentDescriptorSerializer();
		ETLComponentDescriptor[] components = null;
		try {
			components = builder.readComponents(inputStream, i18n);
			for (ETLComponentDescriptor component : components) {
			    // Filtering happens only in a community product, where only types EditorSupport
			    // supports are kept; any other product registers every component read.
			    if (!ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct()) || EditorSupport.isSupported(component.getType())) {
			        component.setBundle(bundle);
	                register(component);
			    }
			}
			savePreferences();
		} catch (Exception e) {
			MessageDialog.openError(null, COMPONENT_LOAD_ERROR_TITLE,
					"Some of the external component definition is not valid. Please contact your " + 
					ProductCustomization.getDesignerProductName() + " provider.");
			e.printStackTrace();
		}
	}

	public Iterator<ETLComponentDescriptor> descriptorIterator() {
			// Iterates a freshly built, sorted list, so removing through this iterator does not
			// change the registry.
			return getAllComponents().iterator();
	}

	/**
	 * Returns a new list each time: local components plus CustomComponentRegistry components, with
	 * deprecated entries dropped unless they are visible. The list is sorted by category ordinal
	 * and then by name, ignoring case.
	 */
	public List<ETLComponentDescriptor> getAllComponents() {
	    List<ETLComponentDescriptor> ret = new ArrayList<ETLComponentDescriptor>(componentList);
        ret.addAll(CustomComponentRegistry.getInstance().getComponents());
        
        if (!ProductCustomization.isDeprecatedItemsVisible()) {
            Iterator<ETLComponentDescriptor> it = ret.iterator();
            while (it.hasNext()) {
                ETLComponentDescriptor d = it.next();
                if (ComponentCategories.DEPRECATED_NAME.equalsIgnoreCase(d.getCategory().getName())) {
                    it.remove();
                }
            }
        }
		Collections.sort(ret, new Comparator<ETLComponentDescriptor>() {
			@Override
			public int compare(ETLComponentDescriptor o1,
					ETLComponentDescriptor o2) {
				int ret;
				// Ordinal difference first: ordinals 2 and 5 give -3, so the first sorts earlier;
				// equal ordinals fall back to names ignoring case, so "reader" comes before
				// "Writer".
				ret = o1.getCategory().getOrdinal() - o2.getCategory().getOrdinal();
				if (ret == 0) {
					return o1.getName().compareToIgnoreCase(o2.getName());
				} else {
					return ret;
				}
			}
		});
        return ret;
	}
	
    private static final String DEFAULT_COMPONENTS_NAME = "DefaultComponents";
    
    public void savePreferences() {
    	// Uses the merged and filtered list from getAllComponents, so custom components get their
    	// stored visibility as well.
    	ComponentsVisibilityEditor.applyStoredVisibility(PluginPreferencesConstants.getStore(), getAllComponents(), false);
    }
    
    public static final EdgeDescriptor properties = new EdgeDescriptor();

    public static final GraphDescriptor GRAPH_TYPE = new GraphDescriptor();

    /**
     * The flag picks the property set: false gives the full JDBC and JNDI list, true only the
     * config file and ID.
     */
    public static final DbConnectionDescriptor INTERNAL_DB_CONNECTION = new DbConnectionDescriptor(false);
    public static final DbConnectionDescriptor EXTERNAL_DB_CONNECTION = new DbConnectionDescriptor(true);

    public static final PropertiesDescriptor PROPERTIES_DESCRIPTOR = new PropertiesDescriptor();

    /**
     * Built with false, this gets name, value, ID and lock entries; the external one gets the
     * parameter file set.
     */
    public static final ParameterDescriptor PARAMETER_DESCRIPTOR = new ParameterDescriptor(false);
    public static final ParameterDescriptor EXTERNAL_PARAMETER_DESCRIPTOR = new ParameterDescriptor(true);

    public static final FileDataDescriptor defaultDescriptor = new FileDataDescriptor(false);
    public static final FileDataDescriptor externalDescriptor = new FileDataDescriptor(true);

    /**
     * Built with false, transient_ gets the full sequence property set; private_, built with true,
     * gets only the external config URL and ID.
     */
    public static final SequenceDescriptor transient_ = new SequenceDescriptor(false);
    public static final SequenceDescriptor private_ = new SequenceDescriptor(true);

    public static final NoteDescriptor NOTE_DESCRIPTOR = new NoteDescriptor();
    
    public static final GraphicsDescriptor GRAPHICS_DESCRIPTOR = new GraphicsDescriptor();

	public static final GraphDictEntryDescriptor DICT_ENTRY_DESCRIPTOR = new GraphDictEntryDescriptor();
	
	/**
	 * Each call builds a new string-typed, user-removable, modifiable property in the CUSTOM
	 * category whose display name equals its name; getPropertyDescriptor delegates here, so two
	 * calls never return the same object.
	 */
	public PropertyDescriptor createDescriptor(String name) {
		return new PropertyDescriptor(name, name, TypeDescriptors.STRING_TYPE, 
				true, true, ComponentCategories.CUSTOM);
	}

	public PropertyDescriptor getPropertyDescriptor(String name) {
		return createDescriptor(name);
	}
	
	/**
	 * Graph to a HashMap of type to placeholder descriptor; weak keys let a graph's entries go
	 * once nothing else strongly references that graph.
	 */
	private final WeakHashMap userDefinedComponents = new WeakHashMap();
	
	public ETLComponentDescriptor createUnknownDescriptor(ETLGraph graph, String type) {
		ETLComponentDescriptor ret = null;
		// Repeated calls with the same graph and type return the same descriptor; these
		// placeholders are never registered, so getDescriptor does not find them.
		HashMap map = (HashMap) userDefinedComponents.get(graph);
		if (map == null) {
			map = new HashMap();
			userDefinedComponents.put(graph, map);
		} else {
			ret = (ETLComponentDescriptor) map.get(type);
		}
		if (ret == null) {
			ret = new ETLComponentDescriptor();
			ret.setCategory(ComponentCategories2.USER_DEFINED);
			ret.setClassName(type);
			ret.setDescription("User-defined component.");
			ret.setIconPath("icons/misc/univerzal");
			ret.setName(type);
			// The placeholder has no properties and a single numbered source and target port, each
			// with empty name and label.
			ret.setProperties(new PropertyDescriptor[] {
			});
			ret.setShortDescription("User-defined component.");
			ret.setType(type);
			ret.setSourcePorts(new PortDescriptor[] { new NumberedPortDescriptor(
					"","", true, false) });
			ret.setTargetPorts(new PortDescriptor[] { new NumberedPortDescriptor(
					"","", false, false) });
			map.put(type, ret);
		}
		return ret;
	}
	
}
