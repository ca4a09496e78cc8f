/*
 * A connection line with a small closed arrowhead at the target, a width of 2, a hit tolerance of
 * 8, a hand cursor on entry and a label tooltip. The line colour is recomputed by chooseColor from
 * several state flags whenever drop feedback, highlight, metadata or enabled state is set.
 * setSelection and setBussed only store their flag, so their effect appears on the next recolour
 * or decoration change. An optional debug label sits near the middle of the line, and its icons
 * are static images shared by every instance.
 */
package com.tordarel.gui.graph.figures;

import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.utils.IconRegistry;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * PolylineConnection to visually link two Nodes
 *  
 */

public class ConnectorFigure extends PolylineConnection {
	private static final Color
		NORMAL_COLOR = new Color(null, 178, 178, 178),
		SELECTED_COLOR = ColorConstants.black,
		DISABLED_COLOR = new Color(null, 230, 230, 230),
		HIGHLIGHT_COLOR = new Color(null, 77, 123, 250),
		HIGHLIGHT_DISABLED_COLOR = ColorConstants.lightBlue,
		NO_METADATA_COLOR = ColorConstants.red;
	/**
	 * A hit-test tolerance of 8 around the line, so clicks slightly off a thin line still select
	 * it.
	 */
	private static final int
		TOLERANCE = 8;

	private Label toolTipLabel;
	private IFigure decoration;
	private Label debugMarkLabel;
	/**
	 * Both debug images are created lazily on first request and shared across all figures.
	 */
	private static Image debugMarkImage;
	private static Image debugMarkImageDisabled;
	
    /**
     * Free storage that edit parts can use to attach data to the figure. The figure itself never
     * reads it.
     */
    private Map<String, Object> userData = new HashMap<String, Object>();
	private boolean selected;  
	private boolean highlighted;
    private boolean dropFeedbackVisible;
    private boolean enabled;
    private boolean hasMetadata;
    private boolean bussed;

    /**
     * Creates a Connector figure and sets its target decoration.
     */
    public ConnectorFigure() {
        super();
        selected = false;
        highlighted = false;
        dropFeedbackVisible = false;
        enabled = true;
        hasMetadata = false;
        bussed = false;
        
        // The template runs from a tip at (0,0) back to (-1,-1) and (-1,1) and closes at the tip.
        // It is a unit triangle that the decoration scales and rotates to the line's end.
        PolygonDecoration arrow = new PolygonDecoration();
        PointList pointList = new PointList();
        pointList.addPoint(0, 0);
        pointList.addPoint(-1, -1);
        pointList.addPoint(-1, 1);
        pointList.addPoint(0, 0);
        arrow.setTemplate(pointList);
        setTargetDecoration(arrow);
        
        addMouseMotionListener(new HandCursorListener());
        setTolerance(TOLERANCE);
        setLineWidth(2);
        toolTipLabel = new Label();
        setToolTip(toolTipLabel);
    }
    
    /**
     * Checks run in priority order: drop feedback or selection gives black, then missing metadata
     * gives red even when the line is disabled or highlighted, then highlight. For example,
     * highlighted, disabled and with metadata gives HIGHLIGHT_DISABLED_COLOR.
     */
    private Color chooseColor() {
    	if (isDropFeedbackVisible()) {
    		return SELECTED_COLOR;
    	}
    	if (isSelected()) {
    		return SELECTED_COLOR;
    	}
    	if (!hasMetadata) {
    		return NO_METADATA_COLOR;
    	}
    	if (highlighted) {
    		if (enabled) {
    			return HIGHLIGHT_COLOR;
    		} else {
    			return HIGHLIGHT_DISABLED_COLOR;
    		}
    	}
    	if (!enabled) {
    		return DISABLED_COLOR;
    	}
		return NORMAL_COLOR;
    }

    public boolean isDropFeedbackVisible() {
		return dropFeedbackVisible;
	}

