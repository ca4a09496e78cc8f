/*
 * Shows a label and an SWT list of strings in a dialog and records the user's choice as one
 * string. Items, label and multi-select mode are read when createDialogArea builds the controls,
 * so they must be set before the dialog opens. Each selection or default-selection event rewrites
 * result, which getSelection returns. It holds the chosen item, all chosen items joined by
 * semicolons in multi-select mode, or an empty string when nothing is selected.
 */
package com.tordarel.gui.jface.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ListSelectionDialog extends Dialog {
	private List<String> items = new ArrayList<String>(); 
	private String label = "";
	private String result = "";
	private org.eclipse.swt.widgets.List list;
	private boolean multiSelect = false;

	public ListSelectionDialog(Shell parentShell) {
		super(parentShell);
	}

	public void addItem(String item) {
		items.add(item);
	}
	
	public void setItems(List<String> items) {
		// Keeps the caller's list itself, so later addItem calls append to that list.
		this.items = items;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		Label labelControl = new Label(composite, SWT.TRANSPARENT);
		labelControl.setText(label);

		list = new org.eclipse.swt.widgets.List(composite, 
							SWT.BORDER | SWT.V_SCROLL | (multiSelect ? SWT.MULTI : SWT.SINGLE));
		list.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		for (String item: items) {
			list.add(item);
		}
		list.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateSelection();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				updateSelection();
			}
		});
		return composite;
	}

	/**
	 * Example: selecting a and bc in multi mode gives a;bc. The builder capacity is only a size
	 * hint taken from the first item.
	 */
	protected void updateSelection() {
		String[] selection = list.getSelection();
		if(selection == null || selection.length == 0 ) {
			result = "";
		} else {
			if (multiSelect) {
				StringBuilder builder = new StringBuilder(selection[0].length() * selection.length);
				boolean notFirst = false;
				for (String item : selection) {
					if (notFirst) {
						builder.append(";");
					}
					builder.append(item);
					notFirst = true;
				}
				result = builder.toString();
			} else {
				result = selection[0];
			}
		}
	}

	public String getSelection() {
		return result;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}
}
