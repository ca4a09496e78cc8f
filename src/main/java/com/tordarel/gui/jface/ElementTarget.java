package com.tordarel.gui.jface;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;

/**
 * Paints a green gradient bar with a right-aligned label into tree items.
 */
public class ElementTarget implements ColumnEventHandler<TreeViewer> {
	
	private static final String LIGHT_GREEN_KEY = "lightGreen";
	private static final String DARK_GREEN_KEY = "darkGreen";
	
	static {
		JFaceResources.getColorRegistry().put(LIGHT_GREEN_KEY, new RGB(181, 231, 110));
  	JFaceResources.getColorRegistry().put(DARK_GREEN_KEY, new RGB(108, 174, 28));
	}
	
	private String label = "";
	private final Control control; 
	
	/**
	 * @param label   text painted into the item
	 * @param control control whose enabled state selects the colors
	 */
	public ElementTarget(String label, Control control) {
		this.label = label;
		this.control = control;
	}

  /**
   * Repaints the label bar when the item is erased.
   * 
   */
  public void onItemMeasure(final TreeViewer viewer, Event event) {
  	paintLabel(viewer, event);
  }
  
  /**
   * Repaints the label bar when the item is painted.
   */
  public void onItemPaint(TreeViewer viewer, Event event) {
  	paintLabel(viewer, event);
  }
  
  /**
   * @param viewer
   * @param event
   */
  public void paintLabel(TreeViewer viewer, Event event){  
    GC gc = event.gc;
    
    Color oldForeground = gc.getForeground();
    Color oldBackground = gc.getBackground();

    gc.setForeground(ColorConstants.lightGray);
    // paint only items wider than 28 pixels
    if(event.getBounds().width > 28) {
    int right = event.getBounds().width;
    	if(event.widget instanceof Tree) {
    		Tree tree = (Tree)event.widget;
    		// The right edge is the tree width plus the horizontal scroll offset, minus a visible
    		// vertical scrollbar.
    		right = tree.getBounds().width;
    		if(tree.getHorizontalBar() != null)
    			right += tree.getHorizontalBar().getSelection();
    		if(tree.getVerticalBar() != null && tree.getVerticalBar().getVisible())
    			right-= tree.getVerticalBar().getSize().x;
    	}

      // For example, an item 300 wide in a tree 250 wide, scrolled by 20 with a 15 pixel
      // scrollbar, gives min(300, 255) = 255.
      right = Math.min(event.getBounds().width, right);
	    // use gray when the control is disabled
	    if(control.isEnabled())
	    	gc.setBackground(JFaceResources.getColorRegistry().get(LIGHT_GREEN_KEY));
	    else
	    	gc.setBackground(ColorConstants.lightGray);
	    
	    gc.setForeground(ColorConstants.white);
	    // A horizontal gradient from white (foreground) to green, or to gray when disabled
	    // (background).
	    gc.fillGradientRectangle(1, event.getBounds().y + 1, right, event.getBounds().height, false);
	      
	    gc.setForeground(ColorConstants.black);
	    // The label ends 8 pixels before the bar's right edge.
	    gc.drawText(label, right - gc.textExtent(label).x - 8, event.y + 1, SWT.DRAW_TRANSPARENT);    
	    
	    if(control.isEnabled())
	    	gc.setForeground(JFaceResources.getColorRegistry().get(DARK_GREEN_KEY));
	    else
	    	gc.setForeground(ColorConstants.darkGray);
	
	    // border
	    gc.drawLine(1, event.y + 1, right, event.y + 1);
    }
      
    // Restores the colors because the GC is shared with the rest of the item painting.
    gc.setForeground(oldForeground);
    gc.setBackground(oldBackground);
  }

}
