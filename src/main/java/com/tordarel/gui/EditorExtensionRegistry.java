/*
 * Collects editor extensions in one static list shared by all callers. Each registration creates
 * the extension's instance from the configuration element's "class" attribute. Callers get a
 * read-only view of that list.
 */
package com.tordarel.gui;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Registry for editor extensions ({@link EditorExtension}) created from extension configuration elements.
 */
public class EditorExtensionRegistry {

	private static List<EditorExtension> extensions = new LinkedList<EditorExtension>();

	public static void register(IConfigurationElement element) throws CoreException {
		extensions.add((EditorExtension) element.createExecutableExtension("class"));
	}

	public static List<EditorExtension> getExtensions() {
		// The view follows the backing list, so later registrations show up in it.
		return Collections.unmodifiableList(extensions);
	}
}
