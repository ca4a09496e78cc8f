/*
 * Static helpers that size and centre a shell on the monitor holding its parent. The proportional
 * variants turn a fraction of the monitor's usable area into width and height hints. The int
 * variant asks the shell for its size under those hints, centres it, then clamps both position and
 * size to that area. The monitor is the one containing the parent shell's centre, or else the
 * parent's own monitor.
 */
package com.tordarel.gui.jface;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class ShellUtils {

	// Methods to help center dialogs and shells.
	
	public final static void centerBest(Shell sh) {
		// SWT.DEFAULT hints let the shell compute its preferred size.
		center(sh,SWT.DEFAULT,SWT.DEFAULT);
	}

	public final static void centerLarge(Shell sh) {
		center(sh,0.75,0.75);
	}

	public final static void centerMedium(Shell sh) {
		center(sh,0.5,0.5);
	}

	public final static void centerSmall(Shell sh) {
		center(sh,0.333,0.333);
	}

	public final static void centerExtraSmall(Shell sh) {
		center(sh,0.25,0.25);
	}
	
	public final static void center(Shell sh) {
		centerMedium(sh);
	}

	public final static void centerOnly(Shell sh) {
		// Passing the current size as hints re-centres the shell while keeping its size, unless
		// clamping shrinks it.
		center(sh,sh.getSize().x,sh.getSize().y);
	}
	
	/**
	 * Example: on a 1920x1040 area at 0,0, a computed size of 960x520 lands at 480,260. A width of
	 * 2000 would give x=-40, which is clamped to 0, and the width becomes 1920.
	 */
	public final static void center(Shell sh,int width,int height) {
		Rectangle r = getMonitorArea(sh);
		Point size = sh.computeSize(width,height);
		int x,y,w,h;
		x = r.x + (r.width-size.x)/2;
		y = r.y + (r.height-size.y)/2;
		w = size.x;
		h = size.y;
		x = Math.max(x,r.x);
		y = Math.max(y,r.y);
		w = Math.min(w,r.width);
		h = Math.min(h,r.height);
		sh.setBounds(x,y,w,h);
	}

	public static void center(Shell sh, double wprop,double hprop) {
		Rectangle r = getMonitorArea(sh);
		center(sh,(int)(wprop*r.width),(int)(hprop*r.height));
	}
	
	private static Rectangle getMonitorArea(Shell sh) {
		// Get the monitor...
		Monitor currentMonitor = findBestMonitor(sh);
		Rectangle bounds = currentMonitor.getBounds();
		Rectangle clientArea = currentMonitor.getClientArea();
		// Intersecting the full bounds with the client area leaves the usable part of the monitor.
		return bounds.intersection(clientArea);
	}
	
	private static Shell getParentShell(Shell sh) {
		Composite parent = sh.getParent();
		if (parent == null) {
			return sh;
		}
		Shell parentShell = parent.getShell();
		return parentShell != null ? parentShell : sh;
	}
	
	private static Point getCenterPoint(Rectangle rec) {
		int x = (rec.x + rec.x + rec.width) / 2;
		int y = (rec.y + rec.y + rec.height) / 2;
		return new Point(x, y);
	}
	
	private static Monitor findBestMonitor(Shell sh) {
		Shell parentShell = getParentShell(sh);
		Monitor[] monitors = parentShell.getDisplay().getMonitors();
		// Centre matching is only needed when there is more than one monitor.
		if (monitors.length > 1) {
			Rectangle parentShellBounds = parentShell.getBounds();
			Point parentCenter = getCenterPoint(parentShellBounds);
			for (Monitor monitor : monitors) {
				Rectangle bounds = monitor.getBounds();
				if (bounds.contains(parentCenter)) {
					return monitor;
				}
			}
		}
		return parentShell.getMonitor();
	}
	
}
