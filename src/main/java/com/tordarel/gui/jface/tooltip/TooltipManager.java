package com.tordarel.gui.jface.tooltip;

import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.figures.ComponentFigure;
import com.tordarel.gui.utils.ProjectUtils;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.text.AbstractInformationControlManager;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension3;
import org.eclipse.jface.util.Geometry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/** 
 * Manages graph component tooltip shells. Ensures that only a single shell is
 * active at a time and only content for one component is shown at a time. Also
 * has additional logic that causes the tooltip to be hidden when the user
 * clicks or types something.<br> This class keeps references to two singleton
 * shells - a plain and rich shell. The rich shell is the one shown first and is
 * not resizable. The plain shell is resizable and is shown when the rich shell
 * is promoted.
 */
public class TooltipManager extends AbstractInformationControlManager {

	/**
	 * Two static slots shared by every caller; showForFigure replaces both, so only one rich/plain
	 * pair exists at a time.
	 */
	private static TooltipManager richTooltip;
	private static TooltipManager plainTooltip;

	private static final int DEFAULT_MARGIN = 15; // horizontal and vertical margin of controlled area
	private final boolean clickable; // specifies if the tooltip can be clicked or otherwise promoted to a different tooltip or just removed
	private IFigure figure; // component figure, the tooltip if displayed for
	private String text; // text that is currently shown in the tooltip
	private String headerText; // header text that is currently shown in the header
	private String headerDescription; // header description that is currently shown in the header
	/**
	 * Extra right and bottom expansion of the hover area used by containsPoint; recomputed only
	 * for the non-resizable shell.
	 */
	private int offsetX = DEFAULT_MARGIN; // top margin of controlled area, kept since ``computeInformationControlLocation()`` is not called again when the shell is promoted
	private int offsetY = DEFAULT_MARGIN;  // bottom margin of controlled area, kept since ``computeInformationControlLocation()`` is not called again when the shell is promoted
	private Image headerImage; // image that is currently shown in the tooltip

	
	/**
	 * A browser shell is used whenever the tooltip is resizable or the content is not plain text;
	 * only a fixed plain-text tooltip gets a label.
	 */
	private TooltipManager(final boolean resizable, boolean clickable, final boolean plainText) {
		super(new IInformationControlCreator() {
			
			@Override
			public IInformationControl createInformationControl(Shell parent) {
				// creates label based tooltip shell if ``resizable`` is false and ``plainText`` is true
				// creates browser based tooltip shell otherwise
				if (resizable || !plainText) {
					return new BrowserTooltipControl(parent, resizable);
				} else { 
					return new LabelTooltipControl(parent, resizable);
				}
			}
		});
		this.clickable = clickable;
		// The closer installs display-wide filters while the tooltip is shown and hides it on
		// clicks outside, DEL/ESC or the pointer leaving.
		super.setCloser(new TooltipCloser());
	}
	
	public static TooltipManager show(Control control) {
		return showForFigure(control, null, true, true);	
	}
	
