package com.tordarel.gui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/** Caches SWT colours so that only one Color object is allocated per RGB value by this manager.
 */
public class ColorManager {
	/**
	 * Maps RGB to Color.
	 */
	protected Map colorMap = new HashMap(10);
	
	/**
	 * Frees the native resources of every cached colour.
	 */
	public void disposeColors() {
		Iterator e = colorMap.values().iterator();
		while (e.hasNext()) {
			((Color) e.next()).dispose();
		}
	}
	
	/**
	 * Built on the current thread's display, so call this from the UI thread. The same RGB returns
	 * the same instance.
	 */
	public Color getColor(final RGB rgb) {
		Color color = (Color) colorMap.get(rgb);

		if (color == null) {
			color = new Color(Display.getCurrent(), rgb);
			colorMap.put(rgb, color);
		}
		return color;
	}
}
