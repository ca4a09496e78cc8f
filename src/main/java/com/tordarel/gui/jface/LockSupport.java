/*
 * Shows a lock button and a message label for a lockable element, both driven by one shared
 * LockData. createControl builds a two-column composite with a push button and a bold label;
 * updateView then repaints them from LockData. When locked, the button shows the unlock icon and
 * text, and the truncated message appears on a highlighted background. When unlocked, the label is
 * hidden and the original background is restored. Pressing the button calls requestLock, which
 * prompts for a message before locking and then toggles the state. verifyLock asks the user to
 * confirm an unlock when a lock exists that was not changed here, and records the answer in
 * lockGranted.
 */
package com.tordarel.gui.jface;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.DialogUtils;
import com.tordarel.gui.LockData;
import com.tordarel.gui.LockState;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.utils.ColorRegistry;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class LockSupport {
	
	private static final String lockIcon = "icons/lock-24.png";
	private static final String unlockIcon = "icons/unlock-24.png";
	
	private static final TextResource lockText = GraphEditor.getResources().createText("LockSupport.LockText", "Lock");
	private static final TextResource unlockText = GraphEditor.getResources().createText("LockSupport.UnlockText", "Unlock");
	private static final TextResource lockTooltip = GraphEditor.getResources().createText("LockSupport.LockTooltip", "Allows to flag this element as locked. Other users won't be able to make edits unless they explicitly unlock it back");
	private static final TextResource unlockTooltip = GraphEditor.getResources().createText("LockSupport.UnlockTooltip", "Unlock this edit to be able to save your modifications");

	private static final String ellipsis = "...";
	/**
	 * Width hint for the message label, in pixels.
	 */
	private static final int labelWidth = 270;
	
	private LockData lockData;
	private Label messageLabel;
	private Button lockButton;
	private Composite container;
	private Color background;
	private Class<?> lockableClass;
	/**
	 * Result of the last verifyLock call; it stays true until verifyLock is first called.
	 */
	private boolean lockGranted = true;
	private boolean lockingDisabled = false;
	
	/**
	 * Requests the lock change and then repaints, whether or not requestLock succeeded. It does
	 * nothing while locking is disabled.
	 */
	private SelectionAdapter selectionListener = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (lockingDisabled) {
				return;
			}
			
			LockSupport.this.requestLock();
			LockSupport.this.updateView();
		}
	};
	
	public LockSupport(Class<?> lockableClass) {
		// The delegated constructor wraps an unlocked LockState with no message and records the
		// LockState's class. The next line replaces that class with the one given.
		this(new LockState(false, null));
		this.lockableClass = lockableClass;
	}
	
	public LockSupport(Lockable lockable) {
		this.lockData = new LockData(lockable);
		this.lockableClass = lockable.getClass();
	}

	/**
	 * Returns "" for null or empty text. It returns "..." alone when the first character plus the
	 * ellipsis is wider than the limit, and the whole text when it is narrower. Otherwise it drops
	 * characters from the end until prefix plus "..." is narrower. For example, with 10px
	 * characters, a 9px ellipsis and a 50px limit, "Locked by me" (120px) gives "Lock..." at 49px,
	 * because five characters would need 59px. The final "" is reached only when no prefix, not
	 * even one character, is narrower.
	 */
	public static String truncateText(String originalString, GC gc, int availableWidth) {

		if (originalString == null || originalString.length() == 0) {
			return "";
		} else if (gc.textExtent(ellipsis).x + gc.textExtent(originalString.substring(0, 1)).x > availableWidth) {
			// dots won't fit
			return ellipsis;
		} else if (gc.textExtent(originalString).x < availableWidth) {
			// original string fits
			return originalString;
		}
		
		// text doesn't fit => truncate
		for (int i = originalString.length() - 1; i > 0 ; i--) {
			int subStringWidth = gc.textExtent(originalString.substring(0, i) + ellipsis).x;
			if (subStringWidth < availableWidth) { 
				return originalString.substring(0, i) + ellipsis;
			}
		}
		
		return "";
	}

	public void updateView() {
		// There is nothing to paint before createControl has built the widgets, or while no
		// LockData is set.
		if (lockButton == null || messageLabel == null || lockData == null) {
			return;
		}
		
		if (lockingDisabled) {
			container.setVisible(false);
		} else {
			container.setVisible(true);
			
			if (lockData.isLocked()) {
				lockButton.setImage(IconRegistry.getImage(unlockIcon));
				lockButton.setText(unlockText.toString());
				lockButton.setToolTipText(unlockTooltip.toString());
								
				messageLabel.setVisible(true);
				String message = lockData.getLockMessage();
				String forLabel = "";
				// The label's current width is the limit. Before layout, a zero width yields the
				// ellipsis alone, and the Resize listener repaints once the real width is known.
				if (message != null) {
					// truncate the message to fit the label
					int x = messageLabel.getSize().x;
					GC gc = new GC(messageLabel);
					forLabel = truncateText(message, gc, x);
					// A GC holds a native resource, so it must be disposed after measuring.
					gc.dispose();
				}
				messageLabel.setText(forLabel);
				// The tooltip always carries the full, untruncated message.
				messageLabel.setToolTipText(message);
				messageLabel.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.HIGHLIGHT_COLOR_KEY));
				container.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.HIGHLIGHT_COLOR_KEY));
				
			} else {
				lockButton.setImage(IconRegistry.getImage(lockIcon));
				lockButton.setText(lockText.toString());
				lockButton.setToolTipText(lockTooltip.toString());
				
				messageLabel.setVisible(false);
				messageLabel.setText("");
				messageLabel.setToolTipText("");
				// Restores the background captured in createControl.
				messageLabel.setBackground(background);
				container.setBackground(background);
			}
		}
		
		// The parent is laid out again because visibility, button text and icon may have changed
		// the sizes.
		container.getParent().layout(true);
	}
	
	public boolean isLocked() {
		return lockData.isLocked();
	}
	
	/**
	 * Unlike toggleLock, this does not set the lock-changed flag, so a later verifyLock may still
	 * ask for confirmation.
	 */
	public void setLocked(boolean locked) {
		lockData.setLocked(locked);
		updateView();
	}
	
	/**
	 * Locking first asks for a message; a null reply returns false and changes nothing. Unlocking
	 * toggles without a prompt. Both of these paths end by returning true.
	 */
	public boolean requestLock() {
		if (!lockData.isLocked()) {
			// ask for lock message
			String message = DialogUtils.promptLockMessage();
			
			// do nothing if the message is <null>
			if (message == null) {
				return false;
			}
			
			lockData.setLockMessage(message);
		}
		
		// change own state
		toggleLock();
		return true;
	}
	
	/**
	 * Toggles the locked state
	 * @return the new locked state
	 */
	protected boolean toggleLock() {
		// Setting the changed flag tells canProceed that the lock was changed here, so it skips
		// the unlock confirmation.
		lockData.setLocked(!lockData.isLocked());
		lockData.setLockChanged(true);
		return lockData.isLocked();
	}
	
	/**
	 * Creates and configures the lock button and the message label
	 */
	public Control createControl(Composite parent) {
		
		GridData containerLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		container = new Composite(parent, SWT.NONE);
		container.setLayoutData(containerLayoutData);
		// The container stays hidden until the updateView call at the end of this method. That
		// call shows it, unless locking is disabled or no LockData is set.
		container.setVisible(false);
		
		// Captured before any highlight is applied, so that updateView can restore it when
		// unlocked.
		background = container.getBackground();
		
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		container.setLayout(layout);
		
		lockButton = new Button(container, SWT.PUSH);
		lockButton.setText(unlockText.toString());
		GridData gd2 = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// Size hints are measured with the unlock text: the height before the icon is set, the
		// width after. The fixed hints keep the button's laid-out size while updateView switches
		// texts and icons.
		gd2.heightHint = lockButton.computeSize(100, SWT.DEFAULT).y; 
		gd2.verticalIndent = 0;
		lockButton.setImage(IconRegistry.getImage(unlockIcon));
		gd2.widthHint = lockButton.computeSize(SWT.DEFAULT, 100).x;
		lockButton.setLayoutData(gd2);
		
		GridData gd = new GridData(SWT.FILL, GridData.CENTER, true, false);
		gd.horizontalIndent = 10;
		gd.widthHint = labelWidth;
		messageLabel = new Label(container, SWT.NONE);
		messageLabel.setText("");
		messageLabel.setToolTipText("");
		messageLabel.setLayoutData(gd);
		messageLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		messageLabel.setVisible(true);
		// Repainting on resize truncates the message again to the label's new width.
		messageLabel.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event e) {
				updateView();
			}
		});
		
		lockButton.addSelectionListener(selectionListener);		
		
		// update image and texts
		updateView();
		
		return container;
	}

	/**
	 * Editing may always go on while locking is disabled. A lock that exists but was not changed
	 * here needs confirmUnlock: declining returns false, while accepting unlocks through
	 * toggleLock and marks the lock changed, so the next call passes silently. An unlocked or
	 * already changed lock passes.
	 */
	private boolean canProceed() {
		if (lockingDisabled) {
			return true;
		}
		
		if (lockData != null && lockData.isLocked() && !lockData.isLockChanged()) {
			// check whether user can unlock the lock
			if (!DialogUtils.confirmUnlock(lockData, lockableClass)) {
				return false;
			} else {
				toggleLock();
			}
		}

		return true;
	}
	
	/**
	 * The outcome is stored so that isLockGranted can report it later without prompting again.
	 */
	public boolean verifyLock() {
		lockGranted = canProceed();
		return lockGranted;
	}
	
	public boolean isLockGranted() {
		return lockGranted;
	}
	
	public LockData getLockData() {
		return lockData;
	}
	
	public void setLockData(LockData lockData) {
		this.lockData = lockData;
	}
	
	public Class<?> getLockableClass() {
		return lockableClass;
	}
	
	public void setLockableClass(Class<?> lockableClass) {
		this.lockableClass = lockableClass;
	}
	
	public boolean isLockingDisabled() {
		return lockingDisabled;
	}
	
	public void setLockingDisabled(boolean lockingDisabled) {
		this.lockingDisabled = lockingDisabled;
		updateView();
	}
	
}
