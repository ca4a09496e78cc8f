package com.tordarel.gui.model.descriptors;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ComponentDescriptorSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Class which takes care of storing and retrieving custom component descriptors from the
 * workspace plugin area.
 * <pre>
 * How it works overall:
 * - when starting up, the app. loads the custom components from the file
 * - when saving, the entire component list is written to the file at a time
 * </pre>
 */
public class CustomComponentRegistry {

	/**
	 * The file lives in the plug-in's state location of the workspace.
	 */
	private static final String FILE_NAME = "CustomComponents.xml";
	private static final String RESOURCE_ERROR_TITLE = "Resource loading error";
	private static final String WRITE_ERROR_MESSAGE = "Can't write in workspace plugin area.";
	private static final String READ_ERROR_MESSAGE = "Can't read custom component resource.";
	@SuppressWarnings("unused")
	private static final String FILE_MISSING_MESSAGE = "File does not exist.";

	/**
	 * Holds ETLComponentDescriptor elements only; rebuildTypeIndex casts each one and fails on any
	 * other type.
	 */
	private List components = new ArrayList();
	/**
	 * Maps getType() to descriptor; with duplicate types the later list entry wins.
	 */
	private Map componentsByType = new HashMap();

	private static CustomComponentRegistry instance;

	private CustomComponentRegistry() {
	    // loading all components from resource
	    load();
	}

	/**
	 * Returns a single instance of the CustomComponentRegistry
	 * @return instance of CustomComponentRegistry
	 */
	public static CustomComponentRegistry getInstance() {
	    // Lazy creation is unsynchronized, so it relies on being called from a single thread such
	    // as the UI thread.
	    if (instance == null) {
	        // The constructor reads the file, so the first call does disk I/O and may show an
	        // error dialog.
	        instance = new CustomComponentRegistry();
	    }
	    return instance;
	}

	/**
	 * @return A (shallow) copy of the current component collection
	 */
	public List getComponents() {
	    // A copy, so callers can modify the list without desynchronizing it from componentsByType.
	    return new ArrayList(components);
	}

	/**
	 * @param type Component type
	 * @return Component descriptor for the component with given type, or null if it cannot be found
	 */
	public ETLComponentDescriptor getComponent(String type) {
	    // Only custom components are indexed; an unknown type gives null.
	    return (ETLComponentDescriptor)componentsByType.get(type);
	}

	/**
	 * Replaces the internal set of components with the given one
	 * and saves them to the resource.
	 * @param newComponents list of component descriptors to push into the storage area
	 */
	public void setComponents(List newComponents) {
	    // The given list is kept by reference, not copied; later changes by the caller bypass the
	    // type index until the next rebuild.
	    components = newComponents;
	    // The index is rebuilt before saving, so lookups match the new list even when saving
	    // fails.
	    rebuildTypeIndex();
	    // Save errors are swallowed, so the in-memory set can differ from the file without the
	    // caller knowing.
	    save();
	}

	/*
	 * loads all the custom components in the workspace
	 */
	private void load() {
	    ComponentDescriptorSerializer builder = new ComponentDescriptorSerializer();
	    // Stays null if the stream cannot be opened or parsed.
	    ETLComponentDescriptor[] descriptors = null;
	    InputStream is;
	    try {
	        is = openStorageInput();
	        descriptors = builder.readComponents(is, null);
	        // Arrays.asList gives a fixed-size list; it is only read here, never added to.
	        components = Arrays.asList(descriptors);
	        // If reading throws, components stays empty and the index is not rebuilt, so the
	        // registry starts with no custom components.
	        rebuildTypeIndex();
	        // The stream is closed only on success; on an exception it is left open.
	        is.close();
	    } catch (Exception e1) {
	        // start with no custom components
	    }
	}

	/*
	 * saves all the custom components in the workspace
	 */
	private void save() {
		ComponentDescriptorSerializer builder = new ComponentDescriptorSerializer();
	    OutputStream os;
	    try {
	        os = openStorageOutput();
            // The whole list is written each time, replacing the file contents.
            builder.writeComponentsTo((ETLComponentDescriptor[]) components.toArray(new ETLComponentDescriptor[0]), os);
            // As in load, the stream is closed only after a successful write.
            os.close();
	    } catch (Exception e) {
	        // saving errors are ignored
	    }
	}

	/*
	 * Rebuilds the internal hash table which is used to get components by their type
	 */
	private void rebuildTypeIndex() {
	    // Clearing first keeps types of removed components out of the index.
	    componentsByType.clear();

	    for (Iterator it = components.iterator(); it.hasNext();) {
            ETLComponentDescriptor comp = (ETLComponentDescriptor) it.next();
            componentsByType.put(comp.getType(), comp);
        }
	}

	/*
	 * returns InputStream to open the custom component data file
	 */
	private InputStream openStorageInput() {
	    // The path is computed on each call from the state location.
	    String fileName = GuiPlugin.getDefault().getStateLocation().append(FILE_NAME).toString();
	    try {
            return new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            // A missing file is created empty so the first startup has something to read; the
            // serializer then decides how an empty file is parsed.
            File file = new File(fileName);

            try {
                // The new file is empty.
                file.createNewFile();
                return new FileInputStream(fileName);
            } catch (IOException e1) {
    			// This needs the UI thread, since off it there is no active workbench window.
    			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
    			        RESOURCE_ERROR_TITLE, READ_ERROR_MESSAGE + " : " + e1.getMessage());
    			e1.printStackTrace();
    			// Returning null makes load fail on readComponents, which the catch treats as no
    			// components.
    			return null;
            }
        }
	}

	/*
	 * returns OutputStream to open the custom component data file
	 */
	private OutputStream openStorageOutput() {
	    String fileName = GuiPlugin.getDefault().getStateLocation().append(FILE_NAME).toString();
	    try {
	        return new FileOutputStream(fileName);
	    } catch (FileNotFoundException e) {
	        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
	                RESOURCE_ERROR_TITLE, WRITE_ERROR_MESSAGE + " : " + e.getMessage());
	        // A null return makes save throw and its catch ignores it, so only this dialog reports
	        // the failure.
	        return null;
	    }
	}

 	/**
	 * Loads the custom component collection from the given resource
	 * @param fileName Name of the resource to load from
	 * @return List of component descriptors found in the file specified, or Collections.EMPTY_LIST if reading the file fails
	 */
	public static List loadComponents(String fileName) {
	    // This reads any given file without touching the registry's own list or index.
	    ComponentDescriptorSerializer builder = new ComponentDescriptorSerializer();
	    ETLComponentDescriptor[] components = null;
	    InputStream is;
	    try {
	    	is = new FileInputStream(fileName);
			components = builder.readComponents(is, null);
			is.close();
		} catch (Exception e) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					RESOURCE_ERROR_TITLE, READ_ERROR_MESSAGE + " : " + e.getMessage());
		}

		List ret;
		// components stays null when opening or parsing fails, giving an immutable empty list
		// instead.
		if (components != null) {
			// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add to
			// it.
			ret = Arrays.asList(components);
		} else {
			ret = Collections.EMPTY_LIST;
		}
		return ret;
	}

}
