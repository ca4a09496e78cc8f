/*
 * A combo cell editor whose value is an IPropertySource. The combo shows and edits one property,
 * chosen with setMainProperty, while openDialog shows every property of the source in a property
 * sheet inside a resizable dialog. The dialog edits the source in place. openDialog therefore
 * records all property values before opening and, on Cancel, writes back those that differ.
 * toComboValue and mergeComboValue convert between the source and the combo text through the main
 * property.
 */
package com.tordarel.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;

import com.tordarel.gui.jface.PropertySheetBase;
import com.tordarel.gui.jface.TextCallback;

public class PropertyCellEditor extends ComboCellEditor {

	/**
	 * Id of the property shown in the combo. It must be set before the combo converts or merges
	 * values.
	 */
	private String mainProperty;
	private String dialogTitle = "";

	private class PropertyEditorDialog extends org.eclipse.jface.dialogs.Dialog {

		/**
		 * Initialized during construction from the cell editor's current value. A non-null value
		 * that is not an IPropertySource throws ClassCastException here; null is kept as null.
		 */
		private IPropertySource propertySource = (IPropertySource) getValue();

		public PropertyEditorDialog(Shell parentShell) {
			super(parentShell);
			// Adds resizing to the dialog's default style. The size is kept through
			// getDialogBoundsSettings.
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(dialogTitle);
		}

		/**
		 * Returns the dialog bounds settings section of this dialog.
		 */
		protected IDialogSettings getDialogBoundsSettings() {
			IDialogSettings settings = getPluginSettings();
			// The section is keyed by this dialog class's canonical name and created on first use.
			// This lets the dialog's bounds be stored under one plugin-wide entry.
			IDialogSettings section = settings.getSection(getClass().getCanonicalName());
			if (section == null)
				section = settings.addNewSection(getClass().getCanonicalName());
			return section;
		}

		/**
		 * Returns the plugin's dialog settings.
		 */
		private IDialogSettings getPluginSettings() {
			return GuiPlugin.getDefault().getDialogSettings();
		}

		protected PropertySheetBase createPropertySheet(Composite mother) {
			PropertySheetBase ret = new PropertySheetBase();
			ret.createControl(mother);
			// The sheet's single input maps to itself when it is an IPropertySource. Anything else
			// maps to null, so the sheet shows no properties.
			ret.setPropertySourceProvider(new IPropertySourceProvider() {
				@Override
				public IPropertySource getPropertySource(Object object) {
					if (object instanceof IPropertySource) {
						return (IPropertySource) object;
					} else {
						return null;
					}
				}
			});
			ret.setInput(new Object[] { propertySource });
			// Lock and unlock messages from the sheet are ignored.
			ret.setTextCallback(new TextCallback() {

				public void onLocked(String message) {
				}

				public void onUnlocked(String message) {
				}

			});
			return ret;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite dialogArea = (Composite) super.createDialogArea(parent);
			dialogArea.setLayout(new GridLayout(1, false));
			PropertySheetBase sheet = createPropertySheet(dialogArea);
			sheet.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			return dialogArea;
		}

		public Object getPropertySource() {
			return propertySource;
		}
	}

	@Override
	protected Object openDialog(Control cellEditorWindow) {
		PropertyEditorDialog dialog = new PropertyEditorDialog(cellEditorWindow.getShell());
		// The dialog edits the source in place, so its values are kept for Cancel to put back.
		IPropertySource source = dialog.propertySource;
		Map<Object, Object> oldValues = new HashMap<Object, Object>();
		// A null source gives an empty snapshot, so Cancel then has nothing to restore.
		for (IPropertyDescriptor descriptor : source != null ? source.getPropertyDescriptors() : new IPropertyDescriptor[0]) {
			oldValues.put(descriptor.getId(), source.getPropertyValue(descriptor.getId()));
		}
		int result = dialog.open();
		// OK returns the edited source. Cancel puts back the values the dialog changed and returns
		// null.
		if (result == Dialog.OK) {
			return dialog.getPropertySource();
		} else {
			for (Map.Entry<Object, Object> old : oldValues.entrySet()) {
				// Objects.equals handles null on either side. Only properties whose value differs
				// from the snapshot get setPropertyValue, so untouched properties are not written.
				if (!Objects.equals(source.getPropertyValue(old.getKey()), old.getValue())) {
					source.setPropertyValue(old.getKey(), old.getValue());
				}
			}
			return null;
		}
	}

	@Override
	protected Object toComboValue(Object compositeValue) {
		if (compositeValue instanceof IPropertySource) {
			IPropertySource properties = (IPropertySource) compositeValue;
			Object mainValue = properties.getPropertyValue(mainProperty);
			// A null main value, or a value that is not a property source, gives null combo text.
			return (mainValue != null) ? mainValue.toString() : null;
		} else {
			return null;
		}
	}

	public void setMainProperty(String mainProperty) {
		this.mainProperty = mainProperty;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	@Override
	protected void mergeComboValue(Object compositeValue, Object comboValue) {
		// The combo text is written into the main property only when the value is a property
		// source and the combo value is a String. Otherwise nothing changes.
		if (compositeValue instanceof IPropertySource && comboValue instanceof String) {
			IPropertySource properties = (IPropertySource) compositeValue;
			properties.setPropertyValue(mainProperty, comboValue);
		}
	}

}
