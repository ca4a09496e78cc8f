/*
 * Builds the confirmation dialogs shown before a lock on an editor element is overridden. The
 * static initializer fills a ClassMap that maps element classes to a title, an informing text and
 * a confirmation text, with a generic entry under Object.class. confirmUnlock combines these texts
 * with the lock's own message and passes the result to askConfirmation, a warning MessageDialog
 * whose first button confirms and whose second, the default, cancels. The collection and
 * single-lockable entry points first check which items are locked and return true without asking
 * when none are. promptLockMessage offers an editable default lock message built from the user,
 * the host and the current time.
 */
package com.tordarel.gui;

import com.tordarel.commons.collections.ClassMap;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.Sequence;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class DialogUtils {
	
	/**
	 * Groups the three texts of one lock dialog; all three are created under the same resource
	 * key.
	 */
	public static class LockDialogTexts {

		public TextResource title;
		public TextResource informingText;
		public TextResource confirmationText;

		public LockDialogTexts(String key, String title, String informingText, String confirmationText) {
			this.title = GraphEditor.getResources().createText(key, title);
			this.informingText = GraphEditor.getResources().createText(key, informingText);
			this.confirmationText = GraphEditor.getResources().createText(key, confirmationText);
		}
	}
	
	/**
	 * Shared by every caller: it is filled once in the static initializer, and registerTexts can
	 * add to it later.
	 */
	private static final Map<Class<?>, LockDialogTexts> lockTexts;
	
	private static final TextResource unlockText;
	private static final TextResource cancelText;

	
	static {

		// The map is a ClassMap and not a plain HashMap; lookups go through ClassMap.get.
		lockTexts = new ClassMap();
		
		lockTexts.put(GraphMetadata.class, 
				new LockDialogTexts("LockDialogsSupport",
						"Metadata locked", 
						"Metadata is locked", 
						"Before applying your changes you need to override the lock. \n\n Do you want to override the lock?")
		);

		lockTexts.put(Connection.class, 
				new LockDialogTexts("LockDialogsSupport",
						"Connection locked", 
						"Connection is locked", 
						"Before applying your changes you need to override the lock. \n\n Do you want to override the lock?")
		);
		
		lockTexts.put(GraphParameter.class, 
				new LockDialogTexts("LockDialogsSupport",
						"Parameters locked", 
						"Parameters are locked", 
						"Before applying your changes you need to override the lock. \n\n Do you want to override the lock?")
		);
		
		lockTexts.put(LookupTable.class, 
				new LockDialogTexts("LockDialogsSupport",
						"Lookup table locked", 
						"Lookup table is locked", 
						"Before applying your changes you need to override the lock. \n\n Do you want to override the lock?")
		);
		
		lockTexts.put(Sequence.class, 
				new LockDialogTexts("LockDialogsSupport",
						"Sequence locked", 
						"Sequence is locked", 
						"Before applying your changes you need to override the lock. \n\n Do you want to override the lock?")
		);

		// Generic wording used for elements whose class lookup resolves to the Object.class entry.
		lockTexts.put(Object.class, 
				new LockDialogTexts("LockDialogsSupport",
						"Element locked",
						"Element is locked", 
						"Before applying your changes you need to override the lock. \n\n Do you want to override the lock?")
		);

		// In SWT button labels a single & marks a mnemonic, so && is needed to show a literal
		// ampersand.
		unlockText = GraphEditor.getResources().createText("LockDialogsSupport.ConfirmText", "Unlock && save changes");
		cancelText = GraphEditor.getResources().createText("LockDialogsSupport.CancelText", "Cancel");
	}

	/**
	 * Prompts user to unlock an element. Returns true if user confirms the unlock, false otherwise.
	 * 
	 * @param lock the lock data whose message is displayed to the user
	 * @param classToLock the class of the locked element, selects the dialog texts
	 * @return True if the user confirms the unlock, false otherwise.
	 */
	public static boolean confirmUnlock(LockData lock, Class<?> classToLock) {
		// If the map yields no texts for this class, the method returns false without showing any
		// dialog.
		LockDialogTexts confirmationVisualData = lockTexts.get(classToLock);
		if (confirmationVisualData == null)
			return false;
		StringBuilder message = new StringBuilder(confirmationVisualData.informingText.toString());
		// A non-blank lock message is quoted after a colon; otherwise the sentence ends with a
		// period. For example, the message wip gives Metadata is locked: "wip", followed by a
		// newline and the confirmation question.
		if (lock != null && lock.getLockMessage() != null && lock.getLockMessage().trim().length() > 0)
			message.append(": \"").append(lock.getLockMessage()).append("\"");
		else
			message.append(".");
		message.append("\n").append(confirmationVisualData.confirmationText);
		return askConfirmation(confirmationVisualData.title.toString(), message.toString());
	}
	
	public static boolean confirmUnlockCollection(Collection<? extends Lockable> lockables, boolean performUnlock) {
		// Uses fixed English texts for the case where more than one element is locked.
		return confirmUnlockCollectionWithText(lockables, "Elements locked", "Some of the elements are locked. Do you want to unlock them?", performUnlock);
	}

	public static boolean confirmUnlockCollectionWithText(Collection<? extends Lockable> lockables, String moreElementsLockedTitle, String moreElementsLockedText, boolean performUnlock) {
		// Only the locked items matter, both for choosing the dialog and for the unlock step.
		List<Lockable> locked = new LinkedList<Lockable>();
		for (Lockable lockable : lockables) {
			if (lockable.isLocked())
				locked.add(lockable);
		}
		// Nothing is locked, so the operation may go on without any prompt.
		if (locked.size() == 0)
			return true;
		boolean result = false;
		if (locked.size() == 1) {
			// just one lockable is locked, show its own lock message
			LockData lockData = new LockData(locked.get(0)); 
			// A single locked item gets the detailed dialog, with texts chosen by its runtime
			// class and its own lock message.
			result = DialogUtils.confirmUnlock(lockData, locked.get(0).getClass());
		} else {
			// For several locked items a single generic question is asked, so their individual
			// lock messages are not shown.
			result = askConfirmation(moreElementsLockedTitle, moreElementsLockedText);
		}
		// Unlocking happens only when the caller asks for it and the user confirmed; every locked
		// item is then unlocked.
		if (performUnlock && result) for (Lockable lockable : locked) lockable.unlock();
		return result;
	}
	
	public static boolean confirmUnlockLockable(Lockable lockable) {
		// Takes a snapshot of the lockable's state; an unlocked lockable returns true with no
		// dialog.
		LockData lockData = new LockData(lockable);
		if (!lockData.isLocked()) {
			return true;
		} else {
			boolean result = confirmUnlock(lockData, lockable.getClass());
			// confirmUnlock only reads lockData, so this writes the same locked state and message
			// back to the lockable; the caller acts on the returned answer.
			lockData.applyTo(lockable);
			return result;
		}
	}
	
	public static boolean askConfirmation(String title, String text) {
		// The dialog is attached to the shell of the active workbench window.
		MessageDialog dialog = new MessageDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
				title, 
				null, 
				text, 
				MessageDialog.WARNING,
				new String[] {unlockText.toString(), cancelText.toString()}, 
				1 // it will default to Cancel
		);
		// open blocks until the dialog closes and returns the index of the chosen button.
		int result = dialog.open();
		
		// '0' means positive confirmation
		if (result != 0) {
			return false;
		}
		return true;
	}
	
	public static String promptLockMessage() {
		// The user, host and date parts are each added only when non-blank.
		String userName = System.getProperty("user.name");
		String hostName = null;
		try {
			// If the host cannot be resolved, hostName stays null and the host part is left out.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
		}
		String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date());
		// For example, user builder on host ws01 gives Locked by builder (ws01) on, followed by
		// the formatted date and time.
		StringBuilder builder = new StringBuilder("Locked");
		if (userName != null && userName.trim().length() > 0)
			builder.append(" by ").append(userName);
		if (hostName != null && hostName.trim().length() > 0)
			builder.append(" (").append(hostName).append(")");
		if (date != null && date.trim().length() > 0)
			builder.append(" on ").append(date);
		// Display.getCurrent returns a display only on the UI thread, so this must be called from
		// that thread.
		InputDialog dlg = new InputDialog(Display.getCurrent().getActiveShell(), "Lock Message", "You may enter a lock message:",
				builder.toString(), null);
		// Returns the possibly edited text on OK and null on cancel, so callers can tell a cancel
		// apart from an empty message.
		if (dlg.open() == Window.OK) {
			return dlg.getValue();
		} else {
			return null;
		}
	}
	
	/**
	 * Although this is an instance method, it writes to the shared static map, so the change
	 * affects every later confirmUnlock lookup.
	 */
	public void registerTexts(Class<?> lockClass, LockDialogTexts confirmationVisualData) {
		lockTexts.put(lockClass, confirmationVisualData);
	}
		
}
