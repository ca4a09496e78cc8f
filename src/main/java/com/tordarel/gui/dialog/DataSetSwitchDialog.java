/*
 * Extends a sheet selection dialog with a row of radio buttons, one per DataSetConfig, that switch
 * which data set the list shows. selectIndex pushes the chosen config's list label, input, label
 * provider, multiselect and read-only flags into the superclass, and keeps a map of selections per
 * index. The constructor seeds that map with the caller's selection. createListArea builds the
 * radios and a separator before delegating to the superclass list, then restores the selection
 * stored for the current index.
 */
package com.tordarel.gui.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class DataSetSwitchDialog extends SheetSelectionDialog {
	/**
	 * Starts at -1 in the constructor, so the first selectIndex call always differs from it and
	 * applies a config.
	 */
	private int selectedIndex;

	/**
	 * Immutable settings for one data set; switchLabel names its radio button, and the other
	 * fields are handed to the superclass when the set is chosen.
	 */
	public static class DataSetConfig {
		final String listLabel;
		final String switchLabel;
		final Object dataSet;
		final ILabelProvider labelProvider;
		final boolean allowMultiselect;
		final boolean readOnly;

		public DataSetConfig(Object dataSet, String listLabel, String switchLabel, ILabelProvider labelProvider, boolean allowMultiselect, boolean readOnly) {
			this.dataSet = dataSet;
			this.listLabel = listLabel;
			this.switchLabel = switchLabel;
			this.labelProvider = labelProvider;
			this.allowMultiselect = allowMultiselect;
			this.readOnly = readOnly;
		}
	}

	private List<DataSetConfig> configs;
	/**
	 * A non-empty selection left behind on a switch discards every other entry, so at most one set
	 * keeps a non-null selection after such a switch.
	 */
	private Map<Integer, IStructuredSelection> selections;
	private Button[] radioButtons;
	/**
	 * Rebuilt on each createListArea so the shared listener can find which config index a clicked
	 * radio stands for.
	 */
	private Map<Button, Integer> buttonIndexes;

	public DataSetSwitchDialog(Shell parentShell, String title, List<DataSetConfig> listConfigs, int selectedDataSetIndex, IStructuredSelection selection) {
		super(parentShell, title, "");
		this.configs = new ArrayList<DataSetConfig>();
		this.configs.addAll(listConfigs);
		this.selectedIndex = -1;
		this.selections = new HashMap<Integer, IStructuredSelection>();
		this.buttonIndexes = new HashMap<Button, Integer>();
		// Seeded before selectIndex so that, when the superclass reports an empty selection, the
		// empty branch restores this selection for the initial set.
		selections.put(selectedDataSetIndex, selection);
		selectIndex(selectedDataSetIndex);
	}

	@Override
	protected void createListArea(Composite parent) {
		buttonIndexes.clear();
		if (configs.size() > 0) {
			radioButtons = new Button[configs.size()];
			Listener radioButtonListener = new Listener() {

				@Override
				public void handleEvent(Event event) {
					Button radioButton = (Button) event.widget;
					// Radio buttons report Selection both when checked and when unchecked; only
					// the one becoming checked switches the data set.
					if (radioButton.getSelection()) {
						Integer buttonIndex = buttonIndexes.get(radioButton);
						if (buttonIndex != null) {
							selectIndex(buttonIndex.intValue());
						}
					}
				}
			};
			for (int i = 0; i < configs.size(); i++) {
				radioButtons[i] = new Button(parent, SWT.RADIO);
				buttonIndexes.put(radioButtons[i], i);
				radioButtons[i].setText(configs.get(i).switchLabel);
				radioButtons[i].addListener(SWT.Selection, radioButtonListener);
			}
			// A negative or too large index leaves every radio unchecked.
			if (selectedIndex >= 0 && selectedIndex < radioButtons.length) {
				radioButtons[selectedIndex].setSelection(true);
			}
		}
		Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData separatorGd = new GridData();
		separatorGd.horizontalAlignment = SWT.FILL;
		separator.setLayoutData(separatorGd);
		// The list is built after selectIndex has already run, so the selection remembered for the
		// current set is applied again here.
		IStructuredSelection selection = selections.get(selectedIndex);
		if (selection != null) {
			setInitialSelection(selection);
		}
		super.createListArea(parent);
	}

	/**
	 * Example: leaving set 0 with items chosen stores {0: items} and opens set 1 empty; leaving
	 * set 1 with nothing chosen stores null for 1 and restores the items for set 0.
	 */
	public void selectIndex(int selectedDataSetIndex) {
		if (selectedDataSetIndex != selectedIndex) {
			int oldSelectedDataSetIndex = selectedIndex;
			IStructuredSelection oldSelection = getSelection();
			IStructuredSelection newSelection;
			if (oldSelection.isEmpty()) {
				selections.put(oldSelectedDataSetIndex, null);
				newSelection = selections.get(selectedDataSetIndex);
			} else {
				selections.clear();
				selections.put(oldSelectedDataSetIndex, oldSelection);
				newSelection = null;
			}
			if (newSelection == null) {
				newSelection = new StructuredSelection();
			}
			setInitialSelection(newSelection);
			selectedIndex = selectedDataSetIndex;
			// An out-of-range index still becomes current but leaves the superclass's list
			// settings as they were.
			if (selectedDataSetIndex >= 0 && selectedDataSetIndex < configs.size()) {
				DataSetConfig listConfig = configs.get(selectedDataSetIndex);
				setListLabel(listConfig.listLabel);
				setInput(listConfig.dataSet);
				setLabelProvider(listConfig.labelProvider);
				setAllowMultiselect(listConfig.allowMultiselect);
				setReadOnly(listConfig.readOnly);
			}
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

}
