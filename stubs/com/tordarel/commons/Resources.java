// Stand-in for the maker's commons Resources: texts looked up in the resource bundle named after a class.
package com.tordarel.commons;

import com.tordarel.commons.res.TextResource;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Resources extends TextResource {

	private Resources(ResourceBundle bundle) {
		super(bundle, null, null);
	}

	/** Bundle "<class name>.properties" (and its locale variants) beside the class; none: every text is its default. */
	public static Resources forClass(Class<?> cls) {
		try {
			return new Resources(ResourceBundle.getBundle(cls.getName(), java.util.Locale.getDefault(), cls.getClassLoader()));
		} catch (MissingResourceException e) {
			return new Resources(null);
		}
	}
}
