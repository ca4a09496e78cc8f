package com.tordarel.gui.graph;

import org.eclipse.swt.graphics.Color;

/**
 * Contains custom colors used in graph editor.
 * 
 */
public final class GraphColors {
    
    /*
     * Remember to dispose all colors created.
     */
    
    public static final Color COLOR_GREEN_GREY = new Color(null, 123, 174, 148);

    public static final Color COLOR_DARK_GREEN = new Color(null, 0, 69, 40);

    public static final Color COLOR_LAVENDER   = new Color(null, 200, 200, 240);
    
    public static final Color COLOR_NEAR_BLACK = new Color(null, 31, 31, 31);

    public static final Color COLOR_LIGHT_GREEN = new Color(null, 188, 238, 148);

}