	public void setDropFeedbackVisible(boolean dropFeedbackVisible) {
		this.dropFeedbackVisible = dropFeedbackVisible;
		setForegroundColor(chooseColor());
		// Drop feedback also thickens the line from 2 to 3.
		setLineWidth(dropFeedbackVisible ? 3 : 2);
	}

	public void setSelection(boolean value) {
        // The colour is not refreshed here, so selection shows only after another setter calls
        // chooseColor.
        selected = value;
    }

    /**
     * @return whether or not this connection is selected
     */
    public boolean isSelected() {
        return selected;
    }

    public void setBussed(boolean bussed) {
		this.bussed = bussed;
    }
    
    public boolean isBussed() {
    	return bussed;
    }
    
    public void setHighlighted(boolean value) {
		this.highlighted = value;
		// A selected connection keeps its current colour. The flag is still stored, so it counts
		// once the connection is deselected.
		if (selected) return;
		setForegroundColor(chooseColor());
	}
    
    public void setToolTip(String str) {
    	toolTipLabel.setText(str);
    }
    
    public void setHasMetadata(boolean value) {
    	hasMetadata = value;
		setForegroundColor(chooseColor());
		// A connection without metadata is drawn dashed as well as red.
		setLineStyle(value ? Graphics.LINE_SOLID : Graphics.LINE_DASH);
    }
    
    public void setEnabled(boolean value) {
    	enabled = value;
		setForegroundColor(chooseColor());
    }
    
    public void setDebugMode(ExBoolean runMode) {
    	// A true run-mode value attaches the debug label as the decoration, and false removes any
    	// decoration.
    	setDecoration(runMode.getValue().booleanValue() ? getDebugLabel() : null);
	}

	public void setDebugModeEnabled(boolean value) {
		getDebugLabel().setIcon(value ? getDebugMarkImage() : getDebugMarkImageDisabled());
	}

	private Label getDebugLabel() {
		if (debugMarkLabel == null) {
			debugMarkLabel = new Label();
		}
		return debugMarkLabel;
	}

	public static Image getDebugMarkImage() {
		if (debugMarkImage == null) {
			debugMarkImage = IconRegistry.getImage("icons/debug.gif");
		}
		return debugMarkImage;
	}

	public static Image getDebugMarkImageDisabled() {
		if (debugMarkImageDisabled == null) {
			ImageDescriptor imageDesc = IconRegistry.getDescriptor("icons/debug.gif");
			// The disabled variant is a greyed copy made with SWT.IMAGE_DISABLE from the same
			// icon.
			imageDesc = ImageDescriptor.createWithFlags(imageDesc, SWT.IMAGE_DISABLE);
			debugMarkImageDisabled = imageDesc.createImage();
		}
		return debugMarkImageDisabled;
	}

	public void setDecoration(IFigure dec) {
		// The previous decoration is removed first, so at most one is attached at a time.
		if(decoration != null) remove(decoration);
		decoration = dec;
    	if(decoration != null) {
    		// The bussed flag is read only here, so calling setBussed later does not move an
    		// existing decoration.
    		if(!bussed) {
    			this.add(decoration, new ConnectionMidpointLocator(this,4));
    		} else if(bussed) {
    			this.add(decoration, new ConnectionMidpointLocator(this,5));
    		}
    	}
	}

	/**
     * Returns a HashMap of user data for graphic editpart use.
     * 
     * @return User data
     */
    public Map<String, Object> getUserData() {
        return userData;
    }

    /**
     * Only mouseEntered acts, and it sets the hand cursor. The other callbacks are empty.
     */
    private class HandCursorListener implements MouseMotionListener {

        public void mouseDragged(MouseEvent me) {

        }

        public void mouseEntered(MouseEvent me) {
            ConnectorFigure.this.setCursor(Cursors.HAND);
        }

        public void mouseExited(MouseEvent me) {

        }

        public void mouseHover(MouseEvent me) {

        }

        public void mouseMoved(MouseEvent me) {

        }

    }
}
