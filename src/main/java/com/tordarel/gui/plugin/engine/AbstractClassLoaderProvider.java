/*
 * Returns the class loader of the instance's runtime class, so subclasses report their own loader.
 */
package com.tordarel.gui.plugin.engine;

public class AbstractClassLoaderProvider implements ClassLoaderProvider{

	@Override
	public ClassLoader getClassLoader() {
		return getClass().getClassLoader();
	}

}
