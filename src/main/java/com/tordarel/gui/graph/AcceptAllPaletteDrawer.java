package com.tordarel.gui.graph;

import org.eclipse.gef.palette.PaletteDrawer;

/**
 * Simple subclass that accepts all palette entries (overtypes acceptsType()
 * method in a safe way).
 * 
 * @see org.eclipse.gef.palette.PaletteDrawer
 */
public class AcceptAllPaletteDrawer extends PaletteDrawer {

    /**
     * Constructor.
     * @param name
     */
    public AcceptAllPaletteDrawer(String name) {
        super(name);
    }

    /**
     * Always returns true.
     * 
     * @see org.eclipse.gef.palette.PaletteDrawer#acceptsType(java.lang.Object)
     */
    @Override
    public boolean acceptsType(Object type) {
        return true;
    }

}
