package com.tordarel.gui.utils;

import com.tordarel.gui.GuiPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A utility class contains constants for default mappings (used in Input/Parse Wizards) and provides method for their loading from plugin resources.
 * 
 */
public class DefaultMappings {

	public static final String XML_READER = "xmlReader";
	public static final String JSON_READER = "jsonReader";
	public static final String JAVA_BEAN_READER = "javaBeanReader";
	
	private static final Map<String, String> defaultMappings = new HashMap<>();
	
	static {
		// Paths are relative to the plugin and joined with the platform separator.
		defaultMappings.put(XML_READER, "text-resources" + File.separator + "defaultXmlMapping.xml");
		defaultMappings.put(JSON_READER, "text-resources" + File.separator + "defaultJsonMapping.xml");
		defaultMappings.put(JAVA_BEAN_READER, "text-resources" + File.separator + "defaultJavaBeanMapping.xml");
	}
	
	/**
	 * Attempts to load default mapping for given reader type.
	 * @param type
	 */
	public static String loadDefaultMapping(String type) {
		StringBuilder fileContents = new StringBuilder();
		try {
			// An unknown type makes the path lookup null, and the failure is only logged.
			String file = GuiPlugin.getGuiPlugin().getLocalURLForPath(defaultMappings.get(type)).getFile();
			
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Every line ends with "\n" whatever the original line endings were; the reader is
				// never closed.
				fileContents.append(line + "\n");
			}
		} catch (Exception e) {
			GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), "Failed to load default mapping for \"" + type + "\"", e));
		}

		// On failure the text read so far is returned, possibly empty.
		return fileContents.toString();
	}
}
