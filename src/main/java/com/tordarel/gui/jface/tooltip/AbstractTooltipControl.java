/*
 * Builds a tool-style, always-on-top tooltip shell whose top part is a header: a bold single-line
 * title and a small italic wrapping description in the left column, an icon spanning both rows on
 * the right, and a horizontal separator below them. Subclasses add their own content widget to the
 * shell under this header, store the text and header fields, and then call updateContent to fill
 * and size the header widgets. The shell itself answers the information control calls for size,
 * location, bounds, trim, disposal, colors and focus. Focus listeners are served by one shared
 * forwarder that turns the shell's Activate and Deactivate events into focusGained and focusLost
 * calls.
 */
package com.tordarel.gui.jface.tooltip;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.utils.ColorRegistry;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlExtension;
import org.eclipse.jface.text.IInformationControlExtension3;
import org.eclipse.jface.util.Geometry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Base of the tooltip information controls: a shell with a header made of a title,
 * a description and an icon. The shell is either resizable or not.
 *
 */
abstract class AbstractTooltipControl implements IInformationControl, IInformationControlExtension, IInformationControlExtension3 {

	/**
	 * Font registry key for the description font; the two parts are joined with no separator, so
	 * "description.font" directly follows the class name.
	 */
	final static String DESCRIPTION_FONT_ID = AbstractTooltipControl.class.getName() + "description.font"; //$NON-NLS-1$

	private final Shell shell;
	final Label iconLabel; // label with icon
	final Text titleText; // text with title
	final Text descriptionText; // text with description (placed below title)
	final Label separator; // separator
	/**
	 * Holds the header widgets in a two-column grid; updateContent sets its height hint to 0 to
	 * collapse the whole header when there is nothing to show.
	 */
	final Composite contentComposite;
	private final boolean resizable;

	/**
	 * Listeners are compared by identity, so adding the same instance twice keeps one entry, while
	 * two equal but distinct instances are both kept.
	 */
	private final ListenerList focusListeners = new ListenerList(ListenerList.IDENTITY);

