// Cell editor whose dialog shows the whole property source of the element in a property sheet;
// the properties are edited there in place and the cell keeps its value.
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.jface.PropertySheetBase;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.IPropertySource;

public class PropertySourceCellEditor extends CommonDialogCellEditor {

	private final IPropertySource propertySource;

	public PropertySourceCellEditor(Composite parent, ILabelProvider labelProvider, IPropertySource propertySource) {
		super(parent, ExString.class, labelProvider);
		this.propertySource = propertySource;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		new Dialog(cellEditorWindow.getShell()) {
			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				PropertySheetBase sheet = new PropertySheetBase();
				sheet.createControl(area);
				sheet.setPropertySourceProvider(object -> object instanceof IPropertySource ? (IPropertySource) object : null);
				sheet.setInput(new Object[] { propertySource });
				sheet.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				return area;
			}

			@Override
			protected boolean isResizable() {
				return true;
			}
		}.open();
		return getValue();
	}
}
