/*
 * Shows a single SequencePage in a lockable page dialog and turns it into a sequence that carries
 * the dialog's lock data. The page must be a SequencePage, because createSequence casts it.
 */
package com.tordarel.gui.wizard.sequence;

import com.tordarel.gui.Lockable;
import com.tordarel.gui.jface.dialogs.WizardPageDialog;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.Sequence;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Shell;

public class SequenceDialog extends WizardPageDialog {

	public SequenceDialog(Shell parentShell, IWizardPage pageToDisplay, Lockable lockable) {
		super(parentShell, pageToDisplay, lockable);
	}

	public Sequence createSequence(String id) {
		if (getPage() == null) {
			return null;
		}
 		GraphSequence sequence = ((SequencePage)getPage()).createSequence(id);
        // The locking helper's lock data is applied to the new copy before it is returned, so
        // callers get a sequence that already holds the lock state.
        getLockingHelper().getLockData().applyTo(sequence);
        return sequence;
	}

}