	/**
	 * Exists only while focusListeners is non-empty; it is created for the first listener and
	 * dropped when the last one is removed.
	 */
	private Listener focusForwarder;
	String text; // "main" text of the tooltip (any HTML is possible here)
	TooltipHeader header; // "header" of the tooltip with title and description
	/**
	 * Stays null until the manager calls setSizeConstraints; only its width is used, as the width
	 * hint in computeSizeHint.
	 */
	private Point sizeConstraints;
	static {
		// Runs once per class load, so every instance shares one registered font: the italic
		// default font with its first FontData entry set to 8 points.
		FontData[] fontData = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT).getFontData();
		fontData[0].setHeight(8);
		JFaceResources.getFontRegistry().put(DESCRIPTION_FONT_ID, fontData);
	}

	AbstractTooltipControl(Shell parentShell, boolean isResizable) {
		int shellStyle = SWT.TOOL | SWT.ON_TOP | (isResizable ? SWT.RESIZE : 0);
		if ((shellStyle & SWT.NO_TRIM) != 0) {
			shellStyle &= ~(SWT.NO_TRIM | SWT.SHELL_TRIM);
		}
		// Derived from the final style bits; the subclasses and the manager read it through
		// isResizable.
		resizable = (shellStyle & SWT.RESIZE) != 0;

		// Shell
		shell = new Shell(parentShell, shellStyle);
		shell.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// This layout is replaced by the zero-margin layout set a few lines below.
		shell.setLayout(new GridLayout());

		// add colors
		applyColors(shell, shell.getDisplay().getSystemColor(SWT.COLOR_BLACK), ColorRegistry.getColorRegistry().get(ColorRegistry.TOOLTIP_BACKGROUND_COLOR_KEY));

		// layout for shell
		GridLayout layout = new GridLayout(1, false);
		// Zero margins and spacing keep the header and the subclass content flush with each other
		// and with the shell edges.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		shell.setLayout(layout);

		// Created first, so the header is the top row of the shell's single-column grid and
		// subclass content added later sits below it.
		contentComposite = new Composite(shell, SWT.TOP);
		contentComposite.setLayout(new GridLayout(2, false));
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		contentComposite.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.TOOLTIP_BACKGROUND_COLOR_KEY));
		contentComposite.setCapture(false);

		// title text
		titleText = new Text(contentComposite, SWT.READ_ONLY | SWT.SINGLE);
		titleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		titleText.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.TOOLTIP_BACKGROUND_COLOR_KEY));
		String boldFontId = JFaceResources.DIALOG_FONT;
		titleText.setFont(JFaceResources.getFontRegistry().getBold(boldFontId));
		titleText.setCapture(false);

		// icon
		iconLabel = new Label(contentComposite, SWT.NONE);
		// Spans one column and two rows, so the icon stands beside both the title and the
		// description. Grid order: title in row 0, icon on the right of rows 0 and 1, description
		// in row 1, separator in row 2.
		iconLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, true, 1, 2));
		iconLabel.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.TOOLTIP_BACKGROUND_COLOR_KEY));
		iconLabel.setCapture(false);
		
		// description text
		descriptionText = new Text(contentComposite, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		descriptionText.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.TOOLTIP_BACKGROUND_COLOR_KEY));
		descriptionText.setFont(JFaceResources.getFontRegistry().get(DESCRIPTION_FONT_ID));
		descriptionText.setCapture(false);

		separator = new Label(contentComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		// Spans both columns so the line runs under both the text and the icon.
		separator.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		separator.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.TOOLTIP_BACKGROUND_COLOR_KEY));
		separator.setEnabled(false);
	}

	@Override
	public void setInformation(String information) {
		// nothing
	}

	@Override
	public void setVisible(boolean visible) {
		// On show, the shell is packed to its preferred size; if that grew either dimension, the
		// previous size is put back. Example: at 400x200, packing to 450x150 widens it, so 400x200
		// is restored; packing to 350x150 shrinks both and is kept.
		if (visible) {
			Point currentSize = getShell().getSize();
			getShell().pack(true);
			Point newSize = getShell().getSize();
			if (newSize.x > currentSize.x || newSize.y > currentSize.y) {
				setSize(currentSize.x, currentSize.y);
			}
		}
		// Nothing is done when the shell is already in the requested state.
		if (shell.isVisible() == visible) {
			return;
		}
		shell.setVisible(visible);
	}

	@Override
	public void dispose() {
		if (shell != null && !shell.isDisposed()) {
			shell.dispose();
		}
	}

	@Override
	public void setSize(int width, int height) {
		shell.setSize(width, height);
	}

	@Override
	public void setLocation(Point location) {
		shell.setLocation(location);
	}

	@Override
	public void setSizeConstraints(int maxWidth, int maxHeight) {
		sizeConstraints= new Point(maxWidth, maxHeight);
	}

	protected final Point getSizeConstraints() {
		// Returns a copy, so callers may change the point without affecting the stored
		// constraints.
		return sizeConstraints != null ? Geometry.copy(sizeConstraints) : null;
	}

	@Override
	public Point computeSizeHint() {
		// Width comes from the size constraints when they are set and height is left free; with no
		// constraints both are SWT.DEFAULT.
		int widthHint = SWT.DEFAULT;
		Point constraints= getSizeConstraints();
		if (constraints != null) {
			widthHint = constraints.x;
		}
		return getShell().computeSize(widthHint, SWT.DEFAULT, true);
	}

	@Override
	public Rectangle computeTrim() {
		// Trimming an empty rectangle gives the offset and extra size of the shell decorations
		// around the client area.
		return shell.computeTrim(0, 0, 0, 0);
	}

	@Override
	public Rectangle getBounds() {
		return shell.getBounds();
	}

	@Override
	public boolean restoresLocation() {
		return false;
	}

	@Override
	public boolean restoresSize() {
		return false;
	}

	@Override
	public void addDisposeListener(DisposeListener listener) {
		shell.addDisposeListener(listener);
	}

	@Override
	public void removeDisposeListener(DisposeListener listener) {
		shell.removeDisposeListener(listener);
	}

	@Override
	public void setForegroundColor(Color foreground) {
		shell.setForeground(foreground);
	}

	@Override
	public void setBackgroundColor(Color background) {
		shell.setBackground(background);
	}

	@Override
	public boolean isFocusControl() {
		// Focus is judged by the shell being the display's active shell, not by which widget holds
		// keyboard focus.
		return shell.getDisplay().getActiveShell() == shell;
	}

	@Override
	public void setFocus() {
		// setFocus can refuse, for example when no child accepts focus; forceFocus is then used.
		boolean focusTaken = shell.setFocus();
		if (!focusTaken) {
			// fall back to forcing the focus
			shell.forceFocus();
		}
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		// The forwarder is created and registered on the shell only when the first listener
		// arrives; later listeners just join the list.
		if (focusListeners.isEmpty()) {
			focusForwarder= new Listener() {
				@Override
				public void handleEvent(Event event) {
					java.lang.Object[] listeners= focusListeners.getListeners();
					for (int i= 0; i < listeners.length; i++) {
						FocusListener focusListener= (FocusListener)listeners[i];
						// Activate maps to focusGained; any other event, which here is only
						// Deactivate, maps to focusLost. Every listener gets its own FocusEvent.
						if (event.type == SWT.Activate) {
							focusListener.focusGained(new FocusEvent(event));
						} else {
							focusListener.focusLost(new FocusEvent(event));
						}
					}
				}
			};
			shell.addListener(SWT.Deactivate, focusForwarder);
			shell.addListener(SWT.Activate, focusForwarder);
		}
		focusListeners.add(listener);
	}

	@Override
	public void removeFocusListener(FocusListener listener) {
		// When the last listener is removed, the forwarder is unregistered from both events and
		// cleared.
		focusListeners.remove(listener);
		if (focusListeners.isEmpty()) {
			shell.removeListener(SWT.Activate, focusForwarder);
			shell.removeListener(SWT.Deactivate, focusForwarder);
			focusForwarder= null;
		}
	}

	static void applyColors(Control control, Color foreground, Color background) {
		control.setForeground(foreground);
		control.setBackground(background);
	}

	final Shell getShell() {
		return shell;
	}

	boolean isResizable() {
		return resizable;
	}

	/** 
	 * Updates the header widgets from the given header.
	 * @param text
	 */
	void updateContent(final String text, final TooltipHeader tooltipHeader) {
		// The description is first set to four lines ("\na\na\na") to measure a cap height at
		// width hint 50. If the real description is taller at that width, its height hint becomes
		// the cap and the scroll bar is shown; otherwise the bar is hidden.
		titleText.setText(tooltipHeader.getTitle());
		descriptionText.setText("\na\na\na"); //$NON-NLS-1$
		int maxHeight = descriptionText.computeSize(50, SWT.DEFAULT, true).y;
		descriptionText.setText(tooltipHeader.getDescription());
		if (descriptionText.computeSize(50, SWT.DEFAULT, true).y > maxHeight) {
			((GridData) descriptionText.getLayoutData()).heightHint = maxHeight;
			descriptionText.getVerticalBar().setVisible(true);
		} else {
			descriptionText.getVerticalBar().setVisible(false);
		}
		iconLabel.setImage(tooltipHeader.getImage());

		// An empty description collapses its row to zero height.
		if (StringUtils.isEmpty(tooltipHeader.getDescription())) {
			((GridData) descriptionText.getLayoutData()).heightHint = 0;
		}
		
		// An empty header collapses the whole header composite to zero height; otherwise
		// SWT.DEFAULT restores its natural height.
		if (tooltipHeader.isEmpty()) {
			((GridData) contentComposite.getLayoutData()).heightHint = 0;
		} else {
			((GridData) contentComposite.getLayoutData()).heightHint = SWT.DEFAULT;
		}
	}
	
	TooltipHeader getHeader() {
		return header;
	}
	
	String getText() {
		return text;
	}

	/**
	 * Subclasses move keyboard focus to their content widget, if it exists and is not disposed.
	 */
	abstract void focusContent();
	
	Shell getRootShell() {
		return getShell();
	}
}
