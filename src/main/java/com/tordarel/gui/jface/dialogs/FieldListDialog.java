/*
 * Adds a vertical toolbar of add, remove and four move actions beside the range editors that
 * RangeDialog builds. Each action applies one operation to every FieldRowEditor in rangeComposites
 * so that their rows stay aligned, and then calls updateErrors. The selection always comes from
 * the first editor. portCount tracks the row count: splitRanges raises it to at least the number
 * of parsed ranges, add increments it, and remove lowers it. minFieldCount, taken from the portNo
 * argument, is the lowest count that a remove may leave.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.jface.FieldRowEditor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;
import com.tordarel.gui.utils.IconRegistry;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Dialog with list of field ranges that could add/remove or changes positions.
 * 
 */
public class FieldListDialog extends RangeDialog {
	
	private static final String ADD_LABEL = "Add";
	private static final String REMOVE_LABEL = "Remove";
	
	private static final String MOVE_TOP_LABEL   = "Move top";
	private static final String MOVE_UP_LABEL    = "Move up";
	private static final String MOVE_DOWN_LABEL  = "Move down";
	private static final String MOVE_BOTTOM_LABEL= "Move bottom";
	
	/**
	 * Remove refuses any selection that would drop portCount below this value.
	 */
	private final int minFieldCount;

	public FieldListDialog(Shell parentShell, String dialogTitle, ExString initialValue, DataRecordMetadata keyMetadata, int portNo, 
			IInputValidator validator) {
		super(parentShell, dialogTitle, initialValue, keyMetadata, portNo, validator);
		this.minFieldCount = portNo;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// A two-column grid with all margins and spacing set to zero keeps the inherited dialog
		// area flush against the toolbar on its right.
		Composite rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl = new GridLayout(2, false);
		gl.marginLeft = 0;
		gl.marginBottom = 0;
		gl.marginRight = 0;
		gl.marginTop = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		rootComposite.setLayout(gl);
		
		// The main area grabs extra space in both directions, while the toolbar grows only
		// vertically.
		Control mainArea = super.createDialogArea(rootComposite);
		mainArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		ToolBar toolbar = new ToolBar(rootComposite, SWT.FLAT | SWT.VERTICAL);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		ToolBarManager toolBarManager = new ToolBarManager(toolbar);
		
		// Each action delegates to a public method of this class; only add and remove get the '+'
		// and '-' accelerators.
		Action plusAction = new Action() {
			@Override
			public void run() {
				initRanges();
			}
		};
		plusAction.setImageDescriptor(IconRegistry.getDescriptor("icons/addField.gif"));
		plusAction.setAccelerator('+');
		plusAction.setToolTipText(ADD_LABEL);
		toolBarManager.add(plusAction);
		
		Action minusAction = new Action() {
			@Override
			public void run() {
				removeSelected();
			}
		};
		minusAction.setImageDescriptor(IconRegistry.getDescriptor("icons/removeField.gif"));
		minusAction.setAccelerator('-');
		minusAction.setToolTipText(REMOVE_LABEL);
		toolBarManager.add(minusAction);
		
		// The separator divides the add and remove actions from the four move actions.
		toolBarManager.add(new Separator());

		Action moveFirstAction = new Action() {
			@Override
			public void run() {
				moveTop();
			}
		};
		moveFirstAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navTop.png"));
		moveFirstAction.setToolTipText(MOVE_TOP_LABEL);
		toolBarManager.add(moveFirstAction);

		Action moveUpAction = new Action() {
			@Override
			public void run() {
				moveUp();
			}
		};
		moveUpAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navUp.png"));
		moveUpAction.setToolTipText(MOVE_UP_LABEL);
		toolBarManager.add(moveUpAction);

		Action moveDownAction = new Action() {
			@Override
			public void run() {
				moveDown();
			}
		};
		moveDownAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navDown.png"));
		moveDownAction.setToolTipText(MOVE_DOWN_LABEL);
		toolBarManager.add(moveDownAction);

		Action moveLastAction = new Action() {
			@Override
			public void run() {
				moveBottom();
			}
		};
		moveLastAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navFloor.png"));
		moveLastAction.setToolTipText(MOVE_BOTTOM_LABEL);
		toolBarManager.add(moveLastAction);

		// The forced update creates the tool items for the actions added above.
		toolBarManager.update(true);
		
		return rootComposite;
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.jface.dialogs.RangeDialog#splitRanges(com.tordarel.gui.model.primitive.ExString)
	 */
	@Override
	protected List<String> splitRanges(ExString value) {
		// If the value splits into 5 ranges while portCount is 3, portCount becomes 5; with 2
		// ranges it stays at 3, so this never lowers it.
		List<String> ranges = super.splitRanges(value);
		if (ranges.size() > portCount) {
			portCount = ranges.size();
		}
		return ranges;
	}

	/**
	 * Each editor gets one new row, and both cells of that row come from parseField with the
	 * editor's own index. With three editors, the rows use field numbers 0, 1 and 2, and portCount
	 * grows by exactly one.
	 */
	public void initRanges() {
		int fieldNum = 0;
		for (FieldRowEditor row : rangeComposites) {
    		row.addRow(new ExType[] {parseField(fieldNum, null), parseField(fieldNum, null)});
			fieldNum++;
		}
		
		portCount++;		
		updateErrors();
	}

	public int[] getSelection() {
		// With no editors this returns an empty array, so remove and the moves change no rows but
		// still call updateErrors.
		return rangeComposites.length > 0 ? rangeComposites[0].getSelectedIndices() : new int[0];
	}

	public void removeSelected() {
		int[] selection = getSelection();

		// With portCount 4 and a minimum of 2, selecting 3 rows gives 1, so nothing is removed and
		// nothing is reported; selecting 2 rows removes them and leaves portCount at 2.
		if (portCount - selection.length >= minFieldCount) {
			for (FieldRowEditor row : rangeComposites) {
				row.removeRows(selection);
			}
			
			portCount -= selection.length;
			updateErrors();
		}
	}

	public void moveTop() {
		int[] selection = getSelection();
		
		// The same index array goes to every editor, which keeps the rows aligned only while all
		// editors hold their rows in the same order.
		for (FieldRowEditor row : rangeComposites) {
			row.moveRowsToStart(selection);
		}
		
		updateErrors();
	}

	public void moveUp() {
		int[] selection = getSelection();
		
		for (FieldRowEditor row : rangeComposites) {
			row.moveRowsUp(selection);
		}
		
		updateErrors();
	}

	public void moveDown() {
		int[] selection = getSelection();
		
		for (FieldRowEditor row : rangeComposites) {
			row.moveRowsDown(selection);
		}

		updateErrors();
	}

	public void moveBottom() {
		int[] selection = getSelection();
		
		for (FieldRowEditor row : rangeComposites) {
			row.moveRowsToEnd(selection);
		}

		updateErrors();
	}

}
