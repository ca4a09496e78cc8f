package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.LockState;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.jface.LockSupport;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard dialog whose OK and Finish are blocked until the lock check passes, with a lock control
 * placed beside help on the button bar.
 */
public class LockableWizardDialog extends WizardDialog {
	
	/**
	 * Encapsulation of all methods related to locking.
	 */
	private LockSupport lockingHelper;
	
	/**
	 * A composite containing {@link LockSupport#createControl(Composite)} and {@link #createHelpControl(Composite)} on the button bar
	 */
	private Composite helpComposite;

	/**
	 * To be used in cases when the passed control can be different on every open of the dialog
	 * @param lockableClass a class that satisfies {@link Class#isInstance(Object)} of the instance that will be locked, passed to {@link LockSupport#setLockableClass(Class)} 
	 */
	public LockableWizardDialog(Shell parentShell, IWizard wizard, Class<?> lockableClass) {
		// Starts with an unlocked placeholder state; the real lockable is matched later by class
		// through the locking helper.
		this(parentShell, wizard, new LockState(false, null));		
		lockingHelper.setLockableClass(lockableClass);
	}

	public LockableWizardDialog(Shell parentShell, IWizard wizard, Lockable lockable) {
		super(parentShell, wizard);
		lockingHelper = new LockSupport(lockable);
	}

	@Override
	protected Control createButtonBar(final Composite parent) {
		final Composite temp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(0, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0; 
        layout.horizontalSpacing = 0;
        layout.numColumns = 0;
        temp.setLayout(layout);
        GridData containerLayoutData= new GridData(SWT.FILL, SWT.FILL, true, false);
        temp.setLayoutData(containerLayoutData);

        // The lock and help area is added before the standard buttons so it sits in the first
        // column, to their left.
        Control helpControl = createLockedArea(temp);
        ((GridData)helpControl.getLayoutData()).horizontalIndent= convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		super.createButtonBar(temp);
		return temp;
	}

	protected Control createLockedArea(Composite parent) {
		 helpComposite= new Composite(parent, SWT.NONE);
		 GridData containerLayoutData= new GridData(SWT.FILL, SWT.CENTER, true, false);
		 helpComposite.setLayoutData(containerLayoutData);

        GridLayout layout = new GridLayout(0, false);

        if (parent.getLayout() instanceof GridLayout) {
        	GridLayout parentLayout = (GridLayout) parent.getLayout();
        	// Each control added to the parent needs its own column, so the parent grid is widened
        	// before helpComposite takes its place.
        	parentLayout.numColumns= parentLayout.numColumns + 1;
        	parentLayout.makeColumnsEqualWidth= false;
        }
        layout.marginWidth = 0;
        layout.marginHeight = 0; 
        layout.horizontalSpacing = 0;
        helpComposite.setLayout(layout);
		// The parent takes the same layout object as helpComposite, so the next step widens that
		// shared layout and both grids grow by one column.
		parent.setLayout(layout);
		
		if (parent.getLayout() instanceof GridLayout) {
			GridLayout parentLayout = (GridLayout) parent.getLayout();
			parentLayout.numColumns = parentLayout.numColumns + 1;
		}
		
		if (parent.getLayoutData() instanceof GridData) {
			GridData gd = (GridData) parent.getLayoutData();
			gd.grabExcessHorizontalSpace = true;
		}

		// The help control is created here inside helpComposite; the overridden createHelpControl
		// below does nothing, which keeps the base class from adding a second one.
		super.createHelpControl(helpComposite);
		lockingHelper.createControl(helpComposite);
		return helpComposite;
	}

	/**
	 * Do not call, override {@link #createLockedArea(Composite)} instead
	 */
	@Override
	protected Control createHelpControl(Composite parent) {
		return parent;
	}

	/**
	 * Use this when you need easy access to {@link LockSupport} object 
	 * 
	 * @return {@link LockSupport} object for this dialog
	 */
	public LockSupport getLockingHelper() {
		return lockingHelper;
	}
	
	/**
	 * calls {@link WizardDialog#finishPressed()}, no locking handling
	 */
	protected void finishPressedDirectly() {
		super.finishPressed();
	}
	
	@Override
	protected void okPressed() {
		// When locking is enabled a failed lock check leaves the dialog open; the same rule guards
		// finishPressed.
		if (!lockingHelper.isLockingDisabled()) {
			boolean canFinish = lockingHelper.verifyLock();
			if (!canFinish) {
				return;
			}
		}
		super.okPressed();
	}
	
	@Override
	protected void finishPressed() {
		if (!lockingHelper.isLockingDisabled()) {
			boolean canFinish = lockingHelper.verifyLock();
			if (!canFinish) {
				return;
			}
		}
		super.finishPressed();
	}
	
}
