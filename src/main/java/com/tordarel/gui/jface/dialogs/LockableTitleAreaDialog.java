package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.Lockable;
import com.tordarel.gui.LockState;
import com.tordarel.gui.jface.LockSupport;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog which may show lock info in its button bar.
 *
 */
public abstract class LockableTitleAreaDialog extends TitleAreaDialog {
	
	/**
	 * Holds lock state and creates the lock widgets. The second constructor relies on it being
	 * created first by the delegated constructor.
	 */
	private LockSupport lockHelper;
	private Composite buttonComposite;
	
	/**
	 * Creates a lockable dialog.
	 * 
	 * @param parentShell	The parent shell of the dialog
	 * @param lockable		A lockable entity
	 */
	public LockableTitleAreaDialog(Shell parentShell, Lockable lockable) {
		super(parentShell);
		lockHelper = new LockSupport(lockable);
	}
	
	/**
	 * Creates a dialog without a lockable entity; only the type of the
	 * entity is given.
	 * 
	 * @param parentShell			The parent shell of the dialog
	 * @param lockableEditorClass	The type of the entity
	 */
	public LockableTitleAreaDialog(Shell parentShell, Class<?> lockableEditorClass) {
		// A placeholder lock state is used here, so the helper knows only the entity class.
		this(parentShell, new LockState(false, null));
		lockHelper.setLockableClass(lockableEditorClass);
	}
	
	/**
	 * Returns the lock helper associated with this dialog.
	 */
	public LockSupport getLockHelper() {
		return lockHelper;
	}

	/**
	 * This implementation performs an optional lock verification. Subclasses
	 * may override to perform their own additional checks.
	 */
	@Override
    protected void okPressed() {
		// OK is refused, leaving the dialog open, when locking is enabled and verification fails.
		if (!lockHelper.isLockingDisabled()) {
			boolean canFinish = lockHelper.verifyLock();
			if (!canFinish)
				return;
		}
		super.okPressed();
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Wraps the lock area and the standard button bar in one full-width row.
		Composite temp = new Composite(parent, SWT.NONE);
		
    	GridLayout layout = new GridLayout(0, false);
    	layout.marginWidth = 0;
    	layout.marginHeight = 0;
    	layout.horizontalSpacing = 0;
    	layout.numColumns = 0;
		temp.setLayout(layout);

		GridData containerLayoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
		temp.setLayoutData(containerLayoutData);
		
		Control c = createLockArea(temp);
		
		// Add a space between the lock area and the button controls
	    ((GridData) c.getLayoutData()).horizontalIndent = convertHorizontalDLUsToPixels(7);
		
		// The standard bar is created after the lock area, so it becomes the right-hand column.
		super.createButtonBar(temp);
		
		return temp;
	}
	
	protected Control createLockArea(Composite parent) {
		
		buttonComposite = new Composite(parent, SWT.NONE);
		GridData containerLayoutData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		buttonComposite.setLayoutData(containerLayoutData);
		
		// enlarge the grid layout of the button bar parent
		if (parent.getLayout() instanceof GridLayout) {
			GridLayout l = (GridLayout) parent.getLayout();
			l.numColumns++;			// for our button composite
			l.makeColumnsEqualWidth = false;
		}
		
    	// This layout is shared with the parent. Setting it on the parent discards the column
    	// increment made above, and the count is raised again below.
    	GridLayout layout = new GridLayout(0, false);
    	layout.marginWidth = 0;
    	layout.marginHeight = 0;
    	layout.horizontalSpacing = 0;
		buttonComposite.setLayout(layout);
		
		// Change the layout of the button bar to position
		// the lock & unlock area and the dedicated button bar controls
		parent.setLayout(layout);
		
		// enlarge the grid layout of the button bar parent
		if (parent.getLayout() instanceof GridLayout) {
			GridLayout l = (GridLayout) parent.getLayout();
			l.numColumns++;			// for the button bar controls
		}

		// set the grid layout data for the button bar
		if (parent.getLayoutData() instanceof GridData) {
			GridData gd = (GridData) parent.getLayoutData();
			gd.grabExcessHorizontalSpace = true;
		}

		// The base help control is placed in the lock area. The override below suppresses it in
		// its usual place, which avoids a second help button.
		super.createHelpControl(buttonComposite);

		lockHelper.createControl(buttonComposite);
		
		return buttonComposite;
	}
	
	@Override
	protected Control createHelpControl(Composite parent) {
		// Returns the parent without creating anything, since help lives in the lock area.
		return parent; // help controls are in the lock area
	}

	
}
