// Stand-in for the engine's GreedyURLClassLoader: a class loader that looks in its own URLs before asking its parent.
package org.aldetec.util.classloader;

import java.net.URL;
import java.net.URLClassLoader;

public class GreedyURLClassLoader extends URLClassLoader {

	public GreedyURLClassLoader(URL[] urls) {
		super(urls, GreedyURLClassLoader.class.getClassLoader());
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> c = findLoadedClass(name);
		if (c == null) {
			try {
				c = findClass(name);
			} catch (ClassNotFoundException e) {
				return super.loadClass(name, resolve);
			}
		}
		if (resolve) resolveClass(c);
		return c;
	}
}
