// Stand-in for the maker's commons TextResource: a text given by key from a resource bundle, with a default.
package com.tordarel.commons.res;

import java.util.ResourceBundle;

public class TextResource {
	private final ResourceBundle bundle;
	private final String key, defaultText;

	protected TextResource(ResourceBundle bundle, String key, String defaultText) {
		this.bundle = bundle;
		this.key = key;
		this.defaultText = defaultText;
	}

	public TextResource createText(String key, String defaultText) {
		return new TextResource(bundle, key, defaultText);
	}

	@Override
	public String toString() {
		return bundle != null && key != null && bundle.containsKey(key) ? bundle.getString(key) : defaultText;
	}
}
