package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.DialogUtils;
import com.tordarel.gui.ElementPersistenceRegistry;
import com.tordarel.gui.GuiException;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ContainerEditPart;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.utils.IconRegistry;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action that controls whether the selected elements are locked or not.
 */
public class LockAction extends SlowStateActionWrapper {
	public final static String ACTION_ID = "LockActionId"; 

	/*
	 * Texts, tooltips, icons and other stuff
	 */
	private static final TextResource LOCK_TEXT = GraphEditor.getResources()
			.createText("GeneralLockAction.LockText", "Lock");

	private static final TextResource UNLOCK_TEXT = GraphEditor.getResources()
			.createText("GeneralLockAction.UnlockText", "Unlock");

	private static final TextResource LOCK_TOOLTIP = GraphEditor.getResources()
			.createText("GeneralLockAction.LockTooltip", "Lock");

	private static final TextResource UNLOCK_TOOLTIP = GraphEditor.getResources()
			.createText("GeneralLockAction.UnlockTooltip", "Unlock");

	private static final TextResource LOCK_ICON = GraphEditor.getResources()
			.createText("GeneralLockAction.LockIcon", "icons/lock-16.png");

	private static final TextResource UNLOCK_ICON = GraphEditor.getResources()
			.createText("GeneralLockAction.UnlockIcon", "icons/unlock-16.png");

	private static final TextResource EVALUATION_TEXT = GraphEditor.getResources()
			.createText("GeneralLockAction.EvaluationText",
			"evaluating lock state...");

	private static final TextResource EVALUATION_ERROR = GraphEditor.getResources()
			.createText("GeneralLockAction.EvaluationError",
			"cannot determine lock state");

	/**
	 * Indicates that we are locking (true) or unlocking (false) the selected
	 * elements.
	 * <p>
	 * Assigned during evaluation.
	 */
	private boolean lockMode = true;

	/**
	 * Creates the Locking/Unlocking action.
	 */
	public LockAction(IWorkbenchPart part) {
		super(part);
		setId(ACTION_ID);
	}

	@Override
	protected String getEnabledText() {
		return isLocking() ? LOCK_TEXT.toString() : UNLOCK_TEXT
				.toString();
	}

	@Override
	protected String getEnabledTooltip() {
		return isLocking() ? LOCK_TOOLTIP.toString() : UNLOCK_TOOLTIP
				.toString();
	}

	@Override
	protected ImageDescriptor getEnabledImage() {
		final String iconPath = isLocking() ? LOCK_ICON.toString()
				: UNLOCK_ICON.toString();
		return IconRegistry
				.getDescriptor(iconPath);
	}

	@Override
	protected ImageDescriptor getDisabledImage() {
		// No separate disabled icon is provided.
		return null;
	}

	/**
	 * @return true if this action locks selected elements. False if it unlocks
	 *         them.
	 */
	protected boolean isLocking() {
		return lockMode;
	}

	/**
	 * Returns true in case there is an element among the selected that is NOT
	 * locked
	 *
	 * @param lockables - list of elements to check
	 * @return true if selection has at least one unlocked element
	 */
	private boolean hasUnlockedElements(List<Lockable> lockables) throws GuiException {
		boolean locking = false;
			for (Lockable original : lockables) {
				try {
					Lockable lockable = ElementPersistenceRegistry.copy(original);
					if (lockable == null) {
						continue;
					}
				
					if (!lockable.isLocked()) {
						locking = true;
					}
				} catch (Exception e) {
					throw new GuiException("Cannot determine lock state on selected elements.", e);
				}
			}

		return locking;
	}
	