	/**
	 * Creates the rich and plain tooltip managers and installs them on a specified control.
	 * @param control Control to which the tooltip is attached
	 * @param centralComponent Central component that is currently snapped
	 * @param clickable Set to true if the tooltip is clickable
	 * @param plainText Set to true if the rich tooltip shows plain text in a label
	 * @return the rich tooltip manager
	 */
	public synchronized static TooltipManager showForFigure(final Control control, IFigure centralComponent, boolean clickable, boolean plainText) {
		// dispose information controls
		if (plainTooltip != null) {
			// Old controls are disposed before new managers are made so that no earlier shell
			// stays open next to the new pair.
			plainTooltip.disposeInformationControl();
		}
		if (richTooltip != null) {
			richTooltip.disposeInformationControl();
		}
		plainTooltip = new TooltipManager(true, clickable, plainText);
		richTooltip = new TooltipManager(false, clickable, plainText);
		
		// stores central component
		plainTooltip.figure = centralComponent;
		richTooltip.figure = centralComponent;
		// install managers on the control
		plainTooltip.install(control);
		// Both managers are installed on the same control; the plain one stays hidden until
		// promote shows it.
		richTooltip.install(control);
		// attach focus listener to the rich tooltip
		richTooltip.getInformationControl().addFocusListener(new FocusAdapter()  {
			@Override
			public void focusGained(FocusEvent e) {
				super.focusGained(e);
				// Activating the rich shell (a click into it) swaps it for the resizable plain
				// shell.
				promote(control); 
			}
		});
		// attach focus listener to the promoted tooltip
		plainTooltip.getInformationControl().addFocusListener(new FocusAdapter() {
			
			@Override
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				// The promoted shell closes as soon as it loses focus.
				plainTooltip.hideInformationControl();
			}
		});
		return richTooltip;
	}
	
	/**
	 * Promotes the rich tooltip to the plain tooltip, which shows the same
	 * content and gets the focus.
	 * 
	 * @param control control to install the plain tooltip on, may be null
	 */
	private static void promote(final Control control) {
		// Promoting tooltip by copying the content from browser or label to a plain text tooltip
		AbstractTooltipControl iControl = (AbstractTooltipControl) richTooltip.getInformationControl();
		// The location is read before the rich shell is hidden so the plain shell opens at exactly
		// the same spot.
		Point originalLocation = iControl.getRootShell().getLocation();
		TooltipHeader header = iControl.getHeader();
		String originalText = iControl.getText();
		// Plain text is wrapped into HTML because the plain shell always renders in a browser.
		if (!TooltipHtmlBuilder.isHtml(originalText)) {
			originalText = TooltipHtmlBuilder.plainTextTooltip(originalText);
		}
		
		// install the plain tooltip on the control
		if (control != null) {
			plainTooltip.install(control);
		}
		// removes the overflow:hidden CSS property from the content
		plainTooltip.setContent(originalText.replaceAll("overflow:\\s*hidden", ""), header.getTitle(), header.getDescription(), header.getImage());
		// The location is set after setContent, which has already shown the shell at its own
		// computed spot.
		plainTooltip.getInformationControl().setLocation(originalLocation);
		((AbstractTooltipControl)plainTooltip.getInformationControl()).focusContent();
		// hide information control
		richTooltip.hideInformationControl();
	}
	
	/**
	 * Sets text for the tooltip and shows it. The text should be plain Java
	 * :class:`String`. It can also be a HTML code. In that case, the behavior
	 * is the same as in case of plain text, but no formatting is added to the
	 * HTML and the text failing in the body of the HTML can be long enough to
	 * break the layout.
	 * 
	 * @param text
	 */
	public void setText(String text) {
		setContent(text, null, null, null);
	}
	
	/**
	 * Sets text and header for the tooltip and shows it. The text should be plain java
	 * :class:`String`. It can also be a HTML code. In that case, the behavior
	 * is the same as in case of plain text, but no formatting is added to the
	 * HTML and the text failing in the body of the HTML can be long enough to
	 * break the layout.
	 * 
	 * @param text
	 */
	public void setContent(String text, String headerText, String headerDescription, Image image) {
		// Fields are stored first because doShowInformation calls computeInformation, which reads
		// them.
		this.text = text;
		this.headerImage = image;
		this.headerText = headerText;
		this.headerDescription = headerDescription;
		// Any promoted shell is closed so that only one tooltip is visible.
		plainTooltip.hideInformationControl();
		String originalText = text;
		
		// show tooltip (computeInformation method will be called and correct text will be used)
		doShowInformation();
		
		// compute tooltip size
		Point size = TooltipHtmlBuilder.DEFAULT_SIZE;
		AbstractTooltipControl informationControl = ((AbstractTooltipControl) getInformationControl());
		if (originalText != null && !TooltipHtmlBuilder.isHtml(originalText) && !informationControl.isResizable()) {
			// preferred size of the shell
			Point newSize = informationControl.getRootShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// measures size of text
			Point textExtend = TooltipHtmlBuilder.measureText(informationControl.getRootShell(), originalText);
			// computes size of plain text tooltip
			if (newSize.x > size.x) {
				// Wider than the default width: lay it out again with that width fixed so the text
				// wraps and the height grows.
				newSize = informationControl.getRootShell().computeSize(size.x, SWT.DEFAULT);
			}
			size = newSize;
			// Never wider than the text itself, so short texts get a narrow shell; the +4/+2 leave
			// room for borders.
			size.x = Math.min(size.x, textExtend.x);
			size.x += 4;
			size.y += 2;
		}		
		// HTML, null text and resizable shells keep DEFAULT_SIZE.
		informationControl.getRootShell().setSize(size);
	}
	
	@Override
	/**
	 * Called by ``AbstractInformationControlManager.doShowInformation`` and other
	 * methods and causes ``text`` to be shown in the tooltip.
	 */
	protected void computeInformation() {
		// Null text clears the information so the manager shows nothing.
		if (text == null) {
			setInformation(null, null);
			return;
		}
		AbstractTooltipControl informationControl = (AbstractTooltipControl)getInformationControl();
		if (!TooltipHtmlBuilder.isHtml(text) && informationControl.isResizable()) {
			// Only the resizable (browser) shell gets wrapped plain text; the fixed shell keeps
			// the raw text so its size can be measured.
			text = TooltipHtmlBuilder.plainTextTooltip(text);
		}
		// set content
		informationControl.updateContent(text, new TooltipHeader(headerText, headerDescription, headerImage));
		// The empty rectangle is passed because placement comes from the cursor in
		// computeInformationControlLocation, not from a subject area.
		setInformation(text, new Rectangle(0, 0, 0, 0));
	}
	
	@Override
	protected Point computeInformationControlLocation(Rectangle subjectArea, Point controlSize) {
		// get current cursor location
		Display d = getSubjectControl().getDisplay();
		Point cursorLocation = d.getCursorLocation();
		// The cursor is mapped into subject control coordinates and used as a zero-size subject
		// area.
		Point loc = d.map(null, getSubjectControl(), cursorLocation);
		Rectangle area = new Rectangle(loc.x, loc.y, 0, 0);
		// calculate default position
		Point p = super.computeInformationControlLocation(area, controlSize);
		// reposition to the component figure only for clickable tooltips
		if (clickable && figure instanceof ComponentFigure) {
			GraphEditor editor = ProjectUtils.getEditor();
			if (editor != null) {
				org.eclipse.draw2d.geometry.Rectangle figureBounds = figure.getBounds().getCopy();
				Point figurePoint = editor.getGraphicalViewer().getControl().toDisplay(new Point(figureBounds.x, figureBounds.y));
				org.eclipse.draw2d.geometry.Point location = ((FigureCanvas) editor.getGraphicalViewer().getControl()).getViewport().getViewLocation();
				// calculate location of bottom side of the component figure
				int newYLocation = (int) (figurePoint.y - figureBounds.y*(1 - editor.getModel().getZoom()));
				newYLocation -= location.y;
				newYLocation = (int) (newYLocation + figureBounds.height*editor.getModel().getZoom());
				// check if the tooltip doesn't go off screen
				if (newYLocation + TooltipHtmlBuilder.DEFAULT_SIZE.y > d.getBounds().height) {
					// show above
					newYLocation -= TooltipHtmlBuilder.DEFAULT_SIZE.y + figureBounds.height;
					// Above the figure: the bottom margin grows to span the gap down to the cursor
					// so the pointer can travel to the tooltip without closing it.
					if (!((AbstractTooltipControl)getInformationControl()).isResizable()) {
						offsetX = DEFAULT_MARGIN;
						offsetY = DEFAULT_MARGIN + cursorLocation.y - newYLocation - TooltipHtmlBuilder.DEFAULT_SIZE.y;
					}
				} else {
					if (!((AbstractTooltipControl)getInformationControl()).isResizable()) {
						// Below the figure: the right margin grows by the gap between cursor and
						// tooltip top.
						offsetX = DEFAULT_MARGIN + newYLocation - cursorLocation.y;
						offsetY = DEFAULT_MARGIN;
					}
				}
				p.y = newYLocation;
				p.x -= 13;
				// Clamps the shell so a default-width tooltip does not run off the right edge of
				// the display.
				p.x = Math.min(p.x, d.getBounds().width - TooltipHtmlBuilder.DEFAULT_SIZE.x);
			}
		} else {
			p.x += 10;
		}
		return p;
	}
	
	/**
	 * Tests if point with given coordinates (relative to given Control) is
	 * inside the information window or on some margin around it.
	 * @param x Point coordianate
	 * @param y Point coordianate
	 * @param subjectControl Relative to which the coordinates should be recalculated
	 * @param useMargin Specifies if margin should be used in calculations
	 * @return true if the point is inside
	 */
	private boolean containsPoint(int x, int y, Control subjectControl, boolean useMargin) {
		IInformationControl iControl = getInformationControl();
		if (iControl instanceof IInformationControlExtension3) {
			IInformationControlExtension3 iControl3 = (IInformationControlExtension3)iControl;
			// Shell bounds are in display coordinates; they are mapped into the subject control's
			// coordinates to match x and y.
			Rectangle iControlBounds = subjectControl.getDisplay().map(null, subjectControl, iControl3.getBounds());
			Rectangle trim = ((AbstractTooltipControl)iControl).computeTrim();
			// compensate for the shell trim
			iControlBounds.x -= trim.x;
			iControlBounds.y -= trim.y;
			// enlarges tooltip control around, so the user can move to the tooltip without closing it
			if (useMargin) {
				// Left and top use DEFAULT_MARGIN; right and bottom use offsetX and offsetY.
				Geometry.expand(iControlBounds, DEFAULT_MARGIN, DEFAULT_MARGIN, offsetX, offsetY);
			}
			if (iControlBounds.contains(x, y)) {
				return true;
			}
		}
		// Controls without IInformationControlExtension3 never contain the point, so the tooltip
		// hides.
		return false;
	}
	
	/**
	 * Listens to events which fire to hide information control: mouse move
	 * above tooltip, keypress or anything.
	 * 
	 *
	 */
	private class TooltipCloser implements IInformationControlCloser, Listener {
		
		private boolean active = false;
        private boolean pointerInside = false;
        private Control subjectControl;
        private CursorWatcher cursorWatcher = null; // used to observe if cursor is still inside tooltip window
        private Display display;

		@Override
		public void setSubjectControl(Control control) {
			subjectControl = control;
		}
		@Override
		public void setInformationControl(IInformationControl control) {}
		@Override
		public void start(Rectangle subjectArea) {
			// A repeated start is ignored so filters and the watcher thread are not added twice.
			if (active) {
				return;
			}
			active = true;
			pointerInside = false;
			if (subjectControl != null && !subjectControl.isDisposed()) {
				display = subjectControl.getDisplay();
				if (!display.isDisposed()) {
					// add listeners
					display.addFilter(SWT.Activate, this);
					display.addFilter(SWT.MouseWheel, this);
					display.addFilter(SWT.FocusOut, this);
					// listens to mouse down
					display.addFilter(SWT.MouseDown, this);
					// listens to mouse up
					display.addFilter(SWT.MouseUp, this);
					// listens to mouse move
					display.addFilter(SWT.MouseMove, this);
					// listens to mouse enter
					display.addFilter(SWT.MouseEnter, this);
					// listens to mouse exit
					display.addFilter(SWT.MouseExit, this);
					// listens to key up
					display.addFilter(SWT.KeyUp, this);
				}
				// The watcher is started even if the display was disposed and no filters were
				// added.
				cursorWatcher = new CursorWatcher();
				cursorWatcher.start();
			}
		}
		@Override
        public void stop() {
			// Every filter added in start must be removed here, or the closer keeps receiving
			// events from the whole display.
			if (!active) return;
			active = false;
			if (display != null && !display.isDisposed()) {
				display.removeFilter(SWT.Activate, this);
				display.removeFilter(SWT.MouseWheel, this);
				display.removeFilter(SWT.FocusOut, this);
				display.removeFilter(SWT.MouseDown, this);
				display.removeFilter(SWT.MouseUp, this);
				display.removeFilter(SWT.MouseMove, this);
				display.removeFilter(SWT.MouseEnter, this);
				display.removeFilter(SWT.MouseExit, this);
				display.removeFilter(SWT.KeyUp, this);
			}
			display = null;
			if (cursorWatcher != null) {
				cursorWatcher.requestStop();
				cursorWatcher = null;
			}
        }

		@Override
		public void handleEvent(Event event) {
			switch (event.type) {
			case SWT.KeyUp:
				if (event.keyCode == SWT.DEL || event.keyCode == SWT.ESC) {
					hideInformationControl();
				}
				break;
			case SWT.MouseDown:
				// hides tooltip when clicked somewhere outside or activates the tooltip otherwise
				handleMouseDown(event);
				break;
			case SWT.MouseUp:
				// Releasing the button ends the inside-drag state, so pointer leaving closes the
				// tooltip again.
				pointerInside = false;
				break;
			case SWT.MouseMove:
			case SWT.MouseEnter:
            case SWT.MouseExit:
            	// hides tooltip when the pointer leaves it
            	handleMouseMove(event);
            	break;
			}
			
		}
		
		/**
		 * Called when the mouse moves, enters or exits a control
		 * @param event
		 */
		private void handleMouseMove(Event event) {
			if (!(event.widget instanceof Control)) {
				return;
            }
			Control eventControl = (Control)event.widget;
			Point mouseLoc = event.display.map(eventControl, subjectControl, event.x, event.y);
			// mouse button was pressed inside the tooltip
			if (pointerInside) {
				return; // allows safe navigation within the shell
			}
			// checks if figure under mouse is a different component figure than the snapped one
			boolean anotherComponentFigureUnderMouse = false;
			// checks if underpointer figure is actually a component figure
			if (eventControl instanceof FigureCanvas && figure instanceof ComponentFigure) {
				// searches the most specified component figure under pointer
				IFigure figureUnderMouse = ((FigureCanvas) eventControl).getViewport().findFigureAt(event.x, event.y);
				// Walks up from the deepest figure to the nearest enclosing ComponentFigure.
				while (figureUnderMouse != null && !(figureUnderMouse instanceof ComponentFigure)) {
		            figureUnderMouse = figureUnderMouse.getParent();
				}
				anotherComponentFigureUnderMouse = (figureUnderMouse instanceof ComponentFigure) && (figureUnderMouse != figure);
			}
			AbstractTooltipControl control = (AbstractTooltipControl)getInformationControl();
			// Non-clickable tooltips hide on any pointer move; the resizable shell is never hidden
			// by pointer position.
			if (!(containsPoint(mouseLoc.x, mouseLoc.y, subjectControl, true)) && !control.isResizable() || !clickable || (anotherComponentFigureUnderMouse && !control.isResizable())) {
				// hides tooltip when the mouse leaves it, the tooltip is not clickable or the mouse moves above another component
				hideInformationControl();
				return;
			}
		}
		
		/**
		 * Hides information control if pointer is not in the shell otherwise
         * marks the pointer as "inside"
		 * @param event
		 */
		private void handleMouseDown(Event event) {
			if (!(event.widget instanceof Control)) {
				return;
            }
			Control eventControl = (Control)event.widget;
			Point mouseLoc = event.display.map(eventControl, subjectControl, event.x, event.y);
			// The click test uses no margin, so a click next to the tooltip closes it.
			if (!containsPoint(mouseLoc.x, mouseLoc.y, subjectControl, false)) {
				hideInformationControl();
			} else {
				pointerInside = true;
			}
		}
		
		/**
		 * Lightweight thread which constantly checks if the cursor is still
         * within tooltip window bounds.
		 *
		 */
		class CursorWatcher extends Thread {
			private boolean stopRequested = false;
			private final static long POLL_INTERVAL_MS = 1000;
			
			@Override
			public void run() {
				// The flag is not volatile; the thread may also end through interrupt.
				while (!stopRequested) {
					try {
						Thread.sleep(POLL_INTERVAL_MS);
						Display d = Display.getDefault();
						// Widget access must run on the UI thread; syncExec blocks the watcher
						// until it has run.
						d.syncExec(new Thread() {
							@Override
							public void run() {
								// Reads the enclosing closer's subjectControl, which is non-null
								// whenever start created this thread.
								if (!subjectControl.isDisposed()) {
									Point p = d.map(null, subjectControl, d.getCursorLocation());
									AbstractTooltipControl control = (AbstractTooltipControl)getInformationControl();
									// hides information control only when it's not resizable and the cursor is outside
									if (!pointerInside && !containsPoint(p.x, p.y, subjectControl, true) && control != null && !control.isResizable()) {
										hideInformationControl();
									}
								}
							}
						});
					} catch (InterruptedException ex) { break; }
				}
			}
			
			public void requestStop() {
				stopRequested = true;
			}
		}
	}	

}
