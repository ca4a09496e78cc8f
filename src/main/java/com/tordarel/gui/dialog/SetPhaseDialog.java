/*
 * Asks either for an absolute phase number or for an amount to move the phase by, chosen by two
 * radio buttons that each enable their own spinner. Listeners on both radios and both spinners
 * keep phase and moveSelected in step with the UI, so that phase holds the set spinner's value in
 * absolute mode and the move spinner's value otherwise. create resets the dialog to absolute mode
 * with the set spinner at defaultPhase. Callers read getPhase and isMoveSelected after the dialog
 * closes. A named section in the plugin's dialog settings is opened, or created, for remembered
 * values.
 */
package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class SetPhaseDialog extends TitleAreaDialog {

	private static final TextResource shellTitle = GraphEditor.getResources().createText("SetPhaseAction.ShellTitle", "Phase setting");
	private static final TextResource dialogTitle = GraphEditor.getResources().createText("SetPhaseDialog.Title", "Set new phase.");
	private static final TextResource setText = GraphEditor.getResources().createText("SetPhaseDialog.Text", "Set phase number:");
	private static final TextResource moveText = GraphEditor.getResources().createText("SetPhaseDialog.MoveText", "Inc/Dec phase by:");

	private static final String settingsSection = "SetPhaseDialogSettings"; // Name of the dialog settings section for this dialog
	private static final String radionMoveKey = "RADION_MOVE"; // true when "Inc/Dec" is selected
	/**
	 * Key for the set spinner's value.
	 */
	private static final String setPhaseKey = "SET_PH_NO";
	/**
	 * Key for the move spinner's value.
	 */
	private static final String movePhaseKey = "MOVE_PH_NO";
  
	private IDialogSettings settings; // Dialog settings.

	private Button setRadio;
	private Button moveRadio;
	private Spinner setSpinner;
	private Spinner moveSpinner;
	
	/**
	 * The value create puts into the set spinner.
	 */
	private ExInteger defaultPhase;
	/**
	 * Replaced by a new ExInteger on every listener call, so it tracks whichever spinner is
	 * active.
	 */
	private ExInteger phase;
	private boolean moveSelected;

	public SetPhaseDialog(Shell parentShell, ExInteger defaultPhase, ExInteger minPhase) {
		super(parentShell);
		this.defaultPhase = defaultPhase;
		// A fresh ExInteger copy, so the caller's defaultPhase object is never the one replaced.
		this.phase = new ExInteger(defaultPhase.getValue());
		IDialogSettings rootSettings = GuiPlugin.getGuiPlugin().getDialogSettings();
	  
		// If our settings section did not yet exist, add it now.
		settings = rootSettings.getSection(settingsSection);
		// Created on first use so later reads and writes always have a section.
		if (settings == null) {
			settings = rootSettings.addNewSection(settingsSection);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite c1 = new Composite(area, SWT.NONE);
		c1.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout();
		// Two columns, so each radio shares a row with its spinner.
		gl.numColumns = 2;
		c1.setLayout(gl);
		
		// Set
		this.setRadio = new Button(c1, SWT.RADIO);
		this.setRadio.setText(setText.toString());
		this.setRadio.setLayoutData(new GridData(3));
		this.setRadio.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Runs when the radio is checked and when it is unchecked, so each line reads the
				// live button state instead of assuming setRadio was chosen.
				SetPhaseDialog.this.setSpinner.setEnabled(SetPhaseDialog.this.setRadio.getSelection());
				SetPhaseDialog.this.moveSpinner.setEnabled(!SetPhaseDialog.this.setRadio.getSelection());
				SetPhaseDialog.this.moveSelected = SetPhaseDialog.this.moveRadio.getSelection();
				SetPhaseDialog.this.phase = new ExInteger(
					SetPhaseDialog.this.setRadio.getSelection() ?
					SetPhaseDialog.this.setSpinner.getSelection() : SetPhaseDialog.this.moveSpinner.getSelection()
				);
			}
		});

		this.setSpinner = new Spinner(c1, SWT.BORDER | SWT.SINGLE);
		this.setSpinner.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Clears the previous notice and error before checking the new text.
				SetPhaseDialog.this.setMessage(null);
				SetPhaseDialog.this.setErrorMessage(null);
				try {
					// Example: typed "-3" parses to -3, so the spinner is reset to 0 and a notice
					// is shown.
					int newPhase = Integer.parseInt(SetPhaseDialog.this.setSpinner.getText());
					
					if (newPhase < 0) {
						SetPhaseDialog.this.setSpinner.setSelection(0);
						SetPhaseDialog.this.setMessage("Value adjusted to 0.");
					}
					if (newPhase > 9999) {
						SetPhaseDialog.this.setSpinner.setSelection(9999);
						SetPhaseDialog.this.setMessage("Value adjusted to 9999.");
					}
				} catch (NumberFormatException e1) {
					// Empty or non-numeric text shows the error, but phase is still taken from
					// getSelection below, not from the text.
					SetPhaseDialog.this.setErrorMessage("Positive number has to be specified.");
				}
				SetPhaseDialog.this.phase = new ExInteger(SetPhaseDialog.this.setSpinner.getSelection());
			}
		});
		this.setSpinner.setMinimum(0);
		this.setSpinner.setMaximum(9999);
		this.setSpinner.setPageIncrement(1);
		this.setSpinner.setDigits(0);
		// Four characters match the 9999 maximum set just above.
		this.setSpinner.setTextLimit(4);
		this.setSpinner.setLayoutData(new GridData(769));

		// Inc/Dec
		this.moveRadio = new Button(c1, SWT.RADIO);
		this.moveRadio.setText(moveText.toString());
		this.moveRadio.setLayoutData(new GridData(3));
		this.moveRadio.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				SetPhaseDialog.this.setSpinner.setEnabled(!SetPhaseDialog.this.moveRadio.getSelection());
				SetPhaseDialog.this.moveSpinner.setEnabled(SetPhaseDialog.this.moveRadio.getSelection());
				SetPhaseDialog.this.moveSelected = SetPhaseDialog.this.moveRadio.getSelection();
				SetPhaseDialog.this.phase = new ExInteger(
					SetPhaseDialog.this.moveRadio.getSelection() ?
					SetPhaseDialog.this.moveSpinner.getSelection() : SetPhaseDialog.this.setSpinner.getSelection()
				);
			}
		});
		this.moveSpinner = new Spinner(c1, SWT.BORDER | SWT.SINGLE);
		this.moveSpinner.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// No range checks here; phase takes whatever the move spinner holds.
				SetPhaseDialog.this.phase = new ExInteger(SetPhaseDialog.this.moveSpinner.getSelection());
			}
		});
		// Allows negative offsets so the phase can be decreased; the maximum stays at the Spinner
		// default.
		this.moveSpinner.setMinimum(Integer.MIN_VALUE);
		this.moveSpinner.setPageIncrement(1);
		this.moveSpinner.setLayoutData(new GridData(769));
		// Starts disabled, matching the absolute mode that create selects.
		this.moveSpinner.setEnabled(false);
		
		setTitle(dialogTitle.toString());
		ImageDescriptor imageDesc = IconRegistry.getDescriptor("icons/gear.gif");
		setTitleImage(imageDesc.createImage());
		getShell().setText(shellTitle.toString());

		return area;
	}

	@Override
	public void create() {
		super.create();
		// An empty error message is shown while packing and then cleared, so the packed size
		// allows for the message area.
		setErrorMessage("");
		getShell().pack();
		setErrorMessage(null);
		// Starts in absolute mode, with b fixed to true and the move controls set to the opposite.
		boolean b = true;
		this.setRadio.setSelection(b);
		this.setSpinner.setEnabled(b);
		this.moveRadio.setSelection(!b);
		this.moveSpinner.setEnabled(!b);
		this.moveSelected = !b;
		
		this.setSpinner.setSelection(this.defaultPhase.getValue());
		if (this.setRadio.getSelection()) {
			this.setSpinner.setFocus();
			// Read after the default is applied, so phase starts equal to defaultPhase.
			this.phase = new ExInteger(this.setSpinner.getSelection());
		} else {
			this.moveSpinner.setFocus();
			this.phase = new ExInteger(this.moveSpinner.getSelection());
   	}
	}
	
	public ExInteger getPhase() {
		return this.phase;
	}

	public boolean isMoveSelected() {
		return this.moveSelected;
	}

	@Override
	protected void okPressed() {
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		super.cancelPressed();
	}
  

	/**
	 * This method loads the setting values from the currently active settings object and updates the UI.
	 */
	private void loadSettings() {
		// A missing key gives null and leaves that control as it is.
		String radionMoveSelection = settings.get(radionMoveKey);
		String valueSet = settings.get(setPhaseKey);
		String valueMove = settings.get(movePhaseKey);

		if (radionMoveSelection != null) {
			try {
				// parseBoolean yields true only for "true" in any letter case; any other stored
				// text selects absolute mode.
				boolean b = Boolean.parseBoolean(radionMoveSelection);
				this.moveRadio.setSelection(b);
				this.moveSpinner.setEnabled(b);
				this.moveSelected = b;
				// Both radios and both spinners are set together so exactly one mode is active.
				this.setRadio.setSelection(!b);
				this.setSpinner.setEnabled(!b);
			} catch (NumberFormatException e) {
			}
		}

		if (valueSet != null) {
			try {
				int i = Integer.parseInt(valueSet);
				this.setSpinner.setSelection(i);
			} catch (NumberFormatException e) {
			}
		}
		if (valueMove != null) {
			try {
				int i = Integer.parseInt(valueMove);
				this.moveSpinner.setSelection(i);
			} catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * This method writes the current UI values into the settings object (settings).
	 */
	private void saveSettings() {
		// The boolean and ints are stored as strings, which loadSettings parses back.
		settings.put(radionMoveKey, this.moveRadio.getSelection());
		settings.put(setPhaseKey, this.setSpinner.getSelection());
		settings.put(movePhaseKey, this.moveSpinner.getSelection());
	}
}