	/**
	 * Internal graph parameters cannot be locked on their own. Only external parameters count as
	 * lockable.
	 */
	private boolean isInternalParameter(Lockable lockable) {
		if (lockable instanceof GraphParameter) {
			GraphParameter gp = (GraphParameter) lockable;
			if (gp.isExternal() == false) return true;
		}
		
		return false;
	}
	/**
	 * Recursively creates a list of model object that are {@link Lockable} and
	 * that are persistable, starting with a give item. If any non-lockable or
	 * non-persistable object is found, the method returns false and the list of
	 * collected models should not be used.
	 * 
	 * @param selectedItem
	 *            - item from where to start collecting lockables
	 * @param collectedModel
	 *            - list to be filled from selectedItem and sub-containers
	 * @return Returns true if ALL collected models are lockable and
	 *         persistable. False is returned if any non-lockable or
	 *         non-persistable object was found. In this case the list of
	 *         collected objects should be disregarded.
	 */
	private boolean collectLockables(AbstractEditPart selectedItem,
			List<Lockable> collectedModel) {
		if (selectedItem instanceof ContainerEditPart == false) {
			Object model = selectedItem.getModel();
			try {
				if (model instanceof Lockable
						&& ElementPersistenceRegistry.hasPersistence(model))
					if (isInternalParameter((Lockable)model) == false) {
						collectedModel.add((Lockable) model);
						return true;
					} else return false;
				else
					return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else {
			List<?> elements = (List<?>) ((ContainerEditPart) selectedItem)
					.getChildren();
			for (Object obj : elements) {
				if (obj instanceof AbstractEditPart) {
					boolean areLockables = collectLockables((AbstractEditPart) obj,
							collectedModel);
					if (!areLockables)
						return false;
				}
			}
			return true;

		}
	}

	/**
	 * Returns null when any selected part holds a non-lockable leaf, or when nothing lockable was
	 * found. Parts that are not edit parts are ignored.
	 */
	private List<Lockable> findLockables(List<?> selectedItems) {
		List<Lockable> lockables = new LinkedList<Lockable>();
		for (Object selectedItem : selectedItems) {
			if (selectedItem instanceof AbstractEditPart == false)
				continue;

			boolean areAllLockables = collectLockables((AbstractEditPart) selectedItem,
					lockables);
			if (!areAllLockables)
				return null; // give up: non-persistable object found
		}
		if (lockables.isEmpty())
			return null;
		return lockables;

	}

	/**
	 * Based on current mode locks or unlocks the selected elements. In lock
	 * mode the method asks for a lock message to be set for selected elements
	 * and then sets the same message to each of the selected elements. In
	 * unlock mode the method only unlocks all the selected elements.
	 */
	public void run() {
		List<?> selected = getSelectedObjects();
		CompoundCommand result = new CompoundCommand(getEnabledText());

		// Cancelling the lock-message prompt aborts before any change is made. Unlocking needs no
		// message.
		String message = null;
		if (isLocking()) {
			message = DialogUtils.promptLockMessage();
			if (message == null) {
				return;
			}
		}

		List<Lockable> lockables = findLockables(selected);
		if (lockables == null)
			return;

		try {
			// Changes are applied to copies and written back through update into one compound
			// command. The whole selection is then executed as a single undoable step.
			for (Lockable original : lockables) {
				Lockable lockable = ElementPersistenceRegistry.copy(original);
				if (lockable == null) {
					continue;
				}
				
				if (isLocking()) {
					lockable.lock(message);
				} else {
					lockable.unlock();
				}
				ElementPersistenceRegistry.update(lockable, original, result);
			}

			execute(result);
		} catch (GuiException e) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					"Error", isLocking() ? "Could not lock selected elements."
							: "Could not unlock selected elements.");
			e.printStackTrace();
		}
	}

	@Override
	protected String getEvaluatingText() {
		return EVALUATION_TEXT.toString();
	}

	@Override
	protected String getErrorText() {
		return EVALUATION_ERROR.toString();
	}

	@Override
	public boolean isAlwaysVisible() {
		List<?> selected = getSelectedObjects();
		if (selected.isEmpty())
			return false;

		lockMode = true; // locking is the default mode (but we can change it
							// later)
		List<Lockable> lockables = findLockables(selected);
		if (lockables != null && !lockables.isEmpty()) {
			return true;
		}
		
		return false;
	}

	@Override
	protected ActionState evaluate() throws GuiException {
		List<?> selected = getSelectedObjects();
		if (selected.isEmpty())
			return ActionState.HIDDEN;

		lockMode = true; // locking is the default mode (but we can change it
							// later)
		List<Lockable> lockables = findLockables(selected);
		if (lockables != null && !lockables.isEmpty()) {

			// refresh the selected tree items asynchronously
			for (final Object selectedItem : selected) {
				if (selectedItem instanceof AbstractTreeEditPart) {
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							((AbstractTreeEditPart) selectedItem).refresh();
						}
					});
				}
			}

			// set the actual locking mode
			lockMode = hasUnlockedElements(lockables);
			return ActionState.ENABLED;
		}

		return ActionState.HIDDEN;
	}
}
