package com.tordarel.gui.jface.tooltip;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Extension of {@link ColumnViewerToolTipSupport}.
 * 
 * Instead of showing the default JFace tooltip, the text obtained from
 * {@link ColumnViewerToolTipSupport} is shown by {@link TooltipManager}.
 * 
 */
@SuppressWarnings("restriction")
public class ViewerTooltipSupport extends ColumnViewerToolTipSupport {

	private final Control control;
	
	
	private ViewerTooltipSupport(ColumnViewer viewer, int style) {
		// The false argument tells the JFace base class not to manage its own tooltip window; this
		// subclass hands the text to TooltipManager instead.
		super(viewer, style, false);
		control = viewer.getControl();
	}
	
	/**
	 * Enables tooltips for given {@link ColumnViewer}. This method can be used
	 * to replace {@link ColumnViewerToolTipSupport#enableFor(ColumnViewer, int)}
	 * 
	 * @param style
	 *            bitmask, see for instance {@link ToolTip#NO_RECREATE}
	 */
	public final static void enableFor(ColumnViewer viewer, int style) {
		// The instance is not kept; it stays alive because the superclass constructor registers it
		// as a listener on the viewer's control.
		new ViewerTooltipSupport(viewer, style);
	}

	/**
	 * See {@link #enableFor(ColumnViewer, int)}
	 */
	public final static void enableFor(ColumnViewer viewer) {
		new ViewerTooltipSupport(viewer, ToolTip.NO_RECREATE);
	}
	
	
	@Override
	protected boolean shouldCreateToolTip(Event event) {
		if (super.shouldCreateToolTip(event)) {
			// The text for the current cell is computed by the superclass, and getText does not
			// use the event, so null is passed.
			TooltipManager.show(control).setText(super.getText(null));
		}
		// Always returns false, so JFace never opens its own tooltip window next to the one shown
		// by TooltipManager.
		return false;
	}
}
